// Stands in for recyclerview-swipe's SwipeMenuCreator under its shrunk name i: the served creator's call
// is handed on with the menus wrapped as g.
package com.yanzhenjie.recyclerview.swipe;

public interface i extends SwipeMenuCreator {
    void onCreateMenu(g leftMenu, g rightMenu, int viewType);

    @Override
    default void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int viewType) {
        onCreateMenu(new g(leftMenu), new g(rightMenu), viewType);
    }
}
