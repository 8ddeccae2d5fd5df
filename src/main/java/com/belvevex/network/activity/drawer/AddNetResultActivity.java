/*
 * Asks the mesh, over MQTT, to add a sub-node whose serial comes from the "index" extra, then
 * polls until the node is reported present or a timeout passes, and shows success or failure.
 * onCreate wires the views and calls onLoadingFinished, which publishes the add request and starts
 * a 3-second check timer plus delayed handler messages. Replies arrive through Event on the main
 * thread. A positive check schedules success, while the delayed messages stop polling at 75 s and
 * declare failure at 80 s. showResult ends all of this and, on success, binds the device through
 * ApiClient.
 */
package com.belvevex.network.activity.drawer;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.activity.guide.GuideRestartActivity;
import com.belvevex.network.api.ApiClient;
import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.bluetooth.BluetoothManager2;
import com.belvevex.network.dialog.OperateDialog;
import com.belvevex.network.entity.app.BridgeStaticIPEntity;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.ActivityStack;
import com.belvevex.network.util.MeshStorage;
import com.taotronics.router.R;

import java.lang.ref.SoftReference;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddNetResultActivity extends BaseActivity {

    /**
     * Main-thread handler whose message codes drive the result: 0 shows success, 1 shows failure,
     * 2 only stops the check timer.
     */
    private ResultHandler resultHandler;
    /**
     * Serial of the node being added, from the "index" extra; it is sent in every request and
     * shown on the result screen.
     */
    private String nodeSn;
    private TextView statusText;
    private ImageView statusIcon;
    private View addingLayout;
    private ImageView addingImage;
    private TextView addingText;
    private TextView resultText;
    private TextView resultSn;
    private TextView failText;
    private TextView successButton;
    private TextView failButton;
    private ObjectAnimator rotateAnimator;
    /**
     * Add time in whole seconds since the epoch; the same value goes into the add request and
     * later into the bindDevices timestamp, so both refer to one moment.
     */
    private long AddTime;
    private String name;
    /**
     * Set from /GetLanInfoV3 replies and false until one arrives; on success it decides whether
     * the button that reopens AddNetActivity passes index 1.
     */
    private boolean vlanEnabled;
    /**
     * Created by startPolling and cancelled and nulled by stopPolling, so a null field means no
     * checks are running.
     */
    private Timer checkTimer;

    private View closeButton;
    private OperateDialog exitDialog;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_add_net_result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectionDialogEnabled = false;
        nodeSn = getIntent().getStringExtra("index");
        name = getIntent().getStringExtra("tag");
        resultHandler = new ResultHandler(this);
        initViews();
        // Called directly, so the add request goes out as soon as the views exist; initViews must
        // run first because onLoadingFinished touches those views.
        onLoadingFinished();
    }

    @Override
    public void onBackPressed() {
        // Back while logged in either offers a guide restart, when the Bluetooth link is up, or
        // logs out and returns to the network list; otherwise it is a normal back press.
        if (MeshApplication.loggedIn) {
            if (BluetoothManager2.connected) {
                showExitDialog();
            } else {
                MeshApplication.loggedIn = false;
                ActivityStack.backToNetworkList();
            }
        } else {
            super.onBackPressed();
        }
    }

    // Handler作为静态内部类，防止内存泄漏
    // 并使用软引用引用外部类
    static class ResultHandler extends Handler{

        SoftReference<AddNetResultActivity> activityRef;

        ResultHandler(AddNetResultActivity activity) {
            activityRef = new SoftReference<AddNetResultActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The soft reference may already be cleared, in which case the message is dropped.
            AddNetResultActivity activity = activityRef.get();

            if (activity == null) {
                return;
            }

            // Code 2 only stops the timer; every other code reaches showResult, where only 0 means
            // success, so 1 and any unknown code show failure.
            if (msg.what == 2) {
                activity.stopPolling();
            } else {
                activity.showResult(msg.what);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer and clears queued messages so no check or showResult runs against a
        // destroyed activity; an open dialog is dismissed so its window does not outlive the
        // activity.
        stopPolling();
        stopRotateAnimation();
        if (resultHandler != null) {
            resultHandler.removeCallbacksAndMessages(null);
        }
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.dismiss();
        }
    }

    private void initViews() {
        closeButton = findViewById(R.id.activity_add_net_result_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener acts only while the button is visible; showResult makes it visible
                // on failure.
                if (closeButton.getVisibility() == View.VISIBLE) {
                    if (MeshApplication.loggedIn) {
                        if (BluetoothManager2.connected) {
                            showExitDialog();
                        } else {
                            MeshApplication.loggedIn = false;
                            ActivityStack.backToNetworkList();
                        }
                    } else {
                        finish();
                    }
                }
            }
        });
        statusText = (TextView) findViewById(R.id.activity_add_net_result_tv);
        statusIcon = (ImageView) findViewById(R.id.activity_add_net_result_img);
        addingLayout = findViewById(R.id.activity_add_net_result_addingLy);
        addingImage = (ImageView) findViewById(R.id.activity_add_net_result_addingImg);
        addingText = (TextView) findViewById(R.id.activity_add_net_result_adding);
        resultText = (TextView) findViewById(R.id.activity_add_net_result_resultTv);
        resultSn = (TextView) findViewById(R.id.activity_add_net_result_resultSn);
        failText = (TextView) findViewById(R.id.activity_add_net_result_failTv);
        successButton = (TextView) findViewById(R.id.activity_add_net_result_success);
        failButton = (TextView) findViewById(R.id.activity_add_net_result_fail);
    }

    @Override
    protected void onLoadingFinished() {
        // Resets the screen to its in-progress state, with every result view hidden, before the
        // request goes out.
        statusText.setText(getResources().getString(R.string.adding_new_node));
        addingText.setVisibility(View.VISIBLE);
        resultText.setVisibility(View.GONE);
        resultSn.setVisibility(View.GONE);
        failText.setVisibility(View.GONE);
        successButton.setVisibility(View.GONE);
        failButton.setVisibility(View.GONE);

        try {
            JSONObject json = new JSONObject();
            JSONArray Data = new JSONArray();
            JSONObject Dataitem = new JSONObject();
            Dataitem.put("SubNodeSn", nodeSn);
            Dataitem.put("NickName", name);
            // Milliseconds are cut to whole seconds, e.g. 12345678 ms becomes 12345.
            AddTime = (long) (System.currentTimeMillis() / 1000);
            Dataitem.put("AddTime", AddTime);
            Dataitem.put("AccountNum", MeshApplication.currentSsidText);

            // Optional static-IP settings: BrState is sent whenever they are present, but address,
            // mask, gateway and DNS only when BrState is non-zero.
            BridgeStaticIPEntity IpData = getIntent().getParcelableExtra("hour");
            if (IpData != null) {
                Dataitem.put("BrState", IpData.getBrState());
                if (IpData.getBrState() != 0) {
                    Dataitem.put("IpAddr", IpData.getIpAddr());
                    Dataitem.put("NetMask", IpData.getNetMask());
                    Dataitem.put("Gateway", IpData.getGateway());
                    Dataitem.put("Dns", IpData.getDns());
                }
            }

            Data.put(Dataitem);

            json.put("AppId", MeshStorage.getOrCreateUuid(AddNetResultActivity.this));
            json.put("Timeout", 0);
            json.put("ErrorCode", 0);
            json.put("Timestamp", AddTime);
            json.put("Data", Data);
            // If building the JSON throws, neither the publish nor the polling happens, yet the
            // spinner below still starts and no timeout message is queued, so the screen stays in
            // its adding state.
            MqttManager.getInstance().publish("/SetGrantNodeAdd", json.toString().getBytes(), false);
            markAddStarted();
            startPolling();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        startRotateAnimation();
    }

    /**
     * Asks whether the node now exists; this runs on the Timer thread every 3 s, and the answer
     * comes back through Event on a topic prefixed with this app's id.
     */
    private void checkNodeExist() {
        try {
            JSONObject json = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("CheckNode", nodeSn);
            json.put("AppId", MeshStorage.getOrCreateUuid(AddNetResultActivity.this));
            json.put("Timeout", 0);
            json.put("ErrorCode", 0);
            json.put("Data", data);
            MqttManager.getInstance().publishRemote("/GetCheckNodeExist", json.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showExitDialog() {
        // The dialog is built once and reused; its listener passes the user's choice to
        // restartGuide.
        if (exitDialog == null) {
            exitDialog = new OperateDialog(this);
            exitDialog.setTitle(getResources().getString(R.string.dialog_guide_exit_restart_title));
            exitDialog.setEnsureText(getResources().getString(R.string.ensure));
            exitDialog.setCancelText(getResources().getString(R.string.dazoo_cancel));
            exitDialog.setOperateListener(this::restartGuide);
        }
        if (exitDialog != null && !exitDialog.isShowing()) {
            exitDialog.show();
        }
    }

    /**
     * Only a confirmed choice acts: it logs out, opens the guide restart screen with no extras and
     * closes this one; cancel leaves everything as it was.
     */
    private void restartGuide(boolean ensure) {
        if (ensure) {
            MeshApplication.loggedIn = false;
            Intent intent = new Intent(AddNetResultActivity.this, GuideRestartActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private void startPolling() {
        checkTimer = new Timer();
        checkTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkNodeExist();
            }
        }, 0, 3000);
        // Timeline from the request at 0 s: checks run at 0, 3, 6 s and onward, code 2 at 75 s
        // stops them, and code 1 at 80 s shows failure. A positive reply cancels both codes and
        // queues code 0 instead.
        resultHandler.sendEmptyMessageDelayed(1, 80000);
        resultHandler.sendEmptyMessageDelayed(2, 75000);
    }

    private void stopPolling() {
        if (checkTimer != null) {
            checkTimer.cancel();
            checkTimer = null;
        }
    }

    private void startRotateAnimation(){
        // One full turn per second, repeated until stopRotateAnimation cancels it.
        rotateAnimator = ObjectAnimator.ofFloat(addingImage, "rotation", new float[]{0.0F,360.0F});
        rotateAnimator.setDuration(1000);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        rotateAnimator.setRepeatMode(ObjectAnimator.RESTART);
        rotateAnimator.start();
    }

    private void stopRotateAnimation() {
        // Only a running animator is cancelled and dropped; a reference to one that is not running
        // is kept.
        if (rotateAnimator != null && rotateAnimator.isRunning()) {
            rotateAnimator.cancel();
            rotateAnimator = null;
        }
    }

    private void markAddStarted() {
    }

    private void showResult(int msgWhat) {
        // Every outcome first clears the timer, all queued codes and the spinner, so no other
        // pending code fires after this one.
        stopPolling();
        if (resultHandler != null) {
            resultHandler.removeCallbacksAndMessages(null);
        }
        stopRotateAnimation();
        // Code 0 is success; any other code gets the failure layout.
        if (msgWhat == 0) {
            statusText.setText(getResources().getString(R.string.add_success));
            statusIcon.setVisibility(View.VISIBLE);
            statusIcon.setBackgroundResource(R.drawable.success);
            addingLayout.setVisibility(View.GONE);
            addingText.setVisibility(View.GONE);
            resultText.setVisibility(View.VISIBLE);
            resultText.setText(getResources().getString(R.string.node_add_success));
            resultSn.setVisibility(View.VISIBLE);
            resultSn.setText(nodeSn);
            failText.setVisibility(View.GONE);
            successButton.setVisibility(View.VISIBLE);
            failButton.setVisibility(View.VISIBLE);

            // When logged in, this logs out and then either opens the guide restart screen with
            // index 1 if Bluetooth is connected, or returns to the network list if not; the
            // activity finishes in every case.
            successButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MeshApplication.loggedIn) {
                        MeshApplication.loggedIn = false;
                        if (BluetoothManager2.connected) {
                            Intent intent = new Intent(AddNetResultActivity.this, GuideRestartActivity.class);
                            intent.putExtra("index", 1);
                            startActivity(intent);
                        } else {
                            ActivityStack.backToNetworkList();
                        }
                    }
                    finish();
                }
            });

            // Shown on success next to successButton, this reopens AddNetActivity to add another
            // node, passing index 1 only in relay mode with a VLAN enabled.
            failButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(AddNetResultActivity.this, AddNetActivity.class);
                    if (MeshApplication.isRelayMode()) {
                        if (vlanEnabled) {
                            intent.putExtra("index", 1);
                        }
                    }
                    startActivity(intent);
                    finish();
                }
            });

            // Binds the new node to the current mesh with a body shaped like {"meshId": id,
            // "deviceSns": [{"deviceSn": sn, "timestamp": AddTime}]}; a JSONException is only
            // logged, and the partly built body is still sent.
            JSONObject json = new JSONObject();
            try {
                json.put("meshId", MeshApplication.getCurrentMeshId());
                JSONArray jsonArray = new JSONArray();
                JSONObject item = new JSONObject();
                item.put("deviceSn", nodeSn);
                item.put("timestamp", AddTime);
                jsonArray.put(item);
                json.put("deviceSns", jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ApiClient.getInstance().bindDevices(json.toString(), true, false);
        } else {
            // Failure shows the close button, so its listener starts responding, and the retry
            // text reopens AddNetActivity with index 3.
            closeButton.setVisibility(View.VISIBLE);
            statusText.setText(getResources().getString(R.string.add_fail));
            statusIcon.setVisibility(View.VISIBLE);
            statusIcon.setBackgroundResource(R.drawable.error);
            addingLayout.setVisibility(View.GONE);
            addingText.setVisibility(View.GONE);
            resultText.setVisibility(View.VISIBLE);
            resultText.setText(getResources().getString(R.string.node_add_fail));
            resultSn.setVisibility(View.VISIBLE);
            resultSn.setText(nodeSn);
            failText.setVisibility(View.VISIBLE);
            successButton.setVisibility(View.GONE);
            failButton.setVisibility(View.GONE);
            failText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(AddNetResultActivity.this, AddNetActivity.class);
                    intent.putExtra("index", 3);
                    startActivity(intent);
                    finish();
                }
            });
            failButton.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage event) {
        // Replies come on topics prefixed with this app's id, the same id sent as AppId in the
        // requests.
        if (event.getTopic().equals(MeshStorage.getOrCreateUuid(AddNetResultActivity.this) + "/GetCheckNodeExist")) {
            try {
                JSONObject json = new JSONObject(event.getMessage());
                if (json.optInt("ErrorCode") == 0) {
                    JSONObject data = json.optJSONObject("Data");
                    // A non-empty CheckNode counts as the node being present, and success shows 10
                    // s later, so a reply at 20 s gives success at 30 s. A reply arriving after 75
                    // s but before 80 s still wins, because it removes the pending failure code.
                    if (data != null && !TextUtils.isEmpty(data.optString("CheckNode"))) {
                        stopPolling();
                        resultHandler.removeMessages(1);
                        resultHandler.removeMessages(2);
                        resultHandler.sendEmptyMessageDelayed(0, 10000);
                    }
                } else if (json.optInt("ErrorCode") != 321) {
                    json.optInt("ErrorCode");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (event.getTopic().equals(MeshStorage.getOrCreateUuid(AddNetResultActivity.this) + "/GetLanInfoV3")) {
            try {
                JSONObject json = new JSONObject(event.getMessage());
                if (json.optInt("ErrorCode") == 0) {
                    JSONArray Data = json.optJSONArray("Data");
                    // Entry 2 holds the wired VLAN flag and entry 3 the wireless one; with exactly
                    // three entries optJSONObject(3) gives null, so only the wired flag counts.
                    if (Data.length() >= 3) {
                        JSONObject jsonObject3 = Data.optJSONObject(2);
                        boolean lan = (jsonObject3 != null && jsonObject3.optInt("VlanEnable") == 1);
                        JSONObject jsonObject4 = Data.optJSONObject(3);
                        boolean wlan = (jsonObject4 != null && jsonObject4.optInt("WlanVlanEnable") == 1);
                        vlanEnabled = lan || wlan;
                    }
                } else {
                    // On this topic, any non-zero ErrorCode releases the inherited loading view.
                    loadingView.release();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
