/*
 * Wraps one public boolean, set by the constructor and freely reassignable afterwards.
 */
package com.belvevex.network.event;

public class EnabledFlag {
    public boolean enabled;

    public EnabledFlag(boolean enabled) {
        this.enabled = enabled;
    }
}
