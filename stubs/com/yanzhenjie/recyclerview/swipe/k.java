// Stands in for recyclerview-swipe's SwipeMenuItemClickListener under its shrunk name k: the served
// listener's call is handed on to a(bridge, adapter position).
package com.yanzhenjie.recyclerview.swipe;

public interface k extends SwipeMenuItemClickListener {
    void a(h menuBridge, int adapterPosition);

    @Override
    default void onItemClick(SwipeMenuBridge menuBridge) {
        a(new h(menuBridge), menuBridge.getAdapterPosition());
    }
}
