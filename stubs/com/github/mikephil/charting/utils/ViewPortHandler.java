// Stand-in for MPAndroidChart 3.0.x utils.ViewPortHandler: the app's own patched copy of it lives in
// src/main/java/com/github/mikephil/charting/k/j.java under the obfuscated name; this class is that
// copy under the real name, adding the real-named members the app calls.
package com.github.mikephil.charting.utils;

import com.github.mikephil.charting.k.j;

public class ViewPortHandler extends j {

    public boolean isInBoundsLeft(float x) {
        return ai(x);
    }

    public boolean isInBoundsRight(float x) {
        return aj(x);
    }

    public float contentTop() {
        return tW();
    }

    public float contentBottom() {
        return tZ();
    }
}
