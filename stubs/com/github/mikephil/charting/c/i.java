// Stand-in for MPAndroidChart 3.0.x components.YAxis under its obfuscated name c.i.
// components.YAxis extends this class.
package com.github.mikephil.charting.c;

import com.github.mikephil.charting.components.AxisBase;

public abstract class i extends AxisBase {

    /** space above the highest value, in percent of the value range */
    protected float mSpaceTop = 10f;

    /** YAxis.setSpaceTop(percent) */
    public void R(float percent) {
        mSpaceTop = percent;
    }
}
