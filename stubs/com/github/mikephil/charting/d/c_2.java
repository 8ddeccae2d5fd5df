// Stand-in for MPAndroidChart 3.0.x data.BarEntry under its obfuscated name d.c_2.
package com.github.mikephil.charting.d;

import com.github.mikephil.charting.data.BarEntry;

public class c_2 extends BarEntry {

    public c_2(float x, float y) {
        super(x, y);
    }
}
