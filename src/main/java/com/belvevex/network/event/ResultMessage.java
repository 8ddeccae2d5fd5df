/*
 * Pairs an integer type with a message string in two public, mutable fields.
 */
package com.belvevex.network.event;

public class ResultMessage {
    public int type;
    public String message;

    public ResultMessage(int type, String message) {
        this.type = type;
        this.message = message;
    }
}
