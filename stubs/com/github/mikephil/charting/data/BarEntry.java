// Stand-in for MPAndroidChart 3.0.x data.BarEntry: one bar. Only single-value bars are built
// (BarEntry(x, y)), so no entry is stacked and its one range runs from zero to its value.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.highlight.Range;

public class BarEntry extends Entry {

    public BarEntry(float x, float y) {
        super(x, y);
    }

    public boolean isStacked() {
        return false;
    }

    public float getPositiveSum() {
        return Math.max(getY(), 0f);
    }

    public float getNegativeSum() {
        return Math.max(-getY(), 0f);
    }

    public Range[] getRanges() {
        return new Range[]{new Range(Math.min(0f, getY()), Math.max(0f, getY()))};
    }
}
