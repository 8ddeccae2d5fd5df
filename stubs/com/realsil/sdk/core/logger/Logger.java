// Stand-in for the OTA SDK's logger (com.realsil.sdk.core.logger.Logger), written from its callers:
// static v/d/i/w/e(msg) and the flagged forms d/e/c/debug/warn/info/trace(on, msg), which log only
// when the flag is true. Messages go to android.util.Log under the tag "RealsilSdk" (to System.out
// on a plain JVM, where Log has no native side) while the LogManager level admits them (level 7 logs
// all, -1 nothing).
package com.realsil.sdk.core.logger;

import android.util.Log;

public final class Logger {
    private static final String TAG = "RealsilSdk";

    // ranks: error 1, warn 2, info 3, debug 4, verbose 5; a message shows when the level >= its rank
    private static void log(int rank, int priority, String msg) {
        if (LogManager.getInstance().getLogLevel() >= rank) {
            try {
                Log.println(priority, TAG, String.valueOf(msg));
            } catch (UnsatisfiedLinkError | RuntimeException noAndroidRuntime) {
                System.out.println(TAG + ": " + msg);
            }
        }
    }

    public static void v(String msg) {
        log(5, Log.VERBOSE, msg);
    }

    public static void d(String msg) {
        log(4, Log.DEBUG, msg);
    }

    public static void i(String msg) {
        log(3, Log.INFO, msg);
    }

    public static void w(String msg) {
        log(2, Log.WARN, msg);
    }

    public static void e(String msg) {
        log(1, Log.ERROR, msg);
    }

    public static void d(boolean on, String msg) {
        if (on) d(msg);
    }

    public static void e(boolean on, String msg) {
        if (on) e(msg);
    }

    public static void c(boolean on, String msg) {
        if (on) d(msg);
    }

    public static void debug(boolean on, String msg) {
        if (on) d(msg);
    }

    public static void warn(boolean on, String msg) {
        if (on) w(msg);
    }

    public static void info(boolean on, String msg) {
        if (on) i(msg);
    }

    public static void trace(boolean on, String msg) {
        if (on) v(msg);
    }
}
