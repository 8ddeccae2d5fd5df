/*
 * Deprecated screen that only returns 0 as its layout id to BaseActivity.
 */
package com.belvevex.network.activity.ai;

import com.belvevex.network.activity.BaseActivity;

@Deprecated
public class QosActivity extends BaseActivity {
    @Override
    protected int getLayoutId() {
        return 0;
    }
}
