/*
 * Holds one public int index; only the default constructor exists, so it starts at zero.
 */
package com.belvevex.network.event;

public class IndexHolder {
    public int index;
}
