/*
 * Shows and edits one parental-control group. On creation it asks over MQTT for the group's
 * settings and for the device list. Once both replies have arrived, it fills the header views and
 * one adapter with typed rows. Tapping a row opens an editor activity; its result comes back
 * through onActivityResult by request code, updates the adapter and is sent with saveInfo or
 * updateDeviceGroupMacs. manageEntity and adapter are shared state set by refreshView, and
 * saveInfo sends nothing until both exist. Deleting publishes a delete request, and the screen
 * closes when onSubmitSuccess receives that action.
 */
package com.belvevex.network.activity.apps;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.activity.BaseChooseItemActivity;
import com.belvevex.network.adapter.list.ParentDetailAdapter;
import com.belvevex.network.dialog.OperateTitleDialog;
import com.belvevex.network.entity.app.DeviceEntity;
import com.belvevex.network.entity.app.ParentDetailEntity;
import com.belvevex.network.entity.app.ParentManageEntity;
import com.belvevex.network.entity.app.ParentManageTimeEntity;
import com.belvevex.network.entity.app.ParentManageUrlEntity;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.ActivityStack;
import com.belvevex.network.util.FormatUtils;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.view.IOSSwitchButton;
import com.taotronics.router.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParentManageDetailActivity extends BaseActivity {

    private TextView nameText;
    private IOSSwitchButton enableSwitch;
    private View statusLayout;
    private TextView statusText;
    private View splitView;
    private ListView detailList;

    /**
     * Group settings parsed from the GetParentManageInfo reply. They stay null if that reply has a
     * non-zero ErrorCode or fails to parse. The enable switch and the Internet mode chooser edit
     * this object in place before saving.
     */
    private ParentManageEntity manageEntity;
    /**
     * Devices reported by GetDevListInfo; refreshView gives a row only to those whose MAC is in
     * the group's MacList. The list is only appended to, and the deviceListLoaded flag stops a
     * second reply from adding a second copy.
     */
    private List<DeviceEntity> deviceList = new ArrayList<>();

    private List<ParentDetailEntity> detailItems;
    private ParentDetailAdapter adapter;

    private View deleteButton;
    /**
     * Group id taken from the "index" extra, which arrives as a string. Only the settings request
     * uses it; later messages take the id from manageEntity.
     */
    private String groupId;
    /**
     * Adapter position of the row tapped last; results for request codes 102 and 119 overwrite the
     * row at this position.
     */
    private int pos;

    // ====== 加载标记：两个异步拉取请求各完成一次就标记，避免重复响应引发重复渲染 ======
    private boolean manageInfoLoaded;
    private boolean deviceListLoaded;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_parent_manage_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        groupId = getIntent().getStringExtra("index");

        initViews();

        // Called directly so both fetches start as soon as the views exist.
        onLoadingFinished();
    }

    private void initViews() {
        loadingView = findViewById(R.id.loading);

        findViewById(R.id.parent_manage_detail_nameLy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the create screen in mode 6 with the current name; the new name comes back
                // under request code 68.
                Intent intent = new Intent(ParentManageDetailActivity.this, ParentManageCreateActivity.class);
                intent.putExtra("index", 6);
                intent.putExtra("tag", nameText.getText().toString());
                startActivityForResult(intent, 68);
            }
        });

        nameText = findViewById(R.id.parent_manage_detail_name);
        enableSwitch = findViewById(R.id.parent_manage_detail_switch);
        statusLayout = findViewById(R.id.parent_manage_detail_statusLy);

        statusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the generic chooser with type 290 and the current Internet mode
                // preselected; the chosen index comes back under request code 85.
                Intent intent = new Intent(ParentManageDetailActivity.this, BaseChooseItemActivity.class);
                intent.putExtra("type", 290);
                intent.putExtra("index", manageEntity.getInternet());
                intent.putExtra("tag", nameText.getText().toString());
                startActivityForResult(intent, 85);
            }
        });

        statusText = findViewById(R.id.parent_manage_detail_status);
        splitView = findViewById(R.id.split);
        detailList = findViewById(R.id.activity_parent_manage_detail_listview);

        findViewById(R.id.parent_manage_detail_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        deleteButton = findViewById(R.id.parent_manage_detail_del);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores the tap while a request is still running, so a delete cannot start over
                // an unfinished load or save.
                if (loadingView != null && loadingView.isLoading()) {
                    return;
                }

                OperateTitleDialog dialog = new OperateTitleDialog(ParentManageDetailActivity.this);
                dialog.setTitle(getResources().getString(R.string.delete_group_title));
                String warning = getResources().getString(R.string.delete_group);
                // The group name from manageEntity fills the format placeholder of the warning
                // string.
                dialog.setContent(String.format(warning, manageEntity.getGroupName()));
                dialog.setCancelText(getResources().getString(R.string.dazoo_cancel));
                dialog.setEnsureText(getResources().getString(R.string.ensure));
                dialog.setOperateListener(new OperateTitleDialog.OnOperateTitleListener() {
                    @Override
                    public void onOperate(boolean isOperate) {
                        if (isOperate) {
                            deleteGroup();
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Starts both fetches together: settings via publish, the device list via publishRemote. Each
     * has its own timeout, and the replies can reach Event in either order.
     */
    @Override
    protected void onLoadingFinished() {
        try {
            loadingView.show();

            JSONObject parentManageInfoJson = new JSONObject();
            JSONObject parentManageInfo = new JSONObject();
            // Only GroupId carries a real value; the other group fields are sent empty or zero.
            parentManageInfo.put("GroupId", groupId);
            parentManageInfo.put("GroupName", "");
            parentManageInfo.put("Internet", 0);
            parentManageInfo.put("Enable", 0);
            parentManageInfo.put("MacList", new JSONArray());
            parentManageInfo.put("UrlGroupList", new JSONArray());
            parentManageInfo.put("TimeList", new JSONArray());
            // The app UUID sent as AppId is also the topic prefix that Event matches replies
            // against.
            parentManageInfoJson.put("AppId", MeshStorage.getOrCreateUuid(ParentManageDetailActivity.this));
            parentManageInfoJson.put("Timeout", 0);
            parentManageInfoJson.put("ErrorCode", 0);
            parentManageInfoJson.put("Data", parentManageInfo);

            // The timeout is registered under the same action name that Event later removes from
            // pendingRequests.
            startTimeout("/GetParentManageInfo");
            MqttManager.getInstance().publish("/GetParentManageInfo", parentManageInfoJson.toString().getBytes(), true);

            JSONObject deviceListJson = new JSONObject();
            JSONArray hostsJson = new JSONArray();
            // The device list request sends one host entry whose fields are all blank or zero.
            JSONObject hostInfo = new JSONObject();
            hostInfo.put("NickName", "");
            hostInfo.put("HostName", "");
            hostInfo.put("SystemType", 0);
            hostInfo.put("Mac", "");
            hostInfo.put("Ip", "");
            hostsJson.put(hostInfo);
            deviceListJson.put("AppId", MeshStorage.getOrCreateUuid(ParentManageDetailActivity.this));
            deviceListJson.put("Timeout", 0);
            deviceListJson.put("ErrorCode", 0);
            deviceListJson.put("Data", hostsJson);

            // Unlike the settings request, this one uses startTimeoutDelayed with 20000L and is
            // published through publishRemote.
            startTimeoutDelayed("/GetDevListInfo", 20000L);
            MqttManager.getInstance().publishRemote("/GetDevListInfo", deviceListJson.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends all group settings in one SetParentManageInfo message: enable flag from the switch,
     * name from the label, Internet mode from manageEntity, and time periods and URL groups
     * serialized by the adapter from its current rows. Every edit except a change of device
     * membership ends here.
     */
    private void saveInfo() {
        if (manageEntity == null || adapter == null) {
            return;
        }

        try {
            showLoading();

            JSONObject parentManageInfoJson = new JSONObject();
            JSONObject parentManageInfo = new JSONObject();
            parentManageInfo.put("GroupId", manageEntity.getGroupId());
            // Read from the switch rather than from manageEntity; the switch listener sets both
            // before it calls this method.
            parentManageInfo.put("Enable", enableSwitch.isChecked() ? 1 : 0);
            // Taken from the label, which the rename result (code 68) updates without touching
            // manageEntity.
            parentManageInfo.put("GroupName", nameText.getText().toString());

            // The Internet value is taken from manageEntity, not from the label text, so the
            // stored or chosen mode is sent even while the group is disabled. MacList is not part
            // of this message; device membership goes through updateDeviceGroupMacs.
            if (manageEntity.getInternet() == 1) {
                parentManageInfo.put("Internet", 1);
            } else {
                parentManageInfo.put("Internet", 0);
            }

            parentManageInfo.put("TimeList", adapter.getTimesJson());
            parentManageInfo.put("UrlGroupList", adapter.getUrlGroupJson());
            parentManageInfoJson.put("AppId", MeshStorage.getOrCreateUuid(ParentManageDetailActivity.this));
            parentManageInfoJson.put("Timeout", 0);
            parentManageInfoJson.put("ErrorCode", 0);
            // Unix time in seconds; the write requests carry a Timestamp, while the two fetch
            // requests do not.
            parentManageInfoJson.put("Timestamp", System.currentTimeMillis() / 1000);
            parentManageInfoJson.put("Data", parentManageInfo);

            startSubmitWait("/SetParentManageInfo");
            MqttManager.getInstance().publish("/SetParentManageInfo", parentManageInfoJson.toString().getBytes(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Publishes DelDevGroup with Data as a one-element array holding the group id. The activity
     * finishes only when onSubmitSuccess gets "/DelDevGroup", so a delete that does not succeed
     * leaves the screen open.
     */
    private void deleteGroup() {
        try {
            showLoading();

            JSONObject delGroupJson = new JSONObject();
            JSONArray orgDataArray = new JSONArray();
            JSONObject org_DataJson = new JSONObject();
            org_DataJson.put("Id", manageEntity.getGroupId());
            orgDataArray.put(org_DataJson);
            delGroupJson.put("AppId", MeshStorage.getOrCreateUuid(ParentManageDetailActivity.this));
            delGroupJson.put("Timeout", 0);
            delGroupJson.put("ErrorCode", 0);
            delGroupJson.put("Timestamp", System.currentTimeMillis() / 1000);
            delGroupJson.put("Data", orgDataArray);

            startSubmitWait("/DelDevGroup");
            MqttManager.getInstance().publish("/DelDevGroup", delGroupJson.toString().getBytes(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives MQTT replies on the main thread through EventBus. Reply topics are the app UUID
     * followed by the action, and a topic with any other prefix matches neither branch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage msg) {
        if (msg.getTopic().equals(MeshStorage.getOrCreateUuid(ParentManageDetailActivity.this) + "/GetParentManageInfo")) {
            // Removed before the duplicate check, so the pending entry is cleared for repeated
            // replies as well.
            pendingRequests.remove("/GetParentManageInfo");
            // 已加载过就不再处理，避免重复刷新
            if (manageInfoLoaded) return;
            manageInfoLoaded = true;
            try {
                JSONObject data = new JSONObject(msg.getMessage());
                // A non-zero ErrorCode leaves manageEntity null, so refreshView releases the
                // loading view instead of building the list.
                if (data.optInt("ErrorCode") == 0) {
                    JSONObject object = data.optJSONObject("Data");
                    Gson gson = new Gson();
                    manageEntity = gson.fromJson(object.toString(), ParentManageEntity.class);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Called after each reply; refreshView does nothing until the other reply has also
            // arrived.
            refreshView();
        } else if (msg.getTopic().equals(MeshStorage.getOrCreateUuid(ParentManageDetailActivity.this) + "/GetDevListInfo")) {
            pendingRequests.remove("/GetDevListInfo");
            // While another activity is on top, device list replies are dropped before the flag is
            // set, so a later reply can still be used once this screen is back in front.
            if (!ActivityStack.getTopActivityName().equals(this.getClass().getSimpleName())) {
                return;
            }

            // 已加载过就不再处理，避免重复刷新
            if (deviceListLoaded) return;
            deviceListLoaded = true;
            try {
                JSONObject data = new JSONObject(msg.getMessage());
                if (data.optInt("ErrorCode") == 0) {
                    Gson gson = new Gson();
                    JSONArray dataArray = data.optJSONArray("Data");
                    // A missing Data array counts as an empty device list: the flag is already set
                    // and refreshView still runs.
                    if (dataArray == null) {
                        // do nothing
                    } else {
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject object = dataArray.optJSONObject(i);
                            DeviceEntity entity = gson.fromJson(object.toString(), DeviceEntity.class);
                            deviceList.add(entity);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            refreshView();
        }
    }

    /**
     * Only a successful delete closes the screen; after a successful save or membership update the
     * screen stays open once the base class has handled it.
     */
    @Override
    protected void onSubmitSuccess(String action) {
        super.onSubmitSuccess(action);
        if (action.equals("/DelDevGroup")) {
            finish();
        }
    }

    /**
     * Builds the whole screen once both loaded flags are set, which happens only once because each
     * flag is set once. It fills the header, attaches the switch listener and creates a new
     * adapter. Rows follow a fixed section order by type code; for example, two member devices,
     * one time period and no URL groups give the types 0,1,1,2,3,4,5,6,8.
     */
    private void refreshView() {
        if (manageInfoLoaded && deviceListLoaded) {
            if (manageEntity == null || deviceList == null) {
                // The settings fetch failed, so the loading view is released and the delete button
                // is not made visible here.
                loadingView.release();
                return;
            }

            loadingView.hide();
            deleteButton.setVisibility(View.VISIBLE);

            nameText.setText(manageEntity.getGroupName());
            // The first setChecked runs before any listener is attached, so building the screen
            // does not trigger saveInfo.
            enableSwitch.setChecked(manageEntity.getEnable() == 1);
            statusLayout.setVisibility(enableSwitch.isChecked() ? View.VISIBLE : View.GONE);
            splitView.setVisibility(enableSwitch.isChecked() ? View.VISIBLE : View.GONE);
            detailList.setVisibility(enableSwitch.isChecked() ? View.VISIBLE : View.GONE);

            // A toggle shows or hides the status row, divider and list, stores the new flag in
            // manageEntity and saves at once.
            enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    statusLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    splitView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    detailList.setVisibility(isChecked ? View.VISIBLE : View.GONE);

                    manageEntity.setEnable(isChecked ? 1 : 0);
                    saveInfo();
                }
            });

            // A disabled group always shows the net_enable text; an enabled group shows net_enable
            // for Internet 1 and net_disable for any other value.
            if (manageEntity.getEnable() == 0) {
                statusText.setText(getResources().getString(R.string.act_parent_manage_detail_net_enable));
            } else {
                if (manageEntity.getInternet() == 1) {
                    statusText.setText(getResources().getString(R.string.act_parent_manage_detail_net_enable));
                } else {
                    statusText.setText(getResources().getString(R.string.act_parent_manage_detail_net_disable));
                }
            }

            detailItems = new ArrayList<>();

            ParentDetailEntity deviceTitleEntity = new ParentDetailEntity();
            deviceTitleEntity.setType(0);
            deviceTitleEntity.setContent(getResources().getString(R.string.device_list));
            detailItems.add(deviceTitleEntity);

            // Group MACs go into a set for the lookup. A MAC in the group that GetDevListInfo did
            // not report gets no row, and two reported devices with the same MAC each get one.
            Set<String> macSet = new HashSet<>();
            if (manageEntity.getMacList() != null) {
                macSet.addAll(Arrays.asList(manageEntity.getMacList()));
            }
            for (int i = 0; i < deviceList.size(); i++) {
                if (macSet.contains(deviceList.get(i).getMac())) {
                    ParentDetailEntity deviceEntity = new ParentDetailEntity();
                    deviceEntity.setType(1);
                    deviceEntity.setContent(FormatUtils.getDeviceDisplayName(deviceList.get(i)));
                    // The device's SystemType is stored as a one-element times array, the same
                    // field that time rows use for weekdays.
                    deviceEntity.setTimes(new int[]{deviceList.get(i).getSystemType()});
                    // desc holds the decoded host name, while content holds the display name.
                    deviceEntity.setDesc(FormatUtils.getDecodedHostName(deviceList.get(i)));
                    deviceEntity.setMac(deviceList.get(i).getMac());
                    detailItems.add(deviceEntity);
                }
            }

            ParentDetailEntity addDeviceEntity = new ParentDetailEntity();
            addDeviceEntity.setType(2);
            addDeviceEntity.setContent(getResources().getString(R.string.add_device));
            detailItems.add(addDeviceEntity);

            ParentDetailEntity timeTitleEntity = new ParentDetailEntity();
            timeTitleEntity.setType(3);
            timeTitleEntity.setContent(getResources().getString(R.string.time_peroid));
            detailItems.add(timeTitleEntity);

            if (manageEntity.getTimeList() != null) {
                for (ParentManageTimeEntity timeEntity : manageEntity.getTimeList()) {
                    ParentDetailEntity detailEntity = new ParentDetailEntity();
                    detailEntity.setType(4);
                    detailEntity.setDesc(timeEntity.getDesc());
                    detailEntity.setContent(timeEntity.getTime());
                    detailEntity.setTimes(timeEntity.getWeekDays());
                    detailItems.add(detailEntity);
                }
            }

            ParentDetailEntity addTimeEntity = new ParentDetailEntity();
            addTimeEntity.setType(5);
            addTimeEntity.setContent(getResources().getString(R.string.add_time_period));
            detailItems.add(addTimeEntity);

            ParentDetailEntity urlTitleEntity = new ParentDetailEntity();
            urlTitleEntity.setType(6);
            // The URL section title follows the Internet mode: 0 uses url_font_white and any other
            // value url_font_black. A mode change under code 85 updates only this title.
            if (manageEntity.getInternet() == 0) {
                urlTitleEntity.setContent(getResources().getString(R.string.url_font_white));
            } else {
                urlTitleEntity.setContent(getResources().getString(R.string.url_font_black));
            }
            detailItems.add(urlTitleEntity);

            if (manageEntity.getUrlGroupList() != null) {
                for (ParentManageUrlEntity urlEntity : manageEntity.getUrlGroupList()) {
                    ParentDetailEntity detailEntity = new ParentDetailEntity();
                    detailEntity.setType(7);
                    detailEntity.setDesc(urlEntity.getDesc());
                    detailEntity.setUrls(urlEntity.getUrlGroup());
                    detailItems.add(detailEntity);
                }
            }

            ParentDetailEntity addUrlEntity = new ParentDetailEntity();
            addUrlEntity.setType(8);
            addUrlEntity.setContent(getResources().getString(R.string.add_url));
            detailItems.add(addUrlEntity);

            // A new adapter replaces any earlier one; saveInfo, updateDeviceGroupMacs callers and
            // the result handlers read the current rows back from it.
            adapter = new ParentDetailAdapter(this, detailItems);
            adapter.setOnItemClickListener(new ParentDetailAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(int position, ParentDetailEntity detailEntity) {
                    // Saved on every tap, including taps that open nothing, so it must stay the
                    // row being edited until the result arrives.
                    pos = position;
                    if (detailEntity.getType() == 1) {
                        // 设备项，点击不处理
                    } else if (detailEntity.getType() == 2) {
                        Intent intent = new Intent(ParentManageDetailActivity.this, ParentManageSelectDeviceActivity.class);
                        // The device picker gets the member names and MACs from the adapter plus
                        // the group name; its result comes back under request code 17.
                        Bundle bundle = new Bundle();
                        bundle.putString("index", "1");
                        bundle.putStringArray("tag", adapter.getDeviceNames());
                        String[] macList = adapter.getMacList();
                        bundle.putStringArray("mac", macList);
                        bundle.putString("nickname", manageEntity.getGroupName());
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 17);
                    } else if (detailEntity.getType() == 4) {
                        Intent intent = new Intent(ParentManageDetailActivity.this, ParentManageTimeActivity.class);
                        // The tapped row is passed whole; the result under 102 replaces the row at
                        // pos.
                        intent.putExtra("index", detailEntity);
                        startActivityForResult(intent, 102);
                    } else if (detailEntity.getType() == 5) {
                        // 时间段最多 4 个
                        if (adapter.countType(4) >= 4) {
                            return;
                        }
                        Intent intent = new Intent(ParentManageDetailActivity.this, ParentManageTimeActivity.class);
                        startActivityForResult(intent, 34);
                    } else if (detailEntity.getType() == 7) {
                        Intent intent = new Intent(ParentManageDetailActivity.this, ParentManageUrlActivity.class);
                        intent.putExtra("index", detailEntity);
                        startActivityForResult(intent, 119);
                    } else if (detailEntity.getType() == 8) {
                        // 网址组最多 16 个
                        if (adapter.countType(7) >= 16) {
                            return;
                        }
                        Intent intent = new Intent(ParentManageDetailActivity.this, ParentManageUrlActivity.class);
                        startActivityForResult(intent, 51);
                    }
                }
            });
            adapter.setOnFuncClickListener(new ParentDetailAdapter.OnItemActionListener() {
                @Override
                public void onFuncClick(ParentDetailEntity detailEntity) {
                    // Only device, time and URL rows can be removed. Removing a device sends the
                    // remaining MACs through ModDevGroup; removing a time or URL row resaves all
                    // settings from the rows that remain.
                    if (detailEntity.getType() == 1
                            || detailEntity.getType() == 4
                            || detailEntity.getType() == 7) {
                        // The row is removed first, so the following save or MAC list already
                        // leaves it out.
                        adapter.removeEntity(detailEntity);

                        if (detailEntity.getType() != 1) {
                            saveInfo();
                        } else {
                            updateDeviceGroupMacs(adapter.getMacList());
                        }
                    }
                }
            });
            detailList.setAdapter(adapter);
        } else {
            return;
        }
    }

    /**
     * Applies editor results by request code: 17 device picker, 34 new and 102 edited time period,
     * 51 new and 119 edited URL group, 68 rename, 85 Internet mode. Each branch needs non-null
     * data and ends by sending the change. resultCode is not read, so any returned Intent with the
     * expected extras is applied.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 17 && data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                String[] tag = bundle.getStringArray("tag");
                String[] mac = bundle.getStringArray("mac");
                int[] hour = bundle.getIntArray("hour");
                // The adapter's device rows are replaced with the returned names, MACs and hour
                // values even when mac is null; only a non-null mac array is stored and sent.
                adapter.setDeviceEntities(tag, mac, hour);
                if (mac != null) {
                    manageEntity.setMacList(mac);
                    updateDeviceGroupMacs(mac);
                }
            }
        } else if (requestCode == 34 && data != null || requestCode == 102 && data != null) {
            String desc = data.getStringExtra("index");
            String time = data.getStringExtra("hour");
            int[] weekTimes = data.getIntArrayExtra("tag");
            // A result without a time string or a description is dropped and nothing is saved.
            if (TextUtils.isEmpty(time) || TextUtils.isEmpty(desc)) {
                return;
            }

            ParentDetailEntity timeEntity = new ParentDetailEntity();
            timeEntity.setType(4);
            timeEntity.setDesc(desc);
            timeEntity.setTimes(weekTimes);
            timeEntity.setContent(time);
            // Code 34 appends a new time row, while 102 overwrites the row at pos.
            if (requestCode == 34) {
                adapter.addEntity(timeEntity);
            } else {
                adapter.setEntity(timeEntity, pos);
            }
            saveInfo();
        } else if (requestCode == 51 && data != null || requestCode == 119 && data != null) {
            String desc = data.getStringExtra("index");
            String url = data.getStringExtra("tag");
            if (TextUtils.isEmpty(url) || TextUtils.isEmpty(desc)) {
                return;
            }

            ParentDetailEntity urlEntity = new ParentDetailEntity();
            urlEntity.setType(7);
            urlEntity.setDesc(desc);
            // The URL group returns as one comma-separated string; for example, "a.com,b.com"
            // becomes a two-element array.
            urlEntity.setUrls(url.split(","));
            if (requestCode == 51) {
                adapter.addEntity(urlEntity);
            } else {
                adapter.setEntity(urlEntity, pos);
            }
            saveInfo();
        } else if (requestCode == 68 && data != null) {
            String name = data.getStringExtra("index");
            if (TextUtils.isEmpty(name)) {
                return;
            }

            // Only the label changes here. saveInfo reads the new name from it, while manageEntity
            // keeps the old name for updateDeviceGroupMacs, the picker extras and the delete
            // dialog.
            nameText.setText(name);
            saveInfo();
        } else if (requestCode == 85 && data != null) {
            int index = data.getIntExtra("index", -1);
            // -1 means no choice came back; choosing the mode that is already set sends nothing.
            if (index == -1 || manageEntity.getInternet() == index) {
                return;
            }

            // Updated first, because the status label below and saveInfo both read the mode from
            // manageEntity.
            manageEntity.setInternet(index);

            if (manageEntity.getEnable() == 0) {
                //Stop
                statusText.setText(getResources().getString(R.string.act_parent_manage_detail_net_enable));
            } else {
                if (manageEntity.getInternet() == 1) {
                    statusText.setText(getResources().getString(R.string.act_parent_manage_detail_net_enable));
                } else {
                    statusText.setText(getResources().getString(R.string.act_parent_manage_detail_net_disable));
                }
            }

            // 因为白名单和黑名单的列表都需要用到同一个list，所以只需要在修改了tab之后修改转之后的tab的那个显示标题即可
            if (manageEntity.getInternet() == 0) {
                // The adapter changes just the URL section title; the URL rows stay the same for
                // either mode.
                adapter.setCustomContent(getResources().getString(R.string.url_font_white));
            } else {
                adapter.setCustomContent(getResources().getString(R.string.url_font_black));
            }

            saveInfo();
        }
    }

    /**
     * Sends the group's full member MAC list as a ModDevGroup request whose Data is one element
     * holding id, name and MacList, apart from SetParentManageInfo. A null list sends nothing; an
     * empty array sends an empty MacList, so the group is left with no devices.
     */
    private void updateDeviceGroupMacs(String[] macList) {
        if (macList == null) {
            return;
        }

        try {
            showLoading();
            JSONObject macJson = new JSONObject();
            JSONArray orgDataArray = new JSONArray();
            JSONObject org_DataJson = new JSONObject();
            org_DataJson.put("Id", manageEntity.getGroupId());
            org_DataJson.put("Name", manageEntity.getGroupName());
            JSONArray orgMacArray = new JSONArray();
            // The MACs go out in the order given, without any check for duplicates.
            for (String mac : macList) {
                orgMacArray.put(mac);
            }

            org_DataJson.put("MacList", orgMacArray);
            orgDataArray.put(org_DataJson);
            macJson.put("AppId", MeshStorage.getOrCreateUuid(ParentManageDetailActivity.this));
            macJson.put("Timeout", 0);
            macJson.put("ErrorCode", 0);
            macJson.put("Timestamp", System.currentTimeMillis() / 1000);
            macJson.put("Data", orgDataArray);

            startSubmitWait("/ModDevGroup");
            MqttManager.getInstance().publish("/ModDevGroup", macJson.toString().getBytes(), false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
