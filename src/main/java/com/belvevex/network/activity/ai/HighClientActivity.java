/*
 * Deprecated screen that does nothing beyond returning the activity_high_client layout id to
 * BaseActivity for its content.
 */
package com.belvevex.network.activity.ai;

import com.belvevex.network.activity.BaseActivity;
import com.taotronics.router.R;

/**
 * 禁用Activity
 */
@Deprecated
public class HighClientActivity extends BaseActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.activity_high_client;
    }
}
