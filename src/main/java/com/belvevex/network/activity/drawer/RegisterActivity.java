/*
 * Placeholder screen: getLayoutId returns 0, and the class adds nothing else to BaseActivity.
 */
package com.belvevex.network.activity.drawer;

import com.belvevex.network.activity.BaseActivity;

/**
 * 注册页面，已废弃
 */
@Deprecated
public class RegisterActivity extends BaseActivity {
    @Override
    protected int getLayoutId() {
        return 0;
    }

}
