// Stand-in for MPAndroidChart 3.0.x data.DataSet: a list of entries with colours, the axis it is
// scaled by, and its x/y extremes.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds entries by x with a linear scan, so entries need not be sorted by x, where the library's
 * DataSet binary-searches a list it expects sorted.
 */
public abstract class DataSet<T extends Entry> implements IDataSet<T> {

    protected List<T> mValues;
    protected String mLabel;
    protected List<Integer> mColors = new ArrayList<>();
    protected YAxis.AxisDependency mAxisDependency = YAxis.AxisDependency.LEFT;
    protected boolean mHighlightEnabled = true;

    protected float mYMax = -Float.MAX_VALUE;
    protected float mYMin = Float.MAX_VALUE;
    protected float mXMax = -Float.MAX_VALUE;
    protected float mXMin = Float.MAX_VALUE;

    public DataSet(List<T> values, String label) {
        mValues = values == null ? new ArrayList<T>() : values;
        mLabel = label;
        mColors.add(Color.rgb(140, 234, 255));
        calcMinMax();
    }

    /**
     * Resets the extremes even when there are no entries, leaving plus or minus Float.MAX_VALUE
     * after clear(); the library returns early on an empty list and keeps the old ones.
     */
    @Override
    public void calcMinMax() {
        mYMax = -Float.MAX_VALUE;
        mYMin = Float.MAX_VALUE;
        mXMax = -Float.MAX_VALUE;
        mXMin = Float.MAX_VALUE;
        for (T e : mValues) {
            calcMinMax(e);
        }
    }

    protected void calcMinMax(T e) {
        mXMin = Math.min(mXMin, e.getX());
        mXMax = Math.max(mXMax, e.getX());
        mYMin = Math.min(mYMin, e.getY());
        mYMax = Math.max(mYMax, e.getY());
    }

    @Override
    public float getXMin() {
        return mXMin;
    }

    @Override
    public float getXMax() {
        return mXMax;
    }

    @Override
    public float getYMin() {
        return mYMin;
    }

    @Override
    public float getYMax() {
        return mYMax;
    }

    @Override
    public int getEntryCount() {
        return mValues.size();
    }

    @Override
    public T getEntryForIndex(int index) {
        return mValues.get(index);
    }

    public void addEntry(T e) {
        mValues.add(e);
        calcMinMax(e);
    }

    public boolean removeEntry(int index) {
        if (index < 0 || index >= mValues.size()) {
            return false;
        }
        mValues.remove(index);
        calcMinMax();
        return true;
    }

    /** Removes the first entry whose x is the given value. */
    public boolean removeEntryByXValue(float xValue) {
        // Only an exact x match is removed; the library removes the entry closest to x.
        for (int k = 0; k < mValues.size(); k++) {
            if (mValues.get(k).getX() == xValue) {
                return removeEntry(k);
            }
        }
        return false;
    }

    public void clear() {
        mValues.clear();
        calcMinMax();
    }

    @Override
    public T getEntryForXValue(float xValue, float closestToY) {
        T closest = null;
        for (T e : mValues) {
            if (closest == null) {
                closest = e;
                continue;
            }
            float dx = Math.abs(e.getX() - xValue);
            float bestDx = Math.abs(closest.getX() - xValue);
            if (dx < bestDx || (dx == bestDx && !Float.isNaN(closestToY)
                    && Math.abs(e.getY() - closestToY) < Math.abs(closest.getY() - closestToY))) {
                closest = e;
            }
        }
        return closest;
    }

    public void setColor(int color) {
        mColors.clear();
        mColors.add(color);
    }

    public void setColors(List<Integer> colors) {
        mColors = colors;
    }

    @Override
    public List<Integer> getColors() {
        return mColors;
    }

    @Override
    public int getColor() {
        return mColors.get(0);
    }

    @Override
    public int getColor(int index) {
        return mColors.get(index % mColors.size());
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        mAxisDependency = dependency;
    }

    @Override
    public YAxis.AxisDependency getAxisDependency() {
        return mAxisDependency;
    }

    @Override
    public boolean isHighlightEnabled() {
        return mHighlightEnabled;
    }
}
