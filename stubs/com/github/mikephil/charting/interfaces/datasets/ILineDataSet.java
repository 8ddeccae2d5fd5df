// Stand-in for MPAndroidChart 3.0.x interfaces.datasets.ILineDataSet.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

/**
 * Unlike the library, getCircleColor here takes no index.
 */
public interface ILineDataSet extends IDataSet<Entry> {

    LineDataSet.Mode getMode();

    float getLineWidth();

    boolean isDrawFilledEnabled();

    int getFillColor();

    int getFillAlpha();

    boolean isDrawCirclesEnabled();

    float getCircleRadius();

    int getCircleColor();

    int getCircleHoleColor();
}
