// Stands in for recyclerview-swipe's SwipeItemClickListener under its shrunk name d_2 (onItemClick is J):
// hands the served listener's call on to J.
package com.yanzhenjie.recyclerview.swipe;

import android.view.View;

public interface d_2 extends SwipeItemClickListener {
    void J(View itemView, int position);

    @Override
    default void onItemClick(View itemView, int position) {
        J(itemView, position);
    }
}
