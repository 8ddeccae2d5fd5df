/*
 * Shows the device found over Bluetooth, displaying BluetoothManager2.lastError as its serial
 * number, and offers the next steps. Next opens GuidePosActivity with "index" 0 and that same
 * value as "tag". The retry button disconnects through BluetoothManager2 and then finishes,
 * opening GuideBluetoothActivity first when Bluetooth is off. Two tip views share one lazily
 * created DeviceTipDialog, which onDestroy dismisses along with dialog.
 */
package com.belvevex.network.activity.guide;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.bluetooth.BluetoothManager2;
import com.belvevex.network.dialog.DeviceTipDialog;
import com.belvevex.network.dialog.OperateDialog;
import com.taotronics.router.R;

public class GuideDeviceShowActivity extends BaseActivity {

    private TextView typeView;
    private TextView snView;
    private TextView nextButton;
    private OperateDialog dialog;
    private DeviceTipDialog tipDialog;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_guide_show;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectionDialogEnabled = false;

        findViewById(R.id.activity_guide_show_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        this.nextButton = (TextView) findViewById(R.id.activity_guide_show_next);
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GuideDeviceShowActivity.this, GuidePosActivity.class);
                intent.putExtra("index", 0);
                // Read at click time, so it carries whatever BluetoothManager2.lastError holds
                // then, not when the screen opened.
                intent.putExtra("tag", BluetoothManager2.lastError);
                GuideDeviceShowActivity.this.startActivity(intent);
            }
        });
        findViewById(R.id.activity_guide_show_re).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The disconnect happens before either branch, so both paths leave with the device
                // disconnected.
                BluetoothManager2.getInstance().disconnect();
                // With Bluetooth on, finishing returns to the previous screen on the back stack.
                // With it off, GuideBluetoothActivity is started to re-run the permission,
                // location and enable chain before this screen closes.
                if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    finish();
                } else {
                    Intent intent = new Intent(GuideDeviceShowActivity.this, GuideBluetoothActivity.class);
                    GuideDeviceShowActivity.this.startActivity(intent);
                    finish();
                }
            }
        });
        findViewById(R.id.activity_guide_show_tip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // tip and tip1 open the same DeviceTipDialog.
                showTipDialog();
            }
        });
        findViewById(R.id.activity_guide_show_tip1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTipDialog();
            }
        });

        this.typeView = (TextView) findViewById(R.id.activity_guide_show_type);
        this.snView = (TextView) findViewById(R.id.activity_guide_show_sn);
        // Set once in onCreate and not refreshed while the screen stays open.
        this.snView.setText("SN:" + BluetoothManager2.lastError);
        this.nextButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
        if (tipDialog != null && tipDialog.isShowing()) {
            tipDialog.dismiss();
        }
    }

    private void showTipDialog() {
        // Created on first use and reused; show is called only when it is not already visible.
        if (tipDialog == null) {
            tipDialog = new DeviceTipDialog(GuideDeviceShowActivity.this);
        }
        if (tipDialog != null && !tipDialog.isShowing()) {
            tipDialog.show();
        }
    }
}
