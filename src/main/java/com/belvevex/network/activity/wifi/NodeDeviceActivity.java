/*
 * Lists the devices attached to one mesh node and keeps the list fresh by polling over MQTT.
 * onCreate reads the node serial from the intent and builds the list, then onLoadingFinished
 * starts two loops: the node's device list, re-requested every 30 s by handler message 1, and
 * details for the currently visible MACs, every 2 s by message 2. Replies arrive as MqttMessage
 * events on the main thread. The list reply refills deviceList, and the detail reply goes to the
 * adapter through setRateEntities. While the list scrolls, both loops skip their request and just
 * rearm.
 */
package com.belvevex.network.activity.wifi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.adapter.device.DeviceAdapter;
import com.belvevex.network.entity.app.DeviceEntity;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.view.LoadingView;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NodeDeviceActivity extends BaseActivity {

    private ListView listView;
    private String nodeSn;
    private DeviceAdapter adapter;
    /**
     * The same object is handed to the adapter, and list replies clear and refill it in place
     * before notifyDataSetChanged.
     */
    private List<DeviceEntity> deviceList = new ArrayList<>();
    private List<DeviceEntity> detailList = new ArrayList<>();
    private Gson jsonConverter = new Gson();
    private RefreshHandler refreshHandler;
    /**
     * Set by the scroll listener and read by RefreshHandler to postpone requests while the user is
     * scrolling.
     */
    private boolean isScrolling;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_node_device;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onLoadingFinished, because both request methods post delayed messages
        // to it.
        refreshHandler = new RefreshHandler(this);

        nodeSn = getIntent().getStringExtra("index");
        initViews();
        onLoadingFinished();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (refreshHandler != null) {
            // Dropping pending messages 1 and 2 ends both polling loops, since each loop only
            // continues by reposting.
            refreshHandler.removeCallbacksAndMessages(null);
            refreshHandler = null;
        }
    }

    private void initViews() {

        titleView = (TitleView) findViewById(R.id.titleView);
        loadingView = (LoadingView) findViewById(R.id.loading);
        listView = (ListView) findViewById(R.id.activity_base_choose_listview);

        String nickName = getIntent().getStringExtra("nickname");
        String title1 = String.format(getResources().getString(R.string.device_list1), nickName);
        titleView.setTitle(title1);
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {

            @Override
            public void onLeftClicked() {
                NodeDeviceActivity.this.finish();
            }
        });
        TextView title2 = (TextView) findViewById(R.id.activity_base_choose_title);
        title2.setText(getResources().getString(R.string.device_list2));

        adapter = new DeviceAdapter(this, deviceList);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // AbsListView's idle state is 0, so touch scrolling and flinging both count as
                // scrolling.
                isScrolling = !(scrollState == 0);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores positions outside deviceList, so a click can't index past the current
                // data.
                if (deviceList.size() > 0 && position < deviceList.size()) {
                    Intent intent = new Intent(NodeDeviceActivity.this,
                            DeviceDetailActivity.class);
                    intent.putExtra("index", deviceList.get(position).getMac());
                    // The detail screen receives the entity itself plus its MAC as "index".
                    intent.putExtra("tag", (Serializable) deviceList.get(position));
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onLoadingFinished() {
        // Hidden again by the first list reply in Event.
        loadingView.show();

        requestNodeDevices();
        requestMacDetails();
    }

    /**
     * 获取节点信息
     */
    private void requestNodeDevices() {

        // Armed before the request is built, so the 30 s loop continues even if JSON building
        // fails or no reply ever comes.
        refreshHandler.sendEmptyMessageDelayed(1, 30000);
        try {
            JSONObject reqeuest = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("Sn", nodeSn);

            // The per-install UUID also prefixes the reply topic that Event matches against.
            reqeuest.put("AppId", MeshStorage.getOrCreateUuid(this));
            reqeuest.put("Timeout", 0);
            reqeuest.put("ErrorCode", 0);
            reqeuest.put("Data", data);

            MqttManager.getInstance().publishRemote("/GetNodeDevListInfo", reqeuest.toString().getBytes(), true);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取设备详情
     */
    private void requestMacDetails() {
        // Armed before the empty check, so the 2 s loop keeps running even while no MACs are
        // visible, e.g. before the first list reply.
        refreshHandler.sendEmptyMessageDelayed(2, 2 * 1000);
        // Only rows on screen are queried; with first 3 and last 9 the adapter is asked for up to
        // 7 MACs.
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();

        JSONArray macs = adapter.getMacsInRange(first, last);
        if (macs == null || macs.length() == 0) {
            return;
        }
        try {

            JSONObject request = new JSONObject();
            JSONObject payload = new JSONObject();

            payload.put("MacList", macs);
            request.put("AppId", MeshStorage.getOrCreateUuid(this));
            request.put("Timeout", 0);
            request.put("ErrorCode", 0);
            request.put("Data", payload);

            MqttManager.getInstance().publishRemote("/GetMulDevInfo", request.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage event) {

        // Replies are matched by the UUID prefix plus suffix, and any other topic is ignored.
        if (event.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetNodeDevListInfo")) {

            // Hidden on any list reply, even one that fails to parse.
            loadingView.hide();
            JSONObject response;
            try {
                response = new JSONObject(event.getMessage());
                JSONArray items = response.optJSONArray("Data");
                // A missing Data field keeps the previous list, while an empty array clears it.
                if (items != null) {
                    deviceList.clear();
                    for (int i = 0; i < items.length(); i++) {
                        DeviceEntity device = jsonConverter.fromJson(items.optString(i), DeviceEntity.class);
                        deviceList.add(device);
                    }
                    adapter.notifyDataSetChanged();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (event.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetMulDevInfo")) {

            try {
                Gson jsonConverter = new Gson();
                JSONObject jsonTotal = new JSONObject(event.getMessage());
                // Unlike the list reply, detail replies are used only when ErrorCode is 0; optInt
                // also yields 0 when the field is absent.
                int nErrCode = jsonTotal.optInt("ErrorCode");
                JSONArray jsonList = jsonTotal.optJSONArray("Data");
                if (nErrCode == 0 && jsonList != null) {
                    // The same detailList object is refilled and passed to the adapter on each
                    // reply.
                    detailList.clear();
                    for (int i = 0; i < jsonList.length(); ++i) {
                        DeviceEntity device = jsonConverter.fromJson(
                                jsonList.optString(i), DeviceEntity.class);
                        detailList.add(device);
                    }

                    adapter.setRateEntities(detailList);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    static class RefreshHandler extends Handler {

        /**
         * Soft reference, so queued messages don't hold the activity strongly; a cleared reference
         * silently stops the loops.
         */
        SoftReference<NodeDeviceActivity> activityRef;

        RefreshHandler(NodeDeviceActivity activity) {
            activityRef = new SoftReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            NodeDeviceActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // When not scrolling, the request method rearms its own message. When scrolling, the
            // handler reposts with the same delay, so each loop keeps going either way.
            if (msg.what == 1) {
                if (!activity.isScrolling) {
                    activity.requestNodeDevices();
                } else {
                    sendEmptyMessageDelayed(1, 30000);
                }
            } else if (msg.what == 2) {
                if (!activity.isScrolling) {
                    activity.requestMacDetails();
                } else {
                    sendEmptyMessageDelayed(2, 2000);
                }
            }
        }
    }
}
