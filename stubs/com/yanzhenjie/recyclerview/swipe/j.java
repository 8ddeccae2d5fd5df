// Stands in for recyclerview-swipe's SwipeMenuItem under its shrunk name j: the served item with its
// setters under the shrunk names.
package com.yanzhenjie.recyclerview.swipe;

import android.content.Context;

public class j extends SwipeMenuItem {
    public j(Context context) {
        super(context);
    }

    /** setBackgroundColorResource (the callers pass an R.color) */
    public j iH(int colorRes) {
        setBackgroundColorResource(colorRes);
        return this;
    }

    /** setText */
    public j cA(String text) {
        setText(text);
        return this;
    }

    /** setTextColor */
    public j iI(int color) {
        setTextColor(color);
        return this;
    }

    /** setWidth */
    public j iJ(int width) {
        setWidth(width);
        return this;
    }

    /** setHeight */
    public j iK(int height) {
        setHeight(height);
        return this;
    }
}
