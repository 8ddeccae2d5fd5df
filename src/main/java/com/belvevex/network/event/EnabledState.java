/*
 * Holds one public enabled flag, given at construction and mutable later.
 */
package com.belvevex.network.event;

public class EnabledState {
    public boolean enabled;

    public EnabledState(boolean enabled) {
        this.enabled = enabled;
    }
}
