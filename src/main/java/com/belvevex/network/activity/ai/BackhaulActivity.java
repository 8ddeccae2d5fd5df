/*
 * Deprecated screen that only supplies BaseActivity with a layout id of 0, so it names no layout
 * resource.
 */
package com.belvevex.network.activity.ai;

import com.belvevex.network.activity.BaseActivity;

/**
 * 禁用Activity
 */
@Deprecated
public class BackhaulActivity extends BaseActivity {
    @Override
    protected int getLayoutId() {
        return 0;
    }
}
