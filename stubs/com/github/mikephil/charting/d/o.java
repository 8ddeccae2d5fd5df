// Stand-in for MPAndroidChart 3.0.x data.PieData under its obfuscated name d.o.
package com.github.mikephil.charting.d;

import com.github.mikephil.charting.data.PieData;

public class o extends PieData {

    public o(p dataSet) {
        super(dataSet);
    }
}
