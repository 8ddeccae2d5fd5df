/*
 * Shows a Bluetooth hint screen whose close button finishes it and whose next button opens
 * GuideBluetoothActivity.
 */
package com.belvevex.network.activity.guide;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.dialog.OperateDialog;
import com.taotronics.router.R;

public class GuideBluetoothHintActivity extends BaseActivity {

    TextView nextButton;
    private OperateDialog dialog;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bluetooth_hint;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectionDialogEnabled = false;

        findViewById(R.id.activity_bluetooth_hint_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        nextButton = (TextView) findViewById(R.id.activity_bluetooth_hint_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() is not called, so backing out of the Bluetooth step lands on this hint
                // screen again.
                startActivity(new Intent(GuideBluetoothHintActivity.this, GuideBluetoothActivity.class));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissed only if it exists and is still on screen, so no dialog window outlives the
        // activity.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
