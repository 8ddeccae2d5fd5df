/*
 * Shows the mesh's nodes on three swipeable pages (all nodes, offline nodes, newly found nodes)
 * and keeps them current by publishing JSON requests over MQTT and rebuilding the lists when
 * EventBus delivers the matching replies. While the fragment is visible, togglePolling runs
 * refreshNodes at once and then every 30 seconds, and it also sends one bind-info query per start.
 * Replies reach Event on the main thread, keyed by topic "<AppId>/<request name>", and they refill
 * the shared lists that the adapters were built on. NodeListHandler turns numbered messages into
 * add-status updates, list refreshes and a 5-second timeout that stops the spinners when no node
 * reply arrives.
 */
package com.belvevex.network.fragment.main;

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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvevex.network.activity.drawer.AddNetActivity;
import com.belvevex.network.activity.guide.GuidePosActivity;
import com.belvevex.network.activity.wifi.NodeDetailActivity;
import com.belvevex.network.adapter.NewNodeAdapter;
import com.belvevex.network.adapter.device.NodeListAdapter;
import com.belvevex.network.adapter.drawer.ViewPagerAdapter;
import com.belvevex.network.api.ApiClient;
import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.entity.wifi.NewNodeEntity;
import com.belvevex.network.entity.wifi.NodeEntity;
import com.belvevex.network.event.EnabledFlag;
import com.belvevex.network.fragment.BaseFragment;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.view.LoadingView;
import com.taotronics.router.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built in onCreate and onCreateView; polling must not start before initViews has run, because
 * togglePolling and the reply handlers use the views directly.
 */
public class NodeListFragment extends BaseFragment implements View.OnClickListener {

    private LoadingView loadingView;
    private TextView allTabText, offlineTabText, newTabText;

    private SwipeRefreshLayout allSwipeLayout, offlineSwipeLayout, newSwipeLayout;
    private ListView allListView, offlineListView, newListView;

    private NodeListAdapter allAdapter;
    private NodeListAdapter offlineAdapter;
    private NewNodeAdapter newNodeAdapter;

    /**
     * The adapters hold these exact list instances, so replies clear and refill them in place and
     * never reassign them; otherwise the adapters would keep showing stale lists.
     */
    private List<NodeEntity> allNodes = new ArrayList<>();
    private List<NodeEntity> offlineNodes = new ArrayList<>();
    private List<NewNodeEntity> newNodes = new ArrayList<>();

    /**
     * At most one polling timer exists, because togglePolling cancels the old one before it
     * schedules another.
     */
    private Timer refreshTimer;
    /**
     * Set both when a node query is sent and when its reply arrives, so the delayed message 100
     * can tell whether an answer came in within 5 seconds.
     */
    private long lastRefreshTime;
    /**
     * Index of the selected page (0 all, 1 offline, 2 new); it starts at 0 and only updateTabState
     * changes it.
     */
    private int currentTab;

    private NodeListHandler handler;
    /**
     * Per-node timers keyed by node serial; while any entry exists, refreshNodes skips the
     * new-node query.
     */
    private Map<String, Timer> timers = new HashMap<>();

    /**
     * -1 means nothing has been uploaded yet, so the first call to uploadBindDevices always passes
     * its 10-second throttle.
     */
    private long lastUploadTime = -1;
    private ViewPager viewPager;
    /**
     * Set from the GetLanInfoV3 reply when either the LAN or the WLAN VLAN flag is on; onClick
     * reads it when it opens AddNetActivity.
     */
    private boolean vlanEnabled;

    /**
     * Makes loadingView appear only the first time polling starts; later starts refresh silently.
     */
    public boolean loaded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers for the MQTT replies delivered to Event; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        handler = new NodeListHandler(this);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Polling follows visibility: hiding the fragment stops the timer, and showing it starts
        // polling again with an immediate refresh.
        togglePolling(!hidden);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming restarts polling only when the host's currentIndex is 2, so the timer does not
        // run while another fragment of the host is in front.
        if (mainActivity != null && mainActivity.currentIndex == 2)
            togglePolling(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mainActivity != null && mainActivity.currentIndex == 2)
            togglePolling(false);
    }

    /**
     * Runs on the thread that created it (onCreate, the main thread), so list and view updates
     * made here are on the UI thread; what codes 1 to 3 mean for a node is left to
     * NewNodeAdapter.updateAddStatus.
     */
    static class NodeListHandler extends Handler {

        SoftReference<NodeListFragment> fragmentRef;

        NodeListHandler(NodeListFragment fragment) {
            // Held through a SoftReference, so a pending message does not keep the fragment alive
            // by itself; handleMessage drops the message when the reference is gone.
            fragmentRef = new SoftReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            NodeListFragment fragment = fragmentRef.get();
            if (fragment == null) return;

            if (msg.what == 1) {
                String nodeSn = (String) msg.obj;
                fragment.newNodeAdapter.updateAddStatus(nodeSn, 1);
                fragment.newNodeAdapter.notifyDataSetChanged();
            } else if (msg.what == 2) {
                String nodeSn = (String) msg.obj;
                // Codes 2 and 3 first drop the node's timer, so once the last one is gone
                // refreshNodes may query new nodes again.
                fragment.cancelTimer(nodeSn);
                fragment.newNodeAdapter.updateAddStatus(nodeSn, 2);
                fragment.newNodeAdapter.notifyDataSetChanged();
            } else if (msg.what == 3) {
                String nodeSn = (String) msg.obj;
                fragment.cancelTimer(nodeSn);
                fragment.newNodeAdapter.updateAddStatus(nodeSn, 3);
                // Code 3 does not redraw here; it queues code 4, which redraws and then re-queries
                // both node lists.
                sendEmptyMessage(4);
            } else if (msg.what == 4) {
                fragment.newNodeAdapter.notifyDataSetChanged();
                fragment.refreshNodes();
            } else if (msg.what == 100) {
                // No answer within 5 seconds: stop the refresh indicators
                if (System.currentTimeMillis() - fragment.lastRefreshTime >= 5000) {
                    if (fragment.allSwipeLayout.isRefreshing())
                        fragment.allSwipeLayout.setRefreshing(false);
                    if (fragment.offlineSwipeLayout.isRefreshing())
                        fragment.offlineSwipeLayout.setRefreshing(false);
                    if (fragment.newSwipeLayout.isRefreshing())
                        fragment.newSwipeLayout.setRefreshing(false);
                    fragment.loadingView.hide();
                }
            }
        }
    }

    /**
     * An existing-node query always goes out, while the new-node list is re-queried only when no
     * per-node timer is pending.
     */
    private void refreshNodes() {
        queryExistNodes();
        if (timers.isEmpty()) queryNewNodes();
    }

    /**
     * Sends one template item whose keys name the node fields with empty or zero values; the reply
     * comes back on "<AppId>/GetExistNode" and is parsed in Event.
     */
    private void queryExistNodes() {
        try {
            JSONObject object = new JSONObject();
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

            // The AppId is the same value Event puts in front of the reply topics, so only replies
            // for this app's id are matched.
            object.put("AppId", MeshStorage.getOrCreateUuid(getActivity()));
            object.put("Timeout", 0);
            object.put("ErrorCode", 0);
            object.put("Data", array);

            // Arms the 5-second timeout. Example: query at t=0 and no reply, so at t=5000 the
            // elapsed time is 5000 and the spinners stop; a reply at t=1000 resets the time, the
            // check sees 4000 and leaves them alone.
            lastRefreshTime = System.currentTimeMillis();
            if (handler != null) handler.sendEmptyMessageDelayed(100, 5000);

            MqttManager.getInstance().publish("/GetExistNode", object.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply arrives on "<AppId>/GetNewNodeSnList" and replaces the contents of newNodes.
     */
    private void queryNewNodes() {
        try {
            JSONObject object = new JSONObject();
            JSONArray array = new JSONArray();
            JSONObject item = new JSONObject();
            item.put("GetNewNode", "");
            array.put(item);

            object.put("AppId", MeshStorage.getOrCreateUuid(getActivity()));
            object.put("Timeout", 0);
            object.put("ErrorCode", 0);
            object.put("Data", array);
            MqttManager.getInstance().publish("/GetNewNodeSnList", object.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for each node's bind state; Event reads the "<AppId>/GetBindInfo" reply to decide which
     * devices to upload.
     */
    private void queryBindInfo() {
        try {
            JSONObject object = new JSONObject();
            JSONArray array = new JSONArray();
            JSONObject item = new JSONObject();
            item.put("NodeSn", "");
            item.put("AccountNum", "");
            item.put("AddTime", 0);
            item.put("Bind", 0);
            array.put(item);

            object.put("AppId", MeshStorage.getOrCreateUuid(getActivity()));
            object.put("Timeout", 0);
            object.put("ErrorCode", 0);
            object.put("Data", array);

            MqttManager.getInstance().publish("/GetBindInfo", object.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starting always replaces any running timer, so repeated starts (resume plus show, for
     * example) never stack timers. Stopping only cancels the timer; requests already sent are
     * still answered through Event.
     */
    private void togglePolling(boolean start) {
        if (start) {
            if (!loaded) {
                loaded = true;
                loadingView.show();
            }

            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }

            refreshTimer = new Timer();
            // Delay 0 with period 30000 means the first refresh runs right away on the timer's
            // thread and then every 30 seconds until cancelled.
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    refreshNodes();
                }
            }, 0, 30000);
            // The bind-info query is sent once per start and is not part of the 30-second cycle.
            queryBindInfo();
            onPageShown();
        } else {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Clears queued messages, including a pending 5-second timeout, so none of them runs after
        // the fragment is destroyed.
        if (handler != null) handler.removeCallbacksAndMessages(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fra_node_list, container, false);
        initViews(inflater, view);
        return view;
    }

    private void initViews(LayoutInflater inflater, View view) {
        loadingView = (LoadingView) view.findViewById(R.id.loading);

        allTabText = (TextView) view.findViewById(R.id.fra_node_list_all);
        offlineTabText = (TextView) view.findViewById(R.id.fra_node_list_offline);
        newTabText = (TextView) view.findViewById(R.id.fra_node_list_new);

        allTabText.setOnClickListener(this);
        offlineTabText.setOnClickListener(this);
        newTabText.setOnClickListener(this);
        view.findViewById(R.id.fra_node_list_add).setOnClickListener(this);

        viewPager = (ViewPager) view.findViewById(R.id.fra_node_list_viewPager);
        List<View> pagers = new ArrayList<>();
        // All three pages are inflated here and handed to ViewPagerAdapter in the order all,
        // offline, new; the page positions 0 to 2 used elsewhere depend on this order.
        View pager1 = inflater.inflate(R.layout.pager_node_list, null);

        allSwipeLayout = (SwipeRefreshLayout) pager1.findViewById(R.id.pager_node_swipe);
        allSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull is ignored while another page's spinner is still running, so one refresh
                // at a time goes out; the ignored spinner is stopped later by the reply or by the
                // 5-second timeout.
                if (offlineSwipeLayout.isRefreshing())
                    return;
                if (newSwipeLayout.isRefreshing())
                    return;

                // Only a pull on the all-nodes page posts this flag before refreshing.
                EventBus.getDefault().post(new EnabledFlag(true));
                refreshNodes();
            }
        });

        allListView = (ListView) pager1.findViewById(R.id.pager_node_list);
        allAdapter = new NodeListAdapter(getActivity(), allNodes, 0);
        allListView.setAdapter(allAdapter);

        allListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards against a click that arrives after a reply has shrunk the list.
                if (allNodes.size() <= 0 || position >= allNodes.size()) return;
                Intent intent = new Intent(getActivity(), NodeDetailActivity.class);
                intent.putExtra("index", allNodes.get(position).getNodeSn());
                // "tag" is true when the whole mesh holds exactly one node, and "hour" carries
                // that node's uptime as received.
                intent.putExtra("tag", allNodes.size() == 1);
                intent.putExtra("hour", allNodes.get(position).getUptime());
                startActivity(intent);
            }
        });
        pagers.add(pager1);

        View pager2 = inflater.inflate(R.layout.pager_node_list, null);
        offlineListView = (ListView) pager2.findViewById(R.id.pager_node_list);

        offlineSwipeLayout = (SwipeRefreshLayout) pager2.findViewById(R.id.pager_node_swipe);
        offlineSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (allSwipeLayout.isRefreshing())
                    return;
                if (newSwipeLayout.isRefreshing())
                    return;

                refreshNodes();
            }
        });

        offlineAdapter = new NodeListAdapter(getActivity(), offlineNodes, 0);
        offlineListView.setAdapter(offlineAdapter);

        offlineListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (offlineNodes.size() <= 0 || position >= offlineNodes.size()) return;
                Intent intent = new Intent(getActivity(), NodeDetailActivity.class);
                intent.putExtra("index", offlineNodes.get(position).getNodeSn());
                // "tag" is taken from the full node list here too, not from the offline list, so
                // it reflects the mesh size.
                intent.putExtra("tag", allNodes.size() == 1);
                intent.putExtra("hour", offlineNodes.get(position).getUptime());
                startActivity(intent);
            }
        });

        pagers.add(pager2);

        View pager3 = inflater.inflate(R.layout.pager_node_list_new, null);
        newListView = (ListView) pager3.findViewById(R.id.pager_node_list);
        newSwipeLayout = (SwipeRefreshLayout) pager3.findViewById(R.id.pager_node_swipe2);
        newSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (allSwipeLayout.isRefreshing()) return;
                if (offlineSwipeLayout.isRefreshing()) return;
                refreshNodes();
            }
        });

        newNodeAdapter = new NewNodeAdapter(getActivity(), newNodes);
        newNodeAdapter.setOnAddClickListener(new NewNodeAdapter.OnNodeAddClickListener() {
            @Override
            public void onAddClick(int index) {
                Intent intent = new Intent(getActivity(), GuidePosActivity.class);
                intent.putExtra("index", 1);
                // The position comes from NewNodeAdapter and indexes newNodes directly; the node's
                // GetNewNode value goes to the guide screen with index 1.
                intent.putExtra("tag", newNodes.get(index).getGetNewNode());
                startActivity(intent);
            }
        });
        newListView.setAdapter(newNodeAdapter);
        pagers.add(pager3);

        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(pagers);
        viewPager.setAdapter(viewPagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // currentTab still holds the previous page here, because updateTabState runs after
                // this check. Page 1 sends no query, since the offline list comes from the same
                // GetExistNode reply as page 0.
                if (currentTab != position) {
                    if (position == 0) {
                        queryExistNodes();
                    } else if (position == 2) {
                        queryNewNodes();
                    }
                }
                updateTabState(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * No-op for an unknown serial; otherwise it cancels the timer and removes the entry, which can
     * make timers empty again.
     */
    private void cancelTimer(String nodeSn) {
        if (timers.containsKey(nodeSn)) {
            Timer timer = timers.get(nodeSn);
            if (timer != null)
                timer.cancel();
            timers.remove(nodeSn);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage message) {
        // Replies can arrive after the fragment is detached; getResources and the views are used
        // below, so those replies are dropped.
        if (!isAdded()) return;
        String topic = message.getTopic();
        if (topic.equals(MeshStorage.getOrCreateUuid(getActivity()) + "/GetExistNode")) {
            loadingView.hide();
            // Updating this makes the pending timeout message see less than 5 seconds and leave
            // the UI alone.
            lastRefreshTime = System.currentTimeMillis();
            if (allSwipeLayout.isRefreshing())
                allSwipeLayout.setRefreshing(false);
            if (offlineSwipeLayout.isRefreshing())
                offlineSwipeLayout.setRefreshing(false);
            if (newSwipeLayout.isRefreshing())
                newSwipeLayout.setRefreshing(false);

            try {
                JSONObject object = new JSONObject(message.getMessage());
                if (object.optInt("ErrorCode") == 0) {
                    com.google.gson.Gson jsonParser = new com.google.gson.Gson();
                    // Both lists are cleared only on ErrorCode 0, so an error reply keeps the
                    // previous lists while the titles are redrawn with their old counts.
                    allNodes.clear();
                    offlineNodes.clear();
                    JSONArray array = object.optJSONArray("Data");
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            NodeEntity item = jsonParser.fromJson(array.optString(i), NodeEntity.class);
                            allNodes.add(item);
                            // Offline nodes added less than 120 seconds ago are not listed as offline
                            if (item.getOnLine() == 0 && System.currentTimeMillis() / 1000 - item.getAddTime() < 120)
                                continue;
                            if (item.getOnLine() == 0)
                                offlineNodes.add(item);
                        }
                    }
                    // The node with the "mpp" role is listed first
                    Collections.sort(allNodes, new Comparator() {
                        @Override
                        public int compare(Object o, Object t1) {
                            // Nodes with role "mpp" compare as smaller than any other; all other
                            // pairs compare equal, and because Collections.sort is stable they
                            // keep the order in which they arrived.
                            return "mpp".equals(((NodeEntity) o).getRole()) ? -1 :
                                    "mpp".equals(((NodeEntity) t1).getRole()) ? 1 : 0;
                        }
                    });

                    Collections.sort(offlineNodes, new Comparator() {
                        @Override
                        public int compare(Object o, Object t1) {
                            return "mpp".equals(((NodeEntity) o).getRole()) ? -1 :
                                    "mpp".equals(((NodeEntity) t1).getRole()) ? 1 : 0;
                        }
                    });
                }

                allAdapter.notifyDataSetChanged();
                offlineAdapter.notifyDataSetChanged();

                // Tab titles are built from format strings that take the list size, so each tab
                // label shows its current count.
                String title1 = String.format(getResources().getString(R.string.fra_node_title1), allNodes.size());
                allTabText.setText(title1);

                String title2 = String.format(getResources().getString(R.string.fra_node_title2), offlineNodes.size());
                offlineTabText.setText(title2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (topic.equals(MeshStorage.getOrCreateUuid(getActivity()) + "/GetNewNodeSnList")) {
            loadingView.hide();
            // Cleared before parsing, so a failed parse or a non-zero ErrorCode leaves the
            // new-node tab empty with a count of 0, while the catch block still redraws it.
            newNodes.clear();
            try {
                JSONObject object = new JSONObject(message.getMessage());
                if (object.optInt("ErrorCode") == 0) {
                    JSONArray array = object.optJSONArray("Data");
                    com.google.gson.Gson jsonParser = new com.google.gson.Gson();
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            NewNodeEntity item = jsonParser.fromJson(array.optString(i), NewNodeEntity.class);
                            newNodes.add(item);
                        }
                    }
                }
                newNodeAdapter.notifyDataSetChanged();
                String title3 = String.format(getResources().getString(R.string.fra_node_title3), newNodes.size());
                newTabText.setText(title3);
            } catch (JSONException e) {
                newNodeAdapter.notifyDataSetChanged();
                String title3 = String.format(getResources().getString(R.string.fra_node_title3), newNodes.size());
                newTabText.setText(title3);
                e.printStackTrace();
            }
        } else if (topic.equals(MeshStorage.getOrCreateUuid(getActivity()) + "/GetBindInfo")) {
            try {
                JSONObject object = new JSONObject(message.getMessage());
                if (object.optInt("ErrorCode") == 0) {
                    JSONArray array = object.optJSONArray("Data");
                    if (array != null) {
                        JSONArray devices = new JSONArray();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject item = array.optJSONObject(i);
                            // Only entries with Bind 0, a non-empty serial and account, a positive
                            // AddTime and an account equal to MeshApplication.currentSsidText are
                            // collected for upload.
                            if (item.optInt("Bind") != 0) continue;
                            String nodeSn = item.optString("NodeSn");
                            String account = item.optString("AccountNum");
                            long addTime = item.optLong("AddTime");

                            if (TextUtils.isEmpty(nodeSn) || TextUtils.isEmpty(account) || addTime <= 0)
                                continue;

                            if (!account.equals(MeshApplication.currentSsidText)) continue;

                            JSONObject device = new JSONObject();
                            device.put("deviceSn", nodeSn);
                            // The upload carries the node's AddTime unchanged as "timestamp".
                            device.put("timestamp", addTime);
                            devices.put(device);
                        }

                        // Nothing is uploaded when no entry passes the filters.
                        if (devices.length() > 0)
                            uploadBindDevices(devices);
                    }
                }
                // Redraws the new-node tab and its count after every bind-info reply, whatever it
                // contained.
                newNodeAdapter.notifyDataSetChanged();
                String title3 = String.format(getResources().getString(R.string.fra_node_title3), newNodes.size());
                newTabText.setText(title3);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (topic.equals(MeshStorage.getOrCreateUuid(getContext()) + "/GetLanInfoV3")) {
            try {
                JSONObject object = new JSONObject(message.getMessage());
                if (object.optInt("ErrorCode") == 0) {
                    JSONArray array = object.optJSONArray("Data");
                    if (array.length() >= 3) {
                        // Entry 2 carries the LAN VLAN flag and entry 3 the WLAN VLAN flag; either
                        // one being 1 turns vlanEnabled on.
                        JSONObject lanObject = array.optJSONObject(2);
                        boolean vlanEnabled = false;
                        if (lanObject != null)
                            vlanEnabled = lanObject.optInt("VlanEnable") == 1;
                        JSONObject wlanObject = array.optJSONObject(3);
                        boolean wlanEnabled = false;
                        if (wlanObject != null)
                            wlanEnabled = wlanObject.optInt("WlanVlanEnable") == 1;

                        this.vlanEnabled = vlanEnabled || wlanEnabled;
                    }
                } else {
                    // A non-zero ErrorCode releases the loading view, and vlanEnabled keeps its
                    // previous value.
                    loadingView.release();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Throttled to one upload per 10 seconds; devices that arrive inside that window are dropped,
     * not queued. Example: upload at t=0, next call at t=4000 gives 4000 <= 10000 and returns; a
     * call at t=12000 goes through.
     */
    private void uploadBindDevices(JSONArray devices) {
        long time = System.currentTimeMillis() - lastUploadTime;
        if (time <= 10 * 1000) return;

        lastUploadTime = System.currentTimeMillis();

        JSONObject object = new JSONObject();
        try {
            object.put("meshId", MeshApplication.getCurrentMeshId());
            object.put("deviceSns", devices);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sends the mesh id and the collected device list through ApiClient; the result is not
        // read here.
        ApiClient.getInstance().bindDevices(object.toString(), true, false);
    }

    private void updateTabState(int position) {
        // Returns early when the page has not changed; since currentTab starts at 0, the first
        // selection of page 0 changes nothing here.
        if (currentTab == position) return;

        currentTab = position;
        // Each tab uses its own left, center or right shape: the selected tab gets the focus shape
        // with white text, and the others get the unfocus shape with blue text.
        allTabText.setBackgroundResource(currentTab == 0 ?
                R.drawable.shape_flow_left_focus :
                R.drawable.shape_flow_left_unfocus);

        allTabText.setTextColor(currentTab == 0 ?
                Color.WHITE :
                Color.parseColor("#007AFF"));

        offlineTabText.setBackgroundResource(currentTab == 1 ?
                R.drawable.shape_flow_center_focus :
                R.drawable.shape_flow_center_unfocus);

        offlineTabText.setTextColor(currentTab == 1 ?
                Color.WHITE :
                Color.parseColor("#007AFF"));

        newTabText.setBackgroundResource(currentTab == 2 ?
                R.drawable.shape_flow_right_focus :
                R.drawable.shape_flow_right_unfocus);

        newTabText.setTextColor(currentTab != 2 ?
                Color.parseColor("#007AFF") :
                Color.WHITE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fra_node_list_all:
                // The tab labels only move the pager; the query and the tab styling then happen in
                // onPageSelected.
                viewPager.setCurrentItem(0);
                break;
            case R.id.fra_node_list_offline:
                viewPager.setCurrentItem(1);
                break;
            case R.id.fra_node_list_new:
                viewPager.setCurrentItem(2);
                break;
            case R.id.fra_node_list_add:
                Intent intent = new Intent(getActivity(), AddNetActivity.class);
                // The "index" extra is added only when the app is in relay mode and the last
                // GetLanInfoV3 reply reported a VLAN enabled.
                if (MeshApplication.isRelayMode() && vlanEnabled)
                    intent.putExtra("index", 1);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    private void onPageShown() {
    }
}
