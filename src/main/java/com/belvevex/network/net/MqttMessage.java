/*
 * Immutable EventBus payload carrying an incoming topic, its raw JSON text and the type of the
 * link that received it, 0 for local and anything else for the server.
 */
package com.belvevex.network.net;

public class MqttMessage {

    private int type;
    private String topic;
    private String message;

    public MqttMessage(String topic, String message, int type) {
        this.topic = topic;
        this.type = type;
        this.message = message;
    }

    public int getType() {
        return type;
    }

    public String getTopic() {
        return topic;
    }

    public String getMessage() {
        return message;
    }
}
