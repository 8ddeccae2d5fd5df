/*
 * Runs a Runnable on a View's clicks, passing them through RxJava throttleFirst so only the first
 * click in each window reaches it.
 */
package com.belvevex.network.util;

import android.view.View;

import java.util.concurrent.TimeUnit;

public class ClickUtils {

    /**
     * 限制view每秒只能点击一次
     */
    public static void throttleClick(View view, Runnable runnable) {
        throttleClickWithInterval(view, runnable, 1);
    }
    /**
     * 限制view在指定时间间隔内只能点击一次
     * @param interval 时间间隔，单位：秒
     */
    public static void throttleClickWithInterval(View view, Runnable runnable, int interval) {
        // A null view or runnable leaves the view untouched.
        if (view==null || runnable==null) return;
       // With interval 1 and taps at 0.0 s, 0.4 s and 1.2 s, the runnable runs at 0.0 and 1.2. The
       // new listener replaces any earlier click listener on the view.
       io.reactivex.Observable.create(new ClickObservable(view))
                .throttleFirst(interval, TimeUnit.SECONDS)
                .subscribe(v -> runOnClick(runnable, v));
    }

    private static void runOnClick(Runnable runnable, View v) {
        runnable.run();
    }
}
