/*
 * Shows a router's WAN and system status or, when opened with the extra "index" set to 1, the
 * reason its connection failed; one Activity class serves both modes. In status mode a Timer runs
 * while the page is in the foreground and calls onLoadingFinished every 2 seconds, which publishes
 * a /GetSystemState request over MQTT. The reply reaches the EventBus subscriber Event on the main
 * thread, and parseStatus fills the text views. Between replies, StatusHandler advances the shown
 * device time once a second through the shared field lastTime. In failure mode onCreate sends a
 * single /GetConnectFailInfo request, and its reply sets the reason text.
 */
package com.belvevex.network.activity.wifi;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.view.LoadingView;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.lang.ref.SoftReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemStatusActivity extends BaseActivity {
    // 定时器
    private Timer refreshTimer;
    /**
     * Timer and task are created together in startRefresh and cleared together in stopRefresh;
     * null means no polling is running.
     */
    private TimerTask refreshTask;
    /**
     * Stays true until the first reply with ErrorCode 0 is parsed. While it is true, every poll
     * calls startTimeout again, and the first successful parse starts the one-second clock ticks.
     */
    private boolean firstLoad = true;
    /**
     * Device time in epoch milliseconds, as last synced and then advanced locally by
     * StatusHandler. -1 means no device time has been accepted yet, so the first parseable time
     * always differs by more than 30 s and is taken.
     */
    private long lastTime = -1;
    /**
     * Uses the default time zone and locale both for parsing the device's SystemDateTime and for
     * formatting the shown time; every use runs on the main thread.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Created in onCreate on the main thread, so its messages are handled on the main looper.
     */
    private StatusHandler statusHandler;
    // 数据
    private TextView statusText;
    private TextView cpuText;
    private TextView armText;
    private TextView timeText;
    private TextView protoText;
    private TextView ipText;
    private TextView subnetText;
    private TextView gateText;
    private TextView dnsText;
    private TextView dnsBakText;
    // 底部
    private View netErrorLayout;
    private TextView reasonText;
    // 外部参数
    private int index;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_sysytem_status;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // parseStatus posts the first clock tick to this handler and skips it while the handler is
        // null.
        statusHandler = new StatusHandler(this);
        // 获取 index
        index = getIntent().getIntExtra("index", 0);
        // 初始化视图
        initViews();
        // 网络异常
        if (index == 1) {
            // Failure mode sends its one request here instead of polling; onResume and onPause do
            // nothing for index 1.
            onLoadingFinished();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (index == 0) {
            // Polling runs only while the status page is in the foreground.
            startRefresh();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (index == 0) {
            // Stops only the Timer; the StatusHandler tick chain keeps going, because it ends only
            // when the activity is finishing or can no longer be reached.
            stopRefresh();
        }
    }

    // 加载控件
    private void initViews() {
        titleView = (TitleView) findViewById(R.id.titleView);
        // 标题
        if (index == 0) {
            // Index 0 is the status page; any other value gives the failure page.
            titleView.setTitle(getResources().getString(R.string.system_status));
        } else {
            titleView.setTitle(getResources().getString(R.string.net_error_t));
        }
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });
        // 整体布局 => 点击跳转网络异常页面
        findViewById(R.id.activity_system_status_ly).setOnClickListener(new View.OnClickListener() {
            // Opens a second instance of this activity in failure mode only when parseStatus last
            // colored the status text yellow (#FDCE19) or red (#FF3B30); the green of a working
            // link makes the click do nothing.
            @Override
            public void onClick(View v) {
                // 上网状态 => 根据文字颜色判断是否网络正常
                if (statusText.getCurrentTextColor() == Color.parseColor("#FDCE19") ||
                        statusText.getCurrentTextColor() == Color.parseColor("#FF3B30")) {
                    Intent intent = new Intent(SystemStatusActivity.this,
                            SystemStatusActivity.class);
                    intent.putExtra("index", 1);
                    startActivity(intent);
                }
            }
        });
        // 顶部 => 内容
        statusText = (TextView) findViewById(R.id.activity_system_status_status);
        protoText = (TextView) findViewById(R.id.activity_system_status_way);
        ipText = (TextView) findViewById(R.id.activity_system_status_ip);
        subnetText = (TextView) findViewById(R.id.activity_system_status_sub);
        gateText = (TextView) findViewById(R.id.activity_system_status_gate);
        dnsText = (TextView) findViewById(R.id.activity_system_status_dns);
        dnsBakText = (TextView) findViewById(R.id.activity_system_status_dns1);
        // 顶部 => 系统内存
        cpuText = (TextView) findViewById(R.id.activity_system_status_cpu);
        armText = (TextView) findViewById(R.id.activity_system_status_arm);
        timeText = (TextView) findViewById(R.id.activity_system_status_time);
        // 底部 => 设置
        findViewById(R.id.activity_system_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SystemStatusActivity.this, WanSettingActivity.class);
                // The settings and recheck buttons both open WanSettingActivity and differ only in
                // request code, 17 here and 34 below.
                startActivityForResult(intent, 17);
            }
        });
        // 底部 => 网络不正常
        netErrorLayout = findViewById(R.id.activity_system_netErrorLy);
        reasonText = (TextView) findViewById(R.id.activity_system_reason);
        // 底部 => 再次检测
        findViewById(R.id.activity_system_check).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SystemStatusActivity.this, WanSettingActivity.class);
                startActivityForResult(intent, 34);
            }
        });
        // 刷新布局
        loadingView = (LoadingView) findViewById(R.id.loading);
    }

    /** 定时器 => 刷新 */
    private void startRefresh() {
        // Shown on the main thread and hidden by the first /GetSystemState reply that reaches
        // Event.
        loadingView.show();
        // Cancels any earlier Timer first, so a repeated onResume never leaves two polls running.
        stopRefresh();
        refreshTimer = new Timer();
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread, not the main thread, so the request is
                // built and published there.
                onLoadingFinished();
            }
        };
        // The first poll runs at once, then again with a fixed 2000 ms delay between runs.
        refreshTimer.schedule(refreshTask, 0, 2000);
    }

    /** 任务 => 关闭任务 */
    private void stopRefresh() {
        // Both are set to null after cancelling, because a cancelled Timer cannot be scheduled
        // again and startRefresh builds a new one each time.
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * Sends the request for the current mode. The Timer calls it in status mode, and onCreate
     * calls it once in failure mode.
     */
    @Override
    protected void onLoadingFinished() {
        try {
            // 网络状态
            if (index == 0) {
                // 参数
                JSONObject jsonObject = new JSONObject();
                // Data holds two objects in a fixed order, network fields first and system fields
                // second, which is the order parseStatus reads from the reply. The zero and empty
                // values are placeholders that name the requested keys.
                JSONArray data = new JSONArray();
                // 获取网络
                JSONObject net = new JSONObject();
                net.put("WanPortState", 0);
                net.put("WanPppoeStatus", 0);
                net.put("WanProto", 0);
                net.put("WanIp", "");
                net.put("WanMask", "");
                net.put("WanGateway", "");
                net.put("WanDns", "");
                net.put("WanDnsBak", "");
                data.put(net);
                // 获取系统
                JSONObject sys = new JSONObject();
                sys.put("SystemCpuInfo", "");
                sys.put("SystemRamFree", "");
                sys.put("SystemRamTotal", "");
                // 添加时间
                sys.put("SystemDateTime", "");
                data.put(sys);
                // 拼接数据
                jsonObject.put("AppId", MeshStorage.getOrCreateUuid(this));
                jsonObject.put("Timeout", 0);
                jsonObject.put("ErrorCode", 0);
                jsonObject.put("Data", data);
                // 发送请求
                if (firstLoad) {
                    startTimeout("/GetSystemState");
                }
                // The request goes to the bare path, while Event matches the reply on the app's
                // UUID from MeshStorage followed by that path.
                MqttManager.getInstance().publishRemote(
                        "/GetSystemState", jsonObject.toString().getBytes(), true);
                // 网络异常
            } else {
                // In failure mode this runs once, from onCreate on the main thread.
                loadingView.show();
                // 参数
                JSONObject jsonObject = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("ConnectFailCode", 0);
                jsonData.put("PppoeFailCode", 0);
                jsonObject.put("AppId", MeshStorage.getOrCreateUuid(this));
                jsonObject.put("Timeout", 0);
                jsonObject.put("ErrorCode", 0);
                jsonObject.put("Data", jsonData);
                // 发送请求
                MqttManager.getInstance().publishRemote(
                        "/GetConnectFailInfo", jsonObject.toString().getBytes(), true);
                startTimeout("/GetConnectFailInfo");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * EventBus delivers every MqttMessage here on the main thread; only the two reply topics built
     * from the app UUID are handled, and all other topics are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage mqttMessage) {
        // 网络状态
        if (mqttMessage.getTopic().equals(MeshStorage.getOrCreateUuid(SystemStatusActivity.this) + "/GetSystemState")) {
            // The pending entry is removed before the mode check, so whichever instance receives
            // this reply clears its own entry, even when it is not in status mode.
            pendingRequests.remove("/GetSystemState");
            // 不是当前页面
            if (index != 0) {
                return;
            }
            loadingView.hide();
            parseStatus(mqttMessage.getMessage());
        } else if (mqttMessage.getTopic().equals(MeshStorage.getOrCreateUuid(SystemStatusActivity.this) + "/GetConnectFailInfo")) {
            // 不是当前页面
            if (index != 1) {
                return;
            }
            // Here the mode check comes first, so a status-mode instance leaves its
            // pendingRequests entry for this topic untouched.
            pendingRequests.remove("/GetConnectFailInfo");
            loadingView.hide();
            // The error section becomes visible even when ErrorCode is nonzero or parsing fails;
            // in those cases the reason text stays unchanged.
            netErrorLayout.setVisibility(View.VISIBLE);
            // 解析
            try {
                JSONObject object = new JSONObject(mqttMessage.getMessage());
                int code = object.optInt("ErrorCode");
                if (code == 0) {
                    JSONObject data = object.optJSONObject("Data");
                    // 网络异常
                    int net = data.optInt("ConnectFailCode");
                    // PPPoE 失败码
                    int way = data.optInt("PppoeFailCode");
                    // A nonzero PPPoE code takes priority over ConnectFailCode, and PPPoE codes
                    // other than 1 and 2 leave the reason text as it was. Example: PppoeFailCode 0
                    // with ConnectFailCode 3 shows error2 in yellow.
                    if (way != 0) {
                        if (way == 1) {
                            reasonText.setTextColor(Color.parseColor("#FF3B30"));
                            reasonText.setText(getResources().getString(R.string.act_system_status_error5));
                        } else if (way == 2) {
                            reasonText.setTextColor(Color.parseColor("#FF3B30"));
                            reasonText.setText(getResources().getString(R.string.act_system_status_error6));
                        }
                    } else {
                        // optInt returns 0 for a missing key, so a reply without ConnectFailCode
                        // shows the generic net_error text in red.
                        if (net == 0) {
                            // Network exception
                            reasonText.setTextColor(Color.parseColor("#FF3B30"));
                            reasonText.setText(getResources().getString(R.string.net_error));
                        } else if (net == 1) {
                            reasonText.setTextColor(Color.parseColor("#FF3B30"));
                            reasonText.setText(getResources().getString(R.string.act_system_status_error3));
                        } else if (net == 2) {
                            reasonText.setTextColor(Color.parseColor("#FF3B30"));
                            reasonText.setText(getResources().getString(R.string.act_system_status_error4));
                        } else if (net == 3) {
                            reasonText.setTextColor(Color.parseColor("#FDCE19"));
                            reasonText.setText(getResources().getString(R.string.act_system_status_error2));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // 解析
    private void parseStatus(String payload) {
        try {
            // Element 0 of Data is read as network state and element 1 as system state; a nonzero
            // ErrorCode leaves every view as it was.
            JSONObject object = new JSONObject(payload);
            int code = object.optInt("ErrorCode");
            if (code == 0) {
                JSONArray data = object.optJSONArray("Data");
                // 获取网络
                JSONObject net = data.optJSONObject(0);
                // 网络状态
                int status = net.optInt("WanPortState");
                // PPPoE 状态
                int way = net.optInt("WanPppoeStatus");
                // A nonzero WanPppoeStatus overrides WanPortState. These colors drive the
                // click-through in initViews: green only for port state 0, yellow for 1, and red
                // for 2, 3 and PPPoE codes 1 and 2. Any other code keeps the previous text and
                // color.
                if (way != 0) {
                    if (way == 1) {
                        statusText.setText(getResources().getString(R.string.act_system_status_error5));
                        statusText.setTextColor(Color.parseColor("#FF3B30"));
                    } else if (way == 2) {
                        statusText.setText(getResources().getString(R.string.act_system_status_error6));
                        statusText.setTextColor(Color.parseColor("#FF3B30"));
                    }
                } else {
                    if (status == 0) {
                        statusText.setText(getResources().getString(R.string.act_system_status_error1));
                        statusText.setTextColor(Color.parseColor("#57B47C"));
                    } else if (status == 1) {
                        // No net
                        statusText.setText(getResources().getString(R.string.fra_board_no_net));
                        statusText.setTextColor(Color.parseColor("#FDCE19"));
                    } else if (status == 2) {
                        statusText.setText(getResources().getString(R.string.act_system_status_error3));
                        statusText.setTextColor(Color.parseColor("#FF3B30"));
                    } else if (status == 3) {
                        // Network exception
                        statusText.setText(getResources().getString(R.string.net_error));
                        statusText.setTextColor(Color.parseColor("#FF3B30"));
                    }
                }
                // 上网方式
                int type = net.optInt("WanProto");
                // Values outside 0 to 3 keep the previous protocol text.
                if (type == 0) {
                    protoText.setText(getResources().getString(R.string.dhcp));
                } else if (type == 1) {
                    protoText.setText(getResources().getString(R.string.static_ip));
                } else if (type == 2) {
                    protoText.setText(getResources().getString(R.string.ppoe));
                } else if (type == 3) {
                    protoText.setText(getResources().getString(R.string.bridge_mode));
                }
                // IP地址
                ipText.setText(net.optString("WanIp"));
                // 子网掩码
                subnetText.setText(net.optString("WanMask"));
                // 默认网关
                gateText.setText(net.optString("WanGateway"));
                // DNS
                String dns = net.optString("WanDns");
                String dns1 = net.optString("WanDnsBak");
                dnsText.setText(dns);
                // An empty backup DNS leaves the view as it was, so a value from an earlier reply
                // can remain.
                if (!TextUtils.isEmpty(dns1)) {
                    dnsBakText.setText(dns1);
                }
                // 获取系统
                JSONObject sys = data.optJSONObject(1);
                // CPU使用率
                cpuText.setText(sys.optInt("SystemCpuInfo") + "%");
                // 内存使用率
                armText.setText(usagePercent(sys.optDouble("SystemRamFree"), sys.optDouble("SystemRamTotal")) + "%");
                // 时间
                String timeString = sys.optString("SystemDateTime");
                // time stays 0 when SystemDateTime is missing or does not match yyyy-MM-dd
                // HH:mm:ss, and the time > 0 check then keeps lastTime unchanged. If no time was
                // ever accepted, lastTime is still -1 and the view shows the instant 1 ms before
                // the epoch.
                long time = 0;
                try {
                    time = dateFormat.parse(timeString).getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // 计算时间偏差: 更新一次，决定时间运行
                if (time > 0) {
                    // Resyncs only on drift above 30 s, so the locally ticking clock does not jump
                    // on every poll. Example: with the local clock at 12:00:10, a device time of
                    // 12:00:25 (15 s) is ignored, while 12:01:00 (50 s) replaces lastTime.
                    if (Math.abs(time - lastTime) > 30 * 1000) {
                        lastTime = time;
                    }
                }
                // 格式化时间
                timeText.setText(dateFormat.format(new Date(lastTime)));
                // 启动定时器
                if (firstLoad) {
                    // The tick chain starts only once, on the first successful parse; after that
                    // StatusHandler re-posts itself every second.
                    if (statusHandler != null) {
                        statusHandler.sendEmptyMessageDelayed(1, 1000);
                    }
                }
                // 首次加载
                if (firstLoad) {
                    firstLoad = false;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // (total - free) / total * 100 = 使用率
    private String usagePercent(double free, double total) {
        // Example: free 256 and total 1024 give (768 / 1024) * 100 = 75, returned as "75". The int
        // cast truncates, so 75.9 becomes 75. optDouble yields NaN for a missing key, and NaN
        // casts to 0; a total of 0 with free 0 also gives NaN and so 0.
        return ((int) ((total - free) / total * 100)) + "";
    }

    // 定时器
    static class StatusHandler extends Handler {
        /**
         * The soft reference lets the activity be reclaimed while a delayed tick is queued;
         * handleMessage then gets null and stops.
         */
        SoftReference<SystemStatusActivity> activityRef;

        StatusHandler(SystemStatusActivity activity) {
            activityRef = new SoftReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SystemStatusActivity activity = activityRef.get();
            // Returning here without re-posting is the only way the tick chain ends.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // 定时器
            if (msg.what == 1) {
                // Adds exactly 1000 ms per tick, whatever the real delay was; the next poll
                // resyncs the time once drift exceeds 30 s.
                activity.lastTime = activity.lastTime + 1 * 1000;
                activity.timeText.setText(activity.dateFormat.format(new Date(activity.lastTime)));
                sendEmptyMessageDelayed(1, 1 * 1000);
            }
        }
    }

}
