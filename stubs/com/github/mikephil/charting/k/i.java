// Stand-in for MPAndroidChart 3.0.x utils.Utils under the obfuscated name k.i (used by k/j.java and
// the chart stand-ins): dp to pixel conversion with the display density.
package com.github.mikephil.charting.k;

import android.content.res.Resources;

public class i {

    /** Utils.convertDpToPixel(dp) */
    public static float Z(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
