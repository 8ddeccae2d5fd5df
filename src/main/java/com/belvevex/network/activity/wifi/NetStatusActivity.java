/*
 * Shows router network statistics on four swipeable pages: traffic bar charts, per-AP pie charts,
 * wireless pie charts and per-device pie charts. On every resume, setPageVisible resets each page
 * to a loading state and publishes MQTT requests. Replies arrive through the EventBus subscriber
 * Event, which matches each topic against the app UUID prefix and passes the JSON to fillBarChart,
 * fillPieList or fillPieRecycler. Each request also stamps a request time and posts a 5-second
 * timeout to StatusHandler, which stops the page's pull-to-refresh spinner and shows empty states
 * for sections still without entries. In relay mode the flow tab is hidden, and selectTab and
 * onClick treat pager position 0 as the AP page.
 */
package com.belvevex.network.activity.wifi;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.adapter.device.HomePagerAdapter;
import com.belvevex.network.adapter.net.PieAdapter;
import com.belvevex.network.adapter.net.PieListAdapter;
import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.entity.net.PieTextEntity;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.FormatUtils;
import com.belvevex.network.util.LogUtils;
import com.belvevex.network.util.MeshStorage;
import com.taotronics.router.R;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetStatusActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Timeout message codes, one per page, posted 5000 ms after that page's requests; the two
     * refresh codes below stop a spinner and later re-enable its layout.
     */
    private static final int HANDLE_FLOW = 1;
    private static final int HANDLE_AP = 2;
    private static final int HANDLE_WIRELESS = 3;
    private static final int HANDLE_DEVICE = 4;
    private static final int HANDLE_REFRESH = 0x100;
    private static final int HANDLE_REFRESH_FINISH = 0x101;

    /**
     * Holds the four inflated pages in the order flow, AP, wireless, device, which is the order
     * that selectTab and onClick index.
     */
    private HomePagerAdapter pagerAdapter;
    private TextView flowTab;
    private TextView apTab;
    private TextView wirelessTab;
    private TextView deviceTab;
    private ViewPager viewPager;

    /**
     * Time of each page's latest request. StatusHandler acts on a timeout only when at least 5000
     * ms have passed since this stamp, so an older timeout is ignored after a newer request.
     * Example: request at t=0 and pull-to-refresh at t=3000; the timeout at t=5000 sees 2000 ms
     * and does nothing, and the one at t=8000 acts.
     */
    private long flowRequestTime;
    private long apRequestTime;
    private long wirelessRequestTime;
    private long deviceRequestTime;
    /**
     * Set in onCreate and cleared in onDestroy; hideRefresh checks it for null before sending.
     */
    private StatusHandler statusHandler;

    /**
     * Each pie section has an empty view, a chart, a list, an adapter and a total label. The fill
     * methods and showEmptyState switch between the list and the empty view.
     */
    private View dayEmpty;
    private BarChart dayChart;
    private View monthEmpty;
    private BarChart monthChart;
    private View apFlowEmpty;
    private PieChart apFlowPie;
    private ListView apList;
    private PieListAdapter apAdapter;
    private TextView apTotal;
    private TextView apDeviceTotal;
    private ListView apDeviceList;
    private PieListAdapter apDeviceAdapter;
    private View apDeviceEmpty;
    private PieChart apDevicePie;
    private View ssidEmpty;
    private PieChart ssidPie;
    private ListView ssidList;
    private PieListAdapter ssidAdapter;
    private TextView ssidTotal;
    private View channelEmpty;
    private PieChart channelPie;
    private RecyclerView channelList;
    private PieAdapter channelAdapter;
    private TextView channelTotal;
    private View weekEmpty;
    private PieChart weekPie;
    private ListView weekList;
    private PieListAdapter weekAdapter;
    private TextView weekTotal;
    private View timeEmpty;
    private PieChart timePie;
    private ListView timeList;
    private PieListAdapter timeAdapter;
    private TextView timeTotal;
    private View typeEmpty;
    private PieChart typePie;
    private RecyclerView typeList;
    private PieAdapter typeAdapter;
    private TextView typeTotal;

    /**
     * One pull-to-refresh layout per page; each one's listener re-runs only that page's request
     * method.
     */
    private SwipeRefreshLayout flowRefresh;
    private SwipeRefreshLayout apRefresh;
    private SwipeRefreshLayout wirelessRefresh;
    private SwipeRefreshLayout deviceRefresh;

    /**
     * Both labels show today's date, written on every resume.
     */
    private TextView dayTime;
    private TextView monthTime;

    /**
     * Shared placeholder pie data, built lazily by createEmptyData and reused by every pie chart.
     */
    private PieData emptyData;
    /**
     * Slice colors for every real pie data set, filled with six entries in initViews.
     */
    private ArrayList<Integer> colors = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.fra_net_status;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        statusHandler = new StatusHandler(this);

        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (statusHandler != null) {
            statusHandler.removeCallbacksAndMessages(null);
            statusHandler = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        setPageVisible(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        setPageVisible(false);
    }

    /**
     * The stop is posted instead of done in place so that HANDLE_REFRESH can also disable the
     * layout and schedule its re-enable 1000 ms later.
     */
    private void hideRefresh(SwipeRefreshLayout layout) {
        Message message = Message.obtain();
        message.what = HANDLE_REFRESH;
        message.obj = layout;
        if (statusHandler != null) {
            statusHandler.sendMessage(message);
        }
    }

    /**
     * 页面可见
     */
    private boolean hasLoaded = false;
    /**
     * Runs the four requests, then marks hasLoaded. Because hasLoaded becomes true only after the
     * requests, on the first call requestApData and requestDeviceData always reset their
     * conditional sections to the loading state.
     */
    private void setPageVisible(boolean visible) {
        if (visible) {
            // The result of refreshMode is only logged here; the call itself is what updates the
            // pager.
            if (pagerAdapter.refreshMode()) {
                LogUtils.error("device mode changed...");
            }

            // requestFlowData also returns early in relay mode, so the flow page gets neither data
            // nor a timeout there.
            flowTab.setVisibility(MeshApplication.isRelayMode() ? View.GONE : View.VISIBLE);

            requestFlowData();
            requestDeviceData();
            requestApData();
            requestWirelessData();

            // Formatted with the default locale and time zone, e.g. a date in year/month/day order
            // separated by slashes.
            String date = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
            dayTime.setText(date);
            monthTime.setText(date);

            hasLoaded = true;
        }
    }

    /**
     * 请求流量数据
     */
    private void requestFlowData() {
        // In relay mode no flow request, timestamp or HANDLE_FLOW timeout is made.
        if (MeshApplication.isRelayMode()) {
            return;
        }

        try {
            // 获取最近24小时网络流量数据
            JSONObject json1 = new JSONObject();
            JSONObject data1 = new JSONObject();
            // Every request uses the same envelope: AppId from MeshStorage, Timeout 0, ErrorCode 0
            // and a Data object. Replies come back on topics prefixed by that same UUID, which
            // Event matches.
            json1.put("AppId", MeshStorage.getOrCreateUuid(this));
            json1.put("Timeout", 0);
            json1.put("ErrorCode", 0);
            json1.put("Data", data1);
            MqttManager.getInstance().publish("/GetSumOfNetworkFlowDaily",
                json1.toString().getBytes(), true);

            // 获取最近30天的流量信息
            JSONObject json3 = new JSONObject();
            JSONObject data3 = new JSONObject();
            json3.put("AppId", MeshStorage.getOrCreateUuid(this));
            json3.put("Timeout", 0);
            json3.put("ErrorCode", 0);
            json3.put("Data", data3);
            MqttManager.getInstance().publish("/GetSumOfNetworkFlowMonthly",
                json3.toString().getBytes(), true);

            // The daily and monthly requests share one timestamp and one timeout.
            flowRequestTime = System.currentTimeMillis();

            // HANDLE_FLOW then fires after 5000 ms and shows the empty view for whichever bar
            // chart still has no data.
            statusHandler.sendEmptyMessageDelayed(HANDLE_FLOW, 5000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求AP数据
     */
    private void requestApData() {
        // The AP flow section goes back to loading only when the server reports connected or
        // before the first load. Otherwise it keeps its previous chart and list while the new
        // request goes out.
        if (MqttManager.getInstance().isServerConnected() || !hasLoaded) {
            apFlowPie.setData(createEmptyData());
            apFlowPie.notifyDataSetChanged();
            apFlowPie.invalidate();
            apFlowEntries.clear();
            apAdapter.notifyDataSetChanged();
            // The loading text stays until a reply fills the section or the timeout applies
            // showEmptyState.
            apTotal.setText(getResources().getString(R.string.fra_loading));
            apFlowEmpty.setVisibility(View.GONE);
        }

        // The per-AP device section is always reset, whatever the connection state.
        apDevicePie.setData(createEmptyData());
        apDevicePie.notifyDataSetChanged();
        apDevicePie.invalidate();
        apDeviceEntries.clear();
        apDeviceAdapter.notifyDataSetChanged();
        apDeviceTotal.setText(getResources().getString(R.string.fra_loading));
        apDeviceEmpty.setVisibility(View.GONE);

        try {
            // 获取周开销前5AP流量使用情况
            JSONObject json1 = new JSONObject();
            JSONObject data1 = new JSONObject();
            json1.put("AppId", MeshStorage.getOrCreateUuid(this));
            json1.put("Timeout", 0);
            json1.put("ErrorCode", 0);
            json1.put("Data", data1);
            MqttManager.getInstance().publish("/GetSumOfNetworkFlowTop5Weekly",
                json1.toString().getBytes(), true);

            // 获取各AP连接的设备数
            JSONObject json2 = new JSONObject();
            JSONObject data2 = new JSONObject();
            // The Data keys mirror the reply shape that fillPieList type 4 reads: TotalDevCount
            // and NodeList.
            data2.put("TotalDevCount", 0);
            data2.put("NodeList", new JSONArray());
            json2.put("AppId", MeshStorage.getOrCreateUuid(this));
            json2.put("Timeout", 0);
            json2.put("ErrorCode", 0);
            json2.put("Data", data2);
            // The reply on this topic fills the apDevice widgets.
            MqttManager.getInstance().publishRemote("/GetNodeDevCountInfo",
                json2.toString().getBytes(), true);

            // One stamp covers both AP requests; the HANDLE_AP timeout checks apFlowEntries and
            // apDeviceEntries separately.
            apRequestTime = System.currentTimeMillis();

            statusHandler.sendEmptyMessageDelayed(HANDLE_AP, 5000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求无线数据
     */
    private void requestWirelessData() {
        // Both wireless sections are always reset before the request, unlike the
        // connection-dependent resets on the AP and device pages.
        ssidPie.setData(createEmptyData());
        ssidPie.notifyDataSetChanged();
        ssidPie.invalidate();
        ssidEntries.clear();
        ssidAdapter.notifyDataSetChanged();
        ssidTotal.setText(getResources().getString(R.string.fra_loading));
        ssidEmpty.setVisibility(View.GONE);

        channelPie.setData(createEmptyData());
        channelPie.notifyDataSetChanged();
        channelPie.invalidate();
        channelEntries.clear();
        channelAdapter.notifyDataSetChanged();
        channelTotal.setText(getResources().getString(R.string.fra_loading));
        channelEmpty.setVisibility(View.GONE);

        try {
            // 查询频段连接设备分布
            JSONObject json1 = new JSONObject();
            JSONObject data1 = new JSONObject();
            // The reply on this topic fills the ssid widgets through fillPieList type 5, which
            // reads the BandList array.
            data1.put("TotalDevCount", 0);
            data1.put("BandList", new JSONArray());
            json1.put("AppId", MeshStorage.getOrCreateUuid(this));
            json1.put("Timeout", 0);
            json1.put("ErrorCode", 0);
            json1.put("Data", data1);
            MqttManager.getInstance().publishRemote("/GetBandDevCountInfo",
                json1.toString().getBytes(), true);

            // 查询SSID连接设备分布
            JSONObject json2 = new JSONObject();
            JSONObject data2 = new JSONObject();
            data2.put("TotalDevCount", 0);
            // The reply on this topic fills the channel widgets through fillPieRecycler, which
            // reads the SsidList array for any type other than 9.
            data2.put("SsidList", new JSONArray());
            json2.put("AppId", MeshStorage.getOrCreateUuid(this));
            json2.put("Timeout", 0);
            json2.put("ErrorCode", 0);
            json2.put("Data", data2);
            MqttManager.getInstance().publishRemote("/GetSsidDevCountInfo",
                json2.toString().getBytes(), true);

            // One stamp covers both wireless requests; the timeout then checks ssidEntries and
            // channelEntries.
            wirelessRequestTime = System.currentTimeMillis();

            statusHandler.sendEmptyMessageDelayed(HANDLE_WIRELESS, 5000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求设备数据
     */
    private void requestDeviceData() {
        // The weekly flow and online-time sections reset only when the server reports connected or
        // before the first load; the system-type section below always resets.
        if (MqttManager.getInstance().isServerConnected() || !hasLoaded) {
            weekPie.setData(createEmptyData());
            weekPie.notifyDataSetChanged();
            weekPie.invalidate();
            weekEntries.clear();
            weekAdapter.notifyDataSetChanged();
            weekTotal.setText(getResources().getString(R.string.fra_loading));
            weekEmpty.setVisibility(View.GONE);

            timePie.setData(createEmptyData());
            timePie.notifyDataSetChanged();
            timePie.invalidate();
            timeEntries.clear();
            timeAdapter.notifyDataSetChanged();
            timeTotal.setText(getResources().getString(R.string.fra_loading));
            timeEmpty.setVisibility(View.GONE);
        }

        typePie.setData(createEmptyData());
        typePie.notifyDataSetChanged();
        typePie.invalidate();
        typeEntries.clear();
        typeAdapter.notifyDataSetChanged();
        typeTotal.setText(getResources().getString(R.string.fra_loading));
        typeEmpty.setVisibility(View.GONE);

        try {
            // Weekly top client traffic; Event sends the reply to fillPieList type 7.
            JSONObject json1 = new JSONObject();
            JSONObject data1 = new JSONObject();
            json1.put("AppId", MeshStorage.getOrCreateUuid(this));
            json1.put("Timeout", 0);
            json1.put("ErrorCode", 0);
            json1.put("Data", data1);
            MqttManager.getInstance().publish("/GetTop5OfClientNetworkFlowWeekly",
                json1.toString().getBytes(), true);

            // Weekly top client online time; Event sends the reply to fillPieList type 8.
            JSONObject json2 = new JSONObject();
            JSONObject data2 = new JSONObject();
            json2.put("AppId", MeshStorage.getOrCreateUuid(this));
            json2.put("Timeout", 0);
            json2.put("ErrorCode", 0);
            json2.put("Data", data2);
            MqttManager.getInstance().publish("/GetTop5OfClientOnlineTimeWeekly",
                json2.toString().getBytes(), true);

            // Device count per system type; Event sends the reply to fillPieRecycler type 9, which
            // reads SystemList.
            JSONObject json3 = new JSONObject();
            JSONObject data3 = new JSONObject();
            data3.put("TotalDevCount", 0);
            data3.put("SystemList", new JSONArray());
            json3.put("AppId", MeshStorage.getOrCreateUuid(this));
            json3.put("Timeout", 0);
            json3.put("ErrorCode", 0);
            json3.put("Data", data3);
            MqttManager.getInstance().publishRemote("/GetSystemTypeCountInfo",
                json3.toString().getBytes(), true);

            // One stamp and one timeout cover all three device-page requests.
            deviceRequestTime = System.currentTimeMillis();

            statusHandler.sendEmptyMessageDelayed(HANDLE_DEVICE, 5000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化View
     */
    private void initViews() {
        // The close button only finishes the activity; pending messages are cleared later in
        // onDestroy.
        findViewById(R.id.fra_net_status_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        flowTab = findViewById(R.id.fra_net_status_flow);
        apTab = findViewById(R.id.fra_net_status_ap);
        deviceTab = findViewById(R.id.fra_net_status_device);
        wirelessTab = findViewById(R.id.fra_net_status_wireless);

        viewPager = findViewById(R.id.fra_net_status_viewpager);

        flowTab.setOnClickListener(this);
        apTab.setOnClickListener(this);
        wirelessTab.setOnClickListener(this);
        deviceTab.setOnClickListener(this);

        // The pages are added in tab order flow, AP, wireless, device. selectTab and onClick
        // hard-code these positions, so adding or reordering a page means changing both.
        List<View> list = new ArrayList<>();
        View pager1 = LayoutInflater.from(this).inflate(R.layout.pager_net_status_flow, null);
        initFlowPage(pager1);
        list.add(pager1);
        View pager2 = LayoutInflater.from(this).inflate(R.layout.pager_net_status_ap, null);
        initApPage(pager2);
        list.add(pager2);
        View pager3 = LayoutInflater.from(this).inflate(R.layout.pager_net_status_wireless, null);
        initWirelessPage(pager3);
        list.add(pager3);
        View pager4 = LayoutInflater.from(this).inflate(R.layout.pager_net_status_device, null);
        initDevicePage(pager4);
        list.add(pager4);

        pagerAdapter = new HomePagerAdapter(list);

        // Swipes update the tab highlight through selectTab; tab taps move the pager through
        // onClick.
        viewPager.addOnPageChangeListener(pageListener);
        viewPager.setAdapter(pagerAdapter);

        // Pie slices take these colors in order: the first slice gets the first color, and so on.
        colors.add(Color.parseColor("#88D5E7"));
        colors.add(Color.parseColor("#9A94F7"));
        colors.add(Color.parseColor("#1988E7"));
        colors.add(Color.parseColor("#5EC088"));
        colors.add(Color.parseColor("#94F7EB"));
        colors.add(Color.parseColor("#EB6100"));

        // Initial highlight; in relay mode selectTab shifts this to the AP tab.
        selectTab(0);
    }

    /**
     * Only onPageSelected matters; it keeps the tab highlight in step with swipes.
     */
    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            selectTab(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Axis labels for the bar charts, written by fillBarChart and read by the x-axis formatter;
     * bar x=i+1 is labelled with element i. Both arrays stay zero until a reply arrives.
     */
    private int[] hours = new int[24];
    private int[] days = new int[30];

    /**
     * Type 0 is the 24-hour chart and type 1 the 30-day chart. Bars sit at x=1..24 or x=1..30, and
     * x=0 holds the invisible scale bar from fillBarChart. A max visible value count of 0 keeps
     * value text off the bars.
     */
    private void setupBarChart(final BarChart chart, final int type) {
        chart.getDescription().setEnabled(false);
        chart.setMaxVisibleValueCount(0);
        chart.setTouchEnabled(false);
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);
        chart.setPinchZoom(false);
        chart.setDrawGridBackground(false);
        chart.setNoDataText("");

        XAxis xAxis = chart.getXAxis();
        xAxis.setAxisMinimum(0f);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Example for type 0: the axis runs 0..25, so 24 bars at 1..24 fit with a blank slot at
        // each end.
        if (type == 0) {
            xAxis.setAxisMaximum(25f);
            xAxis.setLabelCount(25, false);
        } else if (type == 1) {
            xAxis.setAxisMaximum(31f);
            xAxis.setLabelCount(31, false);
        }
        xAxis.enableGridDashedLine(
                getResources().getDimensionPixelOffset(R.dimen.layout_dimen_6),
                getResources().getDimensionPixelOffset(R.dimen.layout_dimen_4), 0f);
        xAxis.setTextSize(5);
        xAxis.setTextColor(Color.parseColor("#B8B7BC"));
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The value is truncated to an index. For type 0, 3.0 gives hours[2], while 0 and
                // 25 give blank labels, so the scale bar position is never labelled.
                int index = (int) value;
                if (type == 0) {
                    if (index > 0 && index < 25) {
                        return hours[index - 1] + "";
                    } else {
                        return "";
                    }
                } else {
                    // Month indices 1..30 map to days[0..29]; 0 and 31 stay blank.
                    if (index > 0 && index < 31) {
                        return days[index - 1] + "";
                    } else {
                        return "";
                    }
                }
            }
        });

        // The left axis keeps a zero minimum and six label positions but prints nothing; readable
        // values appear only on the right axis.
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setAxisMinimum(0f);
        leftAxis.setSpaceTop(0f);
        leftAxis.setLabelCount(6, true);
        leftAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return "";
            }
        });

        // The right axis prints six evenly spaced byte sizes through FormatUtils.formatFileSize,
        // starting at zero with no headroom above the top value.
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setLabelCount(6, true);
        rightAxis.setGranularity(1f);
        rightAxis.setGranularityEnabled(true);
        rightAxis.setTextSize(5);
        rightAxis.setSpaceTop(0f);
        rightAxis.setTextColor(Color.parseColor("#B8B7BC"));
        rightAxis.setAxisMinimum(0f);
        rightAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return FormatUtils.formatFileSize(value);
            }
        });

        chart.getLegend().setEnabled(false);
    }

    private void initFlowPage(View contentView) {
        flowRefresh = contentView.findViewById(R.id.pager_net_status_flow_refresh);
        flowRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestFlowData();
            }
        });

        dayChart = contentView.findViewById(R.id.pager_net_status_flow_dayChart);
        // setupBarChart numbers these charts 0 and 1, while Event later passes 1 and 2 to
        // fillBarChart for the same charts.
        setupBarChart(dayChart, 0);
        dayEmpty = contentView.findViewById(R.id.pager_net_status_flow_dayEmpty);

        monthChart = contentView.findViewById(R.id.pager_net_status_flow_monthChart);
        setupBarChart(monthChart, 1);
        monthEmpty = contentView.findViewById(R.id.pager_net_status_flow_monthEmpty);

        dayTime = contentView.findViewById(R.id.pager_net_status_flow_dayTime);
        monthTime = contentView.findViewById(R.id.pager_net_status_flow_monthTime);
    }

    private void initApPage(View contentView) {
        apRefresh = contentView.findViewById(R.id.pager_net_status_ap_refresh);
        apRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestApData();
            }
        });

        apFlowPie = contentView.findViewById(R.id.pager_net_status_ap_flowPie);
        apTotal = contentView.findViewById(R.id.pager_net_status_ap_totalTv);
        setupPieChart(apFlowPie);
        apList = contentView.findViewById(R.id.pager_net_status_ap_list);
        // The adapter shares the apFlowEntries list object, so fillPieList can clear and refill
        // that list and only needs notifyDataSetChanged to update the rows.
        apAdapter = new PieListAdapter(3, this, apFlowEntries);
        apList.setAdapter(apAdapter);
        apFlowEmpty = contentView.findViewById(R.id.pager_net_status_ap_flowEmpty);

        apDevicePie = contentView.findViewById(R.id.pager_net_status_ap_devicePie);
        apDeviceTotal = contentView.findViewById(R.id.pager_net_status_ap_device_total);
        setupPieChart(apDevicePie);
        apDeviceList = contentView.findViewById(R.id.pager_net_status_device_list);
        // Shares apDeviceEntries the same way; type 4 matches the fillPieList type used for
        // GetNodeDevCountInfo replies.
        apDeviceAdapter = new PieListAdapter(4, this, apDeviceEntries);
        apDeviceList.setAdapter(apDeviceAdapter);
        apDeviceEmpty = contentView.findViewById(R.id.pager_net_status_ap_deviceEmpty);
    }

    private void initWirelessPage(View contentView) {
        wirelessRefresh = contentView.findViewById(R.id.pager_net_status_wireless_refresh);
        wirelessRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestWirelessData();
            }
        });

        ssidPie = contentView.findViewById(R.id.pager_net_status_wireless_ssidPie);
        ssidTotal = contentView.findViewById(R.id.pager_net_status_wireless_ssidTotal);
        setupPieChart(ssidPie);
        ssidList = contentView.findViewById(R.id.pager_net_status_wireless_ssidList);
        // The ssid list shows the band entries that fillPieList type 5 writes into ssidEntries.
        ssidAdapter = new PieListAdapter(5, this, ssidEntries);
        ssidList.setAdapter(ssidAdapter);
        ssidEmpty = contentView.findViewById(R.id.pager_net_status_wireless_ssidEmpty);

        channelPie = contentView.findViewById(R.id.pager_net_status_wireless_channelPie);
        channelTotal = contentView.findViewById(R.id.pager_net_status_wireless_total);
        setupPieChart(channelPie);
        channelList = contentView.findViewById(R.id.pager_net_status_wireless_list);
        // A RecyclerView needs a layout manager before it lays out any rows.
        channelList.setLayoutManager(new LinearLayoutManager(this));
        // Shares channelEntries, which fillPieRecycler fills from SsidList.
        channelAdapter = new PieAdapter(5, this, channelEntries);
        channelList.setAdapter(channelAdapter);
        channelEmpty = contentView.findViewById(R.id.pager_net_status_wireless_channelEmpty);
    }

    private void initDevicePage(View contentView) {
        deviceRefresh = contentView.findViewById(R.id.pager_net_status_device_refresh);
        deviceRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestDeviceData();
            }
        });

        weekPie = contentView.findViewById(R.id.pager_net_status_device_weekPie);
        weekTotal = contentView.findViewById(R.id.pager_net_status_device_weekTotal);
        setupPieChart(weekPie);
        weekList = contentView.findViewById(R.id.pager_net_status_device_weekList);
        // The week and time adapters share weekEntries and timeEntries, matching fillPieList types
        // 7 and 8.
        weekAdapter = new PieListAdapter(7, this, weekEntries);
        weekList.setAdapter(weekAdapter);
        weekEmpty = contentView.findViewById(R.id.pager_net_status_device_weekEmpty);

        timePie = contentView.findViewById(R.id.pager_net_status_device_timePie);
        timeTotal = contentView.findViewById(R.id.pager_net_status_device_timeTotal);
        setupPieChart(timePie);
        timeList = contentView.findViewById(R.id.pager_net_status_device_timeList);
        timeAdapter = new PieListAdapter(8, this, timeEntries);
        timeList.setAdapter(timeAdapter);
        timeEmpty = contentView.findViewById(R.id.pager_net_status_device_timeEmpty);

        typePie = contentView.findViewById(R.id.pager_net_status_device_typePie);
        typeTotal = contentView.findViewById(R.id.pager_net_status_device_typeTotal);
        setupPieChart(typePie);
        typeList = contentView.findViewById(R.id.pager_net_status_device_typeList);
        typeList.setLayoutManager(new LinearLayoutManager(this));
        // Shares typeEntries, which fillPieRecycler type 9 fills with device-type names.
        typeAdapter = new PieAdapter(9, this, typeEntries);
        typeList.setAdapter(typeAdapter);
        typeEmpty = contentView.findViewById(R.id.pager_net_status_device_typeEmpty);
    }

    /**
     * 设置饼图的样式
     */
    private void setupPieChart(PieChart chart) {
        chart.getDescription().setEnabled(false);
        chart.setTouchEnabled(false);
        chart.highlightValues(null);
        chart.setDrawEntryLabels(false);
        chart.setDrawHoleEnabled(true);

        chart.getLegend().setEnabled(false);

        chart.setHoleRadius(80f);
        chart.setTransparentCircleRadius(80f);

        chart.setNoDataText("");
    }

    /**
     * Takes a pager position. In relay mode one is added so the checks below always use the
     * four-tab numbering. Example: in relay mode pager page 0 becomes 1, so the AP tab is focused,
     * and it uses the left-edge shape because it is the leftmost visible tab.
     */
    private void selectTab(int position) {
        if (MeshApplication.isRelayMode()) {
            position += 1;
        }

        // In relay mode the position is at least 1, so the hidden flow tab never looks focused.
        flowTab.setBackgroundResource(position == 0 ?
                R.drawable.shape_flow_left_focus : R.drawable.shape_flow_left_unfocus);
        flowTab.setTextColor(position == 0 ? Color.WHITE : Color.parseColor("#EB6100"));

        if (!MeshApplication.isRelayMode()) {
            apTab.setBackgroundResource(position == 1 ?
                    R.drawable.shape_flow_center_focus : R.drawable.shape_flow_center_unfocus);
        } else {
            apTab.setBackgroundResource(position == 1 ?
                    R.drawable.shape_flow_left_focus : R.drawable.shape_flow_left_unfocus);
        }
        apTab.setTextColor(position == 1 ? Color.WHITE : Color.parseColor("#EB6100"));

        wirelessTab.setBackgroundResource(position == 2 ?
                R.drawable.shape_flow_center_focus : R.drawable.shape_flow_center_unfocus);
        wirelessTab.setTextColor(position == 2 ? Color.WHITE : Color.parseColor("#EB6100"));

        deviceTab.setBackgroundResource(position == 3 ?
                R.drawable.shape_flow_right_focus : R.drawable.shape_flow_right_unfocus);
        deviceTab.setTextColor(position == 3 ? Color.WHITE : Color.parseColor("#EB6100"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fra_net_status_flow:
                viewPager.setCurrentItem(0);
                break;
            case R.id.fra_net_status_ap:
                if (!MeshApplication.isRelayMode()) {
                    viewPager.setCurrentItem(1);
                } else {
                    viewPager.setCurrentItem(0);
                }
                break;
            case R.id.fra_net_status_wireless:
                if (!MeshApplication.isRelayMode()) {
                    viewPager.setCurrentItem(2);
                } else {
                    viewPager.setCurrentItem(1);
                }
                break;
            case R.id.fra_net_status_device:
                if (!MeshApplication.isRelayMode()) {
                    viewPager.setCurrentItem(3);
                } else {
                    viewPager.setCurrentItem(2);
                }
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(final MqttMessage message) {
        try {
            if (message.getTopic().equals(
                    MeshStorage.getOrCreateUuid(this) + "/GetSumOfNetworkFlowDaily")
            || message.getTopic().equals(
                    MeshStorage.getOrCreateUuid(this) + "/GetSumOfNetworkFlowDailyV2")) {
                // Each reply stops its page's spinner when flowRefresh.isRefreshing() holds. The stop goes
                // through the handler so the 1-second disable applies.
                if (flowRefresh.isRefreshing()) {
                    hideRefresh(flowRefresh);
                }
                JSONObject json = new JSONObject(message.getMessage());
                // Type 1 makes fillBarChart store the Hour labels for the 24-hour chart.
                fillBarChart(1, json, dayChart, dayEmpty);
            } else if (message.getTopic().equals(
                    MeshStorage.getOrCreateUuid(this) + "/GetSumOfNetworkFlowMonthly")
                || message.getTopic().equals(
                    MeshStorage.getOrCreateUuid(this) + "/GetSumOfNetworkFlowMonthlyV2")) {
                if (flowRefresh.isRefreshing()) {
                    hideRefresh(flowRefresh);
                }
                JSONObject json = new JSONObject(message.getMessage());
                // Type 2 makes fillBarChart store the Day labels for the 30-day chart.
                fillBarChart(2, json, monthChart, monthEmpty);
            } else if (message.getTopic().equals(
                    MeshStorage.getOrCreateUuid(this) + "/GetSumOfNetworkFlowTop5Weekly")
                || message.getTopic().equals(
                    MeshStorage.getOrCreateUuid(this) + "/GetSumOfNetworkFlowTop5WeeklyV2")) {
                if (apRefresh.isRefreshing()) {
                    hideRefresh(apRefresh);
                }
                JSONObject json = new JSONObject(message.getMessage());
                // Type 3 reads Detail entries with Alias names and Total byte values, and labels
                // the total as the last seven days.
                fillPieList(3, json, apFlowPie, apTotal, apList, apFlowEmpty, apFlowEntries,
                    apAdapter);
            } else if (message.getTopic().equals(
                    MeshStorage.getOrCreateUuid(this) + "/GetNodeDevCountInfo")) {
                if (apRefresh.isRefreshing()) {
                    hideRefresh(apRefresh);
                }
                JSONObject json = new JSONObject(message.getMessage());
                // Type 4 reads NodeList with MeshNodeName and DevCount and prints TotalDevCount in
                // the label.
                fillPieList(4, json, apDevicePie, apDeviceTotal, apDeviceList, apDeviceEmpty,
                    apDeviceEntries, apDeviceAdapter);
            } else if (message.getTopic().equals(
                    MeshStorage.getOrCreateUuid(this) + "/GetBandDevCountInfo")) {
                if (wirelessRefresh.isRefreshing()) {
                    hideRefresh(wirelessRefresh);
                }
                JSONObject json = new JSONObject(message.getMessage());
                // Type 5 reads BandList and shortens the names "5.1G" and "5.8G" before display.
                fillPieList(5, json, ssidPie, ssidTotal, ssidList, ssidEmpty, ssidEntries,
                    ssidAdapter);
            } else if (message.getTopic().equals(
                    MeshStorage.getOrCreateUuid(this) + "/GetSsidDevCountInfo")) {
                if (wirelessRefresh.isRefreshing()) {
                    hideRefresh(wirelessRefresh);
                }
                JSONObject json = new JSONObject(message.getMessage());
                // fillPieRecycler gives type 9 its own keys; this type 3 call uses the default
                // SsidList and Ssid keys.
                fillPieRecycler(3, json, channelPie, channelTotal, channelList, channelEmpty,
                    channelEntries, channelAdapter);
            } else if (message.getTopic().equals(
                    MeshStorage.getOrCreateUuid(this) + "/GetTop5OfClientNetworkFlowWeekly")
                || message.getTopic().equals(
                    MeshStorage.getOrCreateUuid(this) + "/GetTop5OfClientNetworkFlowWeeklyV2")) {
                if (deviceRefresh.isRefreshing()) {
                    hideRefresh(deviceRefresh);
                }
                JSONObject json = new JSONObject(message.getMessage());
                // Type 7 shares type 3's key set, so weekly client traffic uses Detail, Alias and
                // Total.
                fillPieList(7, json, weekPie, weekTotal, weekList, weekEmpty, weekEntries,
                    weekAdapter);
            } else if (message.getTopic().equals(
                    MeshStorage.getOrCreateUuid(this) + "/GetTop5OfClientOnlineTimeWeekly")
                || message.getTopic().equals(
                    MeshStorage.getOrCreateUuid(this) + "/GetTop5OfClientOnlineTimeWeeklyV2")) {
                if (deviceRefresh.isRefreshing()) {
                    hideRefresh(deviceRefresh);
                }
                JSONObject json = new JSONObject(message.getMessage());
                // Type 8 also uses the Detail, Alias and Total keys, here for online time.
                fillPieList(8, json, timePie, timeTotal, timeList, timeEmpty, timeEntries,
                    timeAdapter);
            } else if (message.getTopic().equals(
                    MeshStorage.getOrCreateUuid(this) + "/GetSystemTypeCountInfo")) {
                if (deviceRefresh.isRefreshing()) {
                    hideRefresh(deviceRefresh);
                }
                JSONObject json = new JSONObject(message.getMessage());
                // Type 9 reads SystemList and turns each SystemType code into a name through
                // FormatUtils.getDeviceTypeName.
                fillPieRecycler(9, json, typePie, typeTotal, typeList, typeEmpty, typeEntries,
                    typeAdapter);
            }
        } catch (JSONException e) {
            // A reply body that is not valid JSON is only logged, so that page keeps its loading
            // state until its timeout.
            e.printStackTrace();
        }
    }

    /**
     * Builds one bar per element of the Data array, using up plus down bytes as its height, and
     * adds a transparent scale bar. Example: three elements with totals 100, 300 and 250 give bars
     * at x=1, 2, 3 and a max of 300, which goes through FormatUtils.roundUpToPowerSize for the
     * scale bar.
     */
    private void fillBarChart(int type, JSONObject json, BarChart chart, View empty) {
        int code = json.optInt("ErrorCode");
        if (code == 0) {
            JSONArray array = json.optJSONArray("Data");
            if (array != null) {
                ArrayList<BarEntry> entries = new ArrayList<>();
                float max = 0;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.optJSONObject(i);

                    // Only the first 24 hourly or 30 daily elements record labels; later elements
                    // still add bars, but at x positions past the axis label range.
                    if (type == 1) {
                        if (i < 24) {
                            hours[i] = obj.optInt("Hour");
                        }
                    } else if (type == 2) {
                        if (i < 30) {
                            days[i] = obj.optInt("Day");
                        }
                    }

                    // The sum is computed in float, so byte totals above 2^24 are rounded to float
                    // precision.
                    float value = (float) obj.optLong("UpBytes") + obj.optLong("DownBytes");
                    if (value > max) {
                        max = value;
                    }
                    entries.add(new BarEntry(i + 1, value));
                }
                // invisible entry at x = 0 holding the rounded-up maximum, which sets the value axis range
                ArrayList<BarEntry> scaleEntries = new ArrayList<>();
                // The scale bar at x=0 holds the rounded-up maximum, and with a zero-minimum axis
                // and no top spacing it fixes the value range of both axes.
                scaleEntries.add(new BarEntry(0, FormatUtils.roundUpToPowerSize(max)));

                BarDataSet set = new BarDataSet(entries, "");
                BarDataSet scaleSet = new BarDataSet(scaleEntries, "");
                scaleSet.setColor(Color.TRANSPARENT);
                // The real bars and the scale bar share one BarData, so both sets are laid out on
                // the same axes.
                BarData data = new BarData(set, scaleSet);

                chart.setData(data);
                chart.notifyDataSetChanged();
                chart.invalidate();
            }

            // Only a missing or non-array Data shows the empty view; an empty array still hides it
            // and leaves just the scale bar.
            empty.setVisibility(array == null ? View.VISIBLE : View.GONE);
        } else {
            // A non-zero ErrorCode shows the empty view but leaves the chart's previous data in
            // place.
            empty.setVisibility(View.VISIBLE);
        }
    }

    /**
     * These lists are shared with the adapters built in the init*Page methods. They are cleared by
     * the request methods' resets and replaced when a reply has a non-empty array, and the
     * StatusHandler timeouts check isEmpty on them to decide whether to show empty states.
     */
    private List<PieTextEntity> apFlowEntries = new ArrayList<>();
    private List<PieTextEntity> apDeviceEntries = new ArrayList<>();
    private List<PieTextEntity> ssidEntries = new ArrayList<>();
    private List<PieTextEntity> channelEntries = new ArrayList<>();
    private List<PieTextEntity> weekEntries = new ArrayList<>();
    private List<PieTextEntity> timeEntries = new ArrayList<>();
    private List<PieTextEntity> typeEntries = new ArrayList<>();

    /**
     * Fills a pie chart and a RecyclerView section from a count reply. Type 9 reads SystemList
     * with device-type names and the device label; any other type reads SsidList with Ssid names
     * and the AP-device label. Example: TotalDevCount 7 puts "7" into the label format.
     */
    private void fillPieRecycler(int type, JSONObject json,
                                 PieChart chart, TextView total, View view, View empty,
                                 List<PieTextEntity> entries, PieAdapter adapter) {
        int code = json.optInt("ErrorCode");
        if (code == 0) {
            JSONObject data = json.optJSONObject("Data");
            List<PieEntry> list = new ArrayList<>();
            if (data != null) {
                String key = "SsidList";
                String nameKey = "Ssid";
                String suffix = getResources().getString(R.string.fra_ap_device_text);
                if (type == 9) {
                    key = "SystemList";
                    nameKey = "SystemType";
                    suffix = getResources().getString(R.string.fra_device_text);
                }
                long totalCount = data.optLong("TotalDevCount");
                total.setText(String.format(suffix, totalCount + ""));
                // A zero or negative total shows the placeholder pie, but the list below is still
                // filled from the array.
                if (totalCount <= 0) {
                    chart.setData(createEmptyData());
                    chart.notifyDataSetChanged();
                    chart.invalidate();
                }
                JSONArray array = data.optJSONArray(key);
                // Entries are replaced only for a non-empty array; a missing or empty array leaves
                // the list contents and adapter untouched and shows the placeholder pie.
                if (array != null && array.length() > 0) {
                    entries.clear();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.optJSONObject(i);
                        PieTextEntity entity = new PieTextEntity();
                        if (type == 9) {
                            entity.setName(FormatUtils.getDeviceTypeName(this,
                                obj.optInt(nameKey)));
                        } else {
                            entity.setName(obj.optString(nameKey));
                        }
                        entity.setTotal(obj.optLong("DevCount"));
                        // Each slice's size is its DevCount, with an empty label because labels
                        // are not drawn.
                        list.add(new PieEntry(obj.optLong("DevCount"), ""));
                        entries.add(entity);
                    }

                    adapter.notifyDataSetChanged();

                    // Real slices are drawn only for a positive total. Example: total 0 with two
                    // entries of DevCount 3 fills the list, while the pie keeps the placeholder
                    // from the earlier branch.
                    if (totalCount > 0) {
                        PieDataSet pieDataSet = new PieDataSet(list, null);
                        pieDataSet.setColors(colors);

                        PieData data1 = new PieData(pieDataSet);
                        data1.setDrawValues(false);

                        chart.setData(data1);
                        chart.invalidate();
                    }
                } else {
                    chart.setData(createEmptyData());
                    chart.notifyDataSetChanged();
                    chart.invalidate();
                }

                // The list is visible whenever the array key is present, even if the array is
                // empty.
                view.setVisibility(array != null ? View.VISIBLE : View.GONE);
                empty.setVisibility(array != null ? View.GONE : View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
                empty.setVisibility(View.VISIBLE);
            }
        } else {
            // A non-zero ErrorCode clears the pie, hides the list and shows a total of "0" in the
            // label that matches the type.
            chart.setData(createEmptyData());
            chart.notifyDataSetChanged();
            chart.invalidate();

            view.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);

            String suffix = getResources().getString(R.string.fra_ap_device_text);
            if (type == 9) {
                suffix = getResources().getString(R.string.fra_device_text);
            }
            total.setText(String.format(suffix, "0"));
        }
    }

    /**
     * Fills a pie chart and a ListView section. The type picks the total key, array key, name key,
     * value key and label format: 3, 7 and 8 read Detail with Alias and Total; 4 reads NodeList; 5
     * reads BandList; 6 reads SsidList; 9 reads SystemList. All final visibility and label
     * handling goes through showEmptyState.
     */
    private void fillPieList(int type, JSONObject json,
                             PieChart chart, TextView total, View view, View empty,
                             List<PieTextEntity> entries, PieListAdapter adapter) {
        int code = json.optInt("ErrorCode");
        if (code == 0) {
            JSONObject data = json.optJSONObject("Data");
            List<PieEntry> list = new ArrayList<>();
            if (data != null) {
                String totalKey = "";
                String key = "";
                String nameKey = "";
                String valueKey = "";
                String suffix = "";
                if (type == 3 || type == 7 || type == 8) {
                    totalKey = "Total";
                    key = "Detail";
                    nameKey = "Alias";
                    valueKey = "Total";
                    suffix = getResources().getString(R.string.fra_ap_flow_text);
                } else if (type == 4) {
                    totalKey = "TotalDevCount";
                    key = "NodeList";
                    nameKey = "MeshNodeName";
                    valueKey = "DevCount";
                    suffix = getResources().getString(R.string.fra_ap_device_text);
                } else if (type == 5) {
                    totalKey = "TotalDevCount";
                    key = "BandList";
                    nameKey = "BandName";
                    valueKey = "DevCount";
                    suffix = getResources().getString(R.string.fra_ap_device_text);
                } else if (type == 6) {
                    totalKey = "TotalDevCount";
                    key = "SsidList";
                    nameKey = "Ssid";
                    valueKey = "DevCount";
                    suffix = getResources().getString(R.string.fra_ap_device_text);
                } else if (type == 9) {
                    totalKey = "TotalDevCount";
                    key = "SystemList";
                    nameKey = "SystemType";
                    valueKey = "DevCount";
                    suffix = getResources().getString(R.string.fra_device_text);
                }

                // For types 3, 7 and 8 this is the Total byte sum; it only decides whether real
                // slices are drawn, since the label shows the fixed seven-day text.
                long totalCount = data.optLong(totalKey);
                if (type == 3 || type == 7 || type == 8) {
                    total.setText(getResources().getString(R.string.fra_last_seven_days));
                } else {
                    total.setText(String.format(suffix, totalCount + ""));
                }

                // A total of zero or less leaves the placeholder pie even if list entries follow.
                if (totalCount <= 0) {
                    chart.setData(createEmptyData());
                    chart.notifyDataSetChanged();
                    chart.invalidate();
                }

                JSONArray array = data.optJSONArray(key);
                if (array != null && array.length() > 0) {
                    entries.clear();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.optJSONObject(i);
                        PieTextEntity entity = new PieTextEntity();
                        if (type == 9) {
                            entity.setName(FormatUtils.getDeviceTypeName(this,
                                obj.optInt(nameKey)));
                        } else {
                            entity.setName(obj.optString(nameKey));
                            // Example: "5.1G" is shown as "5G1" and "5.8G" as "5G2"; any other
                            // band name is kept unchanged.
                            if (type == 5) {
                                if ("5.1G".equals(entity.getName())) {
                                    entity.setName("5G1");
                                }
                                if ("5.8G".equals(entity.getName())) {
                                    entity.setName("5G2");
                                }
                            }
                        }
                        // valueKey is Total for the flow types and DevCount for the count types,
                        // so the same slice code handles both bytes and counts.
                        entity.setTotal(obj.optLong(valueKey));
                        list.add(new PieEntry(obj.optLong(valueKey), ""));
                        entries.add(entity);
                    }

                    adapter.notifyDataSetChanged();

                    if (totalCount > 0) {
                        PieDataSet pieDataSet = new PieDataSet(list, null);
                        pieDataSet.setColors(colors);

                        PieData data1 = new PieData(pieDataSet);
                        data1.setDrawValues(false);

                        chart.setData(data1);
                        chart.invalidate();
                    }
                } else {
                    chart.setData(createEmptyData());
                    chart.notifyDataSetChanged();
                    chart.invalidate();
                }

                // For the flow types the empty view is cast to TextView, so those layouts must use
                // a TextView there. A missing array shows fra_ap_empty2, and a present but empty
                // array shows fra_ap_empty.
                if (type == 3 || type == 7 || type == 8) {
                    ((TextView) empty).setText(array == null
                        ? getResources().getString(R.string.fra_ap_empty2)
                        : getResources().getString(R.string.fra_ap_empty));
                }

                // A present array, even an empty one, counts as success, so the list stays visible
                // and the total label set above is kept.
                showEmptyState(array != null, type, chart, total, view, empty);
            } else {

                showEmptyState(false, type, chart, total, view, empty);
            }
        } else {
            showEmptyState(false, type, chart, total, view, empty);
        }
    }

    /**
     * On failure, shows the placeholder pie and a default total: the seven-day text for 3, 7 and
     * 8, a "0" AP-device count for 4, 5 and 6, and a "0" device count for 9. Other types keep
     * their label. Visibility is switched in every case.
     */
    private void showEmptyState(boolean success, int type,
                                PieChart chart, TextView total, View view, View empty) {
        if (!success) {
            chart.setData(createEmptyData());
            chart.notifyDataSetChanged();
            chart.invalidate();

            if (type == 3 || type == 7 || type == 8) {
                total.setText(getResources().getString(R.string.fra_last_seven_days));
            } else if (type == 4 || type == 5 || type == 6) {
                total.setText(String.format(getResources().getString(R.string.fra_ap_device_text),
                    "0"));
            } else if (type == 9) {
                total.setText(String.format(getResources().getString(R.string.fra_device_text),
                    "0"));
            }
        }

        // The list and the empty view are always set to opposite states.
        view.setVisibility(success ? View.VISIBLE : View.GONE);
        empty.setVisibility(success ? View.GONE : View.VISIBLE);
    }

    /**
     * The same PieData instance is set on every chart that shows the placeholder, so changing it
     * would affect all of them at once.
     */
    private PieData createEmptyData() {
        if (emptyData == null) {
            List<PieEntry> list = new ArrayList<>();
            // A single slice of 100 fills the whole ring with one color, which makes the chart
            // read as empty.
            list.add(new PieEntry(100f, ""));
            PieDataSet pieDataSet = new PieDataSet(list, null);
            ArrayList<Integer> colorList = new ArrayList<>();
            colorList.add(Color.parseColor("#eeeeeeff"));
            pieDataSet.setColors(colorList);

            emptyData = new PieData(pieDataSet);
            emptyData.setDrawValues(false);
        }
        return emptyData;
    }

    /**
     * Runs on the main thread, since it is built with the looper of the thread that creates it in
     * onCreate. It reaches the activity through a SoftReference and does nothing once that
     * reference is cleared.
     */
    static class StatusHandler extends Handler {

        SoftReference<NetStatusActivity> activityRef;

        StatusHandler(NetStatusActivity activity) {
            activityRef = new SoftReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final NetStatusActivity activity = activityRef.get();
            if (activity == null) return;

            if (msg.what == HANDLE_FLOW) {
                // Stale timeouts, such as ones from an earlier request followed by a
                // pull-to-refresh, fail this check and are ignored.
                if (System.currentTimeMillis() - activity.flowRequestTime >= 5000) {
                    if (activity.flowRefresh.isRefreshing()) {
                        activity.hideRefresh(activity.flowRefresh);
                    }

                    // Each bar chart that received no data shows its empty view; charts with data
                    // hide theirs.
                    activity.dayEmpty.setVisibility(
                        activity.dayChart.isEmpty() ? View.VISIBLE : View.GONE);
                    activity.monthEmpty.setVisibility(
                        activity.monthChart.isEmpty() ? View.VISIBLE : View.GONE);
                }
            } else if (msg.what == HANDLE_AP) {
                if (System.currentTimeMillis() - activity.apRequestTime >= 5000) {
                    if (activity.apRefresh.isRefreshing()) {
                        activity.hideRefresh(activity.apRefresh);
                    }

                    // Only sections whose entries list is still empty switch to the empty state;
                    // sections already filled by a reply are left alone.
                    if (activity.apFlowEntries.isEmpty()) {
                        activity.showEmptyState(false, 3, activity.apFlowPie, activity.apTotal,
                            activity.apList, activity.apFlowEmpty);
                    }
                    if (activity.apDeviceEntries.isEmpty()) {
                        activity.showEmptyState(false, 4, activity.apDevicePie,
                            activity.apDeviceTotal, activity.apDeviceList, activity.apDeviceEmpty);
                    }
                }
            } else if (msg.what == HANDLE_WIRELESS) {
                if (System.currentTimeMillis() - activity.wirelessRequestTime >= 5000) {
                    if (activity.wirelessRefresh.isRefreshing()) {
                        activity.hideRefresh(activity.wirelessRefresh);
                    }

                    // Types 5 and 6 both show a "0" AP-device count in showEmptyState.
                    if (activity.ssidEntries.isEmpty()) {
                        activity.showEmptyState(false, 5, activity.ssidPie, activity.ssidTotal,
                            activity.ssidList, activity.ssidEmpty);
                    }
                    if (activity.channelEntries.isEmpty()) {
                        activity.showEmptyState(false, 6, activity.channelPie,
                            activity.channelTotal, activity.channelList, activity.channelEmpty);
                    }
                }
            } else if (msg.what == HANDLE_DEVICE) {
                if (System.currentTimeMillis() - activity.deviceRequestTime >= 5000) {
                    if (activity.deviceRefresh.isRefreshing()) {
                        activity.hideRefresh(activity.deviceRefresh);
                    }

                    // Each of the three device-page sections falls back on its own, based on its
                    // own entries list.
                    if (activity.weekEntries.isEmpty()) {
                        activity.showEmptyState(false, 7, activity.weekPie, activity.weekTotal,
                            activity.weekList, activity.weekEmpty);
                    }
                    if (activity.timeEntries.isEmpty()) {
                        activity.showEmptyState(false, 8, activity.timePie, activity.timeTotal,
                            activity.timeList, activity.timeEmpty);
                    }
                    if (activity.typeEntries.isEmpty()) {
                        activity.showEmptyState(false, 9, activity.typePie, activity.typeTotal,
                            activity.typeList, activity.typeEmpty);
                    }
                }
            } else if (msg.what == HANDLE_REFRESH) {
                // Stops the spinner and disables the layout, so a new pull cannot start during the
                // next 1000 ms.
                Object object = msg.obj;
                if (object instanceof SwipeRefreshLayout) {
                    SwipeRefreshLayout refresh = (SwipeRefreshLayout) object;
                    refresh.setRefreshing(false);
                    refresh.setEnabled(false);
                }

                // The re-enable message carries the same object and is sent even when the object
                // is not a SwipeRefreshLayout.
                Message msg1 = Message.obtain();
                msg1.what = HANDLE_REFRESH_FINISH;
                msg1.obj = object;
                sendMessageDelayed(msg1, 1000);
            } else if (msg.what == HANDLE_REFRESH_FINISH) {
                // Re-enables pull-to-refresh one second after the stop.
                Object object = msg.obj;
                if (object instanceof SwipeRefreshLayout) {
                    SwipeRefreshLayout refresh = (SwipeRefreshLayout) object;
                    refresh.setEnabled(true);
                }
            }
        }
    }
}
