/*
 * Shows router network statistics on four swipeable pages: traffic history bar charts,
 * per-access-point pies, wireless pies and per-device pies, each pie paired with a list.
 * refreshPage or a pull-to-refresh calls the requestXxxData methods. Each one resets its widgets
 * to a "loading" state, publishes JSON requests over MqttManager, stamps a request time and posts
 * a delayed timeout message to StatusHandler. Replies arrive through the EventBus subscriber
 * Event, which matches the topic and passes the parsed body to handleFlowResponse,
 * handleListResponse or handlePieResponse. If a section is still empty 5 s after the latest
 * request, the handler switches it to its empty view through showEmptyState.
 */
package com.belvevex.network.fragment.main;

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
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.belvevex.network.adapter.device.HomePagerAdapter;
import com.belvevex.network.adapter.net.PieAdapter;
import com.belvevex.network.adapter.net.PieListAdapter;
import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.entity.net.PieTextEntity;
import com.belvevex.network.fragment.BaseFragment;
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

/**
 * Also handles clicks on the four tab labels, turning each into a pager page index that depends on
 * relay mode.
 */
public class NetStatusFragment extends BaseFragment implements View.OnClickListener{

    /**
     * Tab labels above the pager; updateTabHighlight paints the selected one and onClick moves the
     * pager.
     */
    private TextView flowTab;
    private TextView apTab;
    private TextView wirelessTab;
    private TextView deviceTab;

    /**
     * Pager whose page views are added in the order flow, AP, wireless, device by initViews.
     */
    private ViewPager viewPager;
    private HomePagerAdapter pagerAdapter;

    //flow data
    private SwipeRefreshLayout flowRefresh;
    /**
     * dayChart plots one bar per hourly record of the daily reply and monthChart one bar per daily
     * record of the monthly reply.
     */
    private BarChart dayChart, monthChart;
    /**
     * Placeholders shown when a flow reply is missing, failed or timed out while its chart is
     * still empty.
     */
    private View dayEmpty, monthEmpty;
    /**
     * Both labels are set to today's date, as yyyy/MM/dd, on every refreshPage(true).
     */
    private TextView dayTime, monthTime;
    /**
     * Time of the latest monthly flow request; StatusHandler compares it with the clock to tell a
     * current timeout from a stale one.
     */
    private long flowRequestTime;

    //ap data
    private SwipeRefreshLayout apRefresh;
    /**
     * Pie, total label, list and empty view for the weekly top-flow reply, which is handled as
     * type 3.
     */
    private PieChart apFlowPie;
    private PieListAdapter apFlowAdapter;
    private ListView apFlowList;
    private View apFlowEmpty;
    private TextView apTotal;

    /**
     * Widgets for the per-node device count reply, handled as type 4.
     */
    private PieChart apDevicePie;
    private TextView apDeviceTotal;
    private ListView apDeviceList;
    private PieListAdapter apDeviceAdapter;
    private View apDeviceEmpty;
    /**
     * Stamped right after the node device count request is published, together with the what=2
     * timeout.
     */
    private long apRequestTime;

    //wireless info
    private SwipeRefreshLayout wirelessRefresh;

    /**
     * Channel widgets are filled from GetSsidDevCountInfo replies by handlePieResponse; the list
     * is a RecyclerView, unlike the ListViews used elsewhere.
     */
    private PieChart channelPie;
    private TextView channelTotal;
    private RecyclerView channelList;
    private PieAdapter channelAdapter;
    private View channelEmpty;

    /**
     * SSID widgets are filled from GetBandDevCountInfo replies by handleListResponse as type 5.
     */
    private PieChart ssidPie;
    private TextView ssidTotal;
    private ListView ssidList;
    private PieListAdapter ssidAdapter;
    private View ssidEmpty;
    /**
     * Stamped after both wireless requests are published, with the what=3 timeout.
     */
    private long wirelessRequestTime;

    //device data
    private SwipeRefreshLayout deviceRefresh;

    /**
     * Widgets for the weekly top clients by flow, type 7.
     */
    private PieChart deviceWeekPie;
    private TextView deviceWeekTotal;
    private ListView deviceWeekList;
    private PieListAdapter deviceWeekAdapter;
    private View deviceWeekEmpty;

    /**
     * Widgets for the weekly top clients by online time, type 8.
     */
    private PieChart deviceTimePie;
    private TextView deviceTimeTotal;
    private ListView deviceTimeList;
    private PieListAdapter deviceTimeAdapter;
    private View deviceTimeEmpty;

    /**
     * Widgets for the count of devices per system type, type 9, whose names come from
     * FormatUtils.getDeviceTypeName.
     */
    private PieChart deviceTypePie;
    private TextView deviceTypeTotal;
    private PieAdapter deviceTypeAdapter;
    private RecyclerView deviceTypeList;
    private View deviceTypeEmpty;
    /**
     * Stamped after the system type request, the last of the three device requests, with the
     * what=4 timeout.
     */
    private long deviceRequestTime;

    /**
     * Built lazily by createEmptyPieData. This one instance is set on every pie chart that has
     * nothing to show.
     */
    private PieData emptyPieData;
    /**
     * Stays false until the first refreshPage(true). While false, requestApData and
     * requestDeviceData clear their first sections even when the server is not connected; after
     * that they clear them only when it is connected, otherwise keeping the previous content.
     */
    private boolean dataLoaded = false;

    /**
     * Slice colours for the data pies, filled in initViews.
     */
    private ArrayList<Integer> colorList = new ArrayList<>();

    /**
     * Created in onCreate and set to null in onDestroy; pauseRefreshBriefly checks for null before
     * posting.
     */
    private StatusHandler handler;

    /**
     * Handles six message codes. Codes 1 to 4 are the 5 s timeouts of the flow, AP, wireless and
     * device pages. 0x100 stops a refresh spinner and disables the pull, and 0x101 re-enables it a
     * second later.
     */
    static class StatusHandler extends Handler {
        SoftReference<NetStatusFragment> fragmentRef;
        StatusHandler(NetStatusFragment frag) {
            // Held through a SoftReference, so a pending message does not keep the fragment
            // reachable; once the reference is cleared, every message is ignored.
            fragmentRef = new SoftReference<>(frag);
        }

        @Override
        public void handleMessage(Message msg) {
            NetStatusFragment fragment = fragmentRef.get();
            if (fragment == null) return;

            // A timeout acts only if 5 s have passed since the latest request. Example: request at
            // t=0, pull again at t=3000; the first message arrives at t=5000, sees 2000 ms and
            // does nothing, and the second arrives at t=8000, sees 5000 ms and acts.
            if (msg.what == 1) {
                if (System.currentTimeMillis() - fragment.flowRequestTime >= 5000) {
                    if (fragment.flowRefresh.isRefreshing()) {
                        fragment.pauseRefreshBriefly(fragment.flowRefresh);
                    }
                    // Shows each placeholder only if its chart still has no data. A chart that
                    // handleFlowResponse already filled keeps its bars.
                    fragment.dayEmpty.setVisibility(fragment.dayChart.isEmpty() ? View.VISIBLE : View.GONE);
                    fragment.monthEmpty.setVisibility(fragment.monthChart.isEmpty() ? View.VISIBLE : View.GONE);
                }
            }

            else if (msg.what == 2) {
                // Sections whose entry lists are still empty after 5 s get the empty view and a
                // zero total. Ones already filled by a reply are left alone.
                if (System.currentTimeMillis() - fragment.apRequestTime >= 5000) {
                    if (fragment.apRefresh.isRefreshing()) {
                        fragment.pauseRefreshBriefly(fragment.apRefresh);
                    }
                    if (fragment.apFlowEntries.isEmpty()) {
                        fragment.showEmptyState(false, 3, fragment.apFlowPie,fragment.apTotal,fragment.apFlowList,fragment.apFlowEmpty);
                    }
                    if (fragment.apDeviceEntries.isEmpty()) {
                        fragment.showEmptyState(false, 4, fragment.apDevicePie,fragment.apDeviceTotal,fragment.apDeviceList,fragment.apDeviceEmpty);
                    }
                }
            }

            else if (msg.what == 3) {
                // The type numbers passed here only pick the total text in showEmptyState: 5 and 6
                // both give the AP-device text with "0".
                if (System.currentTimeMillis() - fragment.wirelessRequestTime >= 5000) {
                    if (fragment.wirelessRefresh.isRefreshing()) {
                        fragment.pauseRefreshBriefly(fragment.wirelessRefresh);
                    }
                    if (fragment.ssidEntries.isEmpty()) {
                        fragment.showEmptyState(false, 5, fragment.ssidPie,fragment.ssidTotal,fragment.ssidList,fragment.ssidEmpty);
                    }
                    if (fragment.channelEntries.isEmpty()) {
                        fragment.showEmptyState(false, 6, fragment.channelPie,fragment.channelTotal,fragment.channelList,fragment.channelEmpty);
                    }
                }
            }

            else if (msg.what == 4) {
                // Each of the three device sections is checked separately, so a late or missing
                // reply for one does not blank the others.
                if (System.currentTimeMillis() - fragment.deviceRequestTime >= 5000) {
                    if (fragment.deviceRefresh.isRefreshing()) {
                        fragment.pauseRefreshBriefly(fragment.deviceRefresh);
                    }
                    if (fragment.deviceWeekEntries.isEmpty()) {
                        fragment.showEmptyState(false, 7, fragment.deviceWeekPie,fragment.deviceWeekTotal,fragment.deviceWeekList,fragment.deviceWeekEmpty);
                    }
                    if (fragment.deviceTimeEntries.isEmpty()) {
                        fragment.showEmptyState(false, 8, fragment.deviceTimePie,fragment.deviceTimeTotal,fragment.deviceTimeList,fragment.deviceTimeEmpty);
                    }
                    if (fragment.deviceTypeEntries.isEmpty()) {
                        fragment.showEmptyState(false, 9, fragment.deviceTypePie,fragment.deviceTypeTotal,fragment.deviceTypeList,fragment.deviceTypeEmpty);
                    }
                }
            }

            else if (msg.what == 0x100) {
                Object obj = msg.obj;
                if (obj instanceof SwipeRefreshLayout) {
                    SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) obj;
                    refreshLayout.setRefreshing(false);
                    refreshLayout.setEnabled(false);
                }
                Message completeMsg = Message.obtain();
                completeMsg.what = 0x101;
                completeMsg.obj = obj;
                sendMessageDelayed(completeMsg, 1000);
            }

            else if (msg.what == 0x101) {
                Object obj = msg.obj;
                if (obj instanceof SwipeRefreshLayout) {
                    SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) obj;
                    refreshLayout.setEnabled(true);
                }
            }
        }
    }

    /**
     * Only page selection matters; it keeps the tab highlight in step with swipes as well as with
     * clicks.
     */
    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int i) {
            updateTabHighlight(i);
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    }; //view pager listener

    /**
     * Registers for EventBus so Event receives MQTT replies. The Handler binds to the looper of
     * the calling thread, which is the main thread here, so all its messages run on the UI thread.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        handler = new StatusHandler(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the EventBus subscriber, so no replies reach Event after this point.
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        if (handler != null) {
            // Passing null removes every pending timeout and re-enable message, so none run
            // against the destroyed fragment.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * Refreshes whenever the fragment becomes visible again; hiding passes false, which
     * refreshPage ignores.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        refreshPage(!hidden);
    }

    /**
     * Reloads only when the host activity's currentIndex is 1, so a resume while another tab is
     * shown sends no requests.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (null != mainActivity && 1 == mainActivity.currentIndex) {
            refreshPage(true);
        }
    }

    /**
     * refreshPage acts only on true, so with false it returns without doing anything.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (null != mainActivity && 1 == mainActivity.currentIndex) {
            refreshPage(false);
        }
    }

    /**
     * Posts 0x100 rather than stopping the spinner directly, so the stop and the one-second pull
     * lock both go through StatusHandler in order.
     */
    private void pauseRefreshBriefly(SwipeRefreshLayout swipeRefresh){
        Message msg = Message.obtain();
        msg.what = 0x100;
        msg.obj = swipeRefresh;
        if (null != handler) {
            handler.sendMessage(msg);
        }
    }

    /**
     * The only entry point that loads all four pages at once. Pull-to-refresh calls a single
     * requestXxxData instead.
     */
    private void refreshPage(boolean isRefresh) {
        if (isRefresh) {
            // refreshMode is called for its effect on the pager; a true result is only logged.
            if (pagerAdapter.refreshMode()) {
                LogUtils.error("device mode changed...");
            }
            // The flow tab is hidden in relay mode, and requestFlowData returns early in that
            // mode.
            flowTab.setVisibility(MeshApplication.isRelayMode() ? View.GONE : View.VISIBLE);

            // Sends the requests in the order flow, device, AP, wireless. Each one resets its own
            // widgets and posts its own timeout, so the order does not change what is shown.
            requestFlowData();
            requestDeviceData();
            requestApData();
            requestWirelessData();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
            String now = sdf.format(new Date());
            dayTime.setText(now);
            monthTime.setText(now);
            // Set last, so the first run of requestApData and requestDeviceData still sees false
            // and clears their sections.
            dataLoaded = true;
        }
    }

    /**
     * Asks for the daily and monthly traffic sums. Only the second request sets flowRequestTime
     * and posts the what=1 timeout, so one timeout covers both charts.
     */
    private void requestFlowData(){
        // In relay mode no flow request is sent and no timeout is posted.
        if (MeshApplication.isRelayMode()) return;

        //top last 24 hours info
        try {
            JSONObject object = new JSONObject();
            JSONObject data = new JSONObject();
            // Every request uses the same envelope: the app's persistent UUID, Timeout 0,
            // ErrorCode 0 and a Data object. Event then matches replies on topics prefixed with
            // that same UUID.
            object.put("AppId", MeshStorage.getOrCreateUuid(getActivity()));
            object.put("Timeout", 0);
            object.put("ErrorCode", 0);
            object.put("Data", data);
            // The payload is the JSON text encoded with the platform default charset.
            MqttManager.getInstance().publish("/GetSumOfNetworkFlowDaily", object.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //top last 30 days info
        try {
            JSONObject object = new JSONObject();
            JSONObject data = new JSONObject();
            object.put("AppId", MeshStorage.getOrCreateUuid(getActivity()));
            object.put("Timeout", 0);
            object.put("ErrorCode", 0);
            object.put("Data", data);
            MqttManager.getInstance().publish("/GetSumOfNetworkFlowMonthly", object.toString().getBytes(), true);
            // The time is stamped and the timeout posted only after both publishes, and only if
            // the JSON was built without an exception.
            flowRequestTime = System.currentTimeMillis();
            handler.sendEmptyMessageDelayed(1, 5000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the AP page and requests the weekly top flow and the per-node device counts. The flow
     * section is cleared only under the dataLoaded rule, but the device section is always cleared.
     */
    private void requestApData(){

        //top client flow of last 7 days info
        if(MqttManager.getInstance().isServerConnected() || !dataLoaded){
            apFlowPie.setData(createEmptyPieData());
            apFlowPie.notifyDataSetChanged();
            apFlowPie.invalidate();

            apFlowEntries.clear();
            apFlowAdapter.notifyDataSetChanged();
            // The total shows the loading text until a reply or the timeout replaces it.
            apTotal.setText(getResources().getString(R.string.fra_loading));

            // The empty view is hidden during loading; showEmptyState or a handler shows it again
            // if needed.
            apFlowEmpty.setVisibility(View.GONE);
        }

        // Resetting to the shared empty pie draws a plain grey ring while waiting.
        apDevicePie.setData(createEmptyPieData());
        apDevicePie.notifyDataSetChanged();
        apDevicePie.invalidate();

        // The list passed to apDeviceAdapter is cleared in place, so the adapter is notified right
        // after.
        apDeviceEntries.clear();
        apDeviceAdapter.notifyDataSetChanged();
        apDeviceTotal.setText(getResources().getString(R.string.fra_loading));

        apDeviceEmpty.setVisibility(View.GONE);

        try {
            JSONObject object = new JSONObject();
            JSONObject data = new JSONObject();
            object.put("AppId", MeshStorage.getOrCreateUuid(getActivity()));
            object.put("Timeout", 0);
            object.put("ErrorCode", 0);
            object.put("Data", data);
            MqttManager.getInstance().publish("/GetSumOfNetworkFlowTop5Weekly", object.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The Data object is pre-filled with TotalDevCount 0 and an empty NodeList, the same
        // fields handleListResponse reads back for type 4.
        try {
            JSONObject resp = new JSONObject();
            JSONObject info = new JSONObject();
            resp.put("AppId", MeshStorage.getOrCreateUuid(getActivity()));
            resp.put("Timeout", 0);
            resp.put("ErrorCode", 0);
            info.put("TotalDevCount", 0);
            info.put("NodeList", new JSONArray());
            resp.put("Data", info);
            // Unlike the flow requests, this one goes through publishRemote.
            MqttManager.getInstance().publishRemote("/GetNodeDevCountInfo",resp.toString().getBytes(), true);
            apRequestTime = System.currentTimeMillis();
            // Posts the what=2 timeout, which checks both AP sections.
            handler.sendEmptyMessageDelayed(2, 5000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the SSID and channel sections, then asks for device counts per band and per SSID,
     * with one shared timeout.
     */
    private void requestWirelessData(){
        // clear SSID info
        ssidPie.setData(createEmptyPieData());
        ssidPie.notifyDataSetChanged();
        ssidPie.invalidate();

        ssidEntries.clear();
        ssidAdapter.notifyDataSetChanged();
        ssidTotal.setText(getResources().getString(R.string.fra_loading));

        ssidEmpty.setVisibility(View.GONE);

        // clear channel info
        channelPie.setData(createEmptyPieData());
        channelPie.notifyDataSetChanged();
        channelPie.invalidate();

        channelEntries.clear();
        channelAdapter.notifyDataSetChanged();
        channelTotal.setText(getResources().getString(R.string.fra_loading));

        channelEmpty.setVisibility(View.GONE);

        // Both requests are built in one try block, so an exception on the first skips the second,
        // the time stamp and the timeout.
        try {
            JSONObject resp = new JSONObject();
            JSONObject info = new JSONObject();
            // TotalDevCount 0 and an empty BandList mirror the fields read back when the reply
            // reaches handleListResponse as type 5.
            info.put("TotalDevCount", 0);
            info.put("BandList", new JSONArray());
            resp.put("AppId", MeshStorage.getOrCreateUuid(getActivity()));
            resp.put("Timeout", 0);
            resp.put("ErrorCode", 0);
            resp.put("Data", info);
            MqttManager.getInstance().publishRemote("/GetBandDevCountInfo",resp.toString().getBytes(), true);

            JSONObject resp2 = new JSONObject();
            JSONObject info2 = new JSONObject();
            // The SSID request carries an empty SsidList, the list key handlePieResponse reads for
            // non-type-9 replies.
            info2.put("TotalDevCount", 0);
            info2.put("SsidList", new JSONArray());
            resp2.put("AppId", MeshStorage.getOrCreateUuid(getActivity()));
            resp2.put("Timeout", 0);
            resp2.put("ErrorCode", 0);
            resp2.put("Data", info2);
            MqttManager.getInstance().publishRemote("/GetSsidDevCountInfo",resp2.toString().getBytes(), true);
            wirelessRequestTime = System.currentTimeMillis();
            // The what=3 timeout covers both the SSID and channel sections.
            handler.sendEmptyMessageDelayed(3, 5000);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Resets the device page and sends three requests: top clients by weekly flow, by weekly
     * online time, and device counts per system type. The first two sections follow the dataLoaded
     * rule; the type section is always cleared.
     */
    private void requestDeviceData(){

        // Same rule as in requestApData: the weekly pies are kept while offline after the first
        // load.
        if(MqttManager.getInstance().isServerConnected() || !dataLoaded){
            deviceWeekPie.setData(createEmptyPieData());
            deviceWeekPie.notifyDataSetChanged();
            deviceWeekPie.invalidate();

            deviceWeekEntries.clear();
            deviceWeekAdapter.notifyDataSetChanged();
            deviceWeekTotal.setText(getResources().getString(R.string.fra_loading));

            deviceWeekEmpty.setVisibility(View.GONE);

            deviceTimePie.setData(createEmptyPieData());
            deviceTimePie.notifyDataSetChanged();
            deviceTimePie.invalidate();

            deviceTimeEntries.clear();
            deviceTimeAdapter.notifyDataSetChanged();
            deviceTimeTotal.setText(getResources().getString(R.string.fra_loading));

            deviceTimeEmpty.setVisibility(View.GONE);
        }

        // The system type section has no condition, so it always starts from the loading state.
        deviceTypePie.setData(createEmptyPieData());
        deviceTypePie.notifyDataSetChanged();
        deviceTypePie.invalidate();

        deviceTypeEntries.clear();
        deviceTypeAdapter.notifyDataSetChanged();
        deviceTypeTotal.setText(getResources().getString(R.string.fra_loading));

        deviceTypeEmpty.setVisibility(View.GONE);

        //top 5 clients by flow of last 7 days
        try {
            JSONObject object = new JSONObject();
            JSONObject data = new JSONObject();
            object.put("AppId", MeshStorage.getOrCreateUuid(getActivity()));
            object.put("Timeout", 0);
            object.put("ErrorCode", 0);
            object.put("Data", data);
            MqttManager.getInstance().publish("/GetTop5OfClientNetworkFlowWeekly", object.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //top 5 clients by online time of last 7 days
        try {
            JSONObject object = new JSONObject();
            JSONObject data = new JSONObject();
            object.put("AppId", MeshStorage.getOrCreateUuid(getActivity()));
            object.put("Timeout", 0);
            object.put("ErrorCode", 0);
            object.put("Data", data);
            MqttManager.getInstance().publish("/GetTop5OfClientOnlineTimeWeekly", object.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The system type request carries TotalDevCount 0 and an empty SystemList, the keys
        // handlePieResponse reads for type 9.
        try {
            JSONObject resp = new JSONObject();
            JSONObject info = new JSONObject();
            info.put("TotalDevCount", 0);
            info.put("SystemList", new JSONArray());
            resp.put("AppId", MeshStorage.getOrCreateUuid(getActivity()));
            resp.put("Timeout", 0);
            resp.put("ErrorCode", 0);
            resp.put("Data", info);
            MqttManager.getInstance().publishRemote("/GetSystemTypeCountInfo",resp.toString().getBytes(), true);
            // The time is stamped after the last of the three requests, so the what=4 timeout
            // measures from there.
            deviceRequestTime = System.currentTimeMillis();
            handler.sendEmptyMessageDelayed(4, 5000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root layout is inflated unattached and returned; initViews builds the four pager
        // pages inside it.
        View view = inflater.inflate(R.layout.fra_net_status, container, false);
        initViews(inflater, view);
        return view;
    }

    /**
     * Finds the tab labels, inflates and sets up the four pages, adds them to the pager, adds the
     * slice colours and highlights the first tab.
     */
    private void initViews(LayoutInflater inflater, View view) {
        flowTab = view.findViewById(R.id.fra_net_status_flow);
        apTab = view.findViewById(R.id.fra_net_status_ap);
        wirelessTab = view.findViewById(R.id.fra_net_status_wireless);
        deviceTab = view.findViewById(R.id.fra_net_status_device);

        viewPager = view.findViewById(R.id.fra_net_status_viewpager);
        flowTab.setOnClickListener(this);
        apTab.setOnClickListener(this);
        wirelessTab.setOnClickListener(this);
        deviceTab.setOnClickListener(this);

        // The order of viewList fixes the page indices 0 to 3 that onClick and updateTabHighlight
        // use outside relay mode.
        List<View> viewList = new ArrayList<>();

        // Pages are inflated with no parent; HomePagerAdapter receives the view list and the pager
        // shows the pages.
        View flowView = inflater.inflate(R.layout.pager_net_status_flow, null);
        initFlowPage(flowView);
        viewList.add(flowView);

        View apView = inflater.inflate(R.layout.pager_net_status_ap, null);
        initApPage(apView);
        viewList.add(apView);

        View wirelessView = inflater.inflate(R.layout.pager_net_status_wireless, null);
        initWirelessPage(wirelessView);
        viewList.add(wirelessView);

        View deviceView = inflater.inflate(R.layout.pager_net_status_device, null);
        initDevicePage(deviceView);
        viewList.add(deviceView);

        pagerAdapter = new HomePagerAdapter(viewList);
        // The listener is added before the adapter is set, so later page selections update the tab
        // colours.
        viewPager.addOnPageChangeListener(pageListener);
        viewPager.setAdapter(pagerAdapter);

        // Six slice colours; MPAndroidChart picks a dataset colour by index modulo the list size,
        // so a seventh slice reuses the first colour.
        colorList.add(Color.parseColor("#88D5E7"));
        colorList.add(Color.parseColor("#9A94F7"));
        colorList.add(Color.parseColor("#1988E7"));
        colorList.add(Color.parseColor("#5EC088"));
        colorList.add(Color.parseColor("#94F7EB"));
        colorList.add(Color.parseColor("#EB6100"));

        // Page 0 is highlighted at start; in relay mode updateTabHighlight shifts this to the AP
        // tab.
        updateTabHighlight(0);
    }

    private int[] hourValues = new int[24];
    private int[] dayValues = new int[30];

    /**
     * Sets up a read-only bar chart. Type 0 is the 24-hour chart and type 1 the 30-day chart; the
     * type sets the x range and which label array the formatter reads.
     */
    private void setupBarChart(BarChart chart, final int type) {
        chart.getDescription().setEnabled(false);

        // A limit of 0 stops MPAndroidChart from drawing value text above the bars.
        chart.setMaxVisibleValueCount(0);

        chart.setTouchEnabled(false);
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);
        chart.setPinchZoom(false);
        chart.setDrawGridBackground(false);
        // An empty no-data text means a chart without data draws nothing; the separate empty views
        // carry the message.
        chart.setNoDataText("");

        XAxis xAxis = chart.getXAxis();
        xAxis.setAxisMinimum(0f);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        // Bars sit at x = 1..24 (or 1..30) and the scale bar at x = 0. An axis of 0..25 or 0..31
        // leaves a slot on each side.
        if (type == 0) {
            xAxis.setAxisMaximum(25f);
            xAxis.setLabelCount(25, false);
        }
        else if (type == 1) {
            xAxis.setAxisMaximum(31f);
            xAxis.setLabelCount(31, false);
        }
        xAxis.enableGridDashedLine(getResources().getDimensionPixelOffset(R.dimen.layout_dimen_6),
                getResources().getDimensionPixelOffset(R.dimen.layout_dimen_4), 0f);

        xAxis.setTextSize(5f);
        xAxis.setTextColor(Color.parseColor("#B8B7BC"));
        // Maps an axis position to a stored label. For the hour chart, value 3.0 gives number 3
        // and returns hourValues[2], the Hour of the third record. Positions 0 and 25 (or 0 and 31
        // for days) return an empty label.
        xAxis.setValueFormatter(new com.github.mikephil.charting.formatter.IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, com.github.mikephil.charting.components.AxisBase axis) {
                int number = (int)value;
                if (type == 0) {
                    if (number > 0 && number < 25) {
                        return hourValues[number-1] + "";
                    }
                    return "";
                }
                if (number > 0 && number < 31) {
                    return dayValues[number-1] + "";
                }
                return "";
            }
        });

        // The left axis keeps its range and six forced labels but prints nothing; the right axis
        // carries the labels.
        com.github.mikephil.charting.components.YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setAxisMinimum(0f);
        leftAxis.setSpaceTop(0f);
        leftAxis.setLabelCount(6, true);

        leftAxis.setValueFormatter(new com.github.mikephil.charting.formatter.IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, com.github.mikephil.charting.components.AxisBase axis) {
                return "";
            }
        });

        // The right axis starts at 0 with six labels, at least 1 unit apart, shown as sizes
        // through FormatUtils.formatFileSize, since bar values are byte counts.
        com.github.mikephil.charting.components.YAxis rightAxis = chart.getAxisRight();
        rightAxis.setLabelCount(6, true);
        rightAxis.setGranularity(1f);
        rightAxis.setGranularityEnabled(true);
        rightAxis.setTextSize(5f);
        rightAxis.setSpaceTop(0f);
        rightAxis.setTextColor(Color.parseColor("#B8B7BC"));
        rightAxis.setAxisMinimum(0f);
        rightAxis.setValueFormatter(new com.github.mikephil.charting.formatter.IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, com.github.mikephil.charting.components.AxisBase axis) {
                return FormatUtils.formatFileSize(value);
            }
        });

        chart.getLegend().setEnabled(false);
    }

    /**
     * Finds the flow page widgets and sets up both bar charts; pulling this page re-sends only the
     * two flow requests.
     */
    private void initFlowPage(View view) {
        flowRefresh = view.findViewById(R.id.pager_net_status_flow_refresh);
        flowRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestFlowData();
            }
        });

        dayChart = view.findViewById(R.id.pager_net_status_flow_dayChart);
        setupBarChart(dayChart, 0);

        dayEmpty = view.findViewById(R.id.pager_net_status_flow_dayEmpty);

        monthChart = view.findViewById(R.id.pager_net_status_flow_monthChart);
        setupBarChart(monthChart, 1);

        monthEmpty = view.findViewById(R.id.pager_net_status_flow_monthEmpty);

        dayTime = view.findViewById(R.id.pager_net_status_flow_dayTime);
        monthTime = view.findViewById(R.id.pager_net_status_flow_monthTime);
    }

    /**
     * Finds the AP page widgets. Each adapter gets the entry list that handleListResponse later
     * clears and refills before calling notifyDataSetChanged.
     */
    private void initApPage(View view) {
        apRefresh = view.findViewById(R.id.pager_net_status_ap_refresh);
        apRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestApData();
            }
        });

        apFlowPie = view.findViewById(R.id.pager_net_status_ap_flowPie);
        apTotal = view.findViewById(R.id.pager_net_status_ap_totalTv);
        setupPieChart(apFlowPie);

        apFlowList = view.findViewById(R.id.pager_net_status_ap_list);
        // The number 3 passed to the adapter matches the type under which weekly top-flow replies
        // are handled.
        apFlowAdapter = new PieListAdapter(3, getActivity(), apFlowEntries);
        apFlowList.setAdapter(apFlowAdapter);

        apFlowEmpty = view.findViewById(R.id.pager_net_status_ap_flowEmpty);

        apDevicePie = view.findViewById(R.id.pager_net_status_ap_devicePie);
        apDeviceTotal = view.findViewById(R.id.pager_net_status_ap_device_total);
        setupPieChart(apDevicePie);

        apDeviceList = view.findViewById(R.id.pager_net_status_device_list);
        apDeviceAdapter = new PieListAdapter(4, getActivity(), apDeviceEntries);
        apDeviceList.setAdapter(apDeviceAdapter);

        apDeviceEmpty = view.findViewById(R.id.pager_net_status_ap_deviceEmpty);
    }

    /**
     * Sets up the SSID and channel sections. The channel list is a RecyclerView, so it needs its
     * LinearLayoutManager before the adapter.
     */
    private void initWirelessPage(View view) {
        wirelessRefresh = view.findViewById(R.id.pager_net_status_wireless_refresh);
        wirelessRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestWirelessData();
            }
        });

        ssidPie = view.findViewById(R.id.pager_net_status_wireless_ssidPie);
        ssidTotal = view.findViewById(R.id.pager_net_status_wireless_ssidTotal);
        setupPieChart(ssidPie);

        ssidList = view.findViewById(R.id.pager_net_status_wireless_ssidList);
        ssidAdapter = new PieListAdapter(5, getActivity(), ssidEntries);
        ssidList.setAdapter(ssidAdapter);

        ssidEmpty = view.findViewById(R.id.pager_net_status_wireless_ssidEmpty);

        channelPie = view.findViewById(R.id.pager_net_status_wireless_channelPie);
        channelTotal = view.findViewById(R.id.pager_net_status_wireless_total);
        setupPieChart(channelPie);

        channelList = view.findViewById(R.id.pager_net_status_wireless_list);
        channelList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The channel PieAdapter is given 5, while its replies go through handlePieResponse with
        // type 3.
        channelAdapter = new PieAdapter(5, getActivity(), channelEntries);
        channelList.setAdapter(channelAdapter);

        channelEmpty = view.findViewById(R.id.pager_net_status_wireless_channelEmpty);
    }

    /**
     * Sets up the three device sections: two ListViews with PieListAdapter and one RecyclerView
     * with PieAdapter for system types.
     */
    private void initDevicePage(View view) {
        deviceRefresh = view.findViewById(R.id.pager_net_status_device_refresh);
        deviceRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestDeviceData();
            }
        });

        deviceWeekPie = view.findViewById(R.id.pager_net_status_device_weekPie);
        deviceWeekTotal = view.findViewById(R.id.pager_net_status_device_weekTotal);
        setupPieChart(deviceWeekPie);

        deviceWeekList = view.findViewById(R.id.pager_net_status_device_weekList);
        deviceWeekAdapter = new PieListAdapter(7, getActivity(), deviceWeekEntries);
        deviceWeekList.setAdapter(deviceWeekAdapter);

        deviceWeekEmpty = view.findViewById(R.id.pager_net_status_device_weekEmpty);

        deviceTimePie = view.findViewById(R.id.pager_net_status_device_timePie);
        deviceTimeTotal = view.findViewById(R.id.pager_net_status_device_timeTotal);
        setupPieChart(deviceTimePie);

        deviceTimeList = view.findViewById(R.id.pager_net_status_device_timeList);
        deviceTimeAdapter = new PieListAdapter(8, getActivity(), deviceTimeEntries);
        deviceTimeList.setAdapter(deviceTimeAdapter);

        deviceTimeEmpty = view.findViewById(R.id.pager_net_status_device_timeEmpty);

        deviceTypePie = view.findViewById(R.id.pager_net_status_device_typePie);
        deviceTypeTotal = view.findViewById(R.id.pager_net_status_device_typeTotal);
        setupPieChart(deviceTypePie);

        deviceTypeList = view.findViewById(R.id.pager_net_status_device_typeList);
        deviceTypeList.setLayoutManager(new LinearLayoutManager(getActivity()));
        deviceTypeAdapter = new PieAdapter(9, getActivity(), deviceTypeEntries);
        deviceTypeList.setAdapter(deviceTypeAdapter);

        deviceTypeEmpty = view.findViewById(R.id.pager_net_status_device_typeEmpty);
    }

    /**
     * Turns a pie chart into a display-only ring: no touch, no highlight, no slice labels, no
     * legend, no description.
     */
    private void setupPieChart(PieChart chart) {
        chart.getDescription().setEnabled(false);

        chart.setTouchEnabled(false); //disable chart touch event
        chart.highlightValues(null); //disable highlight value
        chart.setDrawEntryLabels(false); //不绘制内容文字
        chart.setDrawHoleEnabled(true);

        chart.getLegend().setEnabled(false);

        // A hole radius of 80 percent, with the transparent circle at the same radius, leaves a
        // thin ring and room in the middle.
        chart.setHoleRadius(80);
        chart.setTransparentCircleRadius(80);
        chart.setNoDataText("");
    }

    /**
     * Paints the tab for the given pager position as focused and all others as unfocused, with
     * white text on the selected tab and blue text on the rest.
     */
    private void updateTabHighlight(int position){
        // in relay mode the flow tab is hidden, so page indices shift by one
        if (MeshApplication.isRelayMode()) {
            // Example: in relay mode page 0 becomes position 1, so the AP tab is lit and the
            // hidden flow tab is not.
            position += 1;
        }
        flowTab.setBackgroundResource(
                position == 0 ? R.drawable.shape_flow_left_focus : R.drawable.shape_flow_left_unfocus);
        flowTab.setTextColor(position == 0 ? Color.WHITE : Color.parseColor("#007AFF"));

        // In relay mode the AP tab is the leftmost visible tab, so it takes the left-edge shapes
        // instead of the centre ones.
        if (!MeshApplication.isRelayMode()) {
            apTab.setBackgroundResource(position == 1 ? R.drawable.shape_flow_center_focus : R.drawable.shape_flow_center_unfocus);
        }
        else {
            apTab.setBackgroundResource(position == 1 ? R.drawable.shape_flow_left_focus : R.drawable.shape_flow_left_unfocus);
        }
        apTab.setTextColor(position == 1 ? Color.WHITE : Color.parseColor("#007AFF"));

        wirelessTab.setBackgroundResource(position == 2 ? R.drawable.shape_flow_center_focus : R.drawable.shape_flow_center_unfocus);
        wirelessTab.setTextColor(position == 2 ? Color.WHITE : Color.parseColor("#007AFF"));

        deviceTab.setBackgroundResource(
                position == 3 ? R.drawable.shape_flow_right_focus : R.drawable.shape_flow_right_unfocus);
        deviceTab.setTextColor(position == 3 ? Color.WHITE : Color.parseColor("#007AFF"));
    }

    /**
     * Reverse of updateTabHighlight's shift: in relay mode each tab after flow goes to one page
     * lower, so AP, wireless and device go to pages 0, 1 and 2.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fra_net_status_flow:
                viewPager.setCurrentItem(0);
                break;
            case R.id.fra_net_status_ap:
                if (MeshApplication.isRelayMode()) {
                    viewPager.setCurrentItem(0);
                }
                else {
                    viewPager.setCurrentItem(1);
                }
                break;
            case R.id.fra_net_status_wireless:
                if (MeshApplication.isRelayMode()) {
                    viewPager.setCurrentItem(1);
                }
                else {
                    viewPager.setCurrentItem(2);
                }
                break;
            case R.id.fra_net_status_device:
                if (MeshApplication.isRelayMode()) {
                    viewPager.setCurrentItem(2);
                }
                else {
                    viewPager.setCurrentItem(3);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Backing lists shared with the adapters. Request methods clear them, reply handlers refill
     * them, and StatusHandler checks whether they are still empty at timeout.
     */
    private List<PieTextEntity> apFlowEntries = new ArrayList<>();
    private List<PieTextEntity> apDeviceEntries = new ArrayList<>();
    private List<PieTextEntity> ssidEntries = new ArrayList<>();
    private List<PieTextEntity> channelEntries = new ArrayList<>();
    private List<PieTextEntity> deviceWeekEntries = new ArrayList<>();
    private List<PieTextEntity> deviceTimeEntries = new ArrayList<>();
    private List<PieTextEntity> deviceTypeEntries = new ArrayList<>();

    /**
     * EventBus delivers MQTT replies here on the main thread. Each topic is compared with the app
     * UUID plus the request name; most flow and top-5 topics also accept a V2 suffix.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage msg){

        // Replies that arrive while the fragment is detached are dropped, since the handlers need
        // getResources and getActivity.
        if (!isAdded()) return;

        try{
            if(msg.getTopic().equals(MeshStorage.getOrCreateUuid(getActivity()) + "/GetSumOfNetworkFlowDaily")
            || msg.getTopic().equals(MeshStorage.getOrCreateUuid(getActivity()) + "/GetSumOfNetworkFlowDailyV2")){
                // Any reply for a page stops its refresh spinner through pauseRefreshBriefly
                // before the data is drawn.
                if (flowRefresh.isRefreshing()) {
                    pauseRefreshBriefly(flowRefresh);
                }
                //top last 24 hours info
                handleFlowResponse(1, new JSONObject(msg.getMessage()), dayChart, dayEmpty);
            }
            else if(msg.getTopic().equals(MeshStorage.getOrCreateUuid(getActivity()) + "/GetSumOfNetworkFlowMonthly")
            || msg.getTopic().equals(MeshStorage.getOrCreateUuid(getActivity()) + "/GetSumOfNetworkFlowMonthlyV2")){
                if (flowRefresh.isRefreshing()) {
                    pauseRefreshBriefly(flowRefresh);
                }
                // top last 30 days info
                handleFlowResponse(2, new JSONObject(msg.getMessage()), monthChart, monthEmpty);
            }
            else if(msg.getTopic().equals(MeshStorage.getOrCreateUuid(getActivity()) + "/GetSumOfNetworkFlowTop5Weekly")
            || msg.getTopic().equals(MeshStorage.getOrCreateUuid(getActivity()) + "/GetSumOfNetworkFlowTop5WeeklyV2")){
                if (apRefresh.isRefreshing()) {
                    pauseRefreshBriefly(apRefresh);
                }
                // Type 3 reads Total, Detail and Alias, and shows the seven-day caption instead of
                // a count.
                handleListResponse(3, new JSONObject(msg.getMessage()),apFlowPie,apTotal,apFlowList,apFlowEmpty,apFlowEntries,apFlowAdapter);
            }
            else if(msg.getTopic().equals(MeshStorage.getOrCreateUuid(getActivity()) + "/GetNodeDevCountInfo") ){
                if (apRefresh.isRefreshing()) {
                    pauseRefreshBriefly(apRefresh);
                }
                // Type 4 reads TotalDevCount, NodeList, MeshNodeName and DevCount.
                handleListResponse(4, new JSONObject(msg.getMessage()),apDevicePie, apDeviceTotal, apDeviceList, apDeviceEmpty, apDeviceEntries, apDeviceAdapter);
            }
            else if(msg.getTopic().equals(MeshStorage.getOrCreateUuid(getActivity()) + "/GetBandDevCountInfo")){
                if (wirelessRefresh.isRefreshing()) {
                    pauseRefreshBriefly(wirelessRefresh);
                }
                // The band-count reply fills the SSID widgets; type 5 makes handleListResponse
                // read BandList and BandName.
                handleListResponse(5, new JSONObject(msg.getMessage()),ssidPie,ssidTotal,ssidList,ssidEmpty,ssidEntries,ssidAdapter);
            }
            else if(msg.getTopic().equals(MeshStorage.getOrCreateUuid(getActivity()) + "/GetSsidDevCountInfo")){
                if (wirelessRefresh.isRefreshing()) {
                    pauseRefreshBriefly(wirelessRefresh);
                }
                // The SSID-count reply fills the channel widgets; handlePieResponse with any type
                // other than 9 reads SsidList and Ssid.
                handlePieResponse(3, new JSONObject(msg.getMessage()),channelPie, channelTotal, channelList, channelEmpty, channelEntries, channelAdapter);
            }
            else if(msg.getTopic().equals(MeshStorage.getOrCreateUuid(getActivity()) + "/GetTop5OfClientNetworkFlowWeekly")
            || msg.getTopic().equals(MeshStorage.getOrCreateUuid(getActivity()) + "/GetTop5OfClientNetworkFlowWeeklyV2")){
                if (deviceRefresh.isRefreshing()) {
                    pauseRefreshBriefly(deviceRefresh);
                }
                handleListResponse(7,new JSONObject(msg.getMessage()),deviceWeekPie,deviceWeekTotal,deviceWeekList,deviceWeekEmpty,deviceWeekEntries,deviceWeekAdapter);
            }
            else if(msg.getTopic().equals(MeshStorage.getOrCreateUuid(getActivity()) + "/GetTop5OfClientOnlineTimeWeekly")
            || msg.getTopic().equals(MeshStorage.getOrCreateUuid(getActivity()) + "/GetTop5OfClientOnlineTimeWeeklyV2")){
                if (deviceRefresh.isRefreshing()) {
                    pauseRefreshBriefly(deviceRefresh);
                }
                handleListResponse(8,new JSONObject(msg.getMessage()),deviceTimePie,deviceTimeTotal,deviceTimeList,deviceTimeEmpty,deviceTimeEntries,deviceTimeAdapter);
            }
            else if (msg.getTopic().equals(MeshStorage.getOrCreateUuid(getActivity()) + "/GetSystemTypeCountInfo")) {
                if (deviceRefresh.isRefreshing()) {
                    pauseRefreshBriefly(deviceRefresh);
                }
                // Type 9 reads SystemList and turns each numeric SystemType into a name through
                // FormatUtils.getDeviceTypeName.
                handlePieResponse(9, new JSONObject(msg.getMessage()), deviceTypePie, deviceTypeTotal, deviceTypeList, deviceTypeEmpty, deviceTypeEntries, deviceTypeAdapter);
            }

        }catch (JSONException e) {
            // A message body that is not valid JSON is logged; the widgets keep their loading
            // state until the timeout.
            e.printStackTrace();
        }

    }

    /**
     * Turns a flow reply into bars. Each record becomes a bar at x = index + 1, valued at UpBytes
     * + DownBytes. An invisible bar at x = 0 holds the rounded-up maximum, so the axis top follows
     * the largest bar.
     */
    private void handleFlowResponse(int type, JSONObject json, BarChart chart, View empty) {
        // A missing ErrorCode reads as 0 and is treated as success.
        int errorCode = json.optInt("ErrorCode");
        if(errorCode == 0){
            JSONArray array = json.optJSONArray("Data");
            if(null != array){
                ArrayList<com.github.mikephil.charting.data.BarEntry> entries = new ArrayList<>();
                float max = 0;
                for(int i = 0; i < array.length();i++){
                    JSONObject obj = array.optJSONObject(i);
                    // Only the first 24 (daily) or 30 (monthly) labels are stored, matching the
                    // array sizes; further records still get bars.
                    if (type == 1) {
                        if (i < 24) {
                            hourValues[i] = obj.optInt("Hour");
                        }
                    } else if (type == 2) {
                        if (i < 30) {
                            dayValues[i] = obj.optInt("Day");
                        }
                    }
                    // The byte counts are added as a float, so very large totals lose precision
                    // but cannot overflow.
                    float value = (float) obj.optLong("UpBytes") + obj.optLong("DownBytes");
                    if (value > max) {
                        max = value;
                    }
                    // The index + 1 offset lines bar i up with label hourValues[i] or dayValues[i]
                    // in the axis formatter.
                    entries.add(new com.github.mikephil.charting.data.BarEntry(i + 1, value));
                }
                // invisible entry at x = 0 that sets the chart's upper bound
                ArrayList<com.github.mikephil.charting.data.BarEntry> scaleEntries = new ArrayList<>();
                // Example: a largest bar of max bytes puts a transparent bar of
                // FormatUtils.roundUpToPowerSize(max) at x = 0, which raises the y axis to that
                // rounded value.
                scaleEntries.add(new com.github.mikephil.charting.data.BarEntry(0f, FormatUtils.roundUpToPowerSize(max)));
                com.github.mikephil.charting.data.BarDataSet set = new com.github.mikephil.charting.data.BarDataSet(entries, "");
                com.github.mikephil.charting.data.BarDataSet scaleSet = new com.github.mikephil.charting.data.BarDataSet(scaleEntries, "");
                ArrayList<Integer> scaleColors = new ArrayList<>();
                scaleColors.add(Color.TRANSPARENT);
                scaleSet.setColors(scaleColors);
                // Both sets share one BarData; the scale set's only colour is transparent, so its
                // bar is never seen.
                com.github.mikephil.charting.data.BarData data = new com.github.mikephil.charting.data.BarData(set, scaleSet);

                chart.setData(data);
                chart.notifyDataSetChanged();
                chart.invalidate();
            }
            // The empty view is shown only when Data is not an array. An empty array hides it and
            // leaves a chart that holds only the scale bar.
            empty.setVisibility((null == array) ? View.VISIBLE : View.GONE);
        }
        else{
            // On a non-zero ErrorCode the chart keeps its current data and only the empty view is
            // shown.
            empty.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills a RecyclerView-backed pie section from a device count reply. Type 9 reads SystemList
     * and SystemType with the device caption; any other type reads SsidList and Ssid with the
     * AP-device caption. Slice sizes come from DevCount.
     */
    private void handlePieResponse(int type, JSONObject json, PieChart chart, TextView total, View list, View empty, List<PieTextEntity> entries, PieAdapter adapter) {
        int errorCode = json.optInt("ErrorCode");
        if (errorCode == 0) {
            JSONObject data = json.optJSONObject("Data");
            List<PieEntry> pieEntries = new ArrayList<>();
            if(null != data){
                String listStr = "SsidList", nameStr = "Ssid";
                String txt = getResources().getString(R.string.fra_ap_device_text);
                if (type == 9) {
                    listStr = "SystemList";
                    nameStr = "SystemType";
                    txt = getResources().getString(R.string.fra_device_text);
                }
                // The caption is filled from TotalDevCount even if the list is missing, so a reply
                // can show a count with an empty pie.
                long totalDev = data.optLong("TotalDevCount");
                total.setText(String.format(txt, totalDev + ""));
                // A zero or missing total resets the ring to grey; the list below is still built
                // from any items present.
                if(totalDev <= 0){
                    chart.setData(createEmptyPieData());
                    chart.notifyDataSetChanged();
                    chart.invalidate();
                }
                JSONArray detail = data.optJSONArray(listStr);
                // The entry list is replaced only when the reply has at least one item; an empty
                // or missing list leaves earlier entries in place.
                if (null != detail && detail.length() > 0) {
                    entries.clear();
                    for (int i = 0; i < detail.length(); i++) {
                        JSONObject obj = detail.optJSONObject(i);
                        PieTextEntity pieTextEntity = new PieTextEntity();
                        if (type == 9) {
                            int value = obj.optInt(nameStr);
                            pieTextEntity.setName(FormatUtils.getDeviceTypeName(getActivity(), value));
                        } else {
                            pieTextEntity.setName(obj.optString(nameStr));
                        }
                        pieTextEntity.setTotal(obj.optLong("DevCount"));
                        // Each item adds one row and one slice, both from the same DevCount.
                        pieEntries.add(new PieEntry(obj.optLong("DevCount"), ""));
                        entries.add(pieTextEntity);
                    }
                    adapter.notifyDataSetChanged();
                    // Colored slices are drawn only when TotalDevCount is positive; otherwise the
                    // grey ring set above stays.
                    if(totalDev > 0){
                        PieDataSet dataSet = new PieDataSet(pieEntries, null);
                        dataSet.setColors(colorList);
                        PieData pieData = new PieData(dataSet);
                        pieData.setDrawValues(false);
                        chart.setData(pieData);
                        chart.invalidate();
                    }
                }
                else {
                    // No items means the grey ring is shown whatever the total says.
                    chart.setData(createEmptyPieData());
                    chart.notifyDataSetChanged();
                    chart.invalidate();
                }
                // Visibility depends only on whether the list key exists: an empty array still
                // shows the list and hides the empty view.
                list.setVisibility(null == detail ? View.GONE : View.VISIBLE);
                empty.setVisibility(null == detail ? View.VISIBLE : View.GONE);
            }
            else{
                list.setVisibility(View.GONE);
                empty.setVisibility(View.VISIBLE);
            }
        } else {
            // An error reply clears the ring, hides the list, shows the empty view and sets the
            // caption to zero, but leaves the entry list unchanged.
            chart.setData(createEmptyPieData());
            chart.notifyDataSetChanged();
            chart.invalidate();
            list.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
            String txt = getResources().getString(R.string.fra_ap_device_text);
            if (type == 9) {
                txt = getResources().getString(R.string.fra_device_text);
            }
            total.setText(String.format(txt, "0"));
        }

    }

    /**
     * Fills a ListView-backed pie section. The type picks the JSON keys and caption, the items
     * replace the entry list and become slices, and showEmptyState sets the final visibility.
     */
    private void handleListResponse(int type, JSONObject json, PieChart chart, TextView total, View list, View empty, List<PieTextEntity> entries, PieListAdapter adapter) {
        int errorCode = json.optInt("ErrorCode");
        if(errorCode == 0){
            JSONObject data = json.optJSONObject("Data");
            List<PieEntry> pieEntries = new ArrayList<>();
            if(null != data){
                String totalStr = "", listStr = "", nameStr = "", valueStr = "";
                String txt = "";
                // Types 3, 7 and 8 are top-5 replies: the total, value and list keys are Total and
                // Detail, and names come from Alias.
                if (type == 3 || type == 7 || type == 8) {
                    totalStr = "Total";
                    listStr = "Detail";
                    nameStr = "Alias";
                    valueStr = "Total";
                    txt = getResources().getString(R.string.fra_ap_flow_text);
                }
                else if (type == 4) {
                    totalStr = "TotalDevCount";
                    listStr = "NodeList";
                    nameStr = "MeshNodeName";
                    valueStr = "DevCount";
                    txt = getResources().getString(R.string.fra_ap_device_text);
                }
                else if (type == 5) {
                    totalStr = "TotalDevCount";
                    listStr = "BandList";
                    nameStr = "BandName";
                    valueStr = "DevCount";
                    txt = getResources().getString(R.string.fra_ap_device_text);
                }
                else if (type == 6) {
                    totalStr = "TotalDevCount";
                    listStr = "SsidList";
                    nameStr = "Ssid";
                    valueStr = "DevCount";
                    txt = getResources().getString(R.string.fra_ap_device_text);
                }
                else if (type == 9) {
                    totalStr = "TotalDevCount";
                    listStr = "SystemList";
                    nameStr = "SystemType";
                    valueStr = "DevCount";
                    txt = getResources().getString(R.string.fra_device_text);
                }

                // For top-5 types this reads the overall Total; the count is used only to decide
                // whether coloured slices are drawn.
                long totalDev = data.optLong(totalStr);
                // Top-5 sections always show the seven-day caption; the other types show the
                // device count, for example "0" when the key is missing.
                if (type == 3 || type == 7 || type == 8) {
                    total.setText(getResources().getString(R.string.fra_last_seven_days));
                }
                else {
                total.setText(String.format(txt, totalDev + ""));
                }
                // A zero total resets the ring to grey before the list is processed.
                if(totalDev <= 0){
                    chart.setData(createEmptyPieData());
                    chart.notifyDataSetChanged();
                    chart.invalidate();
                }
                JSONArray detail = data.optJSONArray(listStr);
                // Items replace the entry list only when at least one is present; each row and
                // slice share the value read from valueStr.
                if(null != detail && detail.length() > 0){
                    entries.clear();
                    for(int i = 0; i < detail.length(); i++){
                        JSONObject obj = detail.optJSONObject(i);
                        PieTextEntity pieTextEntity = new PieTextEntity();
                        if (type == 9) {
                            int value = obj.optInt(nameStr);
                            pieTextEntity.setName(FormatUtils.getDeviceTypeName(getActivity(), value));
                        } else {
                            pieTextEntity.setName(obj.optString(nameStr));
                        }
                        pieTextEntity.setTotal(obj.optLong(valueStr));
                        pieEntries.add(new PieEntry(obj.optLong(valueStr), ""));
                        entries.add(pieTextEntity);
                    }
                    adapter.notifyDataSetChanged();
                    // Coloured slices need a positive total; with items but a zero total the list
                    // fills while the ring stays grey.
                    if(totalDev > 0){
                        PieDataSet dataSet = new PieDataSet(pieEntries, null);
                        dataSet.setColors(colorList);

                        PieData pieData = new PieData(dataSet);
                        pieData.setDrawValues(false);
                        chart.setData(pieData);
                        chart.invalidate();
                    }
                }
                else {
                    chart.setData(createEmptyPieData());
                    chart.notifyDataSetChanged();
                    chart.invalidate();
                }
                // For top-5 sections the empty view is a TextView, and its message tells a missing
                // list apart from a present one.
                if (type == 3 || type == 7 || type == 8) {
                    TextView emptyTv = (TextView) empty;
                    emptyTv.setText(
                            (null == detail) ? getResources().getString(R.string.fra_ap_empty2) : getResources()
                                    .getString(R.string.fra_ap_empty));
                }
                // A present list, even an empty one, counts as having data and keeps the list
                // visible.
                showEmptyState((null != detail), type, chart, total, list, empty);
            }
            else{
                // A missing Data object or an error code goes straight to the empty state with its
                // zero caption.
                showEmptyState(false, type, chart, total, list, empty);
            }
        }
        else{
            showEmptyState(false, type, chart, total, list, empty);
        }

    }

    /**
     * Sets a section's list and empty view from hasData. When there is no data it also resets the
     * ring and writes the type's default caption: seven-day text for 3, 7 and 8, a zero AP-device
     * count for 4, 5 and 6, and a zero device count for 9.
     */
    private void showEmptyState(boolean hasData, int type, PieChart chart, TextView total, View list, View empty) {
        // Also called from StatusHandler timeouts, which can run after the fragment is detached,
        // when getResources would throw.
        if (!isAdded()) return;

            if (!hasData) {
                chart.setData(createEmptyPieData());
                chart.notifyDataSetChanged();
                chart.invalidate();

                // Types outside these groups keep their current caption.
                if (type == 3 || type == 7 || type == 8) {
                    total.setText(getResources().getString(R.string.fra_last_seven_days));
                } else if (type == 4 || type == 5 || type == 6) {
                    total.setText(String.format(getResources().getString(R.string.fra_ap_device_text), "0"));
                } else if (type == 9) {
                    total.setText(String.format(getResources().getString(R.string.fra_device_text), "0"));
                }
            }

            // With data present only visibility changes; the chart and caption set by the caller
            // are left as they are.
            list.setVisibility(hasData ? View.VISIBLE : View.GONE);
            empty.setVisibility(hasData ? View.GONE : View.VISIBLE);

    }

    /**
     * Returns the placeholder pie, built on first use and then reused by every chart.
     */
    private PieData createEmptyPieData() {
        if (null == emptyPieData) {
            List<PieEntry> pieEntries = new ArrayList<>();
            // A single slice of 100 in one grey colour fills the whole ring, and values are
            // hidden, so nothing is written on it.
            pieEntries.add(new PieEntry(100, ""));

            PieDataSet dataSet = new PieDataSet(pieEntries, null);
            ArrayList<Integer> colors = new ArrayList<>();
            colors.add(Color.parseColor("#eeeeeeff"));
            dataSet.setColors(colors);
            emptyPieData = new PieData(dataSet);
            emptyPieData.setDrawValues(false);
        }
        return emptyPieData;
    }
}
