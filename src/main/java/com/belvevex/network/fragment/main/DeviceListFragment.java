/*
 * Shows the router's devices in an expandable list of groups and keeps it updated over MQTT while
 * the fragment is visible. setPolling starts or stops two loops driven by RefreshHandler messages:
 * a group-list request every 30 seconds, and a device info request for the rows on screen that is
 * re-sent 2 seconds after each reply or at once after a 5-second timeout. Replies arrive as
 * EventBus MqttMessage events on the main thread. Event passes group replies to handleGroupList,
 * which rebuilds the adapter's groups, and hands device replies straight to the adapter. Removing
 * a blacklisted device publishes a request and restarts polling one second later.
 */
package com.belvevex.network.fragment.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import com.google.gson.Gson;
import com.belvevex.network.activity.apps.ParentManageCreateActivity;
import com.belvevex.network.activity.apps.ParentManageSelectDeviceActivity;
import com.belvevex.network.activity.wifi.DeviceDetailActivity;
import com.belvevex.network.adapter.device.DeviceExpandableAdapter;
import com.belvevex.network.dialog.SubmitDialog;
import com.belvevex.network.event.TextHolder;
import com.belvevex.network.entity.app.DeviceEntity;
import com.belvevex.network.entity.wifi.DeviceEntity1;
import com.belvevex.network.fragment.BaseFragment;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * des	设备分组列表
 **/
public class DeviceListFragment extends BaseFragment {
    /**
     * True while the fragment is shown; messages 1 and 2 check it before sending, so clearing it
     * ends both loops at their next tick.
     */
    private boolean isPolling;
    /**
     * Set while a visible group request waits with the loading view shown, and cleared by the
     * group reply, the 256 timeout or setPolling(false). While it is set, setPolling(true) only
     * schedules messages instead of sending a second request.
     */
    public boolean isLoading;
    private RefreshHandler refreshHandler;
    private DeviceExpandableAdapter adapter;
    /**
     * Group position of the last edit click; openSelectDevice reads it to pick which group's
     * devices to pass on.
     */
    private int groupIndex;
    private View createButton;
    private SwipeExpandableListView listView;
    /**
     * Lets the expand-all rule in handleGroupList run only once, for the first group reply that
     * reaches that branch.
     */
    private boolean firstExpand = true;
    /**
     * Until one group reply with a Data array has been processed, replies with a nonzero ErrorCode
     * are still parsed; after that they are ignored and the shown list stays.
     */
    private boolean firstLoad = true;
    private LoadingView loadingView;
    /**
     * Time of the last device info request or reply, in epoch milliseconds.
     */
    private long lastDeviceTime;
    /**
     * Time of the last group list request or reply, in epoch milliseconds.
     */
    private long lastGroupTime;
    /**
     * Reused for each GetMulDevInfo reply: it is cleared and refilled before being handed to the
     * adapter.
     */
    private List<DeviceEntity> deviceList = new ArrayList<DeviceEntity>();
    /**
     * Shared Gson that turns each device JSON object of a group reply into a DeviceEntity.
     */
    Gson jsonParser = new Gson();
    private SubmitDialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is created here, before any view or polling call uses it, and it lives until
        // onDestroy.
        refreshHandler = new RefreshHandler(this);
        // Registered for the whole fragment lifetime, so MQTT replies and TextHolder events arrive
        // even while the fragment is hidden; Event checks isAdded before touching views.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing the fragment starts polling and hiding it stops polling.
        setPolling(!hidden);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume and pause only toggle polling when tab index 3 is the current tab, so another
        // tab's lifecycle does not start requests for this hidden list.
        if (mainActivity != null && mainActivity.currentIndex == 3) {
            setPolling(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mainActivity != null && mainActivity.currentIndex == 3) {
            setPolling(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (refreshHandler != null) {
            // Drops every pending poll, timeout and delete confirmation, so none of them fires on
            // a destroyed fragment.
            refreshHandler.removeCallbacksAndMessages(null);
            refreshHandler = null;
        }
        EventBus.getDefault().unregister(this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fra_device, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        loadingView = view.findViewById(R.id.loading);
        createButton = view.findViewById(R.id.fra_device_create);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ParentManageCreateActivity.class);
                intent.putExtra("index", 7);
                startActivity(intent);
            }
        });
        listView = view.findViewById(R.id.expandable_listview);
        listView.setAdapter(adapter);

        // The adapter starts with empty lists; handleGroupList later replaces them through
        // setData.
        List<List<DeviceEntity>> childData = new ArrayList<>();
        List<DeviceEntity1> groupData = new ArrayList<>();
        adapter = new DeviceExpandableAdapter(getActivity(), groupData, childData);
        adapter.setGroupListener(new DeviceExpandableAdapter.OnGroupEditListener() {
            @Override
            public void onGroupEditClick(int groupPos) {
                // Stored before the picker opens because openSelectDevice reads the group from
                // this field.
                groupIndex = groupPos;
                openSelectDevice();
            }
        });
        adapter.setChildListener(new DeviceExpandableAdapter.OnChildDeleteListener() {
            @Override
            public void onChildDeleteClick(int groupPos, int childPos) {
                deleteBlacklistDevice(groupPos, childPos);
            }
        });

        adapter.setChooseListener(new DeviceExpandableAdapter.ChooseListener() {
        });

        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // 展开组时保存其展开状态
                for (int i = 0; i < listView.getCount(); i++) {
                    // Records, for each index from 0 to the list's count, whether the list reports
                    // that group as expanded, in the adapter's expandedStates map.
                    adapter.expandedStates.put(i, listView.isGroupExpanded(i));
                }
            }
        });
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPos, int childPos, long id) {
                if (adapter == null) {
                    return false;
                }
                DeviceEntity entity = (DeviceEntity) adapter.getChild(groupPos, childPos);
                // 黑名单中的设备不能查看详情
                if (entity.getGroupType() == 1) {
                    ToastUtils.showToast(getActivity(), getResources().getString(R.string.blacksheet_hint));
                    return false;
                }
                Intent intent = new Intent(getActivity(), DeviceDetailActivity.class);
                // The detail screen gets the MAC under "index" and the whole entity under "tag".
                intent.putExtra("index", entity.getMac());
                intent.putExtra("tag", entity);
                startActivity(intent);
                return true;
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            }
        });
        // All listeners above are set on the adapter before it is attached here.
        listView.setAdapter(adapter);
    }


    private void setPolling(boolean isEnable) {
        this.isPolling = isEnable;
        // When no request is in flight, a visible group request goes out now, which also schedules
        // the next one in 30 s, and a device request is queued at once; otherwise both start one
        // second later.
        if (isEnable) {
            if (!isLoading) {
                requestDeviceGroups(true, true);
                refreshHandler.sendEmptyMessage(2);
            } else {
                refreshHandler.sendEmptyMessageDelayed(1, 1000L);
                refreshHandler.sendEmptyMessageDelayed(2, 1000L);
            }
        } else {
            // Disabling removes every kind of timer, so neither loop nor any timeout fires
            // afterwards, and isLoading is reset.
            refreshHandler.removeMessages(1);
            refreshHandler.removeMessages(2);
            refreshHandler.removeMessages(256);
            isLoading = false;
            refreshHandler.removeMessages(257);
            // A pending delete confirmation means the submit dialog is still up, so the dialog is
            // closed here before that message is removed.
            if (refreshHandler.hasMessages(1048578)) {
                hideLoading();
            }
            refreshHandler.removeMessages(1048578);
        }
    }


    /**
     * When showLoading is true, the loading view is shown only if no request has already shown it.
     * When poll is true, the next group request is scheduled 30 s out, and this is how message 1
     * keeps the loop going.
     */
    private void requestDeviceGroups(boolean showLoading, boolean poll) {
        if (poll) {
            refreshHandler.sendEmptyMessageDelayed(1, 30000L);
        }
        if (showLoading && !isLoading) {
            isLoading = true;
            loadingView.show();
        }
        try {
            // The request body is one placeholder group with an empty id and name, type 0 and a
            // single empty device object, wrapped together with the app id.
            JSONObject mainObj = new JSONObject();
            JSONArray reqArray = new JSONArray();
            JSONObject mqttObj = new JSONObject();
            mqttObj.put("GroupId", "");
            mqttObj.put("GroupName", "");
            mqttObj.put("GroupType", 0);
            JSONArray allObj = new JSONArray();
            JSONObject empObj = new JSONObject();
            allObj.put(empObj);
            mqttObj.put("Devices", allObj);
            reqArray.put(mqttObj);

            mainObj.put("AppId", MeshStorage.getOrCreateUuid(getActivity()));
            mainObj.put("Timeout", 0);
            mainObj.put("ErrorCode", 0);
            mainObj.put("Data", reqArray);

            lastGroupTime = System.currentTimeMillis();
            // If no reply arrives within 5 s, message 256 hides the loading view and clears
            // isLoading.
            refreshHandler.sendEmptyMessageDelayed(256, 5000L);
            MqttManager.getInstance().publishRemote("/GetDevListGroup", mainObj.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void requestVisibleDevices() {
        // Only MACs of the rows between the first and last visible positions are requested, so the
        // request size follows what is on screen.
        int firstVisible = listView.getFirstVisiblePosition();
        int lastVisible = listView.getLastVisiblePosition();
        JSONArray array = adapter.getMacsInRange(firstVisible, lastVisible);
        // With nothing visible to query, another try is made in 2 s and no empty list is
        // published.
        if (array == null || array.length() == 0) {
            refreshHandler.sendEmptyMessageDelayed(2, 2000L);
            return;
        }
        LogUtils.warn("getDeviceFlow:" + array.toString());
        try {
            JSONObject mainObj = new JSONObject();
            JSONObject dataObj = new JSONObject();
            dataObj.put("MacList", array);

            mainObj.put("AppId", MeshStorage.getOrCreateUuid(getActivity()));
            mainObj.put("Timeout", 0);
            mainObj.put("ErrorCode", 0);
            mainObj.put("Data", dataObj);

            lastDeviceTime = System.currentTimeMillis();
            // If no reply arrives within 5 s, message 257 fires a new device request at once.
            refreshHandler.sendEmptyMessageDelayed(257, 5000L);
            MqttManager.getInstance().publishRemote("/GetMulDevInfo", mainObj.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage mqttMessage) {
        // Replies can arrive after the fragment is detached; the code below uses resources and
        // views, which this check guards.
        if (!isAdded()) {
            return;
        }
        // Reply topics are the app's uuid followed by the request path.
        if (mqttMessage.getTopic().equals(MeshStorage.getOrCreateUuid(getActivity()) + "/GetDevListGroup")) {
            loadingView.hide();
            isLoading = false;
            lastGroupTime = System.currentTimeMillis();
            handleGroupList(mqttMessage.getMessage());
        } else if (mqttMessage.getTopic().equals(MeshStorage.getOrCreateUuid(getActivity()) + "/GetMulDevInfo")) {
            lastDeviceTime = System.currentTimeMillis();
            // A reply cancels its timeout and any queued request, then schedules the next request
            // 2 s later; for example, a reply at t=0 leads to the next request at t=2 s.
            refreshHandler.removeMessages(257);
            refreshHandler.removeMessages(2);
            refreshHandler.sendEmptyMessageDelayed(2, 2000L);
            try {
                Gson jsonParser = new Gson();
                JSONObject jsonObject = new JSONObject(mqttMessage.getMessage());
                int ret = jsonObject.optInt("ErrorCode");
                JSONArray dataArray = jsonObject.optJSONArray("Data");
                if (ret == 0 && dataArray != null) {
                    deviceList.clear();
                    for (int i = 0; i < dataArray.length(); i++) {
                        // Only the first element's Refresh flag is read; a value of 1 triggers a
                        // silent group reload that does not schedule another 30 s poll.
                        if (i == 0) {
                            int refresh = dataArray.optJSONObject(i).optInt("Refresh");
                            if (refresh == 1) {
                                requestDeviceGroups(false, false);
                            }
                        }
                        DeviceEntity deviceEntity = jsonParser.fromJson(dataArray.optString(i), DeviceEntity.class);
                        deviceList.add(deviceEntity);
                    }
                    adapter.setRateEntities(deviceList);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(TextHolder holder) {
        if (TextUtils.isEmpty(holder.text)) {
            // Empty text hides the create button only when the adapter counts at least 31 groups;
            // any other text always hides it. This handler never shows the button; only
            // handleGroupList does.
            if (adapter != null && adapter.countDeviceGroups() >= 31) {
                createButton.setVisibility(View.GONE);
            }
        } else {
            createButton.setVisibility(View.GONE);
        }
    }

    private void handleGroupList(String groupMsg) {
        if (TextUtils.isEmpty(groupMsg)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(groupMsg);
            // On the first load a nonzero ErrorCode is still parsed; later replies with a nonzero
            // ErrorCode leave the current list untouched.
            if (!firstLoad && jsonObject.optInt("ErrorCode") != 0) {
                return;
            }
            JSONArray groupsArray = jsonObject.optJSONArray("Data");

            // 无分组
            DeviceEntity1 groupNoGroup = new DeviceEntity1();
            groupNoGroup.setGroupName(getResources().getString(R.string.no_group_shell));
            groupNoGroup.setGroupType(4);
            List<DeviceEntity> devicesNoGroup = new ArrayList<>();

            // 分组
            DeviceEntity1 groupCustom = new DeviceEntity1();
            groupCustom.setGroupName(getResources().getString(R.string.app_tag1_s4));
            groupCustom.setGroupType(2);
            List<DeviceEntity> devicesCustom = new ArrayList<>();

            // 黑名单
            DeviceEntity1 groupBlack = new DeviceEntity1();
            groupBlack.setGroupName(getResources().getString(R.string.blacksheet));
            groupBlack.setGroupType(1);
            List<DeviceEntity> devicesBlack = new ArrayList<>();


            // With no Data array nothing changes and firstLoad stays true, so the next reply is
            // parsed whatever its ErrorCode.
            if (groupsArray != null) {
                List<DeviceEntity1> groupEntities = new ArrayList<>();
                List<List<DeviceEntity>> deviceEntities = new ArrayList<>();
                for (int i = 0; i < groupsArray.length(); i++) {
                    JSONObject groupObj = groupsArray.optJSONObject(i);
                    String groupId = groupObj.optString("GroupId");
                    String groupName = groupObj.optString("GroupName");
                    int groupType = groupObj.optInt("GroupType");

                    // 类型 3 的每个分组单独列出
                    DeviceEntity1 entity1 = null;
                    List<DeviceEntity> deviceEntityList = null;
                    // Each type 3 entry becomes its own group, in response order. Types 1, 2 and 4
                    // feed the three fixed groups, and any other type adds no devices.
                    if (groupType == 3) {
                        entity1 = new DeviceEntity1();
                        entity1.setGroupName(groupName);
                        entity1.setGroupType(3);
                        deviceEntityList = new ArrayList<>();
                    }
                    JSONArray deviceArray = groupObj.optJSONArray("Devices");
                    int onlineCount = 0;
                    for (int j = 0; j < deviceArray.length(); j++) {
                        DeviceEntity deviceEntity = jsonParser.fromJson(deviceArray.optString(j), DeviceEntity.class);
                        // A device with AliveOnline equal to 1 counts as online for this entry.
                        if (deviceEntity.getAliveOnline() == 1) {
                            onlineCount++;
                        }
                        if (groupType == 1) {
                            devicesBlack.add(deviceEntity);
                        } else if (groupType == 2) {
                            devicesCustom.add(deviceEntity);
                        } else if (groupType == 3) {
                            deviceEntityList.add(deviceEntity);
                        } else if (groupType == 4) {
                            devicesNoGroup.add(deviceEntity);
                        }
                    }

                    // For the fixed groups the total is the size of the merged list so far, so
                    // several entries of one type add up.
                    if (groupType == 1) {
                        groupBlack.setTotal(devicesBlack.size());
                        groupBlack.setOnline(onlineCount);
                        groupBlack.setGroupId(groupId);
                    } else if (groupType == 2) {
                        groupCustom.setTotal(devicesCustom.size());
                        groupCustom.setOnline(onlineCount);
                        groupCustom.setGroupId(groupId);
                    } else if (groupType == 3) {
                        entity1.setTotal(deviceEntityList.size());
                        entity1.setOnline(onlineCount);
                        entity1.setGroupId(groupId);
                        groupEntities.add(entity1);
                        deviceEntities.add(deviceEntityList);
                    } else if (groupType == 4) {
                        groupNoGroup.setTotal(devicesNoGroup.size());
                        groupNoGroup.setOnline(onlineCount);
                        groupNoGroup.setGroupId(groupId);
                    }
                }

                // The fixed groups always come after the type 3 groups, in this order: no group,
                // custom, blacklist. For example, two type 3 entries and one type 1 entry give
                // five groups, with the blacklist last.
                groupEntities.add(groupNoGroup);
                deviceEntities.add(devicesNoGroup);

                groupEntities.add(groupCustom);
                deviceEntities.add(devicesCustom);

                groupEntities.add(groupBlack);
                deviceEntities.add(devicesBlack);
                adapter.setData(groupEntities, deviceEntities);

                // The create button is hidden once the adapter counts 32 or more groups, and shown
                // otherwise.
                createButton.setVisibility((adapter.countDeviceGroups() >= 32)
                        ? View.GONE : View.VISIBLE);

                // A pending request from the main activity takes precedence: only the visitor
                // group is left open, and the flag is cleared so this happens once.
                if (mainActivity.expandGroupsPending) {
                    // 收起其它分组，展开访客分组
                    int visitorIndex = adapter.getVisitorGroupIndex();
                    for (int i = 0; i < listView.getCount(); i++) {
                        if (visitorIndex == i) {
                            listView.expandGroup(i);
                        } else {
                            listView.collapseGroup(i);
                        }
                    }
                    mainActivity.expandGroupsPending = false;
                } else if (firstExpand) {
                    firstExpand = false;
                    // 设备少于 10 个展开所有分组
                    if (adapter.getTotalChildCount() < 10) {
                        // For example, 9 devices in all expands every group, while 10 or more
                        // leaves the groups as they were.
                        for (int i = 0, count = listView.getCount(); i < count; i++) {
                            listView.expandGroup(i);
                        }
                    }
                }

                if (firstLoad) {
                    // 第一次请求并成功了
                    firstLoad = false;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void openSelectDevice() {
        Intent intent = new Intent(getActivity(), ParentManageSelectDeviceActivity.class);
        Bundle bundle = new Bundle();
        // Extras carry the group's child names and MACs, its name, and its key under "hour"; the
        // result comes back with request code 17.
        bundle.putString("index", "2");
        bundle.putStringArray("tag", adapter.getChildNames(groupIndex));
        bundle.putStringArray("mac", adapter.getChildMacs(groupIndex));
        bundle.putString("nickname", adapter.getGroupName2(groupIndex));
        String groupKey = adapter.getGroupKey(groupIndex);
        bundle.putString("hour", groupKey);
        intent.putExtras(bundle);
        startActivityForResult(intent, 17);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private void deleteBlacklistDevice(int groupPos, int childPos) {
        try {
            showLoading();
            JSONObject mainObj = new JSONObject();
            JSONObject dataObj = new JSONObject();
            // The MAC of the chosen child is the only data sent.
            dataObj.put("Mac", adapter.getChildMac(groupPos, childPos));

            mainObj.put("AppId", MeshStorage.getOrCreateUuid(getActivity()));
            mainObj.put("Timeout", 0);
            mainObj.put("ErrorCode", 0);
            // Timestamp is in whole seconds.
            mainObj.put("Timestamp", System.currentTimeMillis() / 1000);
            mainObj.put("Data", dataObj);

            // The success toast and refresh do not wait for a reply: message 1048578 fires one
            // second after publishing.
            Message message = Message.obtain();
            message.what = 1048578;
            message.obj = "/DelDevBlacklist";
            refreshHandler.sendMessageDelayed(message, 1000);
            // Sent through publish, unlike the polling requests, which use publishRemote.
            MqttManager.getInstance().publish("/DelDevBlacklist", mainObj.toString().getBytes(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showLoading() {
        if (loadingDialog == null) {
            // Created on first use and reused for later deletions.
            loadingDialog = new SubmitDialog(getActivity());
        }
        loadingDialog.show();
    }

    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 1: 刷新分组, 2: 刷新设备, 256: 分组请求超时, 257: 设备请求超时, 1048578: 移出黑名单已提交
     */
    static class RefreshHandler extends Handler {
        /**
         * A soft reference lets the fragment be collected while messages are queued; messages that
         * arrive after that are dropped.
         */
        SoftReference<DeviceListFragment> fragmentRef;

        RefreshHandler(DeviceListFragment homeFragment) {
            fragmentRef = new SoftReference<>(homeFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            DeviceListFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            if (msg.what == 1) {
                if (fragment.isPolling) {
                    fragment.requestDeviceGroups(false, true);
                }
            } else if (msg.what == 2) {
                if (fragment.isPolling) {
                    fragment.requestVisibleDevices();
                }
            } else if (msg.what == 256) {
                fragment.loadingView.hide();
                fragment.isLoading = false;
            } else if (msg.what == 257) {
                // A device request timeout simply issues the next request.
                sendEmptyMessage(2);
            } else if (msg.what == 1048578) {
                ToastUtils.showToast(fragment.getActivity(), fragment.getResources().getString(R.string.submit_success));
                fragment.hideLoading();
                // Stopping and then restarting polling clears all timers and reloads the groups
                // with the loading view.
                fragment.setPolling(false);
                fragment.setPolling(true);
            }
        }
    }
}
