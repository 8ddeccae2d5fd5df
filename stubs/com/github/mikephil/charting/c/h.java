// Stand-in for MPAndroidChart 3.0.x components.XAxis under its obfuscated name c.h, with
// XAxis.XAxisPosition as c.h.a_2. components.XAxis extends this class and holds the state.
package com.github.mikephil.charting.c;

import com.github.mikephil.charting.components.AxisBase;

public abstract class h extends AxisBase {

    /** XAxis.XAxisPosition */
    public enum a_2 {
        TOP, BOTTOM
    }

    /** XAxis.setPosition(XAxisPosition) */
    public abstract void a(a_2 position);
}
