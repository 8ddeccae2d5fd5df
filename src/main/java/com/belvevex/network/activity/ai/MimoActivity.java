/*
 * Deprecated screen whose only behaviour is returning the activity_mumi layout id for BaseActivity
 * to use.
 */
package com.belvevex.network.activity.ai;

import com.belvevex.network.activity.BaseActivity;
import com.taotronics.router.R;

@Deprecated
public class MimoActivity extends BaseActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.activity_mumi;
    }
}
