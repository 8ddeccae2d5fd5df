/*
 * Wraps one public int type, assigned by the single constructor.
 */
package com.belvevex.network.event;

public class TypeHolder {
    public int type;

    public TypeHolder(int type) {
        this.type = type;
    }
}
