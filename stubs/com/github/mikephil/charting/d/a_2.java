// Stand-in for MPAndroidChart 3.0.x data.BarData under its obfuscated name d.a_2.
package com.github.mikephil.charting.d;

import com.github.mikephil.charting.data.BarData;

public class a_2 extends BarData {

    public a_2(b_2... dataSets) {
        super(dataSets);
    }
}
