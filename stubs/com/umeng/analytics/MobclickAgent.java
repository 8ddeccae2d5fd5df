// Stands in for Umeng analytics' MobclickAgent: a plain no-op, since no page statistics are collected here.
package com.umeng.analytics;

public final class MobclickAgent {
    public enum PageMode {
        AUTO
    }

    private MobclickAgent() {
    }

    public static void setPageCollectionMode(PageMode mode) {
    }
}
