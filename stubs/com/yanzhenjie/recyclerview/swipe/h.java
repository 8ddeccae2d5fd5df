// Stands in for recyclerview-swipe's SwipeMenuBridge under its shrunk name h: wraps the served bridge.
package com.yanzhenjie.recyclerview.swipe;

public class h {
    private final SwipeMenuBridge bridge;

    public h(SwipeMenuBridge bridge) {
        this.bridge = bridge;
    }

    /** closeMenu */
    public void IB() {
        bridge.closeMenu();
    }

    public int getDirection() {
        return bridge.getDirection();
    }
}
