/*
 * Shows and edits a remote device's time zone and daylight-saving window over MQTT. A Timer
 * publishes a /GetTimeZone query every two seconds. Replies come back through the EventBus handler
 * on the main thread and go to handleTimeZoneResponse, which fills the form only from the first
 * successful reply and afterwards only resyncs the device clock. A Handler moves that clock
 * forward each second between replies. The DST window is held as two concrete Dates, edited
 * through month and day wheels, and turned into month, week-of-month and weekday numbers when Save
 * publishes /SetTimeZone.
 */
package com.belvevex.network.activity.apps;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function3;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.contrarywind.listener.OnItemSelectedListener;
import com.contrarywind.view.WheelView;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.activity.BaseChooseItemActivity;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.util.AssetConfigs;
import com.belvevex.network.util.FormatUtils;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.view.IOSSwitchButton;
import com.belvevex.network.view.LoadingView;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.lang.ref.SoftReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on loadingView, titleView, pendingRequests, startTimeout and startSubmitWait from
 * BaseActivity, and overrides onLoadingFinished as the body of each poll.
 */
public class TimeZoneSettingActivity extends BaseActivity implements View.OnClickListener {

    private IOSSwitchButton dstSwitch;
    private TextView zoneText;
    private TextView startTimeText;
    private TextView endTimeText;
    private WheelView startMonthWheel;
    private WheelView startDayWheel;
    private WheelView endMonthWheel;
    private WheelView endDayWheel;
    private View startWheelLayout;
    private View endWheelLayout;
    private TextView deviceTimeText;
    private View startLayout;
    private View endLayout;
    /**
     * The one polling timer; startPolling replaces it and stopPolling cancels it, so at most one
     * poll runs at a time.
     */
    private Timer pollTimer;
    /**
     * Stays true until the first reply with ErrorCode 0 is handled. It gates the loading spinner,
     * the request timeout, the one-time form fill and the start of the clock ticks.
     */
    private boolean firstLoad = true;
    /**
     * Null until the first good reply. The day listeners and saveTimeZone read it, which is why
     * startDayListener is attached only after it is set.
     */
    private Date startDate;
    private Date endDate;
    /**
     * Turns the zero-based wheel index into the day of month and keeps startDate's month and year;
     * index 0 becomes day 1 and index 14 becomes day 15.
     */
    private OnItemSelectedListener startDayListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(int index) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startDate);
            calendar.set(Calendar.DATE, index + 1);
            startDate = calendar.getTime();
            startTimeText.setText(FormatUtils.formatDateNoYear(TimeZoneSettingActivity.this, startDate));
        }
    };
    /**
     * Does the same for endDate, so the end day wheel edits only the day of month.
     */
    private OnItemSelectedListener endDayListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(int index) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(endDate);
            calendar.set(Calendar.DATE, index + 1);
            endDate = calendar.getTime();
            endTimeText.setText(FormatUtils.formatDateNoYear(TimeZoneSettingActivity.this, endDate));
        }
    };
    /**
     * Device clock in epoch milliseconds. Its -1 start value makes the first parsed reply time
     * always pass the 30-second drift check and replace it.
     */
    private long deviceTime = -1;
    /**
     * Parses the reply's SystemDateTime and also formats deviceTime for display, so both use the
     * same layout.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private TimeHandler timeHandler;
    /**
     * Time-zone number sent on save. A value of -1 means no zone is known yet, and isFormValid
     * then keeps Save disabled.
     */
    private int number = -1;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_time_zone_setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        timeHandler = new TimeHandler(this);
        // Polling starts last, after the views and the tick handler that replies update have been
        // created.
        startPolling();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops polling and drops queued ticks. TimeHandler reschedules itself, so without
        // removeCallbacksAndMessages the ticks would keep firing after the screen closes.
        stopPolling();
        if (timeHandler != null) {
            timeHandler.removeCallbacksAndMessages(null);
            timeHandler = null;
        }
    }

    private void startPolling() {
        // An existing timer is cancelled first, so a restart never leaves two timers publishing
        // queries.
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
        pollTimer = new Timer();
        long delay = firstLoad ? 0 : 2000L;
        if (firstLoad) {
            loadingView.show();
        }
        // Each run calls onLoadingFinished on the Timer's own thread to build and publish the
        // query. The reply is handled separately in Event.
        pollTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                onLoadingFinished();
            }
        }, delay, 2000L);
    }

    private void stopPolling() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    private void initViews() {
        titleView = (TitleView) findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.time_zone_setting));
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });
        // Save sends the current form through saveTimeZone; titleView enables it only through
        // updateSaveButton.
        titleView.setOnTextClickedListener(new TitleView.OnSaveClickListener() {

            @Override
            public void onSaveClicked() {
                saveTimeZone();
            }
        });
        dstSwitch = (IOSSwitchButton) findViewById(R.id.activity_time_zone_switch);
        zoneText = (TextView) findViewById(R.id.activity_time_zoneTv);
        startTimeText = (TextView) findViewById(R.id.activity_time_zone_startTv);
        endTimeText = (TextView) findViewById(R.id.activity_time_zone_endTv);
        deviceTimeText = (TextView) findViewById(R.id.activity_time_zone_time);
        findViewById(R.id.activity_time_zone_settingLy).setOnClickListener(this);
        startLayout = findViewById(R.id.activity_time_zone_startLy);
        startLayout.setOnClickListener(this);
        endLayout = findViewById(R.id.activity_time_zone_endLy);
        endLayout.setOnClickListener(this);
        // Turning DST on or off shows or hides the start and end rows and collapses both wheel
        // panels, so no hidden picker stays open.
        dstSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                startLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                endLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                startWheelLayout.setVisibility(View.GONE);
                endWheelLayout.setVisibility(View.GONE);
                // Setting the zone text to itself makes RxTextView emit again, so the Save check
                // in updateSaveButton runs again with the new switch state.
                CharSequence value = zoneText.getText();
                zoneText.setText(TextUtils.isEmpty(value) ? "" : value);
            }
        });
        loadingView = (LoadingView) findViewById(R.id.loading);
        startWheelLayout = findViewById(R.id.activity_time_zone_wheelLy);
        startMonthWheel = (WheelView) findViewById(R.id.activity_time_zone_wheel0);
        startMonthWheel.setCyclic(true);
        // Twelve labels at indices 0 to 11, which match Calendar.MONTH, so a wheel index can be
        // used directly as the month. Both month wheels share this list.
        List<String> monthList = new ArrayList<>();
        monthList.add(getResources().getString(R.string.month1));
        monthList.add(getResources().getString(R.string.month2));
        monthList.add(getResources().getString(R.string.month3));
        monthList.add(getResources().getString(R.string.month4));
        monthList.add(getResources().getString(R.string.month5));
        monthList.add(getResources().getString(R.string.month6));
        monthList.add(getResources().getString(R.string.month7));
        monthList.add(getResources().getString(R.string.month8));
        monthList.add(getResources().getString(R.string.month9));
        monthList.add(getResources().getString(R.string.month10));
        monthList.add(getResources().getString(R.string.month11));
        monthList.add(getResources().getString(R.string.month12));
        startMonthWheel.setAdapter(new com.bigkoo.pickerview.adapter.ArrayWheelAdapter<>(monthList));
        startMonthWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {//get month
                // The day listener is detached while the day wheel is rebuilt and moved, so those
                // changes don't run startDayListener against the old month. It is reattached at
                // the end.
                startDayWheel.setOnItemSelectedListener(null);
                updateDayWheel(index, true);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(startDate);
                int daysInMonth = FormatUtils.getDaysInMonth(calendar.get(Calendar.YEAR), index);
                // The day is clamped before the month is set. With a lenient Calendar, January 31
                // moved to a 28-day February would roll over to March 3.
                if (calendar.get(Calendar.DATE) > daysInMonth) {
                    calendar.set(Calendar.DATE, daysInMonth);
                    startDayWheel.setCurrentItem(daysInMonth - 1);
                }
                calendar.set(Calendar.MONTH, index);
                startDate = calendar.getTime();
                startTimeText.setText(FormatUtils.formatDateNoYear(TimeZoneSettingActivity.this, startDate));
                startDayWheel.setOnItemSelectedListener(startDayListener);
            }
        });
        startDayWheel = (WheelView) findViewById(R.id.activity_time_zone_wheel1);
        startDayWheel.setCyclic(true);
        startDayWheel.setGravity(Gravity.LEFT);
        endWheelLayout = findViewById(R.id.activity_time_zone_wheelLy1);
        endMonthWheel = (WheelView) findViewById(R.id.activity_time_zone_wheel2);
        endMonthWheel.setCyclic(true);
        endMonthWheel.setAdapter(new com.bigkoo.pickerview.adapter.ArrayWheelAdapter<>(monthList));
        endMonthWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                // Mirrors the start month listener for endDate and the end day wheel, with the
                // same detach, clamp and reattach order.
                endDayWheel.setOnItemSelectedListener(null);
                updateDayWheel(index, false);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(endDate);
                int daysInMonth = FormatUtils.getDaysInMonth(calendar.get(Calendar.YEAR), index);
                if (calendar.get(Calendar.DATE) > daysInMonth) {
                    calendar.set(Calendar.DATE, daysInMonth);
                    endDayWheel.setCurrentItem(daysInMonth - 1);
                }
                calendar.set(Calendar.MONTH, index);
                endDate = calendar.getTime();
                endTimeText.setText(FormatUtils.formatDateNoYear(TimeZoneSettingActivity.this, endDate));
                endDayWheel.setOnItemSelectedListener(endDayListener);
            }
        });
        endDayWheel = (WheelView) findViewById(R.id.activity_time_zone_wheel3);
        endDayWheel.setCyclic(true);
        endDayWheel.setGravity(Gravity.LEFT);
    }

    /**
     * Rebuilds one day wheel with as many entries as FormatUtils.getDaysInMonth reports for the
     * zero-based month in the current year; if that is 30, the labels run from 1 to 30.
     */
    private void updateDayWheel(int month, boolean isStart) {
        List<String> dayList = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int daysInMonth = FormatUtils.getDaysInMonth(year, month);
        boolean isQ = FormatUtils.isFeatureDisabledQ();
        for (int i = 0; i < daysInMonth; i++) {// day range
            // When FormatUtils.isFeatureDisabledQ is true, each day label gets the localized
            // R.string.seven1 suffix; otherwise the labels are plain numbers.
            if (isQ) {
                dayList.add(i + 1 + getResources().getString(R.string.seven1));
            } else {
                dayList.add((i + 1) + "");
            }
        }
        if (isStart) {
            startDayWheel.setAdapter(new com.bigkoo.pickerview.adapter.ArrayWheelAdapter<>(dayList));
        } else {
            endDayWheel.setAdapter(new com.bigkoo.pickerview.adapter.ArrayWheelAdapter<>(dayList));
        }
    }

    @Override
    protected void onLoadingFinished() {
        try {
            // The query lists the same keys the reply is read by, with zeroed values and an empty
            // SystemDateTime. Data holds two entries: time-zone settings at index 0 and system
            // time at index 1.
            JSONObject rootRequest = new JSONObject();
            JSONArray dataRequest = new JSONArray();
            JSONObject timeZone = new JSONObject();
            timeZone.put("TimeZoneNumber", 0);
            timeZone.put("DstSwitch", 0);
            timeZone.put("DstStartTimeMonth", 0);
            timeZone.put("DstStartTimeWeek", 0);
            timeZone.put("DstStartTimeDay", 0);
            timeZone.put("DstEndTimeMonth", 0);
            timeZone.put("DstEndTimeWeek", 0);
            timeZone.put("DstEndTimeDay", 0);
            dataRequest.put(timeZone);
            JSONObject systemTime = new JSONObject();
            systemTime.put("SystemDateTime", "");
            dataRequest.put(systemTime);
            // AppId is this install's UUID from MeshStorage, and Event matches reply topics
            // against that same UUID.
            rootRequest.put("AppId", MeshStorage.getOrCreateUuid(TimeZoneSettingActivity.this));
            rootRequest.put("Timeout", 0);
            rootRequest.put("ErrorCode", 0);
            rootRequest.put("Data", dataRequest);
            // Only the first query sets a timeout; later polls publish without one.
            if (firstLoad) {
                startTimeout("/GetTimeZone");
            }
            MqttManager.getInstance().publishRemote("/GetTimeZone", rootRequest.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleTimeZoneResponse(String message) {
        // Loading is hidden on every reply, including error replies. A non-zero ErrorCode leaves
        // firstLoad true, so the next good reply still fills the form.
        loadingView.hide();
        try {
            JSONObject rootResponse = new JSONObject(message);
            int errorCode = rootResponse.optInt("ErrorCode");
            if (errorCode == 0) {
                JSONArray dataResponse = rootResponse.optJSONArray("Data");
                if (firstLoad) {// only refresh first time
                    JSONObject timeZoneResponse = dataResponse.optJSONObject(0);
                    number = timeZoneResponse.optInt("TimeZoneNumber");
                    String zoneFile = FormatUtils.getZoneFileName();
                    zoneText.setText(AssetConfigs.getZoneProperty(this, number, zoneFile));
                    int dstSwitch = timeZoneResponse.optInt("DstSwitch");
                    this.dstSwitch.setChecked(dstSwitch == 1);
                    startLayout.setVisibility(dstSwitch == 1 ? View.VISIBLE : View.GONE);
                    endLayout.setVisibility(dstSwitch == 1 ? View.VISIBLE : View.GONE);
                    int startMonth;
                    int startWeek;
                    int startDay;
                    Calendar calendar = Calendar.getInstance();
                    // Device months are 1-based and Calendar's are 0-based. The week goes into
                    // DAY_OF_WEEK_IN_MONTH, and the weekday is shifted by one so that device 0
                    // maps to Calendar.SUNDAY (1). For example, month 3, week 2, day 0 resolves to
                    // the second Sunday of March in the current year.
                    startMonth = timeZoneResponse.optInt("DstStartTimeMonth") - 1;
                    calendar.set(Calendar.MONTH, startMonth);
                    startWeek = timeZoneResponse.optInt("DstStartTimeWeek");
                    calendar.set(Calendar.DAY_OF_WEEK_IN_MONTH, startWeek);
                    startDay = timeZoneResponse.optInt("DstStartTimeDay") + 1;
                    calendar.set(Calendar.DAY_OF_WEEK, startDay);
                    startDate = calendar.getTime();
                    // The wheels are set from the resolved calendar, not the raw reply numbers, so
                    // they show the actual date that the week and weekday produce.
                    startMonthWheel.setCurrentItem(calendar.get(Calendar.MONTH));
                    startDayWheel.setCurrentItem(calendar.get(Calendar.DATE) - 1);
                    updateDayWheel(calendar.get(Calendar.MONTH), true);
                    // Attached only now that startDate exists, because the listener reads it.
                    startDayWheel.setOnItemSelectedListener(startDayListener);
                    int endMonth;
                    int endWeek;
                    int endDay;
                    Calendar endCalendar = Calendar.getInstance();
                    // Decodes the end of the DST window the same way as the start, into endDate
                    // and the end wheels.
                    endMonth = timeZoneResponse.optInt("DstEndTimeMonth") - 1;
                    endCalendar.set(Calendar.MONTH, endMonth);
                    endWeek = timeZoneResponse.optInt("DstEndTimeWeek");
                    endCalendar.set(Calendar.DAY_OF_WEEK_IN_MONTH, endWeek);
                    endDay = timeZoneResponse.optInt("DstEndTimeDay") + 1;
                    endCalendar.set(Calendar.DAY_OF_WEEK, endDay);
                    endDate = endCalendar.getTime();
                    endMonthWheel.setCurrentItem(endCalendar.get(Calendar.MONTH));
                    endDayWheel.setCurrentItem(endCalendar.get(Calendar.DATE) - 1);
                    updateDayWheel(endCalendar.get(Calendar.MONTH), false);
                    endDayWheel.setOnItemSelectedListener(endDayListener);
                    startTimeText.setText(FormatUtils.formatDateNoYear(this, startDate));
                    endTimeText.setText(FormatUtils.formatDateNoYear(this, endDate));
                    // The Save-button subscription is set up once, because this block runs only
                    // for the first good reply.
                    updateSaveButton();
                    titleView.setSaveVisible(View.VISIBLE);
                }
                // The second Data entry carries the device clock, which is applied on every poll,
                // not just the first.
                JSONObject timeResponse = dataResponse.optJSONObject(1);
                String timeString = timeResponse.optString("SystemDateTime");
                long currentTime = 0;
                // If parsing fails, currentTime stays 0 and the check below keeps the previous
                // deviceTime.
                try {
                    currentTime = dateFormat.parse(timeString).getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (currentTime > 0) {
                    // The clock is replaced only when the device and the locally ticked value
                    // differ by more than 30 seconds; smaller differences are left to the
                    // one-second ticks.
                    if (Math.abs(currentTime - deviceTime) > 30000) {
                        deviceTime = currentTime;
                    }
                }
                deviceTimeText.setText(dateFormat.format(new Date(deviceTime)));
                // Ticks are started once. After that, TimeHandler reschedules itself every second.
                if (firstLoad) {
                    if (timeHandler != null) {
                        timeHandler.sendEmptyMessageDelayed(1, 1000);
                    }
                }
                if (firstLoad) {
                    firstLoad = false;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Encodes the form as the inverse of the decoding in handleTimeZoneResponse and publishes it
     * to /SetTimeZone.
     */
    private void saveTimeZone() {
        try {
            JSONObject rootRequest = new JSONObject();
            JSONArray dataRequest = new JSONArray();
            JSONObject timeZoneRequest = new JSONObject();
            timeZoneRequest.put("TimeZoneNumber", number);
            timeZoneRequest.put("DstSwitch", dstSwitch.isChecked() ? 1 : 0);
            // With DST off, only TimeZoneNumber and DstSwitch are sent, and the date keys are left
            // out.
            if (dstSwitch.isChecked()) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(startDate);
                timeZoneRequest.put("DstStartTimeMonth", calendar.get(Calendar.MONTH) + 1);
                // A picked date is sent as a weekday occurrence, not a day number. If March 10 is
                // a Sunday, DAY_OF_WEEK_IN_MONTH is 2 (days 8 to 14) and DAY_OF_WEEK is 1, so the
                // device gets month 3, week 2, day 0.
                timeZoneRequest.put("DstStartTimeWeek", calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH));
                timeZoneRequest.put("DstStartTimeDay", calendar.get(Calendar.DAY_OF_WEEK) - 1);
                calendar.setTime(endDate);
                timeZoneRequest.put("DstEndTimeMonth", calendar.get(Calendar.MONTH) + 1);
                timeZoneRequest.put("DstEndTimeWeek", calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH));
                timeZoneRequest.put("DstEndTimeDay", calendar.get(Calendar.DAY_OF_WEEK) - 1);
            }
            dataRequest.put(timeZoneRequest);
            rootRequest.put("AppId", MeshStorage.getOrCreateUuid(this));
            rootRequest.put("Timeout", 0);
            rootRequest.put("ErrorCode", 0);
            // Timestamp is the current time in whole seconds, not milliseconds.
            rootRequest.put("Timestamp", System.currentTimeMillis() / 1000);
            rootRequest.put("Data", dataRequest);
            // The submit wait is started before publishing, so it is already in place when a reply
            // arrives.
            startSubmitWait("/SetTimeZone");
            MqttManager.getInstance().publish("/SetTimeZone", rootRequest.toString().getBytes(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage event) {
        if (event.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetTimeZone")) {
            pendingRequests.remove("/GetTimeZone");
            handleTimeZoneResponse(event.getMessage());
        }
    }

    private void updateSaveButton() {
        // combineLatest emits once all three text streams have emitted, then again on any change.
        // RxTextView emits the current text on subscribe, so the first check runs right away.
        Observable.combineLatest(com.jakewharton.rxbinding2.widget.RxTextView.textChanges(zoneText), com.jakewharton.rxbinding2.widget.RxTextView.textChanges(startTimeText), com.jakewharton.rxbinding2.widget.RxTextView.textChanges(endTimeText), new Function3() {

            @Override
            public Object apply(Object id, Object start, Object end) {
                return isFormValid((CharSequence) id, (CharSequence) start, (CharSequence) end);
            }

            // Ignores its arguments and reads fields instead. Save needs a known zone, and with
            // DST on, both date texts must be non-empty.
            public Object isFormValid(CharSequence id, CharSequence start, CharSequence end) {
                if (number == -1) {
                    return false;
                }
                if (dstSwitch.isChecked()) {
                    if (TextUtils.isEmpty(startTimeText.getText()) || TextUtils.isEmpty(endTimeText.getText())) {
                        return false;
                    }
                }
                return true;
            }
        }).subscribe(new Consumer<Object>() {

            @Override
            public void accept(Object o) {
                titleView.setSaveEnable((Boolean) o);
            }
        }).isDisposed();
        // Runs after the subscription's first result, so Save starts disabled until one of the
        // three texts changes.
        titleView.setSaveEnable(false);
    }

    @Override
    public void onClick(View v) {
        // Opening one wheel panel closes the other, so at most one is visible; tapping the same
        // row again hides it.
        if (v.getId() == R.id.activity_time_zone_startLy) {
            endWheelLayout.setVisibility(View.GONE);
            boolean show = startWheelLayout.getVisibility() != View.VISIBLE;
            startWheelLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        } else if (v.getId() == R.id.activity_time_zone_endLy) {
            startWheelLayout.setVisibility(View.GONE);
            boolean show = endWheelLayout.getVisibility() != View.VISIBLE;
            endWheelLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        } else if (v.getId() == R.id.activity_time_zone_settingLy) {
            // Opens the zone picker as type 261 with the current number preselected. Request code
            // 17 is matched in onActivityResult.
            Intent intent = new Intent(this, BaseChooseItemActivity.class);
            intent.putExtra("type", 261);
            intent.putExtra("index", number);
            startActivityForResult(intent, 17);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with no data, or with index -1, leaves the zone unchanged. Otherwise number is
        // replaced and the label redrawn, which also reruns the Save check through the zone text
        // stream.
        if (requestCode == 17 && data != null) {
            int position = data.getIntExtra("index", -1);
            if (position == -1) {
                return;
            }
            number = position;
            String zoneFile = FormatUtils.getZoneFileName();
            zoneText.setText(AssetConfigs.getZoneProperty(TimeZoneSettingActivity.this, number, zoneFile));
        }
    }

    // Advances the displayed device time by one second per tick.
    static class TimeHandler extends Handler {

        /**
         * A SoftReference lets the activity be collected while ticks are queued. If the reference
         * is cleared, handleMessage returns without sending a new message, which ends the chain.
         */
        SoftReference<TimeZoneSettingActivity> activityRef;

        TimeHandler(TimeZoneSettingActivity activity) {
            this.activityRef = new SoftReference<TimeZoneSettingActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            TimeZoneSettingActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    // Each message with what equal to 1 adds one second to deviceTime, redraws it,
                    // and queues the next tick one second later.
                    activity.deviceTime = activity.deviceTime + 1000;
                    activity.deviceTimeText.setText(activity.dateFormat.format(new Date(activity.deviceTime)));
                    sendEmptyMessageDelayed(1, 1000);
                    break;
            }
        }
    }
}
