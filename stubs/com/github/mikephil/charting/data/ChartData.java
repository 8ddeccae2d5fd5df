// Stand-in for MPAndroidChart 3.0.x data.ChartData: the data sets of a chart and their combined
// extremes, overall and per y axis.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Recomputes each set's own extremes before combining them and, with no entries in any set, sets
 * every x and y extreme to 0; the library's ChartData only reads each set's stored extremes and
 * leaves unset ones at plus or minus Float.MAX_VALUE.
 */
public abstract class ChartData<T extends IDataSet<? extends Entry>> {

    protected List<T> mDataSets;
    protected boolean mDrawValues = true;

    protected float mXMin, mXMax;
    protected float mLeftYMin, mLeftYMax, mRightYMin, mRightYMax;

    public ChartData(List<T> sets) {
        mDataSets = sets == null ? new ArrayList<T>() : sets;
        calcMinMax();
    }

    /** Recomputes the extremes after entries changed. */
    public void notifyDataChanged() {
        calcMinMax();
    }

    /** An axis no set is scaled by takes the extremes of all sets. */
    protected void calcMinMax() {
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE;
        float[] all = {Float.MAX_VALUE, -Float.MAX_VALUE};
        float[] left = {Float.MAX_VALUE, -Float.MAX_VALUE};
        float[] right = {Float.MAX_VALUE, -Float.MAX_VALUE};
        for (T set : mDataSets) {
            set.calcMinMax();
            if (set.getEntryCount() == 0) {
                continue;
            }
            xMin = Math.min(xMin, set.getXMin());
            xMax = Math.max(xMax, set.getXMax());
            float[] side = set.getAxisDependency() == YAxis.AxisDependency.LEFT ? left : right;
            for (float[] r : new float[][]{all, side}) {
                r[0] = Math.min(r[0], set.getYMin());
                r[1] = Math.max(r[1], set.getYMax());
            }
        }
        if (xMin > xMax) {
            xMin = 0f;
            xMax = 0f;
            all[0] = 0f;
            all[1] = 0f;
        }
        if (left[0] > left[1]) {
            left = all;
        }
        if (right[0] > right[1]) {
            right = all;
        }
        mXMin = xMin;
        mXMax = xMax;
        mLeftYMin = left[0];
        mLeftYMax = left[1];
        mRightYMin = right[0];
        mRightYMax = right[1];
    }

    public float getXMin() {
        return mXMin;
    }

    public float getXMax() {
        return mXMax;
    }

    public float getYMin(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? mLeftYMin : mRightYMin;
    }

    public float getYMax(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? mLeftYMax : mRightYMax;
    }

    public List<T> getDataSets() {
        return mDataSets;
    }

    public int getDataSetCount() {
        return mDataSets.size();
    }

    public T getDataSetByIndex(int index) {
        if (index < 0 || index >= mDataSets.size()) {
            return null;
        }
        return mDataSets.get(index);
    }

    public int getEntryCount() {
        int count = 0;
        for (T set : mDataSets) {
            count += set.getEntryCount();
        }
        return count;
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return mDrawValues;
    }
}
