/*
 * Drives a setup wizard's result page, whose layout and buttons depend on the integer "index"
 * extra. Values 2 and 4 show a result with next and firmware-update actions, and value 4 can offer
 * a skip that sends a SetWizardSkipNetSet command over Bluetooth and waits for its reply through
 * the event bus. Value 7 switches phone Wi-Fi on, scans, joins the SSID passed in the "tag" extra
 * with the "hour" extra as key, and uses a broadcast receiver plus the message handler to open the
 * finish page on connection or the wireless-connect page on failure or timeout. Value 9 shows a
 * wireless failure screen.
 */
package com.belvevex.network.activity.guide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.bluetooth.BluetoothManager2;
import com.belvevex.network.bluetooth.BluetoothProtocol;
import com.belvevex.network.dialog.NoticeDialog;
import com.belvevex.network.dialog.OperateDialog;
import com.belvevex.network.event.ResultMessage;
import com.belvevex.network.util.ActivityStack;
import com.belvevex.network.util.FormatUtils;
import com.belvevex.network.util.LogUtils;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.view.WifiCreatingView;
import com.taotronics.router.R;

import java.lang.ref.SoftReference;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses resultType, read once in onCreate, as the single switch for layout, back handling, click
 * routing and whether the Wi-Fi receiver is registered.
 */
public class GuideResultActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Posts delayed messages 1 to 6 back to this activity; onDestroy clears them all so no timer
     * fires after the page is gone.
     */
    private ResultHandler messageHandler;
    private WifiCreatingView wifiCreatingView;
    private TextView nextButton;
    private TextView secondaryNextView;
    private TextView addView;
    private NoticeDialog waitDialog;
    private OperateDialog exitDialog;
    private String ssid;
    private String password;
    private WifiManager wifiManager;
    private TextView hintView;
    /**
     * Registered only when resultType is 7, and unregistered in onDestroy under the same
     * condition.
     */
    private WifiStateReceiver wifiReceiver;
    /**
     * Set when the Wi-Fi flow starts; messages 2 and 4 measure elapsed time from it so the
     * creating animation lasts at least 10 s.
     */
    private long startTime;
    /**
     * Guards connect so a target SSID found in later scan results starts only one attempt; it
     * stays true for the life of the page.
     */
    private boolean connecting;
    /**
     * Makes only the first CONNECTED or DISCONNECTED broadcast for the target SSID decide the
     * outcome; later state changes are ignored.
     */
    private boolean connectReported;
    /**
     * Set when any reply to the skip command arrives; message 1 checks it after 5 s to decide
     * whether to show the Bluetooth error.
     */
    private boolean skipAcked;
    private int resultType;

    @Override
    protected int getLayoutId() {
        return R.layout.pager_guide_networking;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen on while the page waits on Wi-Fi or Bluetooth timers.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        messageHandler = new ResultHandler(this);

        connectionDialogEnabled = false;

        // A missing extra gives -1, which matches no branch, so the page keeps its default layout
        // and the back key shows the exit dialog.
        resultType = getIntent().getIntExtra("index", -1);
        LogUtils.error("GuideResultActivity onCreate:" + resultType);
        
        initViews();

        // initViews has already queued message 6 for this mode, but that message runs on the main
        // thread only after onCreate returns, so the receiver is registered before any scan is
        // started.
        if (resultType == 7) {
            wifiReceiver = new WifiStateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            registerReceiver(wifiReceiver, filter);

            startTime = System.currentTimeMillis();
            // Upper bound on the whole Wi-Fi attempt: if nothing moves the page on within 20 s,
            // message 3 opens the wireless-connect page as a failure.
            messageHandler.sendEmptyMessageDelayed(3, 20000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LogUtils.error("GuideResultActivity onDestroy:" + resultType);
        
        if (resultType == 7) {
            if (wifiReceiver != null) {
                unregisterReceiver(wifiReceiver);
            }
            if (wifiCreatingView != null) {
                wifiCreatingView.stop();
            }
        }


        // Passing null removes every pending message, including the 20 s timeout and the 5 s skip
        // check.
        if (messageHandler != null) {
            messageHandler.removeCallbacksAndMessages(null);
        }
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.dismiss();
        }
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
    }

    /**
     * 返回时是否关闭本页面
     */
    @Override
    public void onBackPressed() {
        // Only the two result screens may be left with a plain back; every other mode asks first
        // through the exit dialog.
        if (resultType == 2
            || resultType == 4) {
            super.onBackPressed();
        } else {
            showExitDialog();
        }
    }

    /**
     * 是否返回首页提示框
     */
    private void showExitDialog() {
        // The dialog is built once and reused; only a confirmed choice returns to the home screen,
        // while cancel leaves the user here.
        if (exitDialog == null) {
            exitDialog = new OperateDialog(this);
            exitDialog.setTitle(getResources().getString(R.string.dialog_guide_exit_info));
            exitDialog.setEnsureText(getResources().getString(R.string.ensure));
            exitDialog.setCancelText(getResources().getString(R.string.dazoo_cancel));
            exitDialog.setOperateListener(new OperateDialog.OnOperateListener() {
                @Override
                public void onOperateClicked(boolean isOK) {
                    if (isOK) {
                        ActivityStack.returnToHome();
                    }
                }
            });
        }
        // Prevents stacking a second show when back and the close view are pressed in turn.
        if (exitDialog != null && !exitDialog.isShowing()) {
            exitDialog.show();
        }
    }

    /**
     * 初始化页面控件
     */
    private void initViews() {
        // The close view follows the same rule as onBackPressed, calling finish directly instead
        // of super.onBackPressed.
        View closeView = findViewById(R.id.pager_guide_networking_close);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (resultType == 2
                    || resultType == 4) {
                    finish();
                } else {
                    showExitDialog();
                }
            }
        });

        // 创建wifi中页面控件
        View createingLayout = findViewById(R.id.pager_guide_networking_createingLy);
        ImageView createingIcon  = (ImageView) findViewById(R.id.pager_guide_networking_createingIv);
        wifiCreatingView = (WifiCreatingView) findViewById(R.id.pager_guide_networking_wifiView);
        TextView createingText  = (TextView) findViewById(R.id.pager_guide_networking_createingTv);
        TextView createingButton  = (TextView) findViewById(R.id.pager_guide_networking_createingBtn);

        // 创建wifi完成页面控件
        TextView titleView = (TextView) findViewById(R.id.pager_guide_networking_titleTv);
        TextView contentView = (TextView) findViewById(R.id.pager_guide_networking_contentTv);
        View animLayout = findViewById(R.id.pager_guide_networking_animLy);
        ImageView imageView = (ImageView) findViewById(R.id.pager_guide_networking_img);
        TextView updateView = (TextView) findViewById(R.id.pager_guide_networking_updateTv);
        nextButton = (TextView) findViewById(R.id.pager_guide_networking_nextTv);
        secondaryNextView = (TextView) findViewById(R.id.pager_guide_networking_nextTv1);
        addView = (TextView) findViewById(R.id.pager_guide_networking_addTv);

        TextView escapeView = (TextView) findViewById(R.id.pager_guide_networking_escape);
        hintView = (TextView) findViewById(R.id.pager_guide_networking_hint);
        escapeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping skip more than once sends the command again each time, each send
                // re-arming the reply timer.
                sendSkipNetSetRequest();
            }
        });

        // 初始化页面控件
        if (resultType == 2) {
            closeView.setVisibility(View.VISIBLE);
            titleView.setText(getResources().getString(R.string.networking_success_title));
            contentView.setText(getResources().getString(R.string.networking_success));

            findViewById(R.id.pager_guide_networking_successLy).setVisibility(View.VISIBLE);
            animLayout.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            imageView.setBackgroundResource(R.drawable.success);
            nextButton.setVisibility(View.VISIBLE);
            escapeView.setVisibility(View.GONE);
        } else if (resultType == 4) {
            closeView.setVisibility(View.VISIBLE);
            titleView.setText(getResources().getString(R.string.networking_dhcp_error));
            contentView.setVisibility(View.GONE);
            animLayout.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            updateView.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setText(getResources().getString(R.string.guide_networking_fail_next));

            // The skip option appears only when both the last Bluetooth error passes the prefix
            // check and the phone model check passes; otherwise it stays hidden.
            if (FormatUtils.hasSupportedPrefix(BluetoothManager2.lastError)) {
                escapeView.setVisibility(FormatUtils.isSupportedModel() ? View.VISIBLE : View.GONE);
            } else {
                escapeView.setVisibility(View.GONE);
            }

        } else if (resultType == 7) {
            closeView.setVisibility(View.GONE);
            createingLayout.setVisibility(View.VISIBLE);

            // These values feed connect, the scan match and the extras passed to the next page, so
            // a null SSID would be quoted as the text null and never match.
            ssid = getIntent().getStringExtra("tag");
            password = getIntent().getStringExtra("hour");

            wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

            // The 200 ms delay defers enabling Wi-Fi and scanning until after onCreate has
            // registered the receiver.
            messageHandler.sendEmptyMessageDelayed(6, 200);

            wifiCreatingView.start();

        } else if (resultType == 9) {
            // 无线配置失败
            closeView.setVisibility(View.VISIBLE);
            // Reuses the creating layout but replaces the animation with a static failure icon and
            // a button that unwinds the stack to the guide welcome page.
            createingLayout.setVisibility(View.VISIBLE);
            wifiCreatingView.setVisibility(View.GONE);
            createingIcon.setVisibility(View.VISIBLE);
            createingIcon.setBackgroundResource(R.drawable.guide_wireless_fail);
            createingText.setText(getResources().getString(R.string.act_guide_wireless_fail));
            createingButton.setVisibility(View.VISIBLE);

            createingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityStack.finishUntilGuideWelcome();
                }
            });
        }

        updateView.setOnClickListener(this);
        addView.setOnClickListener(this);
        secondaryNextView.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        hintView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the next and update buttons act here; taps on the add, second-next and hint views
        // arrive but match no case.
        switch (v.getId()) {
            case R.id.pager_guide_networking_nextTv:
                // From the success screen, next moves on to wireless setup; from the error screen
                // it simply closes this page.
                if (resultType == 2) {
                    startActivity(new Intent(this, GuideWirelessActivity.class));
                    finish();
                } else if (resultType == 4) {
                    finish();
                }
                break;
            case R.id.pager_guide_networking_updateTv:
                if (resultType == 4) {
                    // 无法连接网络页面点击固件更新
                    startActivity(new Intent(this, GuideUpdateActivity.class));
                    finish();
                }
                break;
        }
    }

    /**
     * 发送跳过网络配置请求
     */
    private void sendSkipNetSetRequest() {
        // The loading view stays until a reply or the 5 s check moves the flow on.
        showLoading();

        try {
            StringBuilder actionBuilder = new StringBuilder();
            // The leading slash is stripped, so the frame reads SetWizardSkipNetSet, then the JSON
            // object, then a newline, e.g.
            // SetWizardSkipNetSet,{"AppId":"…","Timeout":0,"ErrorCode":0,"Timestamp":…,"Data":{"SIAccount":1}}.
            actionBuilder.append("/SetWizardSkipNetSet".substring(1));
            actionBuilder.append(",");
            JSONObject dataObject = new JSONObject();
            dataObject.put("SIAccount", 1);
            JSONObject protocolObject = new JSONObject();
            protocolObject.put("AppId", MeshStorage.getOrCreateUuid(this));
            protocolObject.put("Timeout", 0);
            protocolObject.put("ErrorCode", 0);
            // Seconds, not milliseconds: 1,700,000,000,123 ms becomes 1,700,000,000 after integer
            // division.
            protocolObject.put("Timestamp", System.currentTimeMillis() / 1000);
            protocolObject.put("Data", dataObject);
            actionBuilder.append(protocolObject.toString());
            actionBuilder.append("\n");

            LogUtils.error("bluetooth form data:" + actionBuilder.toString());

            skipAcked = false;
            messageHandler.removeMessages(1);
            // Recorded with the slash so the event handler's fallback branch can tell that an
            // ErrorCode 2 reply belongs to this command.
            BluetoothManager2.lastMessage = "/SetWizardSkipNetSet";
            BluetoothManager2.getInstance().write(actionBuilder.toString().getBytes());

            // Every send, including resends after ErrorCode 2, clears skipAcked and re-arms the
            // 5 s timer (message 1). Resends have no limit.
            messageHandler.sendEmptyMessageDelayed(1, 5000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 跳过网络配置
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(ResultMessage event) {
        // Only event type 22 is handled; every other type is ignored here.
        switch (event.type) {
            case 22:
                // A reply naming the command counts as acknowledged before its content is checked,
                // so even an error reply stops the 5 s timer from reporting.
                if (BluetoothProtocol.containsCommand(event.message, "/SetWizardSkipNetSet")) {
                    skipAcked = true;
                    // 跳过配置确认
                    try {
                        JSONObject object = BluetoothProtocol.parseMessage(event.message);
                        // ErrorCode 0 closes the networking pages and opens wireless setup; 2
                        // resends; any other code, or a reply that parses to null, shows the
                        // Bluetooth error.
                        if (object != null && object.optInt("ErrorCode") == 0) {
                            // 跳过成功
                            ActivityStack.finishGuideNetworking();
                            startActivity(new Intent(this, GuideWirelessActivity.class));
                            finish();
                        } else if (object != null && object.optInt("ErrorCode") == 2) {
                            // ErrorCode为2时重新发送
                            sendSkipNetSetRequest();
                        } else {
                            // Parse failures take the same path, so a garbled reply ends the skip
                            // with the Bluetooth error.
                            ActivityStack.showBluetoothError();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ActivityStack.showBluetoothError();
                    }

                } else if (event.message.contains("\"ErrorCode\":2")
                    && "/SetWizardSkipNetSet".equals(BluetoothManager2.lastMessage)) {

                    // ErrorCode为2时重新发送
                    sendSkipNetSetRequest();

                }
                break;
        }
    }

    /**
     * Scanning leads to a scan-results broadcast, which the receiver uses to find the target SSID
     * and call connect.
     */
    private void enableWifiAndScan() {
        wifiManager.setWifiEnabled(true);

        wifiManager.startScan();
    }

    /**
     * 连接某个SSID
     */
    public void connect(String ssid, String pwd) {
        // The flag is set before the brand check, so on the excluded brands no connection is tried
        // and the result comes only from network broadcasts or the 20 s timeout.
        if (connecting) {
            return;
        }
        connecting = true;

        String deviceBrand = MeshStorage.getDeviceBrand().toUpperCase();
        // 三星和努比亚机型不自动连接
        if ("SAMSUNG".equals(deviceBrand) || "NUBIA".equals(deviceBrand)) {
            return;
        }

        LogUtils.error("connect to:" + ssid);

        // 创建需要连接的wifi配置
        final WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.allowedAuthAlgorithms.clear();
        wifiConfig.allowedGroupCiphers.clear();
        wifiConfig.allowedKeyManagement.clear();
        wifiConfig.allowedPairwiseCiphers.clear();
        wifiConfig.allowedProtocols.clear();

        // Both SSID and key are wrapped in double quotes, e.g. MyNet becomes "MyNet", the form
        // WifiConfiguration expects for plain-text values.
        wifiConfig.SSID = "\"" + ssid + "\"";
        wifiConfig.preSharedKey = "\"" + pwd + "\"";
        // Marked hidden so the network is probed directly even if it does not broadcast its name.
        wifiConfig.hiddenSSID = true;
        wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wifiConfig.status = WifiConfiguration.Status.ENABLED;

        // The returned network id is not used; the background thread looks the network up again by
        // SSID in the configured list.
        wifiManager.addNetwork(wifiConfig);

        // The lookup and connect run off the main thread; the only message it sends back is 2,
        // when the configured list is null.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 获取网络配置列表
                List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
                if (list == null) {
                    LogUtils.error("wifi connect fail");
                    messageHandler.sendEmptyMessage(2);
                    return;
                }
                // 确认连接
                for (WifiConfiguration config : list) {
                    // Takes the first configured entry whose quoted SSID matches, then forces a
                    // switch to it by disconnecting, enabling it exclusively and reconnecting.
                    if (config.SSID != null && config.SSID.equals("\"" + ssid + "\"")) {
                        LogUtils.error("target ssid founded,connecting...");

                        wifiManager.disconnect();
                        wifiManager.enableNetwork(config.networkId, true);
                        wifiManager.reconnect();
                        break;
                    }
                }
            }
        }).start();
    }


    /**
     * Both outcomes pass the SSID and key on under the same "tag" and "hour" extras and close this
     * page.
     */
    private void startNextPage(boolean isSuccess) {
        if (isSuccess) {
            Intent intent = new Intent(this, GuideFinishActivity.class);
            intent.putExtra("tag", ssid);
            intent.putExtra("hour", password);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(this, GuideConnectWirelessActivity.class);
            intent.putExtra("tag", ssid);
            intent.putExtra("hour", password);
            startActivity(intent);
            finish();
        }
    }

    /** 消息处理 */
    static class ResultHandler extends Handler {
        /**
         * A soft reference lets the activity be collected while messages are pending;
         * handleMessage then does nothing.
         */
        SoftReference<GuideResultActivity> activityRef;
        ResultHandler(GuideResultActivity activity) {
            activityRef = new SoftReference<GuideResultActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            GuideResultActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Message 1 is the skip reply timer; it shows the Bluetooth error only if no reply has
            // arrived since the last send.
            if (msg.what == 1) {
                // 蓝牙跳过无法连网
                if (!activity.skipAcked) {
                    ActivityStack.showBluetoothError();
                }

            } else if (msg.what == 2) {
                // 本地AP配置, 连接wifi失败
                long timeUsed = System.currentTimeMillis() - activity.startTime;
                // Failure is held back until 10 s have passed since startTime: a failure at 3,000
                // ms posts message 3 after 7,000 ms, one at 12,000 ms posts it at once.
                if (timeUsed >= 10000) {
                    sendEmptyMessage(3);
                } else {
                    sendEmptyMessageDelayed(3, 10000 - timeUsed);
                }

            } else if (msg.what == 3) {
                // 本地AP配置, 连接wifi超时
                activity.startNextPage(false);

            } else if (msg.what == 4) {
                // 本地AP配置, 继续
                long timeUsed = System.currentTimeMillis() - activity.startTime;
                // Same 10 s floor for success: a connection at 4,000 ms posts message 5 after
                // 6,000 ms and then opens the finish page.
                if (timeUsed >= 10000) {
                    sendEmptyMessage(5);
                } else {
                    sendEmptyMessageDelayed(5, 10000 - timeUsed);
                }

            } else if (msg.what == 5) {
                // 本地AP配置, 连接wifi成功
                activity.startNextPage(true);

            } else if (msg.what == 6) {
                // 打开wifi并扫描
                activity.enableWifiAndScan();

            }
        }
    }

    /**
     * An inner, non-static class because it reads ssid, password, wifiManager and messageHandler
     * and calls connect on the enclosing activity.
     */
    class WifiStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                // 0 -- closing older wifi
                // 1 -- the wifi is closed
                // 2 -- opening the new wifi
                // 3 -- the new wifi is opened
                // 4 -- the type of wifi is unknown
                switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0)) {
                    case 0:
                        LogUtils.error("Wifi closing");
                        break;
                    case 1:
                        LogUtils.error("Wifi closed");
                        break;
                    case 2:
                        LogUtils.error("Wifi opening");
                        break;
                    case 3:
                        LogUtils.error("Wifi opened");
                        break;
                    case 4:
                        LogUtils.error("Wifi unknown status");
                        break;
                }

            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                // 连接状态改变
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // NetworkInfo reports the SSID in quotes, so the target is quoted before
                // comparing; broadcasts for any other network are ignored.
                String processSSID = "\"" + ssid + "\"";
                if (!processSSID.equals(info.getExtraInfo())) {
                    return;
                }

                // Both DISCONNECTED and CONNECTED hand off to the handler, which applies the 10 s
                // floor; CONNECTING is only logged.
                if (NetworkInfo.State.DISCONNECTED == info.getState()) {
                    //wifi网络连接断开
                    if (!connectReported) {
                        connectReported = true;
                        LogUtils.error("wifi connect fail:" + info.getExtraInfo());

                        messageHandler.sendEmptyMessage(2);
                    }

                } else if (NetworkInfo.State.CONNECTED == info.getState()) {
                    // 连接路由成功
                    if (!connectReported) {
                        connectReported = true;
                        LogUtils.error("wifi connected:" + info.getExtraInfo());

                        messageHandler.sendEmptyMessage(4);
                    }

                } else if (NetworkInfo.State.CONNECTING == info.getState()) {
                    LogUtils.error("wifi connecting:" + info.getExtraInfo());

                }

            } else if ("android.net.wifi.SCAN_RESULTS".equals(intent.getAction())) {
                // 定向搜索并连接指定路由器
                wifiManager.startScan();

                // startScan runs again on every results broadcast, so scanning repeats until the
                // target appears; scan results hold the raw, unquoted SSID, so it is compared
                // without quotes.
                List<ScanResult> results = wifiManager.getScanResults();
                for (ScanResult result : results) {
                    if (!result.SSID.equals(ssid)) {
                        continue;
                    }

                    // Returns after the first match; repeated matches in later scans are stopped
                    // by the connecting flag inside connect.
                    connect(ssid, password);
                    return;
                }
            }
        }
    }
}
