/*
 * Writes warnings and errors to Logcat under one fixed tag, skipping null or empty messages.
 */
package com.belvevex.network.util;

import android.text.TextUtils;
import android.util.Log;

public class LogUtils {

    public static void warn(String log) {
        if(!TextUtils.isEmpty(log)) {
            Log.w("TT_Router", log);
        }
    }

    public static void error(String log) {
        if(!TextUtils.isEmpty(log)) {
            Log.e("TT_Router", log);
        }
    }
}
