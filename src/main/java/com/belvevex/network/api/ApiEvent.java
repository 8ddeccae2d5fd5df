package com.belvevex.network.api;

/**
 * Posted by every ApiClient call: the request id, the server's "code" (-1 when no JSON reply was
 * read) and the text payload, usually the reply's "data" as JSON text.
 */
public class ApiEvent {
    public int type;
    public int status;
    public String message;

    public ApiEvent(int type, int status, String message) {
        this.type = type;
        this.status = status;
        this.message = message;
    }
}
