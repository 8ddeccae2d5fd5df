/*
 * Shows the mesh's nodes on three swipeable pages (all, offline, new) and keeps them current by
 * publishing JSON requests over MQTT and handling the replies that arrive through EventBus in
 * Event. A Timer started in onResume and cancelled in onPause polls /GetExistNode and
 * /GetNewNodeSnList every 30 s. Swipe-to-refresh and page changes trigger extra requests. Refresh
 * spinners and the loading view are stopped by one of three things: a reply, the base-class
 * timeout for /GetExistNode, or NodeListHandler 5 s after a request that got no newer activity.
 * Bind-info replies for unbound nodes are forwarded to ApiClient, and /GetLanInfoV3 replies set
 * the flag read when opening AddNetActivity.
 */
package com.belvevex.network.activity.wifi;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.activity.drawer.AddNetActivity;
import com.belvevex.network.activity.guide.GuidePosActivity;
import com.belvevex.network.adapter.NewNodeAdapter;
import com.belvevex.network.adapter.device.NodeListAdapter;
import com.belvevex.network.adapter.drawer.ViewPagerAdapter;
import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.event.EnabledFlag;
import com.belvevex.network.entity.wifi.NewNodeEntity;
import com.belvevex.network.entity.wifi.NodeEntity;
import com.belvevex.network.api.ApiClient;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.ToastUtils;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.view.LoadingView;
import com.taotronics.router.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NodeListActivity extends BaseActivity implements View.OnClickListener {
    private ListView allList, newList, offlineList;
    private NewNodeAdapter newNodeAdapter;
    private NodeListAdapter allAdapter, offlineAdapter;
    private ViewPager viewPager;
    private TextView allTab, newTab, offlineTab;
    private List<NodeEntity> allNodes = new ArrayList<>(), offlineNodes = new ArrayList<>();
    private List<NewNodeEntity> newNodes = new ArrayList<>();
    private SwipeRefreshLayout allSwipeLayout, newSwipeLayout, offlineSwipeLayout;
    /**
     * Page index: 0 all, 1 offline, 2 new. It starts at 0, matching the pager's first page, so an
     * initial selectTab(0) does nothing.
     */
    private int currentTab;
    /**
     * Set only from /GetLanInfoV3 replies in Event and read only by the add button in onClick.
     */
    private boolean vlanEnabled;
    /**
     * Starts at -1 so the first call to reportBoundNodes always passes its 10 s throttle.
     */
    private long lastUploadTime = -1;
    /**
     * Once true, later resumes neither show the loading view again nor give the timer task a
     * first-load run.
     */
    public boolean loaded;
    private LoadingView loadingView;
    private Timer refreshTimer;
    /**
     * Created in onCreate on the main thread, so its delayed messages are handled there even when
     * sent from the Timer's background thread.
     */
    private NodeListHandler timeoutHandler;
    /**
     * Stamped by each /GetExistNode request and each reply to it. NodeListHandler compares against
     * it to ignore stale timeout messages.
     */
    private long lastRequestTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        timeoutHandler = new NodeListHandler(this);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Polling runs only while the activity is in the foreground; onPause stops it.
        setAutoRefresh(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        setAutoRefresh(false);
    }

    private void setAutoRefresh(boolean autoRefresh) {
        if (autoRefresh) {
            // Cancels any timer left over so that two resumes in a row never leave two polling
            // loops running.
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
            refreshTimer = new Timer();
            refreshTimer.schedule(new TimerTask() {
                // Initialised when the task is constructed, which happens before loaded is set to
                // true below, so it holds the value loaded had before this resume.
                private boolean firstLoad = !loaded;

                @Override
                public void run() {
                    // Passes true only on the first run when loaded was false at scheduling, so the
                    // base-class timeout for /GetExistNode is started around the first load rather
                    // than on every 30 s poll.
                    refreshNodes(firstLoad);
                    firstLoad = false;
                }
            }, 0, 30 * 1000);
            // Bind info is requested once per resume, not on every 30 s poll.
            requestBindInfo();
            resetRefreshState();
            // The loading view appears only on the first resume. It is hidden later by a reply, a
            // timeout or the handler.
            if (!loaded) {
                loaded = true;
                loadingView.show();
            }
        } else {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
        }
    }

    private void resetRefreshState () {
    }

    /**
     * Builds an /GetExistNode request whose Data holds one item listing the NodeEntity fields,
     * each blank or zero, along with this app's UUID as AppId. The reply is parsed in Event.
     */
    private void requestExistNodes(boolean flag) {
        try {
            JSONObject request = new JSONObject();
            JSONArray array = new JSONArray();
            JSONObject item = new JSONObject();
            item.put("NodeSn", "");
            item.put("OnLine", 0);
            item.put("NickName", "");
            item.put("ClientNum", 0);
            item.put("Role", "");
            item.put("Uptime", 0);
            item.put("Model", "");
            item.put("LocalConn", 0);
            item.put("AddTime", 0);
            array.put(item);
            request.put("AppId", MeshStorage.getOrCreateUuid(this));
            request.put("Timeout", 0);
            request.put("ErrorCode", 0);
            request.put("Data", array);
            // Example: a request at t=0 s and another at t=3 s. The first message fires at t=5 s,
            // sees 2 s since the last stamp and is ignored. The second fires at t=8 s and stops
            // the spinners if no reply came.
            lastRequestTime = System.currentTimeMillis();
            timeoutHandler.sendEmptyMessageDelayed(100, 5000);
            // True only on the timer's first-load run, so the base-class timeout and its error
            // toast apply to that load and not to polls or swipes.
            if (flag) {
                startTimeout("/GetExistNode");
            }
            MqttManager.getInstance().publish("/GetExistNode", request.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 节点绑定的信息
    private void requestBindInfo() {
        try {
            JSONObject request = new JSONObject();
            JSONArray array = new JSONArray();
            JSONObject item = new JSONObject();
            item.put("NodeSn", "");
            item.put("AccountNum", "");
            item.put("AddTime", 0);
            item.put("Bind", 0);
            array.put(item);
            request.put("AppId", MeshStorage.getOrCreateUuid(this));
            request.put("Timeout", 0);
            request.put("ErrorCode", 0);
            request.put("Data", array);
            MqttManager.getInstance().publish("/GetBindInfo", request.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on the Timer thread by polling and on the main thread by swipe listeners. The offline
     * page needs no request of its own because it is derived from the /GetExistNode reply.
     */
    private void refreshNodes(boolean flag) {
        requestExistNodes(flag);
        requestNewNodeSnList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending timeout message so the handler cannot touch views after destruction.
        // The timer itself was already cancelled in onPause.
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Inflates the three pages in the order all, offline, new. That order is the page index used
     * by currentTab, selectTab and the tab clicks in onClick.
     */
    private void initViews() {
        // 加载动画
        loadingView = (LoadingView) findViewById(R.id.loading);
        findViewById(R.id.fra_node_list_close).setOnClickListener(this);
        findViewById(R.id.fra_node_list_add).setOnClickListener(this);
        allTab = (TextView) findViewById(R.id.fra_node_list_all);
        offlineTab = (TextView) findViewById(R.id.fra_node_list_offline);
        newTab = (TextView) findViewById(R.id.fra_node_list_new);
        allTab.setOnClickListener(this);
        offlineTab.setOnClickListener(this);
        newTab.setOnClickListener(this);
        viewPager = (ViewPager) findViewById(R.id.fra_node_list_viewPager);
        List<View> views = new ArrayList<View>();
        // The all and offline pages share this layout; the new page uses a different one whose
        // swipe layout has its own id.
        View view = LayoutInflater.from(this).inflate(R.layout.pager_node_list, null);
        allSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.pager_node_swipe);
        allSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull is ignored while another page is already refreshing, so only one set of
                // requests is in flight. Any reply to /GetExistNode then stops all three spinners.
                if (!offlineSwipeLayout.isRefreshing() && !newSwipeLayout.isRefreshing()) {
                    // Only the all page posts this EnabledFlag on the default EventBus when
                    // refreshing.
                    EnabledFlag flag = new EnabledFlag(true);
                    EventBus.getDefault().post(flag);
                    refreshNodes(false);
                }
            }
        });
        allList = (ListView) view.findViewById(R.id.pager_node_list);
        // Event clears and refills allNodes in place and then notifies this adapter, so the list
        // object must never be reassigned.
        allAdapter = new NodeListAdapter(this, allNodes, 0);
        allList.setAdapter(allAdapter);
        allList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores clicks at positions the current list no longer has, for example after a
                // reply emptied it.
                if (allNodes.size() <= 0 || position >= allNodes.size()) {
                    return;
                }
                Intent intent = new Intent(NodeListActivity.this, NodeDetailActivity.class);
                // Passes the node's serial as "index", whether exactly one node exists as "tag",
                // and its uptime as "hour".
                intent.putExtra("index", allNodes.get(position).getNodeSn());
                intent.putExtra("tag", allNodes.size() == 1);
                intent.putExtra("hour", allNodes.get(position).getUptime());
                startActivity(intent);
            }
        });
        views.add(view);

        View view1 = LayoutInflater.from(this).inflate(R.layout.pager_node_list, null);
        offlineList = (ListView) view1.findViewById(R.id.pager_node_list);
        offlineSwipeLayout = (SwipeRefreshLayout) view1.findViewById(R.id.pager_node_swipe);
        offlineSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!allSwipeLayout.isRefreshing() && !newSwipeLayout.isRefreshing()) {
                    refreshNodes(false);
                }
            }
        });
        offlineAdapter = new NodeListAdapter(this, offlineNodes, 0);
        offlineList.setAdapter(offlineAdapter);
        offlineList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (offlineNodes.size() <= 0 || position >= offlineNodes.size()) {
                    return;
                }
                Intent intent = new Intent(NodeListActivity.this, NodeDetailActivity.class);
                intent.putExtra("index", offlineNodes.get(position).getNodeSn());
                // "tag" is computed from the size of allNodes here as well, not from the offline
                // list.
                intent.putExtra("tag", allNodes.size() == 1);
                intent.putExtra("hour", offlineNodes.get(position).getUptime());
                startActivity(intent);
            }
        });
        views.add(view1);

        View view2 = LayoutInflater.from(this).inflate(R.layout.pager_node_list_new, null);
        newList = (ListView) view2.findViewById(R.id.pager_node_list);
        newSwipeLayout = (SwipeRefreshLayout) view2.findViewById(R.id.pager_node_swipe2);
        newSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!allSwipeLayout.isRefreshing() && !offlineSwipeLayout.isRefreshing()) {
                    refreshNodes(false);
                }
            }
        });
        newNodeAdapter = new NewNodeAdapter(this, newNodes);
        newNodeAdapter.setOnAddClickListener(new NewNodeAdapter.OnNodeAddClickListener() {
            @Override
            public void onAddClick(int position) {
                Intent intent = new Intent(NodeListActivity.this, GuidePosActivity.class);
                intent.putExtra("index", 1);
                // Opens the guide with index 1 and the clicked new node's GetNewNode value as
                // "tag".
                intent.putExtra("tag", newNodes.get(position).getGetNewNode());
                startActivity(intent);
            }
        });
        newList.setAdapter(newNodeAdapter);
        views.add(view2);
        ViewPagerAdapter adapter = new ViewPagerAdapter(views);
        viewPager.setAdapter(adapter);
        // A request is sent only when the page actually changes. Page 0 refreshes existing nodes,
        // page 2 refreshes new nodes, and page 1 sends nothing because its data comes from the
        // page 0 reply.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                if (currentTab != i) {
                    if (i == 0) {
                        requestExistNodes(false);
                    } else if (i == 2) {
                        requestNewNodeSnList();
                    }
                }
                // Runs after the comparison above because selectTab overwrites currentTab.
                selectTab(i);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    // 新节点sn列表
    private void requestNewNodeSnList() {
        try {
            JSONObject request = new JSONObject();
            JSONArray array = new JSONArray();
            JSONObject item = new JSONObject();
            item.put("GetNewNode", "");
            array.put(item);
            request.put("AppId", MeshStorage.getOrCreateUuid(this));
            request.put("Timeout", 0);
            request.put("ErrorCode", 0);
            request.put("Data", array);
            MqttManager.getInstance().publish("/GetNewNodeSnList", request.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * For /GetExistNode it stops every spinner and the loading view. It shows the network error
     * toast only if the topic is still pending, since a reply removes it in Event. Other topics
     * fall through to the base class.
     */
    @Override
    protected void onTimeout(String topic) {
        if ("/GetExistNode".equals(topic)) {
            if (allSwipeLayout != null && allSwipeLayout.isRefreshing()) {
                allSwipeLayout.setRefreshing(false);
            }
            if (offlineSwipeLayout != null && offlineSwipeLayout.isRefreshing()) {
                offlineSwipeLayout.setRefreshing(false);
            }
            if (newSwipeLayout != null && newSwipeLayout.isRefreshing()) {
                newSwipeLayout.setRefreshing(false);
            }
            if (loadingView != null) {
                loadingView.hide();
            }
            if (pendingRequests.contains(topic)) {
                ToastUtils.showToast(this, getResources().getString(R.string.error_net_http));
            }
        } else {
            super.onTimeout(topic);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage event) {
        if (event.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetExistNode")) {
            loadingView.hide();
            pendingRequests.remove("/GetExistNode");
            // Refreshing the stamp makes a timeout message still pending within the next 5 s
            // return early.
            lastRequestTime = System.currentTimeMillis();
            if (allSwipeLayout.isRefreshing()) {
                allSwipeLayout.setRefreshing(false);
            }
            if (offlineSwipeLayout.isRefreshing()) {
                offlineSwipeLayout.setRefreshing(false);
            }
            if (newSwipeLayout.isRefreshing()) {
                newSwipeLayout.setRefreshing(false);
            }

            try {
                JSONObject root = new JSONObject(event.getMessage());
                // optInt yields 0 when ErrorCode is missing, so such a reply is treated as
                // success. On a nonzero code the lists are not cleared, and the previous nodes and
                // counts are redisplayed.
                int code = root.optInt("ErrorCode");
                if (code == 0) {
                    com.google.gson.Gson g = new com.google.gson.Gson();
                    allNodes.clear();
                    offlineNodes.clear();
                    JSONArray array = root.optJSONArray("Data");
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            String dataItem = array.optString(i);
                            NodeEntity item = g.fromJson(dataItem, NodeEntity.class);
                            allNodes.add(item);
                            // 离线且添加时间超过两分钟
                            if (item.getOnLine() != 0 || System.currentTimeMillis() / 1000 - item.getAddTime() >= 2 * 60) {
                                if (item.getOnLine() == 0) {
                                    offlineNodes.add(item);
                                }
                            }
                        }
                    }
                    // Moves nodes whose role is "mpp" ahead of the others. Other pairs compare
                    // equal, and Collections.sort is stable, so they keep the reply's order.
                    Collections.sort(allNodes, new Comparator() {
                        public int compare(Object arg0, Object arg1) {
                            NodeEntity p1 = (NodeEntity) arg0;
                            NodeEntity p2 = (NodeEntity) arg1;
                            if ("mpp".equals(p1.getRole())) {
                                return -1;
                            } else if ("mpp".equals(p2.getRole())) {
                                return 1;
                            } else {
                                return 0;
                            }
                        }
                    });
                    Collections.sort(offlineNodes, new Comparator() {
                        public int compare(Object arg0, Object arg1) {
                            NodeEntity p1 = (NodeEntity) arg0;
                            NodeEntity p2 = (NodeEntity) arg1;
                            if ("mpp".equals(p1.getRole())) {
                                return -1;
                            } else if ("mpp".equals(p2.getRole())) {
                                return 1;
                            } else {
                                return 0;
                            }
                        }
                    });
                }
                // Adapters and tab titles are refreshed even when ErrorCode is nonzero, showing
                // the retained lists.
                allAdapter.notifyDataSetChanged();
                offlineAdapter.notifyDataSetChanged();
                // Each tab title is a format string filled with the current count of its list.
                String format = String.format(getResources().getString(R.string.fra_node_title1), allNodes.size());
                allTab.setText(format);
                format = String.format(getResources().getString(R.string.fra_node_title2), offlineNodes.size());
                offlineTab.setText(format);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (event.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetNewNodeSnList")) {
            loadingView.hide();
            // Unlike the existing-nodes branch, this list is cleared before parsing. An error code
            // or bad JSON therefore leaves the new page empty.
            newNodes.clear();
            try {
                JSONObject root = new JSONObject(event.getMessage());
                int code = root.optInt("ErrorCode");
                if (code == 0) {
                    JSONArray array = root.optJSONArray("Data");
                    com.google.gson.Gson g = new com.google.gson.Gson();
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            String dataItem = array.optString(i);
                            NewNodeEntity item = g.fromJson(dataItem, NewNodeEntity.class);
                            newNodes.add(item);
                        }
                    }
                }
                newNodeAdapter.notifyDataSetChanged();
                String format = String.format(getResources().getString(R.string.fra_node_title3), newNodes.size());
                newTab.setText(format);
            } catch (JSONException e) {
                // Malformed JSON still redraws the page and its title, which now show zero new
                // nodes.
                newNodeAdapter.notifyDataSetChanged();
                String format = String.format(getResources().getString(R.string.fra_node_title3), newNodes.size());
                newTab.setText(format);
                e.printStackTrace();
            }
        } else if (event.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetBindInfo")) {
            // Collects nodes with Bind 0, a non-empty serial and account, and a positive AddTime,
            // whose AccountNum equals MeshApplication.currentSsidText. Each becomes a {deviceSn,
            // timestamp} object and the batch goes to reportBoundNodes.
            try {
                JSONObject root = new JSONObject(event.getMessage());
                int code = root.optInt("ErrorCode");
                if (code == 0) {
                    JSONArray array = root.optJSONArray("Data");
                    if (array != null) {
                        JSONArray array1 = new JSONArray();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject item = array.optJSONObject(i);
                            int bind = item.optInt("Bind");
                            if (bind == 0) {
                                String sn = item.optString("NodeSn");
                                String account = item.optString("AccountNum");
                                long addTime = item.optLong("AddTime");
                                if (!TextUtils.isEmpty(sn) && !TextUtils.isEmpty(account) &&
                                        addTime > 0) {
                                    if (account.equals(MeshApplication.currentSsidText)) {
                                        JSONObject object = new JSONObject();
                                        object.put("deviceSn", sn);
                                        object.put("timestamp", addTime);
                                        array1.put(object);
                                    }
                                }
                            }
                        }
                        if (array1.length() > 0) {
                            reportBoundNodes(array1);
                        }
                    }
                }
                // Redraws the new-node page and title from newNodes, which this branch leaves
                // unchanged.
                newNodeAdapter.notifyDataSetChanged();
                String format = String.format(getResources().getString(R.string.fra_node_title3), newNodes.size());
                newTab.setText(format);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (event.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetLanInfoV3")) {
            try {
                JSONObject root = new JSONObject(event.getMessage());
                int code = root.optInt("ErrorCode");
                if (code == 0) {
                    JSONArray array = root.optJSONArray("Data");
                    // Requires at least 3 entries and reads VlanEnable from entry 2 and
                    // WlanVlanEnable from entry 3. With exactly 3 entries, optJSONObject(3)
                    // returns null and only the first flag counts.
                    if (array.length() >= 3) {
                        JSONObject object = array.optJSONObject(2);
                        boolean vlanEnabled2g = false;
                        if (object != null && object.optInt("VlanEnable") == 1) {
                            vlanEnabled2g = true;
                        }
                        object = array.optJSONObject(3);
                        boolean vlanEnabled5g = false;
                        if (object != null && object.optInt("WlanVlanEnable") == 1) {
                            vlanEnabled5g = true;
                        }
                        vlanEnabled = vlanEnabled2g || vlanEnabled5g;
                    }
                } else {
                    // On a nonzero ErrorCode the loading view is released instead of hidden.
                    loadingView.release();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Throttles uploads to one per 10 s; a batch arriving inside the window is dropped, not
     * queued. Example: an upload at t=0 s makes a call at t=5 s do nothing, while one at t=11 s
     * goes through.
     */
    private void reportBoundNodes(final JSONArray array) {
        if (System.currentTimeMillis() - lastUploadTime > 10000) {
            lastUploadTime = System.currentTimeMillis();
            JSONObject request = new JSONObject();
            try {
                // A JSONException here is only logged, and the request is still sent with whatever
                // fields were set.
                request.put("meshId", MeshApplication.getCurrentMeshId());
                request.put("deviceSns", array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ApiClient.getInstance().bindDevices(request.toString(), true, false);
        }
    }

    /**
     * Returns early when the position is unchanged. Otherwise the selected tab gets its focus
     * drawable and white text, and the other tabs get unfocused drawables and the fixed accent
     * color.
     */
    private void selectTab(int position) {
        if (currentTab == position) {
            return;
        }
        currentTab = position;
        allTab.setBackgroundResource(currentTab == 0 ? R.drawable
                .shape_flow_left_focus : R.drawable.shape_flow_left_unfocus);
        allTab.setTextColor(currentTab == 0 ? Color.WHITE : Color.parseColor("#EB6100"));
        offlineTab.setBackgroundResource(currentTab == 1 ? R.drawable
                .shape_flow_center_focus : R.drawable.shape_flow_center_unfocus);
        offlineTab.setTextColor(currentTab == 1 ? Color.WHITE : Color.parseColor("#EB6100"));
        newTab.setBackgroundResource(currentTab == 2 ? R.drawable
                .shape_flow_right_focus : R.drawable.shape_flow_right_unfocus);
        newTab.setTextColor(currentTab == 2 ? Color.WHITE : Color.parseColor("#EB6100"));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fra_node_list_close:
                finish();
                break;
            case R.id.fra_node_list_add:
                Intent intent = new Intent(this, AddNetActivity.class);
                // The "index" extra is added only when the app is in relay mode and the last
                // /GetLanInfoV3 reply reported VLAN enabled on either entry.
                if (MeshApplication.isRelayMode() && vlanEnabled) {
                    intent.putExtra("index", 1);
                }
                startActivity(intent);
                break;
            case R.id.fra_node_list_all:
                // Tab clicks only move the pager; onPageSelected then sends any refresh and
                // restyles the tabs.
                viewPager.setCurrentItem(0);
                break;
            case R.id.fra_node_list_offline:
                viewPager.setCurrentItem(1);
                break;
            case R.id.fra_node_list_new:
                viewPager.setCurrentItem(2);
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        // initViews looks up its views by id, so this layout must contain the loading view, the
        // tabs, the buttons and the pager.
        return R.layout.fra_node_list;
    }

    /**
     * Static and holding only a SoftReference, so pending messages do not keep the activity
     * strongly reachable. A cleared reference makes handleMessage return without doing anything.
     */
    static class NodeListHandler extends Handler {
        SoftReference<NodeListActivity> activityRef;

        NodeListHandler(NodeListActivity activity) {
            activityRef = new SoftReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            NodeListActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (msg.what == 100) {
                // Skips the message if a newer request or a reply stamped lastRequestTime less
                // than 5 s ago; only the timeout for the latest quiet request acts.
                if (System.currentTimeMillis() - activity.lastRequestTime < 5 * 1000) {
                    return;
                }
                if (activity.allSwipeLayout.isRefreshing()) {
                    activity.allSwipeLayout.setRefreshing(false);
                }
                if (activity.offlineSwipeLayout.isRefreshing()) {
                    activity.offlineSwipeLayout.setRefreshing(false);
                }
                if (activity.newSwipeLayout.isRefreshing()) {
                    activity.newSwipeLayout.setRefreshing(false);
                }
                // Also hides the loading view, so a first load with no reply never leaves it
                // showing.
                activity.loadingView.hide();
            }
        }
    }
}
