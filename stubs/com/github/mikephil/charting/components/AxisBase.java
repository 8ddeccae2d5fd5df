// Stand-in for MPAndroidChart 3.0.x components.AxisBase: the axis range (from the data or set by the
// caller), the label count and spacing, the label formatter and the grid dash; the charts draw the
// grid lines and labels at the positions computed here.
package com.github.mikephil.charting.components;

import android.graphics.DashPathEffect;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;

public abstract class AxisBase extends ComponentBase {

    protected IAxisValueFormatter mAxisValueFormatter;
    protected DashPathEffect mGridDashPathEffect;

    protected boolean mCustomAxisMin = false;
    protected boolean mCustomAxisMax = false;
    protected float mAxisMinimum = 0f;
    protected float mAxisMaximum = 0f;
    protected float mSpaceMin = 0f;
    protected float mSpaceMax = 0f;

    protected int mLabelCount = 6;
    protected boolean mForceLabels = false;
    protected float mGranularity = 1f;
    protected boolean mGranularityEnabled = false;

    /** the label positions, computed from the range and the label settings */
    public float[] mEntries = new float[0];

    public void setAxisMinimum(float min) {
        mCustomAxisMin = true;
        mAxisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        mCustomAxisMax = true;
        mAxisMaximum = max;
    }

    public void setSpaceMin(float space) {
        mSpaceMin = space;
    }

    public void setSpaceMax(float space) {
        mSpaceMax = space;
    }

    public void setGranularity(float granularity) {
        mGranularity = granularity;
    }

    public void setGranularityEnabled(boolean enabled) {
        mGranularityEnabled = enabled;
    }

    public void setLabelCount(int count, boolean force) {
        mLabelCount = count;
        mForceLabels = force;
    }

    public void setValueFormatter(IAxisValueFormatter f) {
        mAxisValueFormatter = f;
    }

    /** Draws the grid lines dashed; lengths in pixels. */
    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        mGridDashPathEffect = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }

    public DashPathEffect getGridDashPathEffect() {
        return mGridDashPathEffect;
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }

    public float getRange() {
        return mAxisMaximum - mAxisMinimum;
    }

    /** Sets the range from the data's extremes, unless the caller fixed the minimum or maximum. */
    public void calculate(float dataMin, float dataMax) {
        float min = mCustomAxisMin ? mAxisMinimum : dataMin - mSpaceMin;
        float max = mCustomAxisMax ? mAxisMaximum : dataMax + mSpaceMax;
        setRange(min, max);
    }

    protected void setRange(float min, float max) {
        // an empty range can't be drawn, so it is widened by one
        if (max <= min) {
            max = min + 1f;
        }
        mAxisMinimum = min;
        mAxisMaximum = max;
        computeEntries();
    }

    /**
     * Forced labels: exactly the label count, evenly spread from minimum to maximum. Otherwise about
     * the label count at a rounded interval. With granularity enabled no interval is finer than it.
     */
    protected void computeEntries() {
        float min = mAxisMinimum;
        float range = getRange();
        if (mLabelCount <= 0) {
            mEntries = new float[0];
            return;
        }
        float interval;
        float first;
        int n;
        if (mForceLabels) {
            interval = mLabelCount > 1 ? range / (mLabelCount - 1) : range;
            first = min;
        } else {
            interval = range / mLabelCount;
            double magnitude = Math.pow(10, Math.floor(Math.log10(interval)));
            interval = (float) (Math.ceil(interval / magnitude) * magnitude);
            first = (float) (Math.ceil(min / interval) * interval);
        }
        if (mGranularityEnabled && interval < mGranularity) {
            interval = mGranularity;
        }
        n = (int) Math.floor((mAxisMaximum - first) / interval + 0.001f) + 1;
        if (mForceLabels) {
            n = Math.min(n, mLabelCount);
        }
        mEntries = new float[Math.max(n, 0)];
        for (int k = 0; k < mEntries.length; k++) {
            mEntries[k] = first + k * interval;
        }
    }

    public String getFormattedLabel(int index) {
        float value = mEntries[index];
        if (mAxisValueFormatter == null) {
            return new DecimalFormat("#,##0.##").format(value);
        }
        return mAxisValueFormatter.getFormattedValue(value, this);
    }
}
