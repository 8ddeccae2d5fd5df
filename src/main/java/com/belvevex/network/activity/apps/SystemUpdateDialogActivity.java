/*
 * Runs a firmware upgrade of the listed devices over MQTT and shows it through to a result.
 * onCreate reads the entities and the gateway serial, then publishes an upgrade plan. When the
 * plan is accepted, a 1 s poll of download and install progress starts and drives one progress
 * dialog. When a device reports success, or the progress reply has a top-level error, that poll
 * stops. A 2 s timer then shows restart progress, checks whether each device is online, and queues
 * a 200 s overall timeout on UpdateHandler. When every device is online, or the timeout fires
 * first, the handler brings the bar to 100 and reports per-device results; the finished flag lets
 * only the first outcome dialog appear.
 */
package com.belvevex.network.activity.apps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.WindowManager;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.dialog.FirmwareUpdateResultDialog;
import com.belvevex.network.dialog.LoadingProgressDialog;
import com.belvevex.network.event.ActiveState;
import com.belvevex.network.event.Reserved;
import com.belvevex.network.entity.app.SystemUpdateEntity;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.util.ToastUtils;
import com.taotronics.router.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemUpdateDialogActivity extends BaseActivity {

    /**
     * One dialog is used for the download, install and restart phases. Its info text also marks
     * the phase: once it holds the restart text, later progress replies stop updating it.
     */
    private LoadingProgressDialog progressDialog4;

    /**
     * Replaced in onCreate by the list under the "index" extra. submitUpgradePlan filters this
     * list down to the devices that are sent.
     */
    private ArrayList<SystemUpdateEntity> entities = new ArrayList<SystemUpdateEntity>();

    /**
     * Set by whichever of showUpgradeFailure or showUpdateResult runs first, so any later outcome
     * is dropped. It is cleared again each time a plan is submitted.
     */
    private boolean finished = false;

    // 设备重启阶段的进度，每 2 秒加一
    private int progressValue;
    /**
     * Set to null in onDestroy. The timer thread copies it into a local before sending, so the
     * null check and the send use the same reference.
     */
    private UpdateHandler updateHandler;
    /**
     * True while the restart timer runs. A second start request returns early instead of resetting
     * progressValue to 0.
     */
    private boolean progressRunning;
    private Timer progressTimer;
    /**
     * Holds the latest values from a progress reply. The timeout warning and error handling
     * compare them with 100 to pick a failure mode.
     */
    private int downloadProgress;
    private int upgradeProgress;
    /**
     * The gateway serial from the "tag" extra. It is written as SN into the plan.
     */
    private String deviceSn;

    private Timer queryTimer;

    /**
     * The latest UpgradeStatus array from a status reply. It stays null until the first reply
     * arrives; in that case reportDeviceStatus shows a failure toast and closes the page.
     */
    private JSONArray deviceStatusArray;

    /**
     * Set only when every device reports online. It turns the 200 s timeout message into a no-op.
     */
    private boolean upgradeDone;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_firmware_update;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen awake while this window is showing, because the restart phase alone can
        // take over three minutes.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        entities = getIntent().getParcelableArrayListExtra("index");
        deviceSn = getIntent().getStringExtra("tag");
        //不需要弹出系统网络提示
        connectionDialogEnabled = false;

        // The dialog and the handler must exist before submitUpgradePlan runs, because that method
        // clears handler messages and resets the dialog's info.
        progressDialog4 = new LoadingProgressDialog(this);

        updateHandler = new UpdateHandler(this);

        submitUpgradePlan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Both timers are stopped and queued messages are dropped. Otherwise timer tasks and
        // delayed messages would keep publishing or touch the dialog after the activity is gone.
        toggleProgressQuery(false);
        toggleStatusPolling(false);
        if (updateHandler != null) {
            updateHandler.removeCallbacksAndMessages(null);
            updateHandler = null;
        }
        if (progressDialog4 != null && progressDialog4.isShowing()) {
            progressDialog4.dismiss();
        }
    }

    private void submitUpgradePlan() {
        try {
            JSONObject object = new JSONObject();
            JSONArray data = new JSONArray();
            //只上传需要升级的设备
            for (int i = 0; i < entities.size(); i++) {
                SystemUpdateEntity entity = entities.get(i);
                // A device is sent only if its status is 1, both versions are non-empty and they
                // differ. For example, old "2.1" with new "2.2" is included, while "2.2" to "2.2"
                // is skipped.
                if (entity.getStatus() == 1 &&
                        !TextUtils.isEmpty(entity.getOldVersion()) &&
                        !TextUtils.isEmpty(entity.getNewVersion()) &&
                        !entity.getOldVersion().equals(entity.getNewVersion())) {
                    JSONObject jsonObj = new JSONObject();
                    // The gateway serial is added only to the first object that goes into Data,
                    // not to every node.
                    if (data.length() == 0) {
                        jsonObj.put("SN", deviceSn);
                    }
                    jsonObj.put("NodeSn", entities.get(i).getDeviceSn());
                    jsonObj.put("Url", entities.get(i).getDownLoadUrl());
                    jsonObj.put("MD5", entities.get(i).getMd5());
                    jsonObj.put("Version", entities.get(i).getNewVersion());
                    data.put(jsonObj);
                }
            }
            object.put("AppId", MeshStorage.getOrCreateUuid(this));
            object.put("Timeout", 0);
            object.put("ErrorCode", 0);
            object.put("Data", data);
            object.put("Timestamp", System.currentTimeMillis() / 1000);

            // Removes any pending overall-timeout message and the stored timing for the progress
            // query, so a resubmitted plan does not inherit them.
            updateHandler.removeMessages(256);
            requestStartTimes.remove("/GetUpgradeProg");
            requestBaseTimes.remove("/GetUpgradeProg");

            upgradeDone = false;
            finished = false;

            // Clears the phase text. A leftover restart text would otherwise make every progress
            // reply be ignored.
            progressDialog4.setInfo("");

            // The plan topic is passed to startTimeout before publishing. The reply branch in
            // Event removes it from pendingRequests.
            startTimeout("/SetSysUpgradePlan");

            MqttManager.getInstance().publish("/SetSysUpgradePlan", object.toString().getBytes(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Starts or stops the progress query. Starting always cancels an existing timer first, so only
     * one 1 s poll is ever running.
     */
    private void toggleProgressQuery(boolean open) {
        if (open) {
            if (queryTimer != null) {
                queryTimer.cancel();
                queryTimer = null;
            }
            queryTimer = new Timer();
            // The zero delay sends the first query at once; after that one is sent every 1000 ms
            // until the timer is cancelled.
            queryTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        JSONObject object = new JSONObject();
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("ErrorCode", 0);
                        jsonObj.put("DownloadProg", 0);
                        jsonObj.put("UpgradeProg", 0);
                        jsonObj.put("UpgradeSucc", 0);
                        object.put("AppId", MeshStorage.getOrCreateUuid(SystemUpdateDialogActivity.this));
                        object.put("Timeout", 0);
                        object.put("ErrorCode", 0);
                        object.put("Data", jsonObj);
                        // The send time is recorded under the query topic on every publish. Each
                        // reply writes its own arrival time into requestBaseTimes under the same
                        // key.
                        recordRequestTime("/GetUpgradeProg");
                        MqttManager.getInstance().publish("/GetUpgradeProg", object.toString().getBytes(), true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, 0, 1000);
        } else {
            if (queryTimer != null) {
                queryTimer.cancel();
                queryTimer = null;
            }
        }
    }

    /**
     * Runs the restart phase. Each 2 s tick raises progressValue and posts message 1 with the new
     * value for the dialog. From the 30th tick on, it also asks for each device's upgrade status.
     */
    private void toggleStatusPolling(boolean progressEnabled) {
        if (progressRunning && progressEnabled) {
            return;
        }
        progressRunning = progressEnabled;
        if (progressEnabled) {
            progressValue = 0;
            if (progressTimer != null) {
                progressTimer.cancel();
                progressTimer = null;
            }
            progressTimer = new Timer();
            progressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    progressValue++;
                    // Ticks are posted only up to 99, so the bar never reaches 100 until the
                    // handler finishes it. Tick 99 fires 196 s after the first tick.
                    if (progressValue <= 99) {
                        Message message = Message.obtain();
                        message.what = 1;
                        message.obj = progressValue;
                        UpdateHandler handler = updateHandler;
                        if (handler != null) handler.sendMessage(message);
                    }

                    // The first tick runs at 0 s, so the 30th tick, which starts status queries,
                    // comes at 58 s. Queries then repeat every 2 s.
                    if (progressValue >= 30) {
                        try {
                            JSONObject object = new JSONObject();
                            JSONObject jsonObj = new JSONObject();
                            object.put("AppId", MeshStorage.getOrCreateUuid(SystemUpdateDialogActivity.this));
                            object.put("Timeout", 0);
                            object.put("ErrorCode", 0);
                            object.put("Data", jsonObj);
                            MqttManager.getInstance().publish("/GetDeviceUpgradeStatus", object.toString().getBytes(), true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, 0, 2000l);
        } else {
            if (progressTimer != null) {
                progressTimer.cancel();
                progressTimer = null;
            }
        }
    }

    @Override
    protected void onRequestTimeoutWarning(String topic) {
        // Only the progress-query topic is handled. If the download is still under 100, failure
        // mode 0 is used; if the download finished but the install is under 100, mode 1 is used;
        // if both reached 100, nothing happens.
        if ("/GetUpgradeProg".equals(topic)) {
            if (downloadProgress < 100) {
                showUpgradeFailure(0);
            } else if (upgradeProgress < 100) {
                showUpgradeFailure(1);
            }

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage event) {
        // Reply topics are the same app UUID sent as AppId in requests, followed by the request
        // topic.
        if (event.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetUpgradeProg")) {
            // Any reply, even an error, refreshes the progress query's base time.
            requestBaseTimes.put("/GetUpgradeProg", System.currentTimeMillis());
            try {
                JSONObject object = new JSONObject(event.getMessage());
                if (object.optInt("ErrorCode") == 0) {
                    JSONObject jsonObj = object.optJSONObject("Data");
                    // The inner ErrorCode describes the upgrade itself, while the outer one
                    // describes the request.
                    int errorCode = jsonObj.optInt("ErrorCode");
                    downloadProgress = jsonObj.optInt("DownloadProg");
                    upgradeProgress = jsonObj.optInt("UpgradeProg");
                    int upgradeSucc = jsonObj.optInt("UpgradeSucc");
                    //进度查询的返回
                    if (errorCode == 0) {
                        // Once the restart text is showing, progress replies are ignored, so the
                        // restart animation is not overwritten.
                        if (getResources().getString(R.string.act_update_progress_restart).equals(progressDialog4.getInfo())) {

                        } else {
                            // A non-zero install value takes priority. For example, download 100
                            // with install 0 shows 100 with the download text, and install 40
                            // shows 40 with the install text.
                            if (upgradeProgress > 0) {
                                progressDialog4.setProgress(upgradeProgress);
                                progressDialog4.setInfo(getResources().getString(R.string.act_update_progress_update));
                            } else {
                                if (downloadProgress > 0) {
                                    progressDialog4.setProgress(downloadProgress);
                                } else {
                                    progressDialog4.setProgress(0);
                                }
                                progressDialog4.setInfo(getResources().getString(R.string.act_update_progress_download));
                            }

                            if (!progressDialog4.isShowing()) {
                                progressDialog4.show();
                            }

                            // Success hands over to the restart phase. The 200000 ms delay gives
                            // devices 200 s to come back online before the overall timeout reports
                            // what is known.
                            if (upgradeSucc == 1) {
                                //停止进度的查询
                                toggleProgressQuery(false);
                                toggleStatusPolling(true);
                                updateHandler.sendEmptyMessageDelayed(256, 200000L);
                            }
                        }

                    } else {
                        // Inner error 1 picks the failure mode from download progress, the same
                        // way the timeout warning does. Any other non-zero code shows a toast and
                        // closes the page.
                        if (errorCode == 1) {
                            if (downloadProgress < 100) {
                               showUpgradeFailure(0);
                            } else {
                                showUpgradeFailure(1);
                            }
                        } else {
                            ToastUtils.showToast(this, getResources().getString(R.string.update_fail_info));
                            finish();
                        }
                    }
                } else {
                    // A top-level error in the progress reply is handled like a success: polling
                    // switches to the restart phase with the same 200 s timeout.
                    toggleProgressQuery(false);
                    toggleStatusPolling(true);
                    updateHandler.sendEmptyMessageDelayed(256, 200000L);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtils.showToast(this, getResources().getString(R.string.update_fail_info));
                finish();
            }
        } else if (event.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetDeviceUpgradeStatus")) {
            try {
                JSONObject object = new JSONObject(event.getMessage());
                if (object.optInt("ErrorCode") == 0) {
                    JSONObject jsonObj = object.optJSONObject("Data");
                    deviceStatusArray = jsonObj.optJSONArray("UpgradeStatus");

                    int oldCount = 0;
                    //统计已上线的设备
                    for (int i = 0; i < deviceStatusArray.length(); i++) {
                        JSONObject tObj = deviceStatusArray.optJSONObject(i);
                        int onlineStatus = tObj.optInt("Online");
                        if (onlineStatus == 1) {
                            oldCount++;
                        }
                    }
                    // Done only when the online count equals the array length. An empty array
                    // therefore counts as done on the first reply.
                    if (oldCount == deviceStatusArray.length()) {
                        upgradeDone = true;
                        toggleStatusPolling(false);
                        // Message 2 makes the handler bring the bar to 100 before results are
                        // reported.
                        updateHandler.sendEmptyMessage(2);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtils.showToast(this, getResources().getString(R.string.update_fail_info));
                finish();
            }
        } else if (event.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/SetSysUpgradePlan")) {
            // The plan topic is removed as soon as any reply arrives, before it is parsed. Only
            // ErrorCode 0 starts the progress query.
            pendingRequests.remove("/SetSysUpgradePlan");
            try {
                JSONObject object = new JSONObject(event.getMessage());
                if (object.optInt("ErrorCode") == 0) {
                    toggleProgressQuery(true);
                } else {
                    ToastUtils.showToast(this, getResources().getString(R.string.update_fail_info));
                    finish();
                }
            } catch (JSONException e) {
                ToastUtils.showToast(this, getResources().getString(R.string.update_fail_info));
                finish();
                e.printStackTrace();
            }
        }
    }

    /**
     * Counts Status 1 as updated and every other value as failed. For example, statuses 1, 1 and 0
     * give 2 updated and 1 failed: Reserved is not posted, ActiveState(true) is posted, and the
     * success dialog opens.
     */
    private void reportDeviceStatus() {
        if (deviceStatusArray == null) {
            ToastUtils.showToast(this, getResources().getString(R.string.update_fail_info));
            finish();
        } else {
            int failCount = 0;
            int updateCount = 0;
            for (int i = 0; i < deviceStatusArray.length(); i++) {
                JSONObject object = deviceStatusArray.optJSONObject(i);
                String sn = object.optString("DeviceSn");
                int status = object.optInt("Status");

                if (status == 1) {
                    updateCount++;
                } else {
                    failCount++;
                }
            }

            if (failCount == 0) {
                EventBus.getDefault().post(new Reserved());
            }
            if (updateCount != 0) {
                EventBus.getDefault().post(new ActiveState(true));
            }

            showUpdateResult(updateCount, failCount);
        }
    }

    /**
     * Synchronized together with the finished check, so only the first caller stops the timers and
     * opens a dialog, whichever thread the call comes from.
     */
    private synchronized void showUpgradeFailure(int mode) {
        if (finished) {
            return;
        }
        finished = true;

        toggleProgressQuery(false);
        toggleStatusPolling(false);

        if (progressDialog4 != null && progressDialog4.isShowing()) {
            progressDialog4.dismiss();
        }

        FirmwareUpdateResultDialog resultDialog = new FirmwareUpdateResultDialog(SystemUpdateDialogActivity.this);
        resultDialog.setResult(R.drawable.error);
        resultDialog.setTitle(getResources().getString(R.string.dialog_update_up_fail));
        // The page closes only when the dialog reports true.
        resultDialog.setOnUpdateClickListener(status -> onFailDialogResult(status));
        resultDialog.show();
    }

    private void onFailDialogResult(boolean status){
        if (status) {
            finish();
        }
    }

    private synchronized void showUpdateResult(int updateCount, int failCount) {
        if (finished) {
            return;
        }
        finished = true;

        toggleProgressQuery(false);
        toggleStatusPolling(false);

        if (progressDialog4 != null && progressDialog4.isShowing()) {
            progressDialog4.dismiss();
        }

        // At least one updated device gives the success dialog. With none, a failure toast is
        // shown and the page closes.
        if (updateCount > 0) {
            FirmwareUpdateResultDialog resultDialog = new FirmwareUpdateResultDialog(SystemUpdateDialogActivity.this);

            resultDialog.setOnUpdateClickListener(status -> onResultDialogResult(status));

            resultDialog.setResult(R.drawable.success);
            resultDialog.setTitle(getResources().getString(R.string.dialog_update_result_title));
            resultDialog.show();

        } else {
            ToastUtils.showToast(this, getResources().getString(R.string.update_fail_info));
            finish();
        }
    }

    private void onResultDialogResult(boolean status){
        if (status) {
            finish();
        }
    }

    /**
     * Holds the activity through a SoftReference, and every message is dropped once that reference
     * has been cleared.
     */
    static class UpdateHandler extends Handler {

        SoftReference<SystemUpdateDialogActivity> activityRef;

        UpdateHandler(SystemUpdateDialogActivity activity) {
            activityRef = new SoftReference<SystemUpdateDialogActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SystemUpdateDialogActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Message 1 is a restart-phase tick. It shows the dialog if needed and switches its
            // text to the restart phase.
            if (msg.what == 1) {
                if (!activity.progressDialog4.isShowing()) {
                    activity.progressDialog4.show();
                }
                activity.progressDialog4.setProgress((int) msg.obj);
                activity.progressDialog4.setInfo(activity.getResources().getString(R.string.act_update_progress_restart));
            } else if (msg.what == 2) {
                // If the timer already reached its cap of 99, the bar jumps to 100 and results
                // follow 1 s later. Otherwise message 3 raises the bar step by step.
                if (activity.progressValue == 99) {
                    activity.progressDialog4.setProgress(100);
                    sendEmptyMessageDelayed(4, 1000);
                } else {
                    sendEmptyMessage(3);
                }

            } else if (msg.what == 3) {
                // Adds 5 each second until the value reaches 100. For example, starting from 40 it
                // takes 12 steps, about 12 s, before results are reported.
                activity.progressValue = activity.progressValue + 5;
                if (activity.progressValue >= 100) {
                    activity.progressDialog4.setProgress(100);
                    sendEmptyMessageDelayed(4, 1000);
                } else {
                    activity.progressDialog4.setProgress(activity.progressValue);
                    sendEmptyMessageDelayed(3, 1000);
                }
            } else if (msg.what == 4) {
                // Results are reported 1 s after the bar shows 100.
                activity.reportDeviceStatus();
                if (activity.progressDialog4 != null && activity.progressDialog4.isShowing()) {
                    activity.progressDialog4.dismiss();
                }
            } else if (msg.what == 256) {
                //升级超时
                if (!activity.upgradeDone) {
                    // The timeout reports with whatever status array was last received. If none
                    // was received, the page shows a failure toast and closes.
                    activity.reportDeviceStatus();
                    activity.toggleStatusPolling(false);
                    if (activity.progressDialog4 != null && activity.progressDialog4.isShowing()) {
                        activity.progressDialog4.dismiss();
                    }
                }
            }

        }
    }
}
