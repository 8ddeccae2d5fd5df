// Stand-in for MPAndroidChart 3.0.x components.ComponentBase: the enabled flag, text size and text
// colour shared by axes, description and legend.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.k.i;

public abstract class ComponentBase {

    protected boolean mEnabled = true;
    protected float mTextSize = i.Z(10f);
    protected int mTextColor = Color.BLACK;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    /** The size is given in dp and kept in pixels. */
    public void setTextSize(float size) {
        mTextSize = i.Z(size);
    }

    public float getTextSize() {
        return mTextSize;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public int getTextColor() {
        return mTextColor;
    }
}
