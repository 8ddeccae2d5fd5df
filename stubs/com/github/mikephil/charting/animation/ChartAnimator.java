// Stand-in for MPAndroidChart 3.0.x animation.ChartAnimator: holds the x and y animation phases
// (1 = fully drawn) that the renderers scale the data by.
package com.github.mikephil.charting.animation;

public class ChartAnimator {

    protected float mPhaseX = 1f;
    protected float mPhaseY = 1f;

    public float getPhaseX() {
        return mPhaseX;
    }

    public float getPhaseY() {
        return mPhaseY;
    }
}
