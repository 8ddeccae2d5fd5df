// Stand-in for MPAndroidChart 3.0.x data.PieData: the one set of a pie.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class PieData extends ChartData<PieDataSet> {

    public PieData(PieDataSet dataSet) {
        super(single(dataSet));
    }

    private static List<PieDataSet> single(PieDataSet dataSet) {
        List<PieDataSet> sets = new ArrayList<>();
        sets.add(dataSet);
        return sets;
    }

    public PieDataSet getDataSet() {
        return mDataSets.get(0);
    }
}
