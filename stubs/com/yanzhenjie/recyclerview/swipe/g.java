// Stands in for recyclerview-swipe's SwipeMenu under its shrunk name g: wraps the served SwipeMenu.
package com.yanzhenjie.recyclerview.swipe;

public class g {
    private final SwipeMenu menu;

    public g(SwipeMenu menu) {
        this.menu = menu;
    }

    /** addMenuItem */
    public void a(SwipeMenuItem item) {
        menu.addMenuItem(item);
    }
}
