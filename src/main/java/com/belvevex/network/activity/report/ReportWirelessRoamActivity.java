/*
 * Runs the wireless-roaming step of a network report: it times each change of access point and
 * logs it as a list entry. While the screen is visible, a 2-second timer publishes a
 * connection-info request over MQTT and pings the router, handing the ping result to a main-thread
 * Handler. The MQTT reply comes back through the MqttMessage subscriber, which shows the connected
 * node, signal and link rate. A separate 5 ms timer, started from the button, watches the BSSID to
 * time each roam. Both timer threads and the main thread share roamTime and roamStartTime, guarded
 * by locking on the activity. The button steps through start, finish (store results, show totals)
 * and next (open the result screen).
 */
package com.belvevex.network.activity.report;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.adapter.report.RoamAdapter;
import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.dialog.OperateDialog;
import com.belvevex.network.entity.report.RoamEntity;
import com.belvevex.network.event.TypeHolder;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.ActivityStack;
import com.belvevex.network.util.LogUtils;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.util.NetworkUtils;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportWirelessRoamActivity extends BaseActivity {
    private TextView connectTv, levelTv, speedTv, pingTv;
    private TextView roamCountTv, roamAvgTv, roamMaxTv, qualityTv, quality1Tv, userTv,
            dateTv;
    private ListView roamListView;
    private TextView startButton;
    /**
     * Volatile because the polling timer thread reads it while onDestroy clears it on the main
     * thread.
     */
    private volatile ActivityHandler activityHandler;
    private Timer wirelessTimer;
    /**
     * Last valid BSSID seen by the roam timer; stays empty until the first sample, so that sample
     * is only recorded, never treated as a roam.
     */
    private String BSSID;
    private Timer roamTimer;
    private List<RoamEntity> roamList = new ArrayList<>();
    private RoamAdapter roamAdapter;
    /**
     * roamStartTime is the tick time just before the BSSID went empty or all zeros, and -1 means
     * no roam is in progress; lastCheckTime is the time of the previous roam-timer tick.
     */
    private long roamStartTime = -1, lastCheckTime = -1;
    /**
     * Length in ms of the last detected roam, or -1 when none is waiting to be recorded; set by
     * the roam timer, and cleared by the MQTT reply handler once it adds a list entry.
     */
    private int roamTime = -1;
    private OperateDialog connectDialog2;
    private OperateDialog netDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectionDialogEnabled = false;
        titleView = (TitleView) findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.act_report_roam_title));
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });
        connectTv = (TextView) findViewById(R.id.activity_wireless_cover_connectTv);
        levelTv = (TextView) findViewById(R.id.activity_wireless_cover_levelTv);
        speedTv = (TextView) findViewById(R.id.activity_wireless_cover_speedTv);
        pingTv = (TextView) findViewById(R.id.activity_wireless_cover_pingTv);

        roamListView = (ListView) findViewById(R.id.activity_wireless_roam_list);
        roamAdapter = new RoamAdapter(this, roamList);
        roamListView.setAdapter(roamAdapter);
        // The footer scrolls below the roam entries; its totals are filled only when the user
        // presses finish.
        View footer = LayoutInflater.from(this).inflate(R.layout.activity_report_result_footer, null);
        roamCountTv = (TextView) footer.findViewById(R.id.activity_report_result_roamCount);
        roamAvgTv = (TextView) footer.findViewById(R.id.activity_report_result_roamAvg);
        roamMaxTv = (TextView) footer.findViewById(R.id.activity_report_result_roamMax);
        qualityTv = (TextView) footer.findViewById(R.id.activity_report_result_quality);
        quality1Tv = (TextView) footer.findViewById(R.id.activity_report_result_quality1);
        quality1Tv.setVisibility(View.GONE);
        userTv = (TextView) footer.findViewById(R.id.activity_report_result_user);
        dateTv = (TextView) footer.findViewById(R.id.activity_report_result_date);
        roamListView.addFooterView(footer);

        startButton = (TextView) findViewById(R.id.activity_wireless_roam_start);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's own label holds its state, so comparing it with each string
                // resource picks the step: start, then finish, then next.
                if (getResources().getString(R.string.act_report_roam_start).equals(startButton.getText().toString())) {
                    startRoamTracking();
                    startButton.setText(getResources().getString(R.string.act_report_roam_finish));
                } else if (getResources().getString(R.string.act_report_roam_finish).equals(startButton.getText().toString())) {
                    // The report receives the list as it stands before tracking stops; entries
                    // recorded later still go into roamList.
                    MeshApplication.currentReport.setWirelessRoamList(roamList);
                    MeshApplication.currentReport.setSi(MeshApplication.currentSsidText);
                    stopRoamTracking();
                    updateResultFooter();
                    startButton.setText(getResources().getString(R.string.act_report_roam_next));
                } else {
                    ActivityStack.finishReportActivities(MeshApplication.currentReport.getType());
                    Intent intent = new Intent(ReportWirelessRoamActivity.this, ReportZResultActivity.class);
                    // Report type 0 opens the result screen at index 0; any other type opens it at
                    // index 3.
                    intent.putExtra("index", MeshApplication.currentReport.getType() == 0 ? 0 : 3);
                    startActivity(intent);
                }
            }
        });

        activityHandler = new ActivityHandler(this);
    }

    /**
     * Totals the recorded roams, where each entry's ping field holds the roam duration in ms.
     * Durations 120, 300 and 95 give count 3, average 515 / 3 = 171 (integer division truncates)
     * and max 300.
     */
    private void updateResultFooter() {
        int maxPing = 0, totalPing = 0;
        for (int i = 0; i < roamList.size(); i++) {
            int ping = roamList.get(i).getPing();
            if (ping > maxPing) {
                maxPing = ping;
            }
            totalPing += ping;
        }
        String roamCountText = String.format(getResources().getString(R.string.act_report_result_roam_count), roamList.size() + "");
        roamCountTv.setText(roamCountText);
        String roamAvgFormat = getResources().getString(R.string.act_report_result_roam_avg);
        // An empty list shows an average of "0" instead of dividing by zero; max then stays 0.
        String roamAvgText = roamList.size() == 0 ? String.format(roamAvgFormat, "0") : String.format(roamAvgFormat, totalPing / roamList.size() + "");
        roamAvgTv.setText(roamAvgText);
        String roamMaxText = String.format(getResources().getString(R.string.act_report_result_roam_max), maxPing + "");
        roamMaxTv.setText(roamMaxText);
        qualityTv.setVisibility(View.GONE);
        quality1Tv.setVisibility(View.GONE);
        dateTv.setVisibility(View.GONE);
        userTv.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Polling runs only while the screen is visible, because onPause cancels it; roam tracking
        // is not tied to pause.
        startWirelessPolling();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopWirelessPolling();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Roam tracking stops only here or when the user presses finish, so it keeps running while
        // the screen is paused.
        stopRoamTracking();
        if (null != activityHandler) {
            // Drops ping messages still queued so none reach showPing after destroy.
            activityHandler.removeCallbacksAndMessages(null);
            activityHandler = null;
        }
        if (null != connectDialog2 && connectDialog2.isShowing()) {
            connectDialog2.dismiss();
        }
        if (netDialog != null && netDialog.isShowing()) {
            netDialog.dismiss();
        }
    }

    /**
     * Any earlier timer is cancelled first, so two trackers never share the roam state. Ticks
     * start at once and repeat every 5 ms. Worked example: the tick at t=1000 still sees the old
     * BSSID; the tick at t=1005 sees zeros, so roamStartTime = 1000. The tick at t=1230 sees a new
     * BSSID, so roamTime = 230 and roamStartTime returns to -1.
     */
    private void startRoamTracking() {
        if (roamTimer != null) {
            roamTimer.cancel();
            roamTimer = null;
        }
        roamTimer = new Timer();
        roamTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // An empty or zero BSSID marks the start of a roam, a new valid one its end
                String bssid = NetworkUtils.getWifiBssid(ReportWirelessRoamActivity.this);
                if (TextUtils.isEmpty(BSSID)) {
                    BSSID = bssid;
                    LogUtils.warn("bssid:" + bssid);
                } else if (!BSSID.equals(bssid)) {
                    if ("00:00:00:00:00:00".equals(bssid) || TextUtils.isEmpty(bssid)) {
                        LogUtils.warn("bssid:start roam");
                        // Only the first blank tick of a roam sets the start, so a long gap still
                        // counts from the last tick that had the old BSSID.
                        if (roamStartTime == -1) {
                            roamStartTime = lastCheckTime;
                        }
                    } else {
                        LogUtils.warn("bssid:end roam");
                        BSSID = bssid;
                        // The lock matches the one in the MQTT reply handler, which reads and
                        // clears roamTime on the main thread.
                        synchronized (ReportWirelessRoamActivity.this) {
                            if (roamStartTime == -1) {
                                // A direct switch with no blank tick in between is timed from the
                                // previous tick, so it measures at most one tick period plus
                                // scheduling delay.
                                roamTime = (int) (System.currentTimeMillis() - lastCheckTime);
                            } else {
                                roamTime = (int) (System.currentTimeMillis() - roamStartTime);
                                roamStartTime = -1;
                            }
                        }
                        // Asks for fresh connection info so the reply handler can see the new node
                        // name and record this roam.
                        requestWirelessInfo();
                        LogUtils.error("bssid:roam event,time:" + roamTime);
                    }
                    LogUtils.warn("bssid:" + bssid);
                }
                // Set at the end of every tick, the first included, so later ticks read it as the
                // time of the tick before.
                lastCheckTime = System.currentTimeMillis();
            }
        }, 0, 5);
    }

    private void stopRoamTracking() {
        if (roamTimer != null) {
            roamTimer.cancel();
            roamTimer = null;
        }
    }

    /**
     * Cancelling an existing timer first means onResume never leaves two pollers running. Each
     * 2000 ms tick runs on the timer thread: it publishes the info request, then blocks on a
     * one-shot ping with a 1-second deadline, and posts the result as what=1.
     */
    private void startWirelessPolling() {
        if (wirelessTimer != null) {
            wirelessTimer.cancel();
            wirelessTimer = null;
        }
        wirelessTimer = new Timer();
        wirelessTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                requestWirelessInfo();
                int ping = ping(MeshApplication.getCurrentRouterAddress(), 1, 1);
                Message message = Message.obtain();
                message.what = 1;
                message.obj = ping;
                // activityHandler is nulled in onDestroy, and this check stops posts after that.
                ActivityHandler handler = activityHandler;
                if (null != handler) {
                    handler.sendMessage(message);
                }
            }
        }, 0, 2000);
    }

    private void stopWirelessPolling() {
        if (wirelessTimer != null) {
            wirelessTimer.cancel();
            wirelessTimer = null;
        }
    }

    /**
     * A result of -1 means the ping failed or could not be parsed; the previous value stays on
     * screen.
     */
    public void showPing(int ping) {
        if (ping != -1) {
            pingTv.setText(ping + "ms");
        }
    }

    /**
     * Called from both timer threads. The reply is expected on the topic made of this app's UUID
     * plus "/GetWirelessConnectInfo", which the MqttMessage subscriber below listens for. A
     * JSONException only prints a stack trace and nothing is sent.
     */
    private void requestWirelessInfo() {
        try {
            JSONObject request = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("Ip", NetworkUtils.getLocalIpAddress(this));
            request.put("AppId", MeshStorage.getOrCreateUuid(this));
            request.put("Timeout", 0);
            request.put("ErrorCode", 0);
            request.put("Data", data);
            MqttManager.getInstance().publishRemote("/GetWirelessConnectInfo", request.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread and ignores every other topic. A reply with no ErrorCode reads as 0
     * and is handled as a success.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage event) {
        if (event.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetWirelessConnectInfo")) {
            try {
                JSONObject jsonObject = new JSONObject(event.getMessage());
                if (jsonObject.optInt("ErrorCode") == 0) {
                    JSONObject data = jsonObject.optJSONObject("Data");
                    String connectName = data.optString("ConnectName");
                    String connectSn = data.optString("ConnectSn");
                    // The label from before this update; comparing it with the new label
                    // afterwards shows whether the connected node changed.
                    String orgText = connectTv.getText().toString();
                    if (!TextUtils.isEmpty(connectName)) {
                        // Names longer than 5 characters keep their first and last two: "Kitchen"
                        // shows as "Ki...en".
                        if (connectName.length() > 5) {
                            connectTv.setText(connectName.substring(0, 2) + "..." + connectName.substring(connectName.length() - 2));
                        } else {
                            connectTv.setText(connectName);
                        }
                    } else if (!TextUtils.isEmpty(connectSn) && connectSn.length() > 8) {
                        connectTv.setText(connectSn.substring(0, 4) + "..." + connectSn.substring(connectSn.length() - 4));
                    }
                    // optInt gives 0 for a missing field, so absent values show as "0dBm" and
                    // "0Mbps".
                    int rssi = data.optInt("Rssi");
                    levelTv.setText(rssi + "dBm");
                    int connectRate = data.optInt("ConnectRate");
                    speedTv.setText(connectRate + "Mbps");
                    // A roam was timed and the connected node changed: record it
                    synchronized (this) {
                        // The entry is added only when a roam was timed and the shown node label
                        // changed from a non-empty one. Otherwise roamTime stays set and a later
                        // reply can record it. Resetting it to -1 makes one roam give one entry.
                        if (roamTime != -1 && !TextUtils.isEmpty(orgText) && !TextUtils.isEmpty(connectTv.getText()) && !orgText.equals(connectTv.getText().toString())) {
                            RoamEntity entity = new RoamEntity();
                            // Numbering starts at 1 because the entry is counted before it is
                            // added.
                            entity.setCount(String.format(getResources().getString(R.string.act_report_roam_count), roamList.size() + 1));
                            entity.setPing(roamTime);
                            entity.setContent(String.format(getResources().getString(R.string.act_report_roam_content), orgText, connectTv.getText().toString()));
                            roamList.add(entity);
                            roamAdapter.notifyDataSetChanged();
                            roamTime = -1;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs the system ping binary with the given packet count and -w deadline in seconds, reads
     * all of its standard output, and then parses the summary line. Any parse error or IOException
     * yields -1. The process is destroyed in finally on every path.
     */
    private int ping(String ip, int count, int timeout) {
        Process process = null;
        try {
            String command = "/system/bin/ping -c " + count + " -w " + timeout + " " + ip;
            process = Runtime.getRuntime().exec(command);
            InputStream in = process.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder result = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line).append("\n");
            }
            reader.close();
            in.close();
            String rs = result.toString();
            try {
                // Take the average from the "min/avg/max/mdev = a/b/c/d ms" summary line
                String ts = rs.substring(rs.indexOf("min/avg/max/mdev") + 19).split("/")[0];
                float fa = Float.valueOf(ts);
                int ia = Math.round(fa);
                return ia;
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Static, and it holds the activity only through a SoftReference, so a queued message keeps no
     * strong link to it. If the activity has been reclaimed, the message is dropped.
     */
    static class ActivityHandler extends Handler {
        SoftReference<ReportWirelessRoamActivity> activityRef;

        ActivityHandler(ReportWirelessRoamActivity activity) {
            activityRef = new SoftReference<ReportWirelessRoamActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ReportWirelessRoamActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (msg.what == 1) {
                // A what=1 message always carries an Integer from the polling timer.
                activity.showPing((Integer) msg.obj);
            }
        }
    }

    /**
     * Ignores the event's contents. On each event it shows the network dialog if the local MQTT
     * connection is down, and hides it once the connection is back.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(TypeHolder typeHolder) {
        if (!MqttManager.getInstance().isLocalConnected()) {
            showNetDialog(true);
        } else {
            showNetDialog(false);
        }
    }

    /**
     * The dialog is built once and reused, and show or dismiss is called only when its visibility
     * actually changes.
     */
    private void showNetDialog(boolean visible) {
        if (visible) {
            if (netDialog == null) {
                netDialog = new OperateDialog(this);
                netDialog.setTitle(getResources().getString(R.string.dialog_report_net_title));
                // Only the cancel button is visible, and it carries the "ensure" text; pressing it
                // reports ensure as false, which finishes the report activities of type 0.
                netDialog.setEnsureVisibility(View.GONE);
                netDialog.setCancelText(getResources().getString(R.string.ensure));
                netDialog.setOperateListener(new OperateDialog.OnOperateListener() {
                    @Override
                    public void onOperateClicked(boolean ensure) {
                        if (!ensure) {
                            ActivityStack.finishReportActivities(0);
                        }
                    }
                });
            }
            if (netDialog != null && !netDialog.isShowing()) {
                netDialog.show();
            }
        } else {
            if (netDialog != null && netDialog.isShowing()) {
                netDialog.dismiss();
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_report_roam;
    }
}
