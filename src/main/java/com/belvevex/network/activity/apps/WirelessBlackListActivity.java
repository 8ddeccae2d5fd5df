/*
 * Shows the router's wireless blacklist and keeps it in sync with the device over MQTT. On
 * creation it publishes a /GetDevListGroup request, and the MQTT event handler fills two parallel
 * lists from groups whose GroupType is 1: deviceEntities for the adapter, and macList holding
 * their MACs. New entries come back from WirelessBlackListAddActivity through onActivityResult and
 * are published as /AddDevBlacklist, plus /SetDevNickName for hand entry. Removals come from the
 * adapter's click callback and publish /DelDevBlacklist. Both lists must always change together,
 * because macList is what the add screen receives to reject duplicates and enforce its size cap.
 */
package com.belvevex.network.activity.apps;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;

import com.google.gson.Gson;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.adapter.list.WirelessBlacklistAdapter;
import com.belvevex.network.entity.app.DeviceEntity;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.MeshStorage;
import com.taotronics.router.R;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * titleView, loadingView, pendingRequests and the timeout and loading helpers used below are
 * inherited from BaseActivity.
 */
public class WirelessBlackListActivity extends BaseActivity {

    private SwipeMenuRecyclerView deviceList;

    private WirelessBlacklistAdapter adapter;
    private Gson gson = new Gson();
    /**
     * MAC strings of the entries in deviceEntities, kept in step with that list and passed to the
     * add screen as the "tag" extra.
     */
    private ArrayList<String> macList = new ArrayList<>();
    /**
     * Backing list handed to the adapter by reference, so edits here only appear on screen after
     * refreshList.
     */
    private ArrayList<DeviceEntity> deviceEntities = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_static_ip_list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initViews must run first: onLoadingFinished uses loadingView, and the event handler's
        // refreshList needs the adapter created there.
        initViews();
        //向服务器请求黑名单数据
        onLoadingFinished();
    }

    private void initViews() {
        titleView = findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.activity_wireless_blacklist_title));
        titleView.setLeftClickedListener(() -> {
            finish();
        });

        loadingView = findViewById(R.id.loading);

        deviceList = findViewById(R.id.activity_static_ip_list_recycler);
        // Inflated with no parent and added as a RecyclerView header, so the two entry rows scroll
        // together with the list.
        View headerView = LayoutInflater.from(this).inflate(R.layout.activity_wireless_blacklist_header, null);

        //从手动输入MAC添加
        headerView.findViewById(R.id.activity_static_ip_list_handLy).setOnClickListener(this::openHandAdd);

        //从已链接的设备添加MAC到黑名单
        headerView.findViewById(R.id.activity_static_ip_list_deviceLy).setOnClickListener(this::openDeviceAdd);

        deviceList.addHeaderView(headerView);

        deviceList.setLayoutManager(new LinearLayoutManager(this));

        // The adapter holds deviceEntities itself; the picker screen builds the same adapter class
        // with 1 instead of 0.
        adapter = new WirelessBlacklistAdapter(0, this, deviceEntities);
        adapter.setClickListener(this::removeDevice);
        deviceList.setAdapter(adapter);
    }


    //手动添加MAC
    private void openHandAdd(View view) {
        Intent intent = new Intent(this, WirelessBlackListAddActivity.class);
        intent.putExtra("index", WirelessBlackListAddActivity.TASK_HAND_ADD);
        intent.putExtra("tag", macList);
        // Request code 17 marks hand entry; onActivityResult checks it to decide whether a
        // nickname must also be sent.
        startActivityForResult(intent, 17);
    }


    //从设备列表选择MAC添加到黑名单
    private void openDeviceAdd(View view) {
        Intent intent = new Intent(this, WirelessBlackListAddActivity.class);
        intent.putExtra("index", WirelessBlackListAddActivity.TASK_DEVICE_ADD);
        intent.putExtra("tag", macList);
        // Request code 34 marks a pick from connected devices; for it only the MAC is pushed to
        // the router.
        startActivityForResult(intent, 34);
    }


    /**
     * The position comes from the adapter's click callback and indexes deviceEntities directly.
     * The delete request is published before the local removal, and the local lists change without
     * waiting for any reply.
     */
    private void removeDevice(int position) {
        String mac = deviceEntities.get(position).getMac();
        sendDelBlacklist(mac);
        deviceEntities.remove(position);
        macList.remove(mac);
        refreshList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //从“添加设备”界面返回设备数据，加入到列表中
        if (resultCode == -1 && data != null) {
            if (requestCode == 17 || requestCode == 34) {
                DeviceEntity info = (DeviceEntity) data.getSerializableExtra("index");
                if (info != null && adapter != null) {
                    // Inserted at index 0 so the newest entry shows at the top, while its MAC is
                    // simply appended to macList.
                    deviceEntities.add(0, info);
                    macList.add(info.getMac());
                    refreshList();

                    // Published after the list is refreshed, so the row appears whether or not the
                    // router later accepts it.
                    sendAddBlacklist(info.getMac());
                    //手动添加时，同时设置设备名称
                    if (requestCode == 17) {
                        sendSetNickName(info.getMac(), info.getNickName());
                    }
                }
            }
        }
    }

    @Override
    protected void onLoadingFinished() {
        // Asks for all device groups: the payload carries one placeholder group with empty id and
        // name, GroupType 0 and a single empty device object. The reply is handled in Event.
        loadingView.show();
        try {
            JSONObject object = new JSONObject();
            JSONArray array = new JSONArray();

            JSONObject ssidObject = new JSONObject();
            ssidObject.put("GroupId", "");
            ssidObject.put("GroupName", "");
            ssidObject.put("GroupType", 0);

            JSONArray dataArray = new JSONArray();
            dataArray.put(new JSONObject());
            ssidObject.put("Devices", dataArray);
            array.put(ssidObject);

            object.put("AppId", MeshStorage.getOrCreateUuid(this));
            object.put("Timeout", 0);
            object.put("ErrorCode", 0);
            object.put("Data", array);

            // Registered under the same topic key that Event removes from pendingRequests when the
            // reply arrives.
            startTimeout("/GetDevListGroup");
            MqttManager.getInstance().publishRemote("/GetDevListGroup", object.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage message) {
        // Replies come on the request topic prefixed with this app's UUID, the same value sent as
        // AppId; every other topic is ignored.
        if (message.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetDevListGroup")) {
            pendingRequests.remove("/GetDevListGroup");
            loadingView.hide();
            try {
                JSONObject object = new JSONObject(message.getMessage());
                int code = object.optInt("ErrorCode");
                // A non-zero ErrorCode leaves the lists untouched, although the loading view has
                // already been hidden.
                if (code != 0) {
                    return;
                }
                JSONArray datas = object.optJSONArray("Data");
                if (datas != null) {
                    for (int i = 0; i < datas.length(); i++) {
                        JSONObject dataObj = datas.optJSONObject(i);
                        int groupType = dataObj.optInt("GroupType");
                        String groupId = dataObj.optString("GroupId");
                        String groupName = dataObj.optString("GroupName");
                        JSONArray devices = dataObj.optJSONArray("Devices");

                        // Only groups with GroupType 1 are read as blacklist entries; each
                        // device's JSON text is parsed by Gson, then the entity and its MAC are
                        // appended to the two lists.
                        if (devices != null && groupType == 1) {
                            for (int j = 0; j < devices.length(); j++) {
                                DeviceEntity entity = gson.fromJson(devices.optString(j), DeviceEntity.class);
                                deviceEntities.add(entity);
                                macList.add(entity.getMac());
                            }
                        }
                    }
                    refreshList();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The adapter holds deviceEntities itself, so a full notify is enough after any change to that
     * list.
     */
    private void refreshList() {
        adapter.notifyDataSetChanged();
    }

    private void sendAddBlacklist(String devMac) {
        try {
            JSONObject object = new JSONObject();
            JSONObject dataObj = new JSONObject();
            // The MAC is lowercased here, matching the lowercasing the add screen applies to
            // hand-entered MACs and to its duplicate check.
            dataObj.put("Mac", devMac.toLowerCase());

            object.put("AppId", MeshStorage.getOrCreateUuid(this));
            object.put("Timeout", 0);
            object.put("ErrorCode", 0);
            object.put("Timestamp", System.currentTimeMillis() / 1000);
            object.put("Data", dataObj);

            startSubmitWait("/AddDevBlacklist");
            MqttManager.getInstance().publish("/AddDevBlacklist", object.toString().getBytes(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sent only for hand-entered devices, right after the add request, pairing the MAC with the
     * name typed on the add screen.
     */
    private void sendSetNickName(String devMac, String sName) {
        try {
            showLoading();
            JSONObject object = new JSONObject();
            JSONObject dataObj = new JSONObject();
            dataObj.put("Mac", devMac);
            dataObj.put("Name", sName);

            object.put("AppId", MeshStorage.getOrCreateUuid(this));
            object.put("Timeout", 0);
            object.put("ErrorCode", 0);
            object.put("Timestamp", System.currentTimeMillis() / 1000);
            object.put("Data", dataObj);

            startSubmitWait("/SetDevNickName");
            MqttManager.getInstance().publish("/SetDevNickName", object.toString().getBytes(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counterpart of sendAddBlacklist for removeDevice; the MAC is sent exactly as stored in the
     * entity.
     */
    private void sendDelBlacklist(String devMac) {
        try {
            JSONObject object = new JSONObject();
            JSONObject dataObj = new JSONObject();
            dataObj.put("Mac", devMac);

            object.put("AppId", MeshStorage.getOrCreateUuid(this));
            object.put("Timeout", 0);
            object.put("ErrorCode", 0);
            object.put("Timestamp", System.currentTimeMillis() / 1000);
            object.put("Data", dataObj);

            startSubmitWait("/DelDevBlacklist");
            MqttManager.getInstance().publish("/DelDevBlacklist", object.toString().getBytes(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
