/*
 * Shows one of two install instructions chosen by the "index" extra. The next button sends the
 * user on to GuideModemActivity for index 0, or to GuideCheckLedActivity with index 1 otherwise.
 */
package com.belvevex.network.activity.guide;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.dialog.OperateDialog;
import com.taotronics.router.R;

public class GuideNodeActivity extends BaseActivity {

    private OperateDialog waitDialog;

    TextView nextButton;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_install;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectionDialogEnabled = false;

        findViewById(R.id.activity_install_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Defaults to 0 when the extra is missing. A value other than 0 or 1 hides both layouts,
        // yet the next button still takes the GuideCheckLedActivity path.
        final int index = getIntent().getIntExtra("index", 0);
        findViewById(R.id.activity_install_layout).setVisibility(index == 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.activity_install_layout1).setVisibility(index == 1 ? View.VISIBLE : View.GONE);

        nextButton = (TextView) findViewById(R.id.activity_install_next);
        nextButton.setVisibility(View.VISIBLE);
        // Starts the next step without finishing this screen, so back returns here.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (index == 0) {
                    Intent intent = new Intent(GuideNodeActivity.this, GuideModemActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(GuideNodeActivity.this, GuideCheckLedActivity.class);
                    intent.putExtra("index", 1);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
    }

}
