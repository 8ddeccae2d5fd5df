// Stand-in for MPAndroidChart 3.0.x data.PieDataSet under its obfuscated name d.p.
package com.github.mikephil.charting.d;

import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.List;

public class p extends PieDataSet {

    @SuppressWarnings("unchecked")
    public p(List<q> yVals, String label) {
        // the set keeps the caller's list itself, as PieDataSet does
        super((List<PieEntry>) (List<?>) yVals, label);
    }
}
