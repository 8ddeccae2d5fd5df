/*
 * Wraps one public String, which the constructor stores as given, null included.
 */
package com.belvevex.network.event;

public class TextHolder {
    public String text;

    public TextHolder(String text) {
        this.text = text;
    }
}
