// Stand-in for MPAndroidChart 3.0.x data.PieEntry under its obfuscated name d.q.
package com.github.mikephil.charting.d;

import com.github.mikephil.charting.data.PieEntry;

public class q extends PieEntry {

    public q(float value, String label) {
        super(value, label);
    }
}
