/*
 * Shows the SSID and password received in the "tag" and "hour" extras and sends the user to the
 * system Wi-Fi screen to join that network. Once the device is on it, the flow moves to
 * GuideFinishActivity. A connection is detected in two ways: onResume checks the current SSID when
 * the user returns, and a receiver registered in onCreate checks on each CONNECTED broadcast. The
 * connected flag lets only the first match launch the finish screen, which gets the same two
 * extras, after which this activity finishes. Back presses go to a confirmation dialog whose
 * ensure button calls ActivityStack.returnToHome.
 */
package com.belvevex.network.activity.guide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.dialog.OperateDialog;
import com.belvevex.network.util.ActivityStack;
import com.belvevex.network.util.LogUtils;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.util.NetworkUtils;
import com.taotronics.router.R;

public class GuideConnectWirelessActivity extends BaseActivity {

    private BroadcastReceiver wifiReceiver;
    /**
     * Target network name from the "tag" extra; it is compared in double-quoted form against
     * getWifiSsid.
     */
    private String ssid;
    /**
     * Taken from the "hour" extra, displayed, and forwarded unchanged to the finish screen.
     */
    private String password;
    private OperateDialog operateDialog;
    private boolean connected;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_aoto_connect_wireless;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectionDialogEnabled = false;

        TextView ssidView = (TextView) findViewById(R.id.activity_auto__wireless_ssid);
        TextView passwordView = (TextView) findViewById(R.id.activity_auto__wireless_password);
        TextView connectButton = (TextView) findViewById(R.id.activity_auto__wireless_connect);

        this.ssid = getIntent().getStringExtra("tag");
        ssidView.setText(getResources().getString(R.string.act_connect_wireless_ssid) + this.ssid);
        this.password = getIntent().getStringExtra("hour");
        passwordView.setText(getResources().getString(R.string.act_connect_wireless_pass) + this.password);
        // The format string receives the SSID as its only argument.
        connectButton.setText(String.format(getResources().getString(R.string.act_connect_wireless_btn), this.ssid));
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The brand is upper-cased, so the match ignores case; that one brand gets the
                // general Wi-Fi settings list, and every other brand gets the
                // ACTION_PICK_WIFI_NETWORK picker.
                if (MeshStorage.getDeviceBrand().toUpperCase().equals("MEIZU")) {
                    //跳转到WiFi列表
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent();
                    intent.setAction(WifiManager.ACTION_PICK_WIFI_NETWORK);
                    startActivity(intent);
                }
            }
        });

        this.wifiReceiver = new WifiStateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // onDestroy unregisters this receiver unconditionally, so registration must stay in
        // onCreate, where it always runs.
        registerReceiver(this.wifiReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String wifi = NetworkUtils.getWifiSsid(this);
        LogUtils.error("connected wireless : " + wifi);
        // Expects getWifiSsid to return the name wrapped in double quotes; e.g. ssid Home matches
        // only the string "Home" including the quotes. This catches a connection made while the
        // user was in the Wi-Fi screen.
        if (("\"" + this.ssid + "\"").equals(wifi) && !connected) {
            // Set before launching, so a later broadcast or resume that also sees the matching
            // network does not start a second finish screen.
            connected = true;
            openFinishActivity();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(this.wifiReceiver);
        if (this.operateDialog != null && this.operateDialog.isShowing()) {
            this.operateDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never closes this screen directly; leaving needs the
        // dialog's ensure button.
        showExitDialog();
    }

    private void showExitDialog() {
        // Built once and reused; the listener ignores confirm == false, so cancel just leaves the
        // user on this screen.
        if (operateDialog == null) {
            operateDialog = new OperateDialog(this);
            operateDialog.setTitle(getResources().getString(R.string.dialog_guide_exit_info));
            operateDialog.setEnsureText(getResources().getString(R.string.ensure));
            operateDialog.setCancelText(getResources().getString(R.string.dazoo_cancel));
            operateDialog.setOperateListener(new OperateDialog.OnOperateListener() {
                @Override
                public void onOperateClicked(boolean confirm) {
                    if (confirm) {
                        ActivityStack.returnToHome();
                    }
                }
            });
        }
        if (operateDialog != null && !operateDialog.isShowing()) {
            operateDialog.show();
        }
    }

    class WifiStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                // Only CONNECTED can move the flow on; DISCONNECTED and CONNECTING are only
                // logged.
                if (NetworkInfo.State.DISCONNECTED == networkInfo.getState()) {//wifi disconnected
                    LogUtils.error("wifi connect fail:" + networkInfo.getExtraInfo());
                } else if (NetworkInfo.State.CONNECTED == networkInfo.getState()) {//wifi connected
                    // The SSID is read fresh rather than from the broadcast, and it is matched
                    // with the same quoted comparison and connected guard as onResume.
                    String wifi = NetworkUtils.getWifiSsid(GuideConnectWirelessActivity.this);
                    LogUtils.error("wifi connected:" + wifi);
                    if (("\"" + GuideConnectWirelessActivity.this.ssid + "\"").equals(wifi) && !connected) {
                        connected = true;
                        openFinishActivity();
                    }
                } else if (NetworkInfo.State.CONNECTING == networkInfo.getState()) {//wifi connecting
                    LogUtils.error("wifi connecting:" + networkInfo.getExtraInfo());
                }
            }
        }
    }

    /**
     * finish() follows startActivity, so backing out of the finish screen does not return to this
     * one.
     */
    private void openFinishActivity() {
        Intent intent = new Intent(this, GuideFinishActivity.class);
        intent.putExtra("tag", ssid);
        intent.putExtra("hour", password);
        startActivity(intent);
        finish();
    }
}
