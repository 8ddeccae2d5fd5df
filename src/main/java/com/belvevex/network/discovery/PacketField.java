package com.belvevex.network.discovery;

/**
 * One type-length-value field of a discovery datagram: type and message as upper-case hex text,
 * length as the number of value bytes.
 */
class PacketField {
    private String type;
    private int length;
    private String message;

    PacketField() {
    }

    String getType() {
        return type;
    }

    void setType(String type) {
        this.type = type;
    }

    void setLength(int length) {
        this.length = length;
    }

    String getMessage() {
        return message;
    }

    void setMessage(String message) {
        this.message = message;
    }
}
