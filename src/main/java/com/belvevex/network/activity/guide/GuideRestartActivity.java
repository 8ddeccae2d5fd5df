/*
 * Shows progress while the router restarts after setup, then points the device at the new network.
 * onCreate publishes SetSystemRestartNow over MQTT and starts a Timer that ticks every 2 s, and
 * tickCount serves as both the shown percentage and a gate. From tick 30 onward each tick
 * publishes GetNewNodeSN. The first successful reply, or an overall 200 s timeout, leads through
 * GuideRestartHandler messages to a SetSmartConn publish and, one second later, to
 * GuideFinishHintActivity. tickCount and responseReceived are shared between the Timer thread and
 * the main-thread handler.
 */
package com.belvevex.network.activity.guide;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.bluetooth.BluetoothManager2;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.view.CircularProgressView;
import com.taotronics.router.R;

import java.lang.ref.SoftReference;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuideRestartActivity extends BaseActivity {

    private TextView titleText;
    private CircularProgressView progressView;
    private TextView percentText;
    private View systemStatusView;
    private View wifiStatusView;
    private int index;
    private GuideRestartHandler handler;
    /**
     * Makes sure only the first successful GetNewNodeSN reply starts the finish sequence;
     * startProgressTimer(true) clears it.
     */
    private boolean responseReceived;
    private Timer timer;
    /**
     * Incremented on the Timer thread and read by the handler and Event on the main thread.
     */
    private int tickCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        index = getIntent().getIntExtra("index", 0);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        connectionDialogEnabled = false;
        handler = new GuideRestartHandler(this);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != handler)
            handler.removeCallbacksAndMessages(null);
        // Cancels the Timer so no more ticks or GetNewNodeSN publishes happen after this screen is
        // gone.
        startProgressTimer(false);
    }

    private void initViews() {
        titleText = findViewById(R.id.activity_guide_restart_title);
        progressView = findViewById(R.id.activity_guide_restart_circular);
        percentText = findViewById(R.id.activity_guide_restart_progress);
        systemStatusView = findViewById(R.id.activity_guide_restart_system);
        wifiStatusView = findViewById(R.id.activity_guide_restart_wifi);
        sendRestartCommand(true);
    }

    /**
     * Only the first call passes true, which starts the progress timer and the 200000 ms (200 s)
     * node timeout. Resends from onTimeout pass false, so neither is restarted.
     */
    private void sendRestartCommand(boolean queryNode) {
        try {
            JSONObject obj = new JSONObject();
            JSONArray array = new JSONArray();
            JSONObject data = new JSONObject();
            // Data is an array holding one object with SysRebootNow set to 1.
            data.put("SysRebootNow", 1);
            array.put(data);

            obj.put("AppId", MeshStorage.getOrCreateUuid(this));
            obj.put("Timeout", 0);
            obj.put("ErrorCode", 0);
            obj.put("Data", array);

            if (queryNode) {
                startProgressTimer(true);
                handler.sendEmptyMessageDelayed(GuideRestartHandler.DELAY_NODE_NET_TIMEOUT, 200000);
            }

            startTimeout("/SetSystemRestartNow");
            MqttManager.getInstance().publish("/SetSystemRestartNow", obj.toString().getBytes(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the network name by appending "-2.4G" to BluetoothManager2.lastResponse and uses
     * pendingCommand as the password. DELAY_SMART_CONN is queued before publishing, so the finish
     * screen opens after one second whether or not the router answers.
     */
    private void sendSmartConnCommand() {
        try {
            JSONObject obj = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("Enable", 1);
            data.put("SSID", BluetoothManager2.lastResponse + "-2.4G");

            data.put("EncryptionWay", 3);
            data.put("Password", BluetoothManager2.pendingCommand);
            obj.put("AppId", MeshStorage.getOrCreateUuid(this));
            obj.put("Timeout", 0);
            obj.put("ErrorCode", 0);
            obj.put("Timestamp", System.currentTimeMillis() / 1000);
            obj.put("Data", data);

            handler.sendEmptyMessageDelayed(GuideRestartHandler.DELAY_SMART_CONN, 1000);
            MqttManager.getInstance().publish("/SetSmartConn", obj.toString().getBytes(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onTimeout(String topic) {
        // The restart command is resent only while its topic is still in pendingRequests; Event
        // removes it when the reply arrives.
        if ("/SetSystemRestartNow".equals(topic)) {
            if (pendingRequests.contains("/SetSystemRestartNow"))
                sendRestartCommand(false);
        } else
            super.onTimeout(topic);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage mqttMessage) {
        // Reply topics are the app's UUID followed by the request topic.
        if (mqttMessage.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/SetSystemRestartNow")) {
            pendingRequests.remove("/SetSystemRestartNow");
        } else if (mqttMessage.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetNewNodeSN")) {
            // Replies that arrive before tick 30 are ignored, even successful ones.
            if (tickCount < 30)
                return;
            try {
                JSONObject object = new JSONObject(mqttMessage.getMessage());
                if (object.optInt("ErrorCode") == 0) {
                    if (!responseReceived) {
                        responseReceived = true;

                        startProgressTimer(false);
                        handler.removeMessages(GuideRestartHandler.DELAY_NODE_NET_TIMEOUT);
                        handler.sendEmptyMessage(GuideRestartHandler.SCAN_NODE_SN);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * true resets the flag and counter, cancels any old timer and ticks right away, then every
     * 2000 ms, so tick 30 comes about 58 s in. false just cancels the timer.
     */
    private void startProgressTimer(boolean start) {
        if (start) {
            responseReceived = false;
            tickCount = 0;
            if (null != timer) {
                timer.cancel();
                timer = null;
            }
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    tickCount++;
                    // The shown progress stops at 99 and only the finish path shows 100. Ticks
                    // keep counting past 99, and queries continue every 2 s.
                    if (tickCount <= 99) {
                        Message message = Message.obtain();
                        message.what = GuideRestartHandler.DELAY_PROGRESS;
                        message.obj = tickCount;
                        handler.sendMessage(message);
                    }
                    if (tickCount >= 30) {
                        queryNewNodeSn();
                    }
                }
            }, 0, 2000);
        } else if (null != timer) {
            timer.cancel();
            timer = null;
        }
    }

    private void queryNewNodeSn() {
        try {
            JSONObject obj = new JSONObject();
            JSONArray array = new JSONArray();
            JSONObject data = new JSONObject();
            data.put("GetNewNode", "");
            array.put(data);

            obj.put("AppId", MeshStorage.getOrCreateUuid(this));
            obj.put("Timeout", 0);
            obj.put("ErrorCode", 0);
            obj.put("Data", array);

            MqttManager.getInstance().publish("/GetNewNodeSN", obj.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_guide_restart;
    }

    /**
     * Left empty so back cannot leave the screen during the restart.
     */
    @Override
    public void onBackPressed() {

    }

    private void goToFinishHint() {
        startActivity(new Intent(this, GuideFinishHintActivity.class));
        finish();
    }

    /**
     * Message flow: SCAN_NODE_SN or DELAY_NODE_NET_TIMEOUT leads, sometimes via FINISH_PROGRESS
     * and a 2 s DISCONNECT_ALL, to sendSmartConnCommand, and its DELAY_SMART_CONN opens the finish
     * hint.
     */
    private static final class GuideRestartHandler extends Handler {

        static final int DELAY_PROGRESS = 1;
        static final int SCAN_NODE_SN = 2;
        static final int FINISH_PROGRESS = 3;
        static final int DISCONNECT_ALL = 4;
        static final int DELAY_NODE_NET_TIMEOUT = 256;
        static final int DELAY_SMART_CONN = 512;

        SoftReference<GuideRestartActivity> activityRef;

        GuideRestartHandler(GuideRestartActivity activity) {
            this.activityRef = new SoftReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            GuideRestartActivity activity = activityRef.get();
            if (activity == null) return;

            if (msg.what == DELAY_PROGRESS) {
                activity.progressView.setProgress(activity.tickCount);
                activity.percentText.setText(activity.tickCount + "%");
                // Ticks up to 50 show the system status row, and later ticks show the Wi-Fi row.
                activity.systemStatusView.setVisibility((activity.tickCount <= 50) ? View.VISIBLE : View.GONE);
                activity.wifiStatusView.setVisibility(activity.tickCount > 50 ? View.VISIBLE : View.GONE);
            } else if (msg.what == SCAN_NODE_SN) {
                // At exactly tick 99 the 100% display and the delayed DISCONNECT_ALL happen here;
                // any other tick hands off to FINISH_PROGRESS, which does the same.
                if (activity.tickCount == 99) {
                    activity.progressView.setProgress(100);
                    activity.percentText.setText("100%");
                    activity.systemStatusView.setVisibility((activity.tickCount <= 50) ? View.VISIBLE : View.GONE);
                    activity.wifiStatusView.setVisibility(activity.tickCount > 50 ? View.VISIBLE : View.GONE);
                    sendEmptyMessageDelayed(DISCONNECT_ALL, 2000);
                } else
                    sendEmptyMessage(FINISH_PROGRESS);
            } else if (msg.what == FINISH_PROGRESS) {
                activity.progressView.setProgress(100);
                activity.percentText.setText("100%");
                activity.systemStatusView.setVisibility((activity.tickCount <= 50) ? View.VISIBLE : View.GONE);
                activity.wifiStatusView.setVisibility(activity.tickCount > 50 ? View.VISIBLE : View.GONE);

                sendEmptyMessageDelayed(DISCONNECT_ALL, 2000);
            } else if (msg.what == DISCONNECT_ALL) {
                activity.sendSmartConnCommand();
            } else if (msg.what == DELAY_NODE_NET_TIMEOUT) {
                activity.sendSmartConnCommand();
            } else if (msg.what == DELAY_SMART_CONN) {
                activity.goToFinishHint();
            }
        }
    }
}
