// Stand-in for MPAndroidChart 3.0.x utils.MPPointF under the obfuscated name k.e (used by k/j.java):
// a point with x and y.
package com.github.mikephil.charting.k;

public class e {

    public float x;
    public float y;

    /** MPPointF.getInstance(x, y) */
    public static e N(float x, float y) {
        e point = new e();
        point.x = x;
        point.y = y;
        return point;
    }
}
