/*
 * Shows the guide screen reached when the device search fails. It builds a sentence whose middle
 * string is a tappable orange span that opens a tip dialog. The re-search button disconnects
 * Bluetooth, then either just finishes or, when the adapter is off, opens GuideBluetoothActivity
 * first. While the screen exists, a receiver registered in onCreate and unregistered in onDestroy
 * passes every ACL-connected device to BluetoothManager2.reconnect.
 */
package com.belvevex.network.activity.guide;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.bluetooth.BluetoothManager2;
import com.belvevex.network.dialog.OperateDialog;
import com.belvevex.network.dialog.OperateTitleDialog;
import com.belvevex.network.util.LogUtils;
import com.taotronics.router.R;

public class GuideSearchFailActivity extends BaseActivity {

    private OperateDialog confirmDialog;
    private OperateTitleDialog tipDialog;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectionDialogEnabled = false;

        findViewById(R.id.act_search_fail_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView tv = (TextView)findViewById(R.id.act_search_fail_failTv);
        String str2 = getResources().getString(R.string.act_guide_search_fail2);
        String str1 = getResources().getString(R.string.act_guide_search_fail1);
        String str3 = getResources().getString(R.string.act_guide_search_fail3);
        // indexOf returns the first occurrence of str2, which is where it was appended unless str1
        // already contains the same text.
        String content = str1 + str2 + str3;
        SpannableStringBuilder style = new SpannableStringBuilder(content);
        int index = content.indexOf(str2);
        style.setSpan(new ClickableSpan(){
            @Override
            public void onClick(View v) {
                showDialog();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#EB6100"));
                // The span keeps the default text style except for its colour and has no
                // underline.
                ds.setUnderlineText(false);
            }
        }, index, index + str2.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(style);
        // Without LinkMovementMethod, the TextView would not pass taps to the ClickableSpan.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        findViewById(R.id.act_search_fail_reSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BluetoothManager2.getInstance().disconnect();
                boolean enabled = BluetoothAdapter.getDefaultAdapter().isEnabled();
                // If Bluetooth is on, finishing is enough. If it is off, the Bluetooth guide
                // screen is opened before finishing.
                if(enabled){
                    finish();
                }else{
                    Intent intent = new Intent(GuideSearchFailActivity.this, GuideBluetoothActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        connectReceiver = new ConnectReceiver();
        // The receiver lives from onCreate to onDestroy, so reconnect attempts can happen even
        // while the screen is in the background.
        registerReceiver(connectReceiver, filter);
    }

    private void showDialog(){
        // The dialog is built once and reused; its only button is the cancel button, labelled with
        // the "ensure" text.
        if(tipDialog == null) {
            tipDialog = new OperateTitleDialog(this);
            tipDialog.setEnsureVisibility(View.GONE);
            tipDialog.setCancelText(getResources().getString(R.string.ensure));
            tipDialog.setTitle(getResources().getString(R.string.act_guide_search_fail_tip_title));
            tipDialog.setContent(getResources().getString(R.string.act_guide_search_fail_tip));
        }

        // The isShowing check prevents a second show when the span is tapped again.
        if(tipDialog != null && !tipDialog.isShowing()){
            tipDialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(confirmDialog != null && confirmDialog.isShowing()) confirmDialog.dismiss();
        if(tipDialog != null && tipDialog.isShowing()) tipDialog.dismiss();
        if(connectReceiver != null) unregisterReceiver(connectReceiver);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_guide_search_fail;
    }

    class ConnectReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)){
                LogUtils.error("BluetoothConnectReceiver received msg...");
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The device comes from the broadcast's EXTRA_DEVICE extra.
                BluetoothManager2.getInstance().reconnect(device);
            }
        }
    }

    private ConnectReceiver connectReceiver;
}
