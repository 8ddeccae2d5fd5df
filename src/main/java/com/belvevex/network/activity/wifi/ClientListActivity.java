/*
 * Shows the router's client devices in an expandable list grouped into custom, unknown, remark and
 * blacklist groups, and keeps it fresh by polling over MQTT while the screen is resumed.
 * ActivityHandler drives two repeating chains: what 1 re-requests the group list every 30 seconds,
 * and what 2 asks for per-device info for the rows currently visible. Replies come back through
 * the EventBus Event methods on the main thread, which rebuild the adapter's groups or its rate
 * entries and schedule the next poll. The polling flag gates both chains, so onResume and onPause
 * must toggle it through updatePolling, and timeout messages 256 and 257 recover when a reply
 * never arrives.
 */
package com.belvevex.network.activity.wifi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import com.google.gson.Gson;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.activity.apps.ParentManageCreateActivity;
import com.belvevex.network.activity.apps.ParentManageSelectDeviceActivity;
import com.belvevex.network.adapter.device.DeviceExpandableAdapter;
import com.belvevex.network.dialog.SubmitDialog;
import com.belvevex.network.entity.app.DeviceEntity;
import com.belvevex.network.entity.wifi.DeviceEntity1;
import com.belvevex.network.event.TextHolder;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.LogUtils;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.util.ToastUtils;
import com.belvevex.network.view.LoadingView;
import com.belvevex.network.view.SwipeExpandableListView;
import com.taotronics.router.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientListActivity extends BaseActivity {

    private LoadingView loadingView;
    private View createView;
    private SwipeExpandableListView expandableListView;
    private DeviceExpandableAdapter adapter;
    private ActivityHandler handler;
    /**
     * Group index whose edit button was tapped; openSelectDeviceActivity reads it, so it must be
     * set before that call.
     */
    private int selectedGroupPosition;
    /**
     * Becomes true on the first group-list request and is not reset anywhere in this class, so
     * later resumes take the delayed-restart branch of updatePolling.
     */
    public boolean groupListRequested;
    /**
     * Checked by the handler before each poll, so messages still queued after a pause do no work.
     */
    private boolean polling;
    /**
     * Reused buffer of per-device info; each successful GetMulDevInfo reply clears and refills it
     * before handing it to the adapter.
     */
    private List<DeviceEntity> devices = new ArrayList<>();
    Gson jsonParser = new Gson();
    /**
     * Cleared after the first parsed group list, so the auto-expand rule runs at most once per
     * screen instance.
     */
    private boolean firstExpand = true;
    /**
     * Lets the first group-list reply through even when its ErrorCode is non-zero; later replies
     * need ErrorCode 0.
     */
    private boolean initialLoad = true;
    private boolean restoreExpansion = false;
    private SubmitDialog loadingDialog;


    @Override
    protected int getLayoutId() {
        return  R.layout.fra_device;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler must exist before onResume, because updatePolling posts to it at once.
        handler = new ActivityHandler(this);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        updatePolling(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        updatePolling(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping all queued messages stops both polling chains and any pending delete
        // confirmation from reaching a destroyed screen.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    private void initViews() {
        loadingView = (LoadingView) findViewById(R.id.loading);
        findViewById(R.id.fra_device_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }
        });
        createView = findViewById(R.id.fra_device_create);
        createView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ClientListActivity.this, ParentManageCreateActivity.class);
                intent.putExtra("index", 7);
                startActivity(intent);
            }
        });
        expandableListView = (SwipeExpandableListView) findViewById(R.id.expandable_listview);
        expandableListView.setAdapter(adapter);
        // The adapter starts with empty group and child lists; parseDeviceGroups fills it once the
        // first reply arrives.
        List<List<DeviceEntity>> childs = new ArrayList<List<DeviceEntity>>();
        List<DeviceEntity1> groups = new ArrayList<DeviceEntity1>();
        adapter = new DeviceExpandableAdapter(ClientListActivity.this, groups, childs);
        adapter.setGroupListener(new DeviceExpandableAdapter.OnGroupEditListener() {
            @Override
            public void onGroupEditClick(int groupPosition) {
                selectedGroupPosition = groupPosition;
                openSelectDeviceActivity();
            }
        });
        adapter.setChildListener(new DeviceExpandableAdapter.OnChildDeleteListener() {
            @Override
            public void onChildDeleteClick(int groupPosition, int childPosition) {
                deleteBlacklistDevice(groupPosition, childPosition);
            }
        });
        adapter.setChooseListener(new DeviceExpandableAdapter.ChooseListener() {

        });
        expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Copies the expanded state of every index up to the list's row count into the
                // adapter's map, so the adapter can keep expansion across data refreshes.
                for (int i = 0; i < expandableListView.getCount(); i++) {
                    adapter.expandedStates.put(i, expandableListView.isGroupExpanded(i));
                }
            }
        });
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                if (adapter == null) {
                    return false;
                }

                DeviceEntity deviceEntity = (DeviceEntity) adapter.getChild(groupPosition, childPosition);
                // Group type 1 is the blacklist, whose members only show a hint; returning false
                // leaves the click unhandled.
                if (deviceEntity.getGroupType() == 1) {
                    ToastUtils.showToast(ClientListActivity.this,getResources().getString(R.string.blacksheet_hint));
                    return false;
                }
                Intent intent = new Intent(ClientListActivity.this, DeviceDetailActivity.class);
                // The MAC goes under "index" and the whole entity under "tag" for the detail
                // screen.
                intent.putExtra("index", deviceEntity.getMac());
                intent.putExtra("tag", deviceEntity);
                startActivity(intent);
                return true;
            }
        });
        expandableListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }


            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

            }
        });
        expandableListView.setAdapter(adapter);

    }

    private void updatePolling(boolean flag) {
        // On start, a screen that has never requested groups asks right away (with loading view
        // and repeat) and polls device info immediately; otherwise both chains restart after one
        // second. On stop, every polling and timeout message is removed.
        this.polling = flag;
        if (polling) {
            if (!groupListRequested) {
                requestDeviceGroups(true, true);
                handler.sendEmptyMessage(2);
            } else {
                handler.sendEmptyMessageDelayed(1, 1000);
                handler.sendEmptyMessageDelayed(2, 1000);
            }
        } else {
            handler.removeMessages(1);
            handler.removeMessages(2);
            handler.removeMessages(256);
            handler.removeMessages(257);
            // If a delete confirmation is still queued, its dialog is dismissed here, because
            // removing the message below means the handler would never close it.
            if (handler.hasMessages(0x100002)) {
                hideLoading();
            }
            handler.removeMessages(0x100002);
        }
    }
    private void requestDeviceGroups(boolean restore, boolean repeat) {
        // repeat schedules the next what 1 message, and the handler's what 1 calls back here with
        // repeat true, so one call starts a 30-second loop.
        if (repeat) {
            handler.sendEmptyMessageDelayed(1, 30000);
        }
        // restore only takes effect on the very first request; the flag set here blocks the
        // loading view and timeout from appearing on later refreshes.
        if (restore && !groupListRequested) {
            startTimeout("/GetDevListGroup");
            groupListRequested = true;
            loadingView.show();
        }
        try {
            JSONObject root = new JSONObject();
            JSONArray data = new JSONArray();
            JSONObject groupObject = new JSONObject();
            // The request names group type 0 with empty id and name and one empty device object,
            // asking for every group at once.
            groupObject.put("GroupId", "");
            groupObject.put("GroupName","");
            groupObject.put("GroupType", 0);  // 0: 所有组   1: 黑名单组   2: 备注组   3: 自定义组   4: 未知组
            JSONArray devices = new JSONArray();
            JSONObject deviceObject = new JSONObject();
            devices.put(deviceObject);
            groupObject.put("Devices", devices);
            data.put(groupObject);
            root.put("AppId", MeshStorage.getOrCreateUuid(this));
            root.put("Timeout", 0);
            root.put("ErrorCode", 0);
            root.put("Data", data);
            // If no reply arrives within 5 seconds, what 256 hides the loading view; a reply hides
            // it earlier in Event.
            handler.sendEmptyMessageDelayed(256, 5000);
            MqttManager.getInstance().publishRemote("/GetDevListGroup", root.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void requestDeviceFlow() {
        // Only devices in the visible row range are asked about, which bounds each request's size
        // to what is on screen.
        int startVisible = expandableListView.getFirstVisiblePosition();
        int endVisible = expandableListView.getLastVisiblePosition();
        JSONArray macs = adapter.getMacsInRange(startVisible, endVisible);
        if (macs == null || macs.length() == 0) {
            // With no MACs on screen the chain just waits 2 seconds and tries again, keeping what
            // 2 alive without a request.
            handler.sendEmptyMessageDelayed(2, 2000);
        } else {
            LogUtils.warn("getDeviceFlow:" + macs.toString());
            try {
                JSONObject root = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("MacList", macs);
                root.put("AppId", MeshStorage.getOrCreateUuid(this));
                root.put("Timeout", 0);
                root.put("ErrorCode", 0);
                root.put("Data", data);
                // What 257 acts as a 5-second timeout that re-sends what 2 at once; a reply
                // removes it (0x101 equals 257) before it fires.
                handler.sendEmptyMessageDelayed(257, 5000);
                MqttManager.getInstance().publishRemote("/GetMulDevInfo", root.toString().getBytes(), true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage message) {
        // Reply topics are prefixed with this app's UUID, the same one sent as AppId, so replies
        // to other clients are ignored.
        if (message.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetDevListGroup")) {
            pendingRequests.remove("/GetDevListGroup");
            loadingView.hide();
            parseDeviceGroups(message.getMessage());
        } else if (message.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetMulDevInfo")) {
            // Each device-info reply cancels the pending timeout and any queued poll, then
            // schedules exactly one poll 2 seconds later, so replies cannot stack parallel chains.
            handler.removeMessages(0x101);
            handler.removeMessages(2);
            handler.sendEmptyMessageDelayed(2, 2000);
            JSONObject object = null;
            try {
                Gson jsonParser = new Gson();
                object = new JSONObject(message.getMessage());
                int errorCode = object.optInt("ErrorCode");
                JSONArray jsonArray = object.optJSONArray("Data");
                // A non-zero ErrorCode or missing Data leaves the previous rate entries on screen
                // unchanged.
                if (errorCode == 0 && jsonArray != null) {
                    devices.clear();
                    for (int k = 0; k < jsonArray.length(); k++) {
                        // A Refresh flag of 1 on the first entry triggers a one-off group-list
                        // reload; passing false for repeat avoids starting a second 30-second
                        // loop.
                        if (k == 0 && 1 == jsonArray.optJSONObject(k).optInt("Refresh")) {
                            requestDeviceGroups(false, false);
                        }
                        devices.add(jsonParser.fromJson(jsonArray.optString(k), DeviceEntity.class));
                    }
                    adapter.setRateEntities(devices);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(TextHolder holder) {
        if (TextUtils.isEmpty(holder.text)) {
            // An empty text hides the create button only once there are at least 31 groups; any
            // non-empty text hides it outright. Neither branch shows it again.
            if (adapter != null && adapter.countDeviceGroups() >= 31) {
                createView.setVisibility(View.GONE);
            }
        } else {
            createView.setVisibility(View.GONE);
        }
    }

        private void parseDeviceGroups(String response) {
        // An empty reply is dropped and the list keeps its old content.
        if (TextUtils.isEmpty(response)) {
            return;
        }
        try {
            JSONObject root = new JSONObject(response);
            // The three fixed groups below are created on every parse, so they appear with their
            // names even when the reply carries no entry of their type.
            if (initialLoad || root.optInt("ErrorCode") == 0) {
                JSONArray data = root.optJSONArray("Data");

                // 未知组
                DeviceEntity1 degagroup = new  DeviceEntity1();
                degagroup.setGroupName(getResources().getString(R.string.no_group_shell));
                degagroup.setGroupType(4);
                List<DeviceEntity> degadevices = new ArrayList<DeviceEntity>();

                // 备注组
                DeviceEntity1 belongGroup2 = new  DeviceEntity1();
                belongGroup2.setGroupName(getResources().getString(R.string.app_tag1_s4));
                belongGroup2.setGroupType(2);
                List<DeviceEntity> belongDevices1 = new ArrayList<DeviceEntity>();
                // 黑名单
                DeviceEntity1 belongGroup3 = new  DeviceEntity1();
                belongGroup3.setGroupName(getResources().getString(R.string.blacksheet));
                belongGroup3.setGroupType(1);
                List<DeviceEntity> belongDevices2 = new ArrayList<DeviceEntity>();
                if (data != null) {
                    List<DeviceEntity1> groupEntities = new ArrayList<DeviceEntity1>();
                    List<List<DeviceEntity>> devices = new ArrayList<List<DeviceEntity>>();
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject dObject = data.optJSONObject(i);
                        String groupId = dObject.optString("GroupId");      // GroupID
                        String groupName = dObject.optString("GroupName");  // GroupName
                        int groupType = dObject.optInt("GroupType");        // 组类型
                        // Only type 3 entries get their own group object; for types 1, 2 and 4 the
                        // devices go into the shared fixed group lists, and for any other type
                        // they are parsed and counted but not shown.
                        DeviceEntity1 belongGroup = null; // 自定义组
                        List<DeviceEntity> belongDevices = null;
                        if (groupType == 3) {
                            belongGroup = new  DeviceEntity1();
                            belongGroup.setGroupName(groupName);
                            belongGroup.setGroupType(3);
                            belongDevices = new ArrayList<DeviceEntity>();
                        }
                        JSONArray rateArray = dObject.optJSONArray("Devices");
                        // 组在线总数
                        int onlineTotal = 0;
                        // onlineTotal counts devices with AliveOnline equal to 1 in this entry
                        // only; for example, 5 devices with 3 online give total 5 and online 3.
                        for (int j = 0; j < rateArray.length(); j++) {
                            DeviceEntity entity = jsonParser.fromJson(rateArray.optString(j), DeviceEntity.class);
                            if (entity.getAliveOnline() == 1) {
                                onlineTotal = onlineTotal + 1;
                            }
                            if (groupType == 1) {
                                belongDevices2.add(entity);
                            } else if (groupType == 2) {
                                belongDevices1.add(entity);
                            } else if (groupType == 3) {
                                belongDevices.add(entity);
                            }else if (groupType == 4) {
                                degadevices.add(entity);
                            }
                        }
                        // Totals use the list size after this entry was added, so repeated entries
                        // of one fixed type keep adding to the same list while online reflects
                        // only the latest entry.
                        if (groupType == 1) {
                            // 黑名单
                            belongGroup3.setTotal(belongDevices2.size());
                            belongGroup3.setOnline(onlineTotal);
                            belongGroup3.setGroupId(groupId);
                        } else if (groupType == 2) {
                            // 备注
                            belongGroup2.setTotal(belongDevices1.size());
                            belongGroup2.setOnline(onlineTotal);
                            belongGroup2.setGroupId(groupId);
                        } else if (groupType == 3) {
                            belongGroup.setTotal(belongDevices.size());
                            belongGroup.setOnline(onlineTotal);
                            belongGroup.setGroupId(groupId);
                            groupEntities.add(belongGroup);
                            devices.add(belongDevices);
                        } else if (groupType == 4) {
                              // 未知组
                            degagroup.setTotal(degadevices.size());
                            degagroup.setOnline(onlineTotal);
                            degagroup.setGroupId(groupId);
                        }
                    }
                    // 未知组、备注、黑名单三个固定排后
                    groupEntities.add(degagroup);    // 未知组
                    devices.add(degadevices);        // 列表
                    groupEntities.add(belongGroup2); // 备注
                    devices.add(belongDevices1);     // 列表
                    groupEntities.add(belongGroup3); // 黑名单
                    devices.add(belongDevices2);     // 列表
                    adapter.setData(groupEntities, devices);
                    // The create button is hidden once the adapter reports 32 or more groups and
                    // shown again below that.
                    createView.setVisibility(adapter.countDeviceGroups() >= 32 ? View.GONE : View.VISIBLE);
                    // When restoring, only the adapter's visitor group stays expanded and all
                    // others collapse, then the flag is cleared so this runs once.
                    if (restoreExpansion) {
                        int vistorPos = adapter.getVisitorGroupIndex();
                        for (int i = 0; i < expandableListView.getCount(); i++) {
                            if (vistorPos == i) {
                                expandableListView.expandGroup(i);
                            } else {
                                expandableListView.collapseGroup(i);
                            }
                        }
                        restoreExpansion = false;
                    } else if (firstExpand) {
                        firstExpand = false;
                        // On the first load everything expands only if there are fewer than 10
                        // devices in total; with 7 devices across 4 groups all open, with 12 they
                        // stay collapsed. Later refreshes leave the user's expansion alone.
                        if (adapter.getTotalChildCount() < 10) {
                            int groupCount = expandableListView.getCount();
                            for (int i = 0; i < groupCount; i++) {
                                expandableListView.expandGroup(i);
                            }
                        }
                    }
                    if (initialLoad) {
                        initialLoad = false;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    private void openSelectDeviceActivity() {
            Intent intent = new Intent(ClientListActivity.this, ParentManageSelectDeviceActivity.class);
            Bundle buddle = new Bundle();
            buddle.putString("index", "2");
            // Child names, MACs, the group name and the group key all come from the tapped group,
            // and the key is passed under the "hour" extra.
            buddle.putStringArray("tag", adapter.getChildNames(selectedGroupPosition));
            buddle.putStringArray("mac", adapter.getChildMacs(selectedGroupPosition));
            buddle.putString("nickname", adapter.getGroupName2(selectedGroupPosition));
            buddle.putString("hour", adapter.getGroupKey(selectedGroupPosition));
            intent.putExtras(buddle);
            startActivityForResult(intent, 0x11);
    }

    private void deleteBlacklistDevice(int groupPosition, int childPosition) {
        try {
            // The dialog stays up until the handler's what 0x100002 message or a pause dismisses
            // it.
            showLoading2();
            JSONObject root = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("Mac", adapter.getChildMac(groupPosition, childPosition));
            root.put("AppId", MeshStorage.getOrCreateUuid(this));
            root.put("Timeout", 0);
            root.put("ErrorCode", 0);
            // The timestamp is in whole seconds since the epoch.
            root.put("Timestamp", System.currentTimeMillis() / 1000);
            root.put("Data", data);
            Message msg = Message.obtain();
            msg.what = 0x100002;
            msg.obj = "/DelDevBlacklist";
            // Success is assumed after one second without waiting for a reply; the message carries
            // the topic as its object.
            handler.sendMessageDelayed(msg, 1000);
            // Unlike the polling requests, this goes through publish rather than publishRemote,
            // with false as the last argument.
            MqttManager.getInstance().publish("/DelDevBlacklist", root.toString().getBytes(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    private void showLoading2() {
        // The dialog is created lazily and reused for later deletes.
        if (loadingDialog == null) {
            loadingDialog =new SubmitDialog(this);
        }
        loadingDialog.show();
    }

    private void hideLoading() {
        // Checking isShowing lets this be called safely when no dialog was ever opened or it is
        // already closed.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
    /**
     * Holds the activity through a SoftReference so queued messages do not keep it alive; each
     * message does nothing once the reference is cleared.
     */
    static class ActivityHandler extends Handler {

        SoftReference<ClientListActivity> activityRef;

        ActivityHandler(ClientListActivity activity) {
            activityRef = new SoftReference<ClientListActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ClientListActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (msg.what == 1) {
                if (activity.polling) {
                    // Passing repeat true makes each what 1 schedule the next one 30 seconds
                    // later, as long as polling stays on.
                    activity.requestDeviceGroups(false, true);
                }
            } else if (msg.what == 2) {
                if (activity.polling) {
                    activity.requestDeviceFlow();
                }
            } else if (msg.what == 256) {
                activity.loadingView.hide();
            } else if (msg.what == 257) {
                // A device-info timeout retries right away by re-entering the what 2 path.
                sendEmptyMessage(2);
            } else if (msg.what == 0x100002) {
                ToastUtils.showToast(activity,activity.getResources().getString(R.string.submit_success));
                activity.hideLoading();
                // Stopping and restarting polling clears every queued message and, since groups
                // were already requested, schedules a group-list and device-info refresh one
                // second later so the deleted device disappears.
                activity.updatePolling(false);
                activity.updatePolling(true);
            }
        }
    }


}
