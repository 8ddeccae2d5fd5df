// Stand-in for MPAndroidChart 3.0.x formatter.IAxisValueFormatter under its obfuscated name e.d_2,
// with getFormattedValue(float, AxisBase) as a(float, c.a_2). It is an IAxisValueFormatter, so an
// axis takes it under either name.
package com.github.mikephil.charting.e;

import com.github.mikephil.charting.c.a_2;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public interface d_2 extends IAxisValueFormatter {

    String a(float value, a_2 axis);

    @Override
    default String getFormattedValue(float value, AxisBase axis) {
        return a(value, axis);
    }
}
