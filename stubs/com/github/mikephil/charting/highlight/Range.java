// Stand-in for MPAndroidChart 3.0.x highlight.Range: the value span of one bar segment.
package com.github.mikephil.charting.highlight;

public final class Range {

    public float from;
    public float to;

    public Range(float from, float to) {
        this.from = from;
        this.to = to;
    }
}
