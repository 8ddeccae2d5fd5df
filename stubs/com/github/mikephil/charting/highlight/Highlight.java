// Stand-in for MPAndroidChart 3.0.x highlight.Highlight: a highlighted entry (its x, y and data set)
// and the pixel position it was drawn at.
package com.github.mikephil.charting.highlight;

public class Highlight {

    private final float mX;
    private final float mY;
    private final int mDataSetIndex;
    private final int mStackIndex = -1;
    private float mDrawX;
    private float mDrawY;

    public Highlight(float x, float y, int dataSetIndex) {
        mX = x;
        mY = y;
        mDataSetIndex = dataSetIndex;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public int getDataSetIndex() {
        return mDataSetIndex;
    }

    /** -1: the highlight names no segment of a stacked bar */
    public int getStackIndex() {
        return mStackIndex;
    }

    /** the pixel position (top centre of the bar) the highlight was drawn at */
    public void setDraw(float x, float y) {
        mDrawX = x;
        mDrawY = y;
    }
}
