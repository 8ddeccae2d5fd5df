/*
 * A list view that asks for its full content height. A deprecated list view that is measured as if
 * it could grow almost without bound, so it reports the height of all its rows.
 */
package com.belvevex.network.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

@Deprecated
public class DazooListView extends ListView {
    public DazooListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Shifting right by two keeps the size within the bits MeasureSpec leaves for the size,
        // since the mode sits in the top two bits.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
