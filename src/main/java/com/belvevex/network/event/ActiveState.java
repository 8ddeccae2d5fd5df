/*
 * Wraps one public, mutable boolean recording an active or inactive state.
 */
package com.belvevex.network.event;

public class ActiveState {
    public boolean active;

    public ActiveState(boolean active) {
        this.active = active;
    }
}
