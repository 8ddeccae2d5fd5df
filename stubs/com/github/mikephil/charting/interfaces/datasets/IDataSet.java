// Stand-in for MPAndroidChart 3.0.x interfaces.datasets.IDataSet: what the charts read from a set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;

import java.util.List;

public interface IDataSet<T extends Entry> {

    int getEntryCount();

    T getEntryForIndex(int index);

    /** The entry closest to x; among several at that x the one closest to y. */
    T getEntryForXValue(float xValue, float closestToY);

    List<Integer> getColors();

    int getColor();

    int getColor(int index);

    YAxis.AxisDependency getAxisDependency();

    boolean isHighlightEnabled();

    void calcMinMax();

    float getXMin();

    float getXMax();

    float getYMin();

    float getYMax();
}
