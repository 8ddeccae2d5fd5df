/*
 * Deprecated activity shell that returns layout id 0 and adds no behavior.
 */
package com.belvevex.network.activity.apps;

import com.belvevex.network.activity.BaseActivity;

@Deprecated
public class NetCheckActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return 0;
    }
}
