/*
 * Deprecated screen that only overrides getLayoutId, which returns the layout id 0.
 */
package com.belvevex.network.activity.drawer;

import com.belvevex.network.activity.BaseActivity;

/**
 * 修改密码
 */
@Deprecated
public class UpdatePassActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return 0;
    }
}
