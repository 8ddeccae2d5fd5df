/*
 * Shows and edits the router's scheduled restart and triggers an immediate restart, exchanging
 * JSON requests and replies over MQTT. With index 0 only the restart-now action is offered.
 * Otherwise onLoadingFinished publishes /GetSystemRestartInfo, and the reply, delivered through
 * the EventBus method Event, fills the switch, day and time views and enables saving. Day and time
 * come back from SystemRestartWeekActivity and SystemRestartTimeActivity through onActivityResult,
 * after which saveRestartInfo publishes the schedule. A requested restart arms a 200 s failure
 * timeout; once the device accepts, a Timer drives a progress dialog through RestartHandler and,
 * from about a minute in, polls /GetNewNodeSN until the device answers.
 */
package com.belvevex.network.activity.apps;

import io.reactivex.Observable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.dialog.LoadingProgressDialog;
import com.belvevex.network.dialog.OperateDialog;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.FormatUtils;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.util.ToastUtils;
import com.belvevex.network.view.IOSSwitchButton;
import com.belvevex.network.view.LoadingView;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.lang.ref.SoftReference;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemRestartActivity extends BaseActivity implements View.OnClickListener {

    /*========================       define constants   ===========================================*/
    private static final int RESTART_SUCCESS = 2;
    private static final int UPDATE_PROGRESS = 1;
    private static final int REFRESH_COMPLETE = 4;
    private static final int UPDATE_PROGRESS2 = 3;
    private static final int RESTART_TIMEOUT = 256;

    /*========================       define widgets   =============================================*/
    private Timer refreshTimer;
    /**
     * Progress dialog for the restart, first shown by the first UPDATE_PROGRESS message rather
     * than when the request is sent.
     */
    private LoadingProgressDialog loadingDialog2;
    private OperateDialog restartDialog;
    TextView timeText;
    View timeLayout;
    TextView weekText;
    View weekLayout;
    IOSSwitchButton restartSwitch;

    /*========================       define variables   ===========================================*/
    private RestartHandler handler8;
    /**
     * Set false when a restart is requested and true when the device answers /GetNewNodeSN;
     * RESTART_TIMEOUT fails the screen only while it is still false.
     */
    private boolean restartSucceeded;
    /**
     * hour and minute use -1 for "not chosen yet"; onClick then omits the extra, so the time
     * picker keeps the wheel positions it sets up itself.
     */
    private int hour = -1;
    private int minute = -1;
    /**
     * Once past tick 30 every tick sends a poll, so several ok replies can arrive; this flag lets
     * only the first one stop the timer and report success.
     */
    private boolean nodeOnline;
    /**
     * Tick count from startProgressTimer; it keeps counting past 99 while the device is offline,
     * and RestartHandler later pushes it to 100 in steps of 5.
     */
    private int progress;
    /**
     * Day string from the server or the week picker, sent back unchanged; weekText shows it as
     * formatted by FormatUtils.describeWeekdays.
     */
    private String restartDay;
    /**
     * 0 selects the restart-only mode; any other value, including the -1 used when the extra is
     * missing, selects the schedule mode.
     */
    private int index;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_system_restart;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before initViews and onLoadingFinished, which both branch on it.
        index = getIntent().getIntExtra("index", -1);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// keep screen on
        connectionDialogEnabled = false;
        // Views must exist before onLoadingFinished, which shows loadingView.
        initViews();
        onLoadingFinished();
        handler8 = new RestartHandler(this);
        loadingDialog2 = new LoadingProgressDialog(this);
        if (index == 0) {
            loadingDialog2.setInfo(getResources().getString(R.string.act_update_progress_restart));
        } else {
            loadingDialog2.setInfo(getResources().getString(R.string.act_restart_dialog_title));
        }
    }

    /**
     * initialize all views
     */
    private void initViews() {
        titleView = (TitleView) findViewById(R.id.titleView);
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });
        titleView.setOnTextClickedListener(new TitleView.OnSaveClickListener() {
            @Override
            public void onSaveClicked() {
                saveRestartInfo();
            }
        });
        loadingView = (LoadingView) findViewById(R.id.loading);
        TextView title = (TextView) findViewById(R.id.activity_restart_title);
        View restartLayout = findViewById(R.id.activity_restart_ly);
        View splitView = findViewById(R.id.activity_restart_splitView);
        TextView restartText = (TextView) findViewById(R.id.activity_restart_now);
        if (index == 0) {
            title.setText("");
            restartLayout.setVisibility(View.GONE);
            titleView.setTitle(getResources().getString(R.string.app_tag6_s3));
            splitView.setVisibility(View.GONE);
            restartText.setText(getResources().getString(R.string.restsrt_now1));
        } else {
            title.setText(getResources().getString(R.string.restsrt_ding));
            restartLayout.setVisibility(View.VISIBLE);
            titleView.setTitle(getResources().getString(R.string.app_tag5_s1));
            splitView.setVisibility(View.VISIBLE);
            restartText.setText(getResources().getString(R.string.restsrt_now));
        }
        restartText.setOnClickListener(this);
        restartSwitch = (IOSSwitchButton) findViewById(R.id.activity_restart_switch);
        timeLayout = findViewById(R.id.activity_restart_timeLy);
        timeText = (TextView) findViewById(R.id.activity_restart_time);
        weekLayout = findViewById(R.id.activity_restart_weekLy);
        weekText = (TextView) findViewById(R.id.activity_restart_week);
        restartSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                timeLayout.setVisibility(b ? View.VISIBLE : View.GONE);
                weekLayout.setVisibility(b ? View.VISIBLE : View.GONE);
                // Setting the same text again fires weekText's change notifications, so the
                // combineLatest in bindSaveEnable re-evaluates when only the switch was toggled.
                CharSequence week = weekText.getText();
                weekText.setText(TextUtils.isEmpty(week) ? "" : week);
            }
        });
        timeLayout.setOnClickListener(this);
        weekLayout.setOnClickListener(this);
    }

    /**
     * request the current restart schedule
     */
    @Override
    protected void onLoadingFinished() {
        // Restart-only mode skips the fetch, so bindSaveEnable and the save button, which only the
        // reply path sets up, never appear.
        if (index == 0) {
            return;
        }
        try {
            loadingView.show();
            // The request carries the schedule fields with zero values; the answer arrives on the
            // AppId-prefixed topic handled in Event.
            JSONObject json = new JSONObject();
            JSONArray array = new JSONArray();
            JSONObject info = new JSONObject();
            info.put("RestartSwitch", 0);
            info.put("RestartDay", "");
            info.put("RestartHour", 0);
            info.put("RestartMinute", 0);
            array.put(info);
            json.put("AppId", MeshStorage.getOrCreateUuid(this));
            json.put("Timeout", 0);
            json.put("ErrorCode", 0);
            json.put("Data", array);
            MqttManager.getInstance().publish("/GetSystemRestartInfo", json.toString().getBytes(), true);
            // Event removes this topic from pendingRequests when the reply arrives.
            startTimeout("/GetSystemRestartInfo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from showRestartInfo after each schedule reply. Both RxTextView streams emit their
     * current text on subscription, so the combined value is computed at once and again on every
     * edit. The function reads the views and the switch directly rather than its arguments; e.g.
     * switch on, time set, week empty gives false.
     */
    private void bindSaveEnable() {
        // enable save only when a switched-on schedule has both day and time
        Observable.combineLatest(
                com.jakewharton.rxbinding2.widget.RxTextView.textChanges(timeText),
                com.jakewharton.rxbinding2.widget.RxTextView.textChanges(weekText),
                new BiFunction<CharSequence, CharSequence, Boolean>() {
                    @Override
                    public Boolean apply(CharSequence time, CharSequence week) {
                        boolean saveEnable = true;
                        if (restartSwitch.isChecked()) {
                            if (TextUtils.isEmpty(weekText.getText()) || TextUtils.isEmpty(timeText.getText())) {
                                saveEnable = false;
                            }
                        }
                        return saveEnable;
                    }
                }
        ).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                boolean saveEnable = (Boolean) o;
                titleView.setSaveEnable(saveEnable);
            }
        }).isDisposed();
        // Runs after the synchronous first emission, so save starts disabled until one of the
        // texts changes or the switch is toggled.
        titleView.setSaveEnable(false);
    }

    /**
     * save restart info
     */
    private void saveRestartInfo() {
        try {
            JSONObject json = new JSONObject();
            JSONArray array = new JSONArray();
            JSONObject info = new JSONObject();
            // With the switch off only RestartSwitch 0 is sent; day and time are left out.
            info.put("RestartSwitch", restartSwitch.isChecked() ? 1 : 0);
            if (restartSwitch.isChecked()) {
                info.put("RestartDay", restartDay);
                info.put("RestartHour", hour);
                info.put("RestartMinute", minute);
            }
            array.put(info);
            json.put("AppId", MeshStorage.getOrCreateUuid(this));
            json.put("Timeout", 0);
            json.put("ErrorCode", 0);
            // Unix time in seconds.
            json.put("Timestamp", System.currentTimeMillis() / 1000);
            json.put("Data", array);
            startSubmitWait("/SetSystemRestartInfo");
            MqttManager.getInstance().publish("/SetSystemRestartInfo", json.toString().getBytes(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.activity_restart_now) {
            showRestartDialog();
        } else if (v.getId() == R.id.activity_restart_weekLy) {
            // time of week
            Intent restartWeek = new Intent(this, SystemRestartWeekActivity.class);
            // Only a non-empty day is passed, so the week picker starts blank for a new schedule.
            if (!TextUtils.isEmpty(restartDay)) {
                restartWeek.putExtra("week", restartDay);
            }
            // Request code 17 is matched in onActivityResult.
            startActivityForResult(restartWeek, 17);
        } else if (v.getId() == R.id.activity_restart_timeLy) {
            // time of day
            Intent restartTime = new Intent(this, SystemRestartTimeActivity.class);
            if (hour != -1) {
                restartTime.putExtra("hour", hour);
            }
            if (minute != -1) {
                restartTime.putExtra("minute", minute);
            }
            restartTime.putExtra("index", index);
            // Request code 34 is matched in onActivityResult; index lets the picker show the same
            // title as this screen.
            startActivityForResult(restartTime, 34);
        }
    }

    /**
     * show dialog to notify restart function
     */
    private void showRestartDialog() {
        // The dialog is built once and reused, while the listener below is reattached on every
        // show.
        if (restartDialog == null) {
            restartDialog = new OperateDialog(this);
            if (index == 0) {
                restartDialog.setCancelText(getResources().getString(R.string.restsrt_now1));
                restartDialog.setTitle(getResources().getString(R.string.dialog_restart_title1));
            } else {
                restartDialog.setCancelText(getResources().getString(R.string.restsrt_now));
                restartDialog.setTitle(getResources().getString(R.string.dialog_restart_title));
            }
            // The restart text goes in the cancel slot and the cancel text in the ensure slot,
            // matching the listener, which publishes only when confirmed is false.
            restartDialog.setEnsureText(getResources().getString(R.string.dazoo_cancel));
        }
        restartDialog.setOperateListener(new OperateDialog.OnOperateListener() {
            @Override
            public void onOperateClicked(boolean confirmed) {
                if (!confirmed) {
                    try {
                        JSONObject json = new JSONObject();
                        JSONArray array = new JSONArray();
                        JSONObject sysRestart = new JSONObject();
                        sysRestart.put("SysRebootNow", 1);
                        array.put(sysRestart);
                        json.put("AppId", MeshStorage.getOrCreateUuid(SystemRestartActivity.this));
                        json.put("Timeout", 0);
                        json.put("ErrorCode", 0);
                        json.put("Data", array);
                        restartSucceeded = false;
                        // Clears any timeout left from an earlier attempt, then arms a 200 s one
                        // that RestartHandler turns into a failure unless restartSucceeded is set
                        // first.
                        handler8.removeMessages(RESTART_TIMEOUT);
                        handler8.sendEmptyMessageDelayed(RESTART_TIMEOUT, 200 * 1000);
                        startTimeout("/SetSystemRestartNow");
                        MqttManager.getInstance().publish("/SetSystemRestartNow", json.toString().getBytes(), false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        restartDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked; any result that carries data is applied.
        if (requestCode == 17&&data!=null) {
            String week = data.getStringExtra("week");
            if (week != null) {
                restartDay = week;
                weekText.setText(FormatUtils.describeWeekdays(this, week));
            }
        } else if (requestCode == 34&&data!=null) {
            // Both values must be present; if either is missing, the displayed time and the fields
            // stay unchanged.
            int hour = data.getIntExtra("hour", -1);
            int minute = data.getIntExtra("minute", -1);
            if (hour != -1 && minute != -1) {
                // formatTime shows non-quarter minutes as 0 while the fields keep the picked
                // value, e.g. a picked 7:20 displays minute 0 but saves 20.
                timeText.setText(formatTime(hour, minute));
                this.hour = hour;
                this.minute = minute;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage message) {
        String topic = message.getTopic();
        // Replies arrive on topics prefixed with this app's UUID, the same value sent as AppId.
        if (topic.equals(MeshStorage.getOrCreateUuid(this) + "/GetSystemRestartInfo")) {
            pendingRequests.remove("/GetSystemRestartInfo");
            loadingView.hide();
            showRestartInfo(message.getMessage());
        } else if (topic.equals(MeshStorage.getOrCreateUuid(this) + "/GetNewNodeSN")) {
            // a successful answer means the device is back online
            try {
                JSONObject json = new JSONObject(message.getMessage());
                // Non-zero codes are ignored, so polling simply continues on the next tick.
                if (json.optInt("ErrorCode") == 0) {
                    if (nodeOnline)
                        return;
                    nodeOnline = true;
                    // Stops the ticks, so progress freezes at the value RestartHandler then
                    // finishes from.
                    startProgressTimer(false);
                    restartSucceeded = true;
                    handler8.sendEmptyMessage(RESTART_SUCCESS);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (topic.equals(MeshStorage.getOrCreateUuid(this) + "/SetSystemRestartNow")) {
            pendingRequests.remove("/SetSystemRestartNow");
            try {
                JSONObject json = new JSONObject(message.getMessage());
                // A zero code means the device accepted the command; the progress timer then waits
                // for it to come back.
                if (json.optInt("ErrorCode") == 0) {// restart success
                    startProgressTimer(true);
                } else if (json.optInt("ErrorCode") == 322) {// restart fail
                    ToastUtils.showToast(this, getResources().getString(R.string.error_device_offline));
                    finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void showRestartInfo(String message) {
        try {
            JSONObject json = new JSONObject(message);
            // Non-zero codes leave the views as they were, but save is still bound and shown
            // below.
            if (json.optInt("ErrorCode") == 0) {
                JSONArray array = json.optJSONArray("Data");
                // Only the first Data entry is read.
                JSONObject restart = array.optJSONObject(0);
                int open = restart.optInt("RestartSwitch");
                // An empty day keeps any earlier restartDay and weekText.
                if (!TextUtils.isEmpty(restart.optString("RestartDay"))) {
                    restartDay = restart.optString("RestartDay");
                    weekText.setText(FormatUtils.describeWeekdays(this, restartDay));
                }
                // optInt returns 0 for missing keys, so a schedule without a time is formatted as
                // hour 0, minute 0, the 12 am branch of formatTime.
                hour = restart.optInt("RestartHour");
                minute = restart.optInt("RestartMinute");
                restartSwitch.setChecked(open == 1);
                timeLayout.setVisibility(open == 1 ? View.VISIBLE : View.GONE);
                weekLayout.setVisibility(open == 1 ? View.VISIBLE : View.GONE);
                if (hour >= 0 && minute >= 0) {
                    timeText.setText(formatTime(hour, minute));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after the catch too, so a failed parse still binds and shows the save button.
        bindSaveEnable();
        titleView.setSaveVisible(View.VISIBLE);
    }

    /**
     * Converts a 24-hour hour to a 12-hour label with an am or pm suffix; minutes other than 0,
     * 15, 30 or 45 are shown as 0. Traces: 0 gives 12 am, 9 gives 9 am, 12 gives 12 pm, 17 gives
     * 17 - 12 = 5 pm. Hours 24 and above are accepted too: 24 gives 24 / 2 = 12 am and 25 gives 25
     * - 24 = 1 am.
     */
    private String formatTime(int hour,
                              int minute) {
        if (minute != 0 && minute != 15 && minute != 30 && minute != 45) {
            minute = 0;
        }
        if (hour < 12) {
            if (hour == 0) {
                return FormatUtils.padTwoDigits(12) + ":" + FormatUtils.padTwoDigitsAlt(minute) + "am";
            } else {
                return FormatUtils.padTwoDigits(hour) + ":" + FormatUtils.padTwoDigitsAlt(minute) + "am";
            }
        } else {
            if (hour == 12) {
                return FormatUtils.padTwoDigits(hour) + ":" + FormatUtils.padTwoDigitsAlt(minute) + "pm";
            } else {
                if (hour >= 24) {
                    if (hour == 24) {
                        return FormatUtils.padTwoDigits(hour / 2) + ":" + FormatUtils.padTwoDigitsAlt(minute) + "am";
                    } else {
                        return FormatUtils.padTwoDigits(hour - 24) + ":" + FormatUtils.padTwoDigitsAlt(minute) + "am";
                    }
                } else {
                    return FormatUtils.padTwoDigits(hour - 12) + ":" + FormatUtils.padTwoDigitsAlt(minute) + "pm";
                }
            }
        }
    }


    // advance the progress every 2s; after 30 ticks also poll whether the device is back
    private void startProgressTimer(boolean start) {
        // true restarts the count from zero and resets nodeOnline; false only cancels, as used on
        // success and in onDestroy.
        if (start) {
            nodeOnline = false;
            progress = 0;
            // Cancelling a previous timer keeps a repeated ErrorCode 0 reply from running two
            // tickers.
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
            refreshTimer = new Timer();
            // Period 2000 ms with no initial delay: tick n runs about 2(n-1) s after start, so
            // progress 30 (first poll) comes at about 58 s and 99 at about 196 s, while the 200 s
            // timeout has been running since the publish.
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {// every 2s running
                    // Runs on the Timer thread, so UI changes go only through handler8.
                    progress++;
                    if (progress <= 99) {// progress up to 99
                        Message msg = Message.obtain();
                        msg.what = UPDATE_PROGRESS;
                        msg.obj = progress;
                        handler8.sendMessage(msg);
                    }
                    if (progress >= 30) {// start request node_sn after 1min
                        // Polls on every tick from here on until startProgressTimer(false) cancels
                        // the timer.
                        requestNewNodeSn();
                    }
                }
            }, 0, 2000);
        } else {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
        }
    }

    private void requestNewNodeSn() {
        try {
            JSONObject json = new JSONObject();
            JSONArray array = new JSONArray();
            JSONObject getNewNode = new JSONObject();
            // A reply on the prefixed /GetNewNodeSN topic is what Event treats as the device being
            // back.
            getNewNode.put("GetNewNode", "");
            array.put(getNewNode);
            json.put("AppId", MeshStorage.getOrCreateUuid(this));
            json.put("Timeout", 0);
            json.put("ErrorCode", 0);
            json.put("Data", array);
            MqttManager.getInstance().publish("/GetNewNodeSN", json.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the restart's progress and outcome steps on the main thread, holding the activity
     * through a SoftReference and dropping messages once that reference is cleared. After
     * RESTART_SUCCESS the bar either jumps from 99 to 100 or climbs by 5 each second; e.g. from 42
     * it shows 47, 52, … 97, then 102 is clamped to 100 and REFRESH_COMPLETE follows 1 s later.
     */
    private static final class RestartHandler extends Handler {

        SoftReference<SystemRestartActivity> activityRef;

        RestartHandler(SystemRestartActivity restartActivity) {
            activityRef = new SoftReference<>(restartActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            SystemRestartActivity activity = activityRef.get();
            if (activity == null)
                return;
            if (msg.what == UPDATE_PROGRESS) {// update progress
                // The dialog appears on the first tick rather than when the request is sent.
                if (!activity.loadingDialog2.isShowing()) {
                    activity.loadingDialog2.show();
                }
                activity.loadingDialog2.setProgress((Integer) msg.obj);
            } else if (msg.what == RESTART_SUCCESS) {// restart success
                // Exactly 99 occurs when success lands on the 99th tick; a value above 99 goes
                // through UPDATE_PROGRESS2, whose first step already reaches 100.
                if (activity.progress == 99) {
                    activity.loadingDialog2.setProgress(100);
                    sendEmptyMessageDelayed(REFRESH_COMPLETE, 1000);
                } else {
                    sendEmptyMessage(UPDATE_PROGRESS2);
                }
            } else if (msg.what == UPDATE_PROGRESS2) {
                activity.progress = activity.progress + 5;
                if (activity.progress >= 100) {
                    activity.loadingDialog2.setProgress(100);
                    sendEmptyMessageDelayed(REFRESH_COMPLETE, 1000);
                } else {
                    activity.loadingDialog2.setProgress(activity.progress);
                    sendEmptyMessageDelayed(UPDATE_PROGRESS2, 1000);
                }
            } else if (msg.what == REFRESH_COMPLETE) {// refresh complete
                // The toast shows only if the dialog is still up, so a completion after dismissal
                // is silent.
                if (activity.loadingDialog2 != null && activity.loadingDialog2.isShowing()) {
                    activity.loadingDialog2.dismiss();
                    if (activity.index == 0) {
                        ToastUtils.showToast(activity, activity.getResources().getString(R.string.restart_success));
                    } else {
                        ToastUtils.showToast(activity, activity.getResources().getString(R.string.restart_success1));
                    }
                }
            } else if (msg.what == RESTART_TIMEOUT) {// restart time out
                // Once the device has answered, the timeout does nothing.
                if (!activity.restartSucceeded) {
                    ToastUtils.showToast(activity, activity.getResources().getString(R.string.restart_fail));
                    activity.finish();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the timer so its thread stops posting to handler8.
        startProgressTimer(false);
        if (loadingDialog2 != null && loadingDialog2.isShowing()) {
            loadingDialog2.dismiss();
        }
        if (restartDialog != null && restartDialog.isShowing()) {
            restartDialog.dismiss();
        }
        if (handler8 != null) {
            // Drops pending steps, including the 200 s timeout, so none run against a finished
            // activity.
            handler8.removeCallbacksAndMessages(null);
        }
    }
}
