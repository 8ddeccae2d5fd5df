// Stands in for recyclerview-swipe's SwipeItemLongClickListener under its shrunk name e (onItemLongClick
// is K): hands the served listener's call on to K.
package com.yanzhenjie.recyclerview.swipe;

import android.view.View;

public interface e extends SwipeItemLongClickListener {
    void K(View itemView, int position);

    @Override
    default void onItemLongClick(View itemView, int position) {
        K(itemView, position);
    }
}
