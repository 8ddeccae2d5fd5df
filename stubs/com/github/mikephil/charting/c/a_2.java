// Stand-in for MPAndroidChart 3.0.x components.AxisBase under its obfuscated name c.a_2. The axis
// members live in components.AxisBase, which extends this class, so every axis is also a c.a_2 (the
// type the obfuscated formatter e.d_2 receives).
package com.github.mikephil.charting.c;

import com.github.mikephil.charting.components.ComponentBase;

public abstract class a_2 extends ComponentBase {
}
