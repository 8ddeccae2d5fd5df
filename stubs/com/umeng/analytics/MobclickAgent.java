// Stands in for Umeng analytics' MobclickAgent: no page statistics are collected here; it only keeps
// the collection mode it is given.
package com.umeng.analytics;

public final class MobclickAgent {
    public enum PageMode {
        AUTO
    }

    private static PageMode pageMode;

    private MobclickAgent() {
    }

    public static void setPageCollectionMode(PageMode mode) {
        pageMode = mode;
    }
}
