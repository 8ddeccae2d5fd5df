package com.belvevex.network.fragment.main;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.activity.apps.SystemUpdateActivity;
import com.belvevex.network.activity.message.MessageListActivity;
import com.belvevex.network.activity.wifi.SystemStatusActivity;
import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.event.ActiveState;
import com.belvevex.network.event.Reserved;
import com.belvevex.network.entity.wifi.NodeFlowEntity;
import com.belvevex.network.fragment.BaseFragment;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.net.MqttUtils;
import com.belvevex.network.util.FormatUtils;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.view.LoadingView;
import com.taotronics.router.R;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 仪表盘页面
 */
public class BroadFragment extends BaseFragment implements View.OnClickListener {

    private LoadingView loadingView;
    private SwipeRefreshLayout refreshLayout;
    private TextView messageCountView;
    private TextView flowTimeView;
    private TextView nodeTimeView;
    private TextView titleView;
    private TextView netStatusHint;
    private ImageView netImage;
    private TextView netStatusView;
    private TextView groupCountView;
    private TextView deviceCountView;
    private TextView visitorCountView;
    private View notifyView1;
    private TextView notifyText1;
    private View notifyView2;
    private TextView notifyText2;
    private View notifyView3;
    private View errorLayout;
    private View flowSplitView;
    private View flowLayout;
    private LineChart flowChart;
    private View flowSplitView1;
    private LineChart nodeChart;
    private View nodePoint1;
    private TextView nodeFlowView1;
    private View nodePoint2;
    private TextView nodeFlowView2;
    private View nodePoint3;
    private TextView nodeFlowView3;
    private BroadFragment.FragmentHandler handler;
    private Timer refreshTimer;
    public boolean initialized = false; // 首次加载标志位
    private boolean resumed;
    private View contentView; // 内容父布局
    private View flowSplitView2; // 流量分隔

    // 图表数据
    private LineData flowData;
    private List<ILineDataSet> flowSets;
    private LineDataSet upRateSet;
    private LineDataSet downRateSet;
    private LineData nodeData;
    private List<ILineDataSet> nodeSets;
    private LineDataSet nodeSet1;
    private LineDataSet nodeSet2;
    private LineDataSet nodeSet3;
    // 速率接口返回错误码322时为true
    private boolean rateNotSupported = false;
    // 最近一次活跃时间
    private volatile long lastActiveTime = -1;

    // 节点Sn集合
    private List<String> nodeSnList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any view exists, because refreshData and refreshNodeRate post delayed
        // messages to it.
        handler = new BroadFragment.FragmentHandler(this);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Nulling the timer lets a later refreshData create a new one. Removing callbacks stops
        // pending 256 and 512 messages from reaching views after destroy.
        synchronized (this) {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fra_board, container, false);
        initViews(view);

        // The sets are created with every new view. The style type picks the colour: 0 for up and
        // 1 for down.
        upRateSet = new LineDataSet(null, null);
        styleRateSet(upRateSet, 0);

        downRateSet = new LineDataSet(null, null);
        styleRateSet(downRateSet, 1);

        // 外层数据
        flowSets = new ArrayList<>();
        flowSets.add(upRateSet);
        flowSets.add(downRateSet);
        flowData = new LineData(flowSets);
        flowChart.setData(flowData);


        // Node lines take style types 0, 1 and 2, one colour per node in nodeSnList order.
        nodeSet1 = new LineDataSet(null, null);
        styleRateSet(nodeSet1, 0);

        nodeSet2 = new LineDataSet(null, null);
        styleRateSet(nodeSet2, 1);

        nodeSet3 = new LineDataSet(null, null);
        styleRateSet(nodeSet3, 2);

        nodeSets = new ArrayList<>();
        nodeSets.add(nodeSet1);
        nodeSets.add(nodeSet2);
        nodeSets.add(nodeSet3);
        nodeData = new LineData(nodeSets);
        nodeChart.setData(nodeData);

        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Coming back into view refreshes the page and restarts the timer if it stopped.
        if (!hidden)
            refreshData(true);
    }

    private void refreshData(final boolean updateView) {

        //更新最上面的标题
        titleView.setText(MeshApplication.getCurrentSsid());

        if (updateView) {
            // 判断是否超过10秒未活跃
            if (lastActiveTime != -1 && System.currentTimeMillis() - lastActiveTime > 10000) {
                upRateSet.clear();
                downRateSet.clear();
                flowData.notifyDataChanged();
                // let the chart know it's data has changed
                flowChart.notifyDataSetChanged();
                flowChart.invalidate();

                nodeSet1.clear();
                nodeSet2.clear();
                nodeSet3.clear();
                nodeData.notifyDataChanged();
                nodeChart.notifyDataSetChanged();
                nodeChart.invalidate();
            }

            updateMessageCount();

            // 如果为轻松上网则隐藏总流量图表
            flowSplitView.setVisibility(MeshApplication.isRelayMode() ? View.GONE : View.VISIBLE);
            flowLayout.setVisibility(MeshApplication.isRelayMode() ? View.GONE : View.VISIBLE);
            // 接口速率显隐
            flowSplitView1.setVisibility(MeshApplication.isRelayMode() ? View.GONE : View.VISIBLE);
            contentView.setVisibility(MeshApplication.isRelayMode() ? View.VISIBLE : View.GONE);
            flowSplitView2.setVisibility(MeshApplication.isRelayMode() ? View.GONE : View.VISIBLE);

            // The loading view is shown once per fragment. Message 256 hides it after 5 s if no
            // reply has hidden it yet.
            if (!initialized) {
                initialized = true;
                loadingView.show();
                handler.sendEmptyMessageDelayed(256, 5000);
            }
            // 以2秒为刷新间隔，获取路由器状态信息
            synchronized (this) {
            if (refreshTimer == null) {
                refreshTimer = new Timer();
                // Runs at once, then every 2000 ms on the timer thread, not the main thread.
                refreshTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // lastActiveTime moves only while the fragment is resumed and tab 0 is
                        // shown, so leaving the tab or pausing the app lets the 10 s limit run
                        // out.
                        if (resumed) {
                            if (mainActivity.currentIndex == 0) {
                                lastActiveTime = System.currentTimeMillis();
                            }
                        }

                        // 超过10秒未活跃则停止定时刷新
                        synchronized (BroadFragment.this) {
                            if (lastActiveTime != -1 && System.currentTimeMillis() - lastActiveTime > 10000) {
                                if (refreshTimer != null) {
                                    refreshTimer.cancel();
                                    refreshTimer = null;
                                }
                            }
                        }

                        try {

                            // 获取路由状态 ： ”/GetSysConnectInfo“
                            String topic = "/GetSysConnectInfo";
                            // The Data fields are sent as zero placeholders; the reply carries the
                            // real values.
                            JSONObject c_jsonRoot = new JSONObject();
                            JSONObject c_jsonData = new JSONObject();
                            c_jsonData.put("Internet", 0);
                            c_jsonData.put("OnlineNodeCount", 0);
                            c_jsonData.put("TotalNodeCount", 0);
                            c_jsonData.put("OnlineDev", 0);
                            c_jsonData.put("OnlineGuestDev", 0);
                            c_jsonData.put("NetworkQuality", 0);
                            c_jsonRoot.put("AppId", MeshStorage.getOrCreateUuid(getActivity()));
                            c_jsonRoot.put("Timeout", 2);
                            c_jsonRoot.put("ErrorCode", 0);
                            c_jsonRoot.put("Data", c_jsonData);
                            String c_message = c_jsonRoot.toString();
                            MqttManager.getInstance().publishRemote(topic, c_message.getBytes(), true);


                            // 获取分laN口流量表 ： ”/GetNodeRateInfo“
                            topic = "/GetNodeRateInfo";
                            JSONObject n_jsonRoot = new JSONObject();
                            JSONArray n_jsonData = new JSONArray();
                            JSONObject n_jsonObject = new JSONObject();
                            n_jsonObject.put("MeshNodeName", "");
                            n_jsonObject.put("Rate", 0);
                            n_jsonData.put(n_jsonObject);
                            n_jsonRoot.put("AppId", MeshStorage.getOrCreateUuid(getActivity()));
                            n_jsonRoot.put("Timeout", 2);
                            n_jsonRoot.put("ErrorCode", 0);
                            n_jsonRoot.put("Data", n_jsonData);
                            c_message = n_jsonRoot.toString();
                            MqttManager.getInstance().publishRemote(topic, c_message.getBytes(), true);

                            // 获取总流量信息 ： ”/GetWanRateInfo“
                            if (!MeshApplication.isRelayMode()) {
                                topic = "/GetWanRateInfo";
                                JSONObject r_jsonRoot = new JSONObject();
                                JSONArray r_jsonData = new JSONArray();
                                JSONObject r_jsonObject = new JSONObject();
                                r_jsonObject.put("UpRate", 0);
                                r_jsonObject.put("DownRate", 0);
                                r_jsonData.put(r_jsonObject);
                                r_jsonRoot.put("AppId", MeshStorage.getOrCreateUuid(getActivity()));
                                r_jsonRoot.put("Timeout", 2);
                                r_jsonRoot.put("ErrorCode", 0);
                                r_jsonRoot.put("Data", r_jsonData);
                                c_message = r_jsonRoot.toString();
                                MqttManager.getInstance().publishRemote(topic, c_message.getBytes(), true);
                            }

                            // featureMask为空时发送ActiveState事件
                            if (TextUtils.isEmpty(MqttUtils.featureMask)) {
                                EventBus.getDefault().post(new ActiveState(true));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, 0, 2000);
            }
            }

            // The date labels are set on every visible refresh, so they follow the day change.
            String date = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
            flowTimeView.setText(date);
            nodeTimeView.setText(date);
        }
    }

    private void refreshNodeRate() {
        try {
            // 刷新节点速率 ： ”/GetNodeRateInfo“
            String topic = "/GetNodeRateInfo";
            JSONObject r_jsonRoot = new JSONObject();
            JSONObject r_jsonData = new JSONObject();
            // Flush=1 marks this as a user-triggered node-rate request, unlike the placeholder
            // request sent by the timer.
            r_jsonData.put("Flush", 1);
            r_jsonRoot.put("AppId", MeshStorage.getOrCreateUuid(getActivity()));
            r_jsonRoot.put("Timeout", 2);
            r_jsonRoot.put("ErrorCode", 0);
            r_jsonRoot.put("Data", r_jsonData);
            String c_message = r_jsonRoot.toString();
            MqttManager.getInstance().publishRemote(topic, c_message.getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Message 512 ends the pull-to-refresh spinner 2 s later, whether or not a reply came.
        handler.sendEmptyMessageDelayed(512, 2000);
    }

    /**
     * 初始化控件
     */
    private void initViews(View rootView) {
        // loading
        loadingView = rootView.findViewById(R.id.loading);
        // 刷新
        refreshLayout = rootView.findViewById(R.id.fra_board_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshNodeRate();
            }
        });
        // 消息图标
        messageCountView = rootView.findViewById(R.id.fra_board_message_count);
        // 标题
        titleView = rootView.findViewById(R.id.fra_board_title);
        // 快捷操作
        rootView.findViewById(R.id.fra_board_index).setOnClickListener(this);
        rootView.findViewById(R.id.fra_board_message).setOnClickListener(this);
        rootView.findViewById(R.id.fra_board_net).setOnClickListener(this);
        rootView.findViewById(R.id.fra_board_group).setOnClickListener(this);
        rootView.findViewById(R.id.fra_board_device).setOnClickListener(this);
        rootView.findViewById(R.id.fra_board_visitor).setOnClickListener(this);

        // 风险提示
        notifyView1 = rootView.findViewById(R.id.fra_board_notify1);
        notifyText1 = rootView.findViewById(R.id.fra_board_notifyTv1);
        notifyView2 = rootView.findViewById(R.id.fra_board_notify2);
        notifyText2 = rootView.findViewById(R.id.fra_board_notifyTv2);
        notifyView3 = rootView.findViewById(R.id.fra_board_notify3);
        notifyView1.setOnClickListener(this);
        notifyView2.setOnClickListener(this);
        notifyView3.setOnClickListener(this);
        rootView.findViewById(R.id.fra_board_notifyClose1).setOnClickListener(this);
        rootView.findViewById(R.id.fra_board_notifyClose2).setOnClickListener(this);
        rootView.findViewById(R.id.fra_board_notifyClose3).setOnClickListener(this);

        // 流量图表
        flowTimeView = rootView.findViewById(R.id.fra_board_flow_time);
        nodeTimeView = rootView.findViewById(R.id.fra_board_node_time);

        netStatusHint = rootView.findViewById(R.id.fra_board_net_status1);
        errorLayout = rootView.findViewById(R.id.fra_board_net_errorLy);
        netImage = rootView.findViewById(R.id.fra_board_net_img);
        netStatusView = rootView.findViewById(R.id.fra_board_net_status);

        groupCountView = rootView.findViewById(R.id.fra_board_groupTv);
        deviceCountView = rootView.findViewById(R.id.fra_board_deviceTv);
        visitorCountView = rootView.findViewById(R.id.fra_board_visitorTv);

        flowSplitView = rootView.findViewById(R.id.fra_board_flow_split);
        flowLayout = rootView.findViewById(R.id.fra_board_flow_ly);
        flowChart = rootView.findViewById(R.id.fra_board_flow_chart);
        flowSplitView1 = rootView.findViewById(R.id.fra_board_flow_split1);
        nodeChart = rootView.findViewById(R.id.fra_board_node_chart);
        nodePoint1 = rootView.findViewById(R.id.fra_board_node_point1);
        nodeFlowView1 = rootView.findViewById(R.id.fra_board_node_flow1);
        nodePoint2 = rootView.findViewById(R.id.fra_board_node_point2);
        nodeFlowView2 = rootView.findViewById(R.id.fra_board_node_flow2);
        nodePoint3 = rootView.findViewById(R.id.fra_board_node_point3);
        nodeFlowView3 = rootView.findViewById(R.id.fra_board_node_flow3);

        // 图表
        styleFlowChart(flowChart, 0);
        styleFlowChart(nodeChart, 1);

        contentView = rootView.findViewById(R.id.fra_board_view);
        flowSplitView2 = rootView.findViewById(R.id.fra_board_flow_split2);
    }

    /**
     * 风格化图表 - 风格字体、轴等
     * type:  0 - 总流量  1 - 节点流量
     */
    private void styleFlowChart(LineChart mChart, int type) {
        mChart.getDescription().setEnabled(false);
        mChart.setMaxVisibleValueCount(0);
        mChart.setTouchEnabled(false);
        mChart.setDragEnabled(false);
        mChart.setScaleEnabled(false);
        mChart.setPinchZoom(false);
        mChart.setDrawGridBackground(false);
        mChart.setNoDataText("");

        // x轴
        XAxis xAxis = mChart.getXAxis();
        xAxis.setAxisMinimum(0f);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisMaximum(20f);
        xAxis.setLabelCount(20, false);
        xAxis.enableGridDashedLine(getResources().getDimensionPixelOffset(R.dimen.layout_dimen_6), getResources().getDimensionPixelOffset(R.dimen.layout_dimen_4), 0f);
        xAxis.setTextSize(5f);
        xAxis.setTextColor(Color.parseColor("#B8B7BC"));
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Labels count samples back from the newest point: x=20 shows "0" and x=0 shows
                // "20". Samples come from the 2 s timer.
                return "" + (20 - (int) value);
            }
        });

        // left
        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setAxisMinimum(0f);
        leftAxis.setSpaceTop(0f);
        leftAxis.setLabelCount(6, true);
        // Left-axis labels are blanked; values are read on the right axis, formatted as sizes.
        leftAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return "";
            }
        });

        // right
        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setLabelCount(6, true);
        rightAxis.setSpaceTop(0f);
        rightAxis.setGranularity(1f);
        rightAxis.setGranularityEnabled(true);
        rightAxis.setTextSize(5f);
        rightAxis.setTextColor(Color.parseColor("#B8B7BC"));
        rightAxis.setAxisMinimum(0f);
        rightAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return FormatUtils.formatFileSize(value);
            }
        });

        mChart.getLegend().setEnabled(false);
    }

    /**
     * 刷新未读消息条数
     */
    public void updateMessageCount() {
        // The badge is hidden for zero or negative counts and shows the number otherwise.
        messageCountView.setVisibility(mainActivity.unreadMessageCount > 0 ? View.VISIBLE : View.GONE);
        if (mainActivity.unreadMessageCount > 0)
            messageCountView.setText(mainActivity.unreadMessageCount + "");
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Refreshes only when the dashboard (tab 0) is the current tab.
        if (mainActivity != null && mainActivity.currentIndex == 0)
            refreshData(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fra_board_index: // 首页
                if (mainActivity == null || mainActivity.drawerLayout.isDrawerOpen(3))
                    return;
                mainActivity.drawerLayout.openDrawer(3);
                break;
            case R.id.fra_board_message: // 最新消息
                // Opening the message list resets the unread count before the list is shown.
                mainActivity.unreadMessageCount = 0;
                startActivityOf(MessageListActivity.class);
                break;
            case R.id.fra_board_notifyClose1:
            case R.id.fra_board_notifyClose2:
            case R.id.fra_board_notifyClose3:
                // Closing any tip hides all three and records the current mesh id, so
                // setVisibilityUnlessDismissed keeps them hidden for this mesh while meshIdSet
                // holds it.
                notifyView1.setVisibility(View.GONE);
                notifyView2.setVisibility(View.GONE);
                notifyView3.setVisibility(View.GONE);
                MeshApplication.meshIdSet.add(MeshApplication.getCurrentMeshId());
                break;
            case R.id.fra_board_notify1:
                // Only the "networking failed" text leads to the status page. The network-quality
                // tip uses the same view and does nothing when tapped.
                if (getResources().getString(R.string.networking_fail).equals(notifyText1.getText().toString())) {
                    Intent intent = new Intent(getActivity(), SystemStatusActivity.class);
                    intent.putExtra("index", 1);
                    startActivity(intent);
                }
                break;
            case R.id.fra_board_notify2:
                setVisibilityUnlessDismissed(notifyView2, View.GONE);
                startActivity(new Intent(getActivity(), SystemUpdateActivity.class));
                break;
            case R.id.fra_board_net: // 网络参数
                // While rates are reported as unsupported (error 322), the network tile does not
                // open the status page.
                if (rateNotSupported) {
                    return;
                }
                startActivityOf(SystemStatusActivity.class);
                break;
            case R.id.fra_board_group: // 组网状态
                // Tapping a tab that is already current does nothing.
                if (mainActivity.currentIndex == 2)
                    return;
                mainActivity.currentIndex = 2;
                mainActivity.switchFragment();
                break;
            case R.id.fra_board_device: // 联网设备
            case R.id.fra_board_visitor: // 访客设备
                if (mainActivity.currentIndex == 3)
                    return;
                mainActivity.currentIndex = 3;
                // Visitor devices share tab 3 with LAN devices. The flag chooses the guest list
                // and is set before the tab switch.
                if (v.getId() == R.id.fra_board_visitor)
                    mainActivity.expandGroupsPending = true;
                mainActivity.switchFragment();
                break;
        }
    }

    private void startActivityOf(Class<? extends BaseActivity> clazz) {
        startActivity(new Intent(getActivity(), clazz));
    }

    /**
     * 隐藏更新提示
     *
     * @param event 事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(Reserved event) {
        setVisibilityUnlessDismissed(notifyView2, View.GONE);
    }

    /**
     * 接收到Mqtt消息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage event) {
        // Replies can arrive after the fragment is detached, and then getResources() and the views
        // cannot be used.
        if (!isAdded()) {
            return;
        }
        // 1) 系统联网状态
        if (event.getTopic().equals(MeshStorage.getOrCreateUuid(getActivity()) + "/GetSysConnectInfo")
        ) {
            loadingView.hide();
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(event.getMessage());
                if (jsonObject.optInt("ErrorCode") == 0) {
                    JSONObject data = jsonObject.optJSONObject("Data");
                    if (data != null) {
                        int internet = data.optInt("Internet"); //是否联网 0-否
                        int onlineNodeCount = data.optInt("OnlineNodeCount"); //在线组网节点数量
                        int totalNodeCount = data.optInt("TotalNodeCount"); //组网节点总数
                        int onlineDev = data.optInt("OnlineDev"); //在线LAN下设备总数
                        int onlineGuestDev = data.optInt("OnlineGuestDev"); //在线Guest设备总数
                        int networkQuality = data.optInt("NetworkQuality"); //网络质量

                        if (internet == 0) {
                            netImage.setBackgroundResource(R.drawable.fra_board_net_un);
                            netStatusHint.setVisibility(View.VISIBLE);
                            errorLayout.setVisibility(View.VISIBLE);
                            netStatusView.setVisibility(View.GONE);
                            setVisibilityUnlessDismissed(notifyView1, View.VISIBLE);
                            notifyText1.setText(getResources().getString(R.string.networking_fail));
                        } else {
                            netImage.setBackgroundResource(R.drawable.fra_board_net);
                            netStatusHint.setVisibility(View.GONE);
                            errorLayout.setVisibility(View.GONE);
                            netStatusView.setVisibility(View.VISIBLE);
                            // Only quality 2 shows the quality tip; every other value hides it.
                            if (networkQuality == 0) {
                                setVisibilityUnlessDismissed(notifyView1, View.GONE);
                            } else if (networkQuality == 1) {
                                setVisibilityUnlessDismissed(notifyView1, View.GONE);
                            } else if (networkQuality == 2) {
                                setVisibilityUnlessDismissed(notifyView1, View.VISIBLE);
                                notifyText1.setText(getResources().getString(R.string.fra_board_quality2));
                            } else {
                                setVisibilityUnlessDismissed(notifyView1, View.GONE);
                            }
                        }
                        // All nodes online shows a single count, such as "3". Otherwise it shows
                        // online/total, such as "2/3".
                        if (onlineNodeCount == totalNodeCount) {
                            groupCountView.setText(onlineNodeCount + "");
                        } else {
                            groupCountView.setText(onlineNodeCount + "/" + totalNodeCount);
                        }
                        deviceCountView.setText(onlineDev + "");
                        visitorCountView.setText(onlineGuestDev + "");
                    }
                } else if (jsonObject.optInt("ErrorCode") == 322) {

                    // With error 322 no node is counted as online, so the tile always shows
                    // "0/total".
                    int onlineNodeCount = 0;
                    int totalNodeCount = jsonObject.optJSONObject("Data").optInt("TotalNodeCount");

                    netImage.setBackgroundResource(R.drawable.fra_board_net_un);
                    netStatusHint.setVisibility(View.VISIBLE);
                    errorLayout.setVisibility(View.VISIBLE);
                    netStatusView.setVisibility(View.GONE);
                    setVisibilityUnlessDismissed(notifyView1, View.GONE);

                    groupCountView.setText(onlineNodeCount + "/" + totalNodeCount);
                    deviceCountView.setText(0 + "");
                    visitorCountView.setText(0 + "");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // 2) 分laN口速率
        } else if (event.getTopic().equals(MeshStorage.getOrCreateUuid(getActivity()) + "/GetNodeRateInfo")) {
            loadingView.hide();
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(event.getMessage());
                // Both the node-rate and WAN-rate replies set this flag, so whichever reply
                // arrives last decides it and the visibility of notifyView3.
                rateNotSupported = jsonObject.optInt("ErrorCode") == 322;
                setVisibilityUnlessDismissed(notifyView3, rateNotSupported ? View.VISIBLE : View.GONE);
                if (jsonObject.optInt("ErrorCode") == 0) {

                    JSONArray data = jsonObject.optJSONArray("Data");

                    // 重构res
                    List<String> snList = new ArrayList<>();
                    List<NodeFlowEntity> nodeFlowEntities = new ArrayList<>();
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject item = data.optJSONObject(i);
                        NodeFlowEntity entity = new NodeFlowEntity();
                        String sn = item.optString("Sn");
                        snList.add(sn);
                        String meshNodeName = item.optString("MeshNodeName");
                        long rate = item.optLong("Rate");
                        entity.setSn(sn);
                        entity.setMeshNodeName(meshNodeName);
                        entity.setRate(rate);
                        nodeFlowEntities.add(entity);
                    }

                    boolean needRefresh;
                    // The node history is kept only when the reply has as many nodes as before and
                    // every known Sn is still present. Any other change resets all three lines, so
                    // a line never mixes rates from two different nodes.
                    if (data.length() == nodeSnList.size()) {
                        needRefresh = false;
                        //结构比较
                        for (int i = 0; i < nodeSnList.size(); i++) {
                            if (!snList.contains(nodeSnList.get(i))) {
                                needRefresh = true;
                                break;
                            }
                        }
                    } else {
                        needRefresh = true;
                    }

                    if (needRefresh) {
                        // 节点列表变化时，记录新的Sn集合并重置图表
                        nodeSnList.clear();
                        nodeSnList.addAll(snList);

                        nodeSet1.clear();
                        nodeSet2.clear();
                        nodeSet3.clear();
                        nodeData.notifyDataChanged();
                        // let the chart know it's data has changed
                        nodeChart.notifyDataSetChanged();
                        nodeChart.invalidate();
                    }

                    updateNodeChart(nodeFlowEntities);

                } else if (jsonObject.optInt("ErrorCode") == 322) {
                    netImage.setBackgroundResource(R.drawable.fra_board_net_un);
                    netStatusHint.setVisibility(View.VISIBLE);
                    errorLayout.setVisibility(View.VISIBLE);
                    netStatusView.setVisibility(View.GONE);
                    setVisibilityUnlessDismissed(notifyView1, View.GONE);

                    nodeSet1.clear();
                    nodeSet2.clear();
                    nodeSet3.clear();

                    nodeSet1.addEntry(new Entry(21f, FormatUtils.roundUpToPowerSize(0f)));
                    nodeData.notifyDataChanged();
                    // let the chart know it's data has changed
                    nodeChart.notifyDataSetChanged();
                    nodeChart.invalidate();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // 3) 总流量速率
        } else if (event.getTopic().equals(MeshStorage.getOrCreateUuid(getActivity()) + "/GetWanRateInfo")
        ) {
            loadingView.hide();
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(event.getMessage());
                rateNotSupported = jsonObject.optInt("ErrorCode") == 322;
                setVisibilityUnlessDismissed(notifyView3, rateNotSupported ? View.VISIBLE : View.GONE);
                if (jsonObject.optInt("ErrorCode") == 0) {

                    JSONArray data = jsonObject.optJSONArray("Data");
                    if (data != null) {
                        // Only the first element of Data is read.
                        JSONObject item = data.optJSONObject(0);
                        long upRate = item.optLong("UpRate");
                        long downRate = item.optLong("DownRate");

                        appendFlowPoints(upRate, downRate);
                    }
                } else if (jsonObject.optInt("ErrorCode") == 322) {
                    netImage.setBackgroundResource(R.drawable.fra_board_net_un);
                    netStatusHint.setVisibility(View.VISIBLE);
                    errorLayout.setVisibility(View.VISIBLE);
                    netStatusView.setVisibility(View.GONE);
                    setVisibilityUnlessDismissed(notifyView1, View.GONE);

                    upRateSet.clear();
                    downRateSet.clear();

                    downRateSet.addEntry(new Entry(21f, FormatUtils.roundUpToPowerSize(0f)));
                    flowData.notifyDataChanged();
                    // let the chart know it's data has changed
                    flowChart.notifyDataSetChanged();
                    flowChart.invalidate();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 根据条件设置可见性
     */
    private void setVisibilityUnlessDismissed(View v, int visibility) {
        // 当前路由器的提示未被关闭时才设置
        if (!MeshApplication.meshIdSet.contains(MeshApplication.getCurrentMeshId())) {
            v.setVisibility(visibility);
        }
    }

    /**
     * 风格化路由状态速率图标的参数
     */
    private void styleRateSet(LineDataSet rateSet, int type) {
        // 是否开启图线填充 - 图线下方区域面积的背景
        rateSet.setDrawFilled(true);
        // Types other than 0, 1 and 2 keep the library default colours.
        if (type == 0) {
            rateSet.setColor(Color.parseColor("#5EC088"));
            rateSet.setFillColor(Color.parseColor("#5EC088"));
            rateSet.setCircleColorHole(Color.parseColor("#FFFFFF"));
            rateSet.setCircleColor(Color.parseColor("#5EC088"));
        } else if (type == 1) {
            rateSet.setColor(Color.parseColor("#1988E7"));
            rateSet.setFillColor(Color.parseColor("#1988E7"));
            rateSet.setCircleColorHole(Color.parseColor("#FFFFFF"));
            rateSet.setCircleColor(Color.parseColor("#1988E7"));
        } else if (type == 2) {
            rateSet.setColor(Color.parseColor("#9A94F7"));
            rateSet.setFillColor(Color.parseColor("#9A94F7"));
            rateSet.setCircleColorHole(Color.parseColor("#FFFFFF"));
            rateSet.setCircleColor(Color.parseColor("#9A94F7"));
        }
        // 折线宽度
        rateSet.setLineWidth(2f);
        // 点和线的模式
        rateSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        // 是否画圆点
        rateSet.setDrawCircles(true);
        // 左轴
        rateSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        // 圆半径
        rateSet.setCircleRadius(3f);
        rateSet.setFillAlpha(30);
    }

    /**
     * 设置数据
     */
    private void appendFlowPoints(long upRate, long downRate) {
        // One max covers both lines, so they share one right-axis scale. With up 300 and down
        // 1200, max is 1200 for both.
        float max = 0;
        // 01 - 上行
        downRateSet.removeEntryByXValue(21f);

        // The count check runs before the shift and the new point, so trimming is decided on the
        // size left by the previous round.
        if (upRateSet.getEntryCount() > 20) {
            upRateSet.removeEntry(0);
        }

        //
        for (int i = 0; i < upRateSet.getEntryCount(); i++) {
            float posX = upRateSet.getEntryForIndex(i).getX();
            upRateSet.getEntryForIndex(i).setX(posX - 1);
            if (upRateSet.getEntryForIndex(i).getY() > max) {
                max = upRateSet.getEntryForIndex(i).getY();
            }
        }
        upRateSet.addEntry(new Entry(20f, upRate));
        if (upRate > max) {
            max = upRate;
        }

        // 2 - down
        if (downRateSet.getEntryCount() > 20) {
            downRateSet.removeEntry(0);
        }

        //
        for (int i = 0; i < downRateSet.getEntryCount(); i++) {
            float posX = downRateSet.getEntryForIndex(i).getX();
            downRateSet.getEntryForIndex(i).setX(posX - 1);
            if (downRateSet.getEntryForIndex(i).getY() > max) {
                max = downRateSet.getEntryForIndex(i).getY();
            }
        }
        downRateSet.addEntry(new Entry(20f, downRate));
        if (downRate > max) {
            max = downRate;
        }
        // 03 -- 刷新chart
        downRateSet.addEntry(new Entry(21f, FormatUtils.roundUpToPowerSize(max)));
        flowChart.getAxisRight().setAxisMaximum(FormatUtils.roundUpToPowerSize(max));
        flowData.notifyDataChanged();
        // let the chart know it's data has changed
        flowChart.notifyDataSetChanged();
        flowChart.invalidate();
    }

    /**
     * Returns the first entry with a matching Sn, or null when the reply has none for it. sn must
     * not be null.
     */
    private NodeFlowEntity findNodeFlow(List<NodeFlowEntity> nodeFlowEntities, String sn) {
        for (int i = 0; i < nodeFlowEntities.size(); i++) {
            if (sn.equals(nodeFlowEntities.get(i).getSn())) {
                return nodeFlowEntities.get(i);
            }
        }
        return null;
    }

    private void updateNodeChart(List<NodeFlowEntity> nodeFlowEntities) {

        // max spans the history and the current rate of all drawn node lines, so the three lines
        // share one scale.
        float max = 0;

        nodeSet1.removeEntryByXValue(21f);
        nodePoint1.setVisibility(View.GONE);
        nodePoint2.setVisibility(View.GONE);
        nodePoint3.setVisibility(View.GONE);
        nodeFlowView1.setText("");
        nodeFlowView2.setText("");
        nodeFlowView3.setText("");
        // 按节点顺序更新各折线
        for (int i = 0; i < nodeSnList.size(); i++) {
            NodeFlowEntity entity = findNodeFlow(nodeFlowEntities, nodeSnList.get(i));
            // 第一个节点
            if (i == 0) {
                if (nodeSet1.getEntryCount() > 20) {
                    nodeSet1.removeEntry(0);
                }

                //
                for (int j = 0; j < nodeSet1.getEntryCount(); j++) {
                    float posX = nodeSet1.getEntryForIndex(j).getX();
                    nodeSet1.getEntryForIndex(j).setX(posX - 1);
                    if (nodeSet1.getEntryForIndex(j).getY() > max) {
                        max = nodeSet1.getEntryForIndex(j).getY();
                    }
                }

                // The first marker is shown even when this reply has no rate for that Sn; its
                // label then stays empty.
                nodePoint1.setVisibility(View.VISIBLE);
                if (entity != null) {
                    nodeSet1.addEntry(new Entry(20f, entity.getRate()));
                    String name = entity.getMeshNodeName();
                    if (TextUtils.isEmpty(name)) {
                        name = entity.getSn();
                    }
                    if (!TextUtils.isEmpty(name)) {
                        // Names longer than 10 characters are cut to the first 10 and followed by
                        // "...". A 14-character name shows 13 characters. An empty name falls back
                        // to the Sn, and if that is empty too the label stays blank.
                        if (name.length() > 10) {
                            nodeFlowView1.setText(name.substring(0, 10) + "...");
                        } else {
                            nodeFlowView1.setText(name);
                        }
                    }
                }
            } else if (i == 1) {
                if (nodeSet2.getEntryCount() > 20) {
                    nodeSet2.removeEntry(0);
                }

                //
                for (int j = 0; j < nodeSet2.getEntryCount(); j++) {
                    float posX = nodeSet2.getEntryForIndex(j).getX();
                    nodeSet2.getEntryForIndex(j).setX(posX - 1);
                    if (nodeSet2.getEntryForIndex(j).getY() > max) {
                        max = nodeSet2.getEntryForIndex(j).getY();
                    }
                }

                if (entity != null) {
                    nodeSet2.addEntry(new Entry(20f, entity.getRate()));
                    String name = entity.getMeshNodeName();
                    if (TextUtils.isEmpty(name)) {
                        name = entity.getSn();
                    }
                    if (!TextUtils.isEmpty(name)) {
                        if (name.length() > 10) {
                            nodeFlowView2.setText(name.substring(0, 10) + "...");
                        } else {
                            nodeFlowView2.setText(name);
                        }
                    }
                }
                nodePoint2.setVisibility(View.VISIBLE);
            } else if (i == 2) {
                if (nodeSet3.getEntryCount() > 20) {
                    nodeSet3.removeEntry(0);
                }

                //
                for (int j = 0; j < nodeSet3.getEntryCount(); j++) {
                    float posX = nodeSet3.getEntryForIndex(j).getX();
                    nodeSet3.getEntryForIndex(j).setX(posX - 1);
                    if (nodeSet3.getEntryForIndex(j).getY() > max) {
                        max = nodeSet3.getEntryForIndex(j).getY();
                    }
                }

                if (entity != null) {
                    nodeSet3.addEntry(new Entry(20f, entity.getRate()));
                    String name = entity.getMeshNodeName();
                    if (TextUtils.isEmpty(name)) {
                        name = entity.getSn();
                    }
                    if (!TextUtils.isEmpty(name)) {
                        if (name.length() > 10) {
                            nodeFlowView3.setText(name.substring(0, 10) + "...");
                        } else {
                            nodeFlowView3.setText(name);
                        }
                    }
                }
                nodePoint3.setVisibility(View.VISIBLE);
            }

            // 01 - 刷新Max
            if (entity != null)
                if (entity.getRate() > max) {
                    max = entity.getRate();
                }
        }

        // 02 -- 刷新chart
        nodeSet1.addEntry(new Entry(21f, FormatUtils.roundUpToPowerSize(max)));
        nodeChart.getAxisRight().setAxisMaximum(FormatUtils.roundUpToPowerSize(max));
        nodeData.notifyDataChanged();
        // let the chart know it's data has changed
        nodeChart.notifyDataSetChanged();
        nodeChart.invalidate();
    }


    static class FragmentHandler extends Handler {
        /**
         * The soft reference lets the fragment be reclaimed while messages are pending; a cleared
         * reference drops the message.
         */
        SoftReference<BroadFragment> fragmentRef;

        FragmentHandler(BroadFragment fragment) {
            this.fragmentRef = new SoftReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            BroadFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            // 256 is the loading-view timeout and 512 ends pull-to-refresh.
            if (msg.what == 256) {
                fragment.loadingView.hide();
            } else if (msg.what == 512) {
                // 下拉刷新结束
                if (fragment.refreshLayout != null)
                    fragment.refreshLayout.setRefreshing(false);
            }
        }
    }
}
