/*
 * Shows a reduced advanced-settings page whose only active row opens the bridge static IP screen.
 * onCreate sets up the title bar and views, then calls onLoadingFinished. This class does not
 * override onLoadingFinished, so whatever BaseActivity does there runs.
 */
package com.belvevex.network.activity.apps;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.view.LoadingView;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

/**
 * 高级设定
 */
public class LabSiActivity1 extends BaseActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.activity_lab_si1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
        onLoadingFinished();
    }

    private void initViews() {
        titleView = (TitleView) findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.activity_lab_si_title));
        // The back button closes this page.
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });
        // Bound for use by BaseActivity; this class never shows or hides it.
        loadingView = (LoadingView) findViewById(R.id.loading);

        // The bridge row is the only clickable entry on this page.
        findViewById(R.id.activity_lab_si_bridge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LabSiActivity1.this, BridgeStaticIPActivity.class);
                startActivity(intent);
            }
        });
    }
}
