/*
 * Groups an integer type, an integer code and a text description in public fields.
 */
package com.belvevex.network.event;

public class ErrorInfo {
    public String description;
    public int type;
    public int code;
    /**
     * Arguments come in the order type, code, description, unlike the field declarations above.
     */
    public ErrorInfo(int type, int code, String description) {
        this.description = description;
        this.type = type;
        this.code = code;
    }
}
