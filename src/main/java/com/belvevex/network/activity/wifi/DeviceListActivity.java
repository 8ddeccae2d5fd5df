/*
 * Deprecated activity whose only member reports a layout id of 0.
 */
package com.belvevex.network.activity.wifi;

import com.belvevex.network.activity.BaseActivity;

/**
 * 设备列表
 */

@Deprecated
public class DeviceListActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return 0;
    }
}
