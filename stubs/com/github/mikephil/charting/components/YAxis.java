// Stand-in for MPAndroidChart 3.0.x components.YAxis: a vertical axis on the left or right side;
// data sets name the side they are scaled by.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    private final AxisDependency mAxisDependency;
    protected boolean mInverted = false;

    /** space above the highest value, in percent of the value range */
    protected float mSpaceTop = 10f;

    public YAxis(AxisDependency position) {
        mAxisDependency = position;
    }

    public AxisDependency getAxisDependency() {
        return mAxisDependency;
    }

    public boolean isInverted() {
        return mInverted;
    }

    public void setSpaceTop(float percent) {
        mSpaceTop = percent;
    }

    /** Adds the top space (a percentage of the value range) above the data's maximum. */
    @Override
    public void calculate(float dataMin, float dataMax) {
        float min = mCustomAxisMin ? mAxisMinimum : dataMin;
        float max = mCustomAxisMax ? mAxisMaximum : dataMax + Math.abs(dataMax - min) / 100f * mSpaceTop;
        setRange(min, max);
    }
}
