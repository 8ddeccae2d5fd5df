/*
 * Shows a static screen titled with the nav_about string, with the connection prompt turned off;
 * the title's back arrow finishes the activity.
 */
package com.belvevex.network.activity.drawer;

import android.os.Bundle;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

/**
 * 关于我们
 */
public class AboutUsActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // 关闭链接提示框
        connectionDialogEnabled = false;

        // 初始化标题
        titleView = (TitleView) findViewById(R.id.titleView);
        // The title text comes from string resources, so it follows the device language.
        titleView.setTitle(getResources().getString(R.string.nav_about));
        titleView.setLeftClickedListener(new TitleView.LeftClickListener()
        {
            @Override
            public void onLeftClicked()
            {
                finish();
            }
        });
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_about_us;
    }
}
