/*
 * Deprecated activity that adds nothing to BaseActivity except returning zero as its layout id.
 */
package com.belvevex.network.activity.wifi;

import com.belvevex.network.activity.BaseActivity;

@Deprecated
public class FlowActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return 0;
    }
}
