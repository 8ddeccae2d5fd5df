// Stand-in for MPAndroidChart 3.0.x highlight.BarHighlighter: finds the bar entry nearest to a
// touched pixel.
package com.github.mikephil.charting.highlight;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class BarHighlighter {

    protected BarDataProvider mChart;

    public BarHighlighter(BarDataProvider chart) {
        mChart = chart;
    }

    /** Returns the highlight for the touched pixel (x, y), or null when there is no entry. */
    public Highlight getHighlight(float x, float y) {
        BarData data = mChart.getBarData();
        if (data == null) {
            return null;
        }
        Highlight best = null;
        float bestDistance = Float.MAX_VALUE;
        for (int k = 0; k < data.getDataSetCount(); k++) {
            IBarDataSet set = data.getDataSetByIndex(k);
            if (!set.isHighlightEnabled()) {
                continue;
            }
            float[] value = {x, y};
            mChart.getTransformer(set.getAxisDependency()).pixelsToValue(value);
            BarEntry e = set.getEntryForXValue(value[0], value[1]);
            if (e == null) {
                continue;
            }
            float distance = Math.abs(e.getX() - value[0]);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = new Highlight(e.getX(), e.getY(), k);
            }
        }
        return best;
    }
}
