/*
 * Samples wireless coverage at positions the user picks. While the screen is visible, a Timer
 * fires every 2 seconds on a background thread: it publishes a GetWirelessConnectInfo request over
 * MQTT and pings the current router address. The MQTT reply reaches Event(MqttMessage) on the main
 * thread and updates rssi, connectRate and their labels, while the ping result goes through
 * PingResultHandler to updatePingText. Each start tap stores the latest three values as a
 * CoverEntity, and from three entries on the next button hands coverList to the current report and
 * opens the roam screen.
 */
package com.belvevex.network.activity.report;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.adapter.report.ReportListAdapter;
import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.dialog.OperateDialog;
import com.belvevex.network.event.TypeHolder;
import com.belvevex.network.entity.report.CoverEntity;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.ActivityStack;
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

/**
 * 无线信号覆盖
 */
public class ReportWirelessCoverActivity extends BaseActivity {

    private TextView connectTextView; // 连接的AP名
    private TextView levelTextView; // 信号强度 RSSI
    private TextView speedTextView; // 连接速率
    private TextView pingTextView; // ping时间
    private ListView coverListView; // 无线信号列表
    private ReportListAdapter coverAdapter; // 无线信号适配器
    private List<CoverEntity> coverList = new ArrayList<>(); // 无线信号列表
    private TextView startButton; // 开始
    private TextView nextButton; // 下一步
    private Timer pingTimer; // 上报ping值的定时器
    private volatile PingResultHandler pingHandler; // ping结果的handle，用于在activity销毁的时候进行removeCallbacksAndMessages
    private OperateDialog netDialog; // 未连接的AP弹框
    /**
     * These hold the latest reading and stay 0 until the first reply arrives, so a start tap
     * before then stores zeros; ping becomes -1 when pingHost fails.
     */
    private int rssi = 0;
    private int connectRate = 0;
    private int ping = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.connectionDialogEnabled = false;

        titleView = (TitleView) findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.act_report_cover_title));
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {

            @Override
            public void onLeftClicked() {
                finish();
            }
        });

        connectTextView = (TextView) findViewById(R.id.activity_wireless_cover_connectTv);
        levelTextView = (TextView) findViewById(R.id.activity_wireless_cover_levelTv);
        speedTextView = (TextView) findViewById(R.id.activity_wireless_cover_speedTv);
        pingTextView = (TextView) findViewById(R.id.activity_wireless_cover_pingTv);

        coverListView = (ListView) findViewById(R.id.activity_report_cover_list);
        coverAdapter = new ReportListAdapter(this, coverList);
        coverListView.setAdapter(coverAdapter);

        startButton = (TextView) findViewById(R.id.activity_report_cover_start);
        startButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The name is the position label plus a 1-based index: with two entries already in
                // the list, the new one gets suffix 3.
                CoverEntity entity = new CoverEntity();
                entity.setConnectName(getResources().getString(R.string.act_report_cover_position)
                        + (coverList.size() + 1));
                entity.setRssi(rssi);
                entity.setConnectRate(connectRate);
                entity.setPing(ping);
                coverList.add(entity);
                coverAdapter.notifyDataSetChanged();

                // coverList only grows, so once the third tap enables the next button it stays
                // enabled.
                if (coverList.size() >= 3) {
                    nextButton.setEnabled(true);
                    nextButton.setBackgroundResource(R.drawable.shape_save);
                    nextButton.setTextColor(Color.parseColor("#EB6100"));
                }
            }
        });

        nextButton = (TextView) findViewById(R.id.activity_report_cover_next);
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MeshApplication.currentReport.setWirelessCoverList(coverList);
                Intent intent = new Intent(ReportWirelessCoverActivity.this, ReportWirelessRoamActivity.class);
                startActivity(intent);
            }
        });
        // The next button starts disabled with grey styling until three positions are recorded.
        nextButton.setBackgroundResource(R.drawable.shape_save_disable);
        nextButton.setTextColor(Color.parseColor("#B2B2B2"));
        nextButton.setEnabled(false);

        // The handler is built on the main thread, so its messages are handled there and it may
        // touch views.
        pingHandler = new PingResultHandler(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_report_cover;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 从activity的onResume生命周期进入ping定时器，每2s获取一次信息
        this.startPingTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 离开页面时要停止ping定时器
        this.stopPingTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 最后避免销毁时内存泄漏
        if (null != pingHandler) {
            // After this field is nulled, a tick still in flight reads null in its local copy and
            // sends nothing.
            pingHandler.removeCallbacksAndMessages(null);
            pingHandler = null;
        }
        if (netDialog != null && netDialog.isShowing()) {
            netDialog.dismiss();
        }
    }

    /**
     * 开始定时ping
     */
    private void startPingTimer() {
        // Cancelling any existing timer first means repeated onResume calls never leave two timers
        // running.
        if (pingTimer != null) {
            pingTimer.cancel();
            pingTimer = null;
        }

        pingTimer = new Timer();
        // The task starts with no delay and repeats every 2000 ms on the Timer's own thread. The
        // blocking ping is done there, and its result is posted to the handler instead of updating
        // views directly.
        pingTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                // Only a request is sent here; the answer arrives later through
                // Event(MqttMessage).
                requestConnectInfo();
                // This sends one echo with a one-second deadline and yields -1 when the output
                // cannot be parsed.
                int pingResult = pingHost(MeshApplication.getCurrentRouterAddress(), 1, 1);
                Message msg = Message.obtain();
                msg.what = 1;
                msg.obj = pingResult;
                // The volatile field is read once into a local, so onDestroy nulling it between
                // the check and sendMessage cannot cause a NullPointerException.
                PingResultHandler handler = pingHandler;
                if (handler != null)
                    handler.sendMessage(msg);
            }

        }, 0, 2000);
    }

    /**
     * 停止定时ping
     */
    private void stopPingTimer() {
        if (pingTimer != null) {
            pingTimer.cancel();
            pingTimer = null;
        }
    }

    /**
     * This is public so the static handler can call it on the main thread; a failed ping shows as
     * "-1ms".
     */
    public void updatePingText(int ping) {
        // 更新当前ping是多少
        this.ping = ping;
        pingTextView.setText(this.ping + "ms");
    }

    /**
     * The request carries this app's UUID as AppId, zero Timeout and ErrorCode, and the device's
     * local IP under Data; a JSONException is only logged.
     */
    private void requestConnectInfo() {
        try {
            JSONObject json = new JSONObject();
            JSONObject dataObj = new JSONObject();
            String ip = NetworkUtils.getLocalIpAddress(this);
            dataObj.put("Ip", ip);

            json.put("AppId", MeshStorage.getOrCreateUuid(this));
            json.put("Timeout", 0);
            json.put("ErrorCode", 0);
            json.put("Data", dataObj);

            MqttManager.getInstance().publishRemote("/GetWirelessConnectInfo", json.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage info) {
        String topic = info.getTopic();
        // Only replies on the topic prefixed with this app's UUID are handled; other messages are
        // ignored.
        if (topic.equals(MeshStorage.getOrCreateUuid(this) + "/GetWirelessConnectInfo")) {
            try {
                JSONObject json = new JSONObject(info.getMessage());
                int error = json.optInt("ErrorCode");
                // A non-zero ErrorCode leaves the labels and the stored rssi and connectRate
                // unchanged.
                if (error == 0) {
                    JSONObject dataObj = json.optJSONObject("Data");
                    String ConnectName = dataObj.optString("ConnectName");
                    String ConnectSn = dataObj.optString("ConnectSn");

                    // A name longer than 5 characters shows its first two and last two, e.g.
                    // "Office" becomes "Of...ce". Without a name, a serial longer than 8
                    // characters shows its first four and last four, e.g. "ABCDEFGHIJ" becomes
                    // "ABCD...GHIJ". Otherwise the label is cleared.
                    if (!TextUtils.isEmpty(ConnectName)) {
                        if (ConnectName.length() > 5) {
                            String nameFirst = ConnectName.substring(0, 2);
                            String nameLast = ConnectName.substring(ConnectName.length() - 2);
                            connectTextView.setText(nameFirst + "..." + nameLast);
                        } else {
                            connectTextView.setText(ConnectName);
                        }
                    } else if (!TextUtils.isEmpty(ConnectSn) && ConnectSn.length() > 8) {
                        // 此设备显示 前4个字符 + ... + 后四个字符
                        String strML = ConnectSn.substring(0, 4);
                        String strMR = ConnectSn.substring(ConnectSn.length() - 4);
                        connectTextView.setText(strML + "..." + strMR);
                    } else {
                        connectTextView.setText("");
                    }

                    // optInt returns 0 for a missing field, so an absent Rssi or ConnectRate is
                    // stored and shown as 0.
                    rssi = dataObj.optInt("Rssi");
                    levelTextView.setText(rssi + "dBm");

                    connectRate = dataObj.optInt("ConnectRate");
                    speedTextView.setText(connectRate + "Mbps");

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * ping命令获取延时时间
     */
    private int pingHost(String host, int pingCount, int timeOut) {
        int time = -1;
        StringBuilder resultBuffer = new StringBuilder();
        // pingCount goes to -c and timeOut to -w, and the host is appended as the last argument.
        String pingcommand = "/system/bin/ping -c " + pingCount + " -w " + timeOut + " " + host;
        java.lang.Runtime runtime = java.lang.Runtime.getRuntime();
        Process process = null;
        InputStream input = null;
        InputStreamReader inputReader = null;
        BufferedReader bufferedReader = null;

        try {
            process = runtime.exec(pingcommand);
            input = process.getInputStream();
            inputReader = new InputStreamReader(input);
            bufferedReader = new BufferedReader(inputReader);
            String inline;
            // Standard output is read line by line until the process closes it, so this blocks for
            // the ping's duration.
            while ((inline = bufferedReader.readLine()) != null) {
                resultBuffer.append(inline).append("\n");
            }
            bufferedReader.close();
            input.close();

            String result = resultBuffer.toString();
            try {
                // For a summary line such as "rtt min/avg/max/mdev = 1.234/2.5/3.1/0.4 ms",
                // skipping 19 characters from the label's start passes the label and " = ". The
                // first slash field, "1.234", then rounds to 1. Any parse failure is caught and
                // leaves time at -1.
                String strMsg = result.substring(result.indexOf("min/avg/max/mdev") + 19);
                String avgMsg = strMsg.split("/")[0];
                float acg = Float.valueOf(avgMsg);
                time = Math.round(acg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The process is destroyed even when exec or reading throws.
            if (null != process) {
                process.destroy();
            }
        }
        return time;
    }

    /**
     * 报告类型为0时，根据本地连接状态显示或隐藏弹框
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(TypeHolder bean) {
        // Only reports of type 0 react: the dialog is shown when the local MQTT link is down and
        // hidden otherwise.
        if (MeshApplication.currentReport.getType() == 0) {
            if (!MqttManager.getInstance().isLocalConnected())
                showNetDialog(true);
            else
                showNetDialog(false);
        }
    }

    // 显示或隐藏未连接AP的弹框
    private void showNetDialog(boolean blIsShow) {
        if (blIsShow) {
            // The dialog is built once and reused. Its ensure button is hidden, so the only button
            // is the cancel one labelled with the ensure string, and tapping it (isEnsure false)
            // calls finishReportActivities(0).
            if (netDialog == null) {
                netDialog = new OperateDialog(this);
                netDialog.setTitle(getResources().getString(R.string.dialog_report_net_title));
                netDialog.setEnsureVisibility(View.GONE);
                netDialog.setCancelText(getResources().getString(R.string.ensure));
                netDialog.setOperateListener(new OperateDialog.OnOperateListener() {
                    @Override
                    public void onOperateClicked(boolean isEnsure) {
                        if (!isEnsure) {
                            ActivityStack.finishReportActivities(0);
                        }
                    }
                });
            }
            // Checking isShowing keeps repeated connection events from calling show again on a
            // dialog already on screen.
            if (netDialog != null && !netDialog.isShowing()) {
                netDialog.show();
            }
        } else {
            if (netDialog != null && netDialog.isShowing()) {
                netDialog.dismiss();
            }
        }
    }

    /**
     * The activity is held through a SoftReference, so queued messages do not keep it strongly
     * reachable; once it is cleared, messages are dropped. what 1 carries the ping result as a
     * boxed Integer.
     */
    static class PingResultHandler extends Handler {
        SoftReference<ReportWirelessCoverActivity> activityRef;

        PingResultHandler(ReportWirelessCoverActivity activity) {
            activityRef = new SoftReference<ReportWirelessCoverActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ReportWirelessCoverActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case 1:
                        int pingResult = (int) msg.obj;
                        activity.updatePingText(pingResult);
                        break;
                }
            }
        }
    }

}
