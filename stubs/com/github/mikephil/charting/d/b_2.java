// Stand-in for MPAndroidChart 3.0.x data.BarDataSet under its obfuscated name d.b_2.
package com.github.mikephil.charting.d;

import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

public class b_2 extends BarDataSet {

    @SuppressWarnings("unchecked")
    public b_2(List<c_2> yVals, String label) {
        // the set keeps the caller's list itself, as BarDataSet does
        super((List<BarEntry>) (List<?>) yVals, label);
    }
}
