/*
 * Holds a single mutable boolean telling whether a connection is up.
 */
package com.belvevex.network.event;

public class ConnectionState {
    public boolean isConnected;

    public ConnectionState(boolean isConnected) {
        this.isConnected = isConnected;
    }
}
