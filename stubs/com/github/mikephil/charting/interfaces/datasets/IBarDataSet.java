// Stand-in for MPAndroidChart 3.0.x interfaces.datasets.IBarDataSet.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

/**
 * Lacks the library interface's stack methods, such as isStacked.
 */
public interface IBarDataSet extends IDataSet<BarEntry> {

    int getBarBorderColor();

    float getBarBorderWidth();

    int getBarShadowColor();

    int getHighLightColor();

    int getHighLightAlpha();
}
