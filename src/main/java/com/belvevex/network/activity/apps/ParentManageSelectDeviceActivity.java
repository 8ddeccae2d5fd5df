/*
 * Lists the router's devices so the user can choose members of a device group, then creates,
 * modifies or deletes that group over MQTT, or returns the selection to the caller. onCreate reads
 * the mode, group name, group id and any preselected devices from the extras, then
 * onLoadingFinished requests the device list. The reply arrives in the EventBus subscriber, which
 * builds the shared devices list once and gives it to DeviceListAdapter. Saving picks an action by
 * mode. Replies and timeouts for the add and delete requests are matched by topic string in the
 * subscriber and in the submit and timeout callbacks.
 */
package com.belvevex.network.activity.apps;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.adapter.list.DeviceListAdapter;
import com.belvevex.network.dialog.OperateTitleDialog;
import com.belvevex.network.event.TextHolder;
import com.belvevex.network.entity.app.DeviceEntity;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.util.ToastUtils;
import com.belvevex.network.view.LoadingView;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParentManageSelectDeviceActivity extends BaseActivity {
    /**
     * Mode from the "index" extra. "0" and "3" add a group on save, "2" modifies one and shows the
     * delete button, and any other value returns the selection as an activity result. The title is
     * select_device for "0", "1" and "3" and list_edit otherwise.
     */
    private String type;
    /**
     * Shared with the adapter, which receives this same list, so the Collections.sort calls here
     * reorder what the adapter shows. Entries are tagged by setType: 2 for devices preselected
     * from the extras, 0, 1 and 3 for the fixed rows, and 4 for fetched devices.
     */
    private List<DeviceEntity> devices = new ArrayList<>();
    /**
     * Ensures only the first /GetDevListInfo reply builds the list; later replies only clear the
     * pending entry.
     */
    private boolean loaded = false;
    TextView deleteButton;
    DeviceListAdapter adapter;
    /**
     * id is the group id read from the "hour" extra and sent as "Id" in the modify and delete
     * requests.
     */
    private String name, id;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // Without extras the method returns before any view is wired or any request is sent.
        if (bundle == null) return;
        type = bundle.getString("index");
        name = bundle.getString("nickname");
        String[] tag = bundle.getStringArray("tag");
        String[] mac = bundle.getStringArray("mac");
        id = bundle.getString("hour");
        // 1.添加设备
        if (tag != null && mac != null) {
            for (int i = 0; i < mac.length; i++) {
                DeviceEntity entity = new DeviceEntity();
                entity.setNickName(tag[i]);
                entity.setMac(mac[i]);
                entity.setType(2);
                devices.add(entity);
            }
        }
        initViews();
        // Called directly so the device-list request goes out as soon as the views exist.
        onLoadingFinished();
    }

    private void initViews() {
        titleView = (TitleView) findViewById(R.id.titleView);
        // type must be non-null here because equals is called on it.
        if (!type.equals("0") && !type.equals("1") && !type.equals("3"))
            titleView.setTitle(getResources().getString(R.string.list_edit));
        else
            titleView.setTitle(getResources().getString(R.string.select_device));
        titleView.setOnTextClickedListener(new TitleView.OnSaveClickListener() {
            @Override
            public void onSaveClicked() {
                // Ignores taps while the loading view is active, so a second request cannot start
                // while one is outstanding.
                if (loadingView != null && loadingView.isLoading()) {
                    return;
                }
                if (type.equals("0") || type.equals("3")) {
                    addGroup();
                } else if (type.equals("2")) {
                    modifyGroup();
                } else {
                    // The result reuses the input keys with different content: "hour" now carries
                    // an int array of system types rather than the group id, and "index" carries
                    // the name.
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putStringArray("tag", adapter.getSelectedNames());
                    bundle.putStringArray("mac", adapter.getSelectedMacs());
                    bundle.putIntArray("hour", adapter.getSelectedSystemTypes());
                    bundle.putString("index", adapter.getName());
                    intent.putExtras(bundle);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });

        loadingView = (LoadingView) findViewById(R.id.loading);
        recyclerView = (RecyclerView) findViewById(R.id.activity_parent_manage_group_recycler);
        deleteButton = (TextView) findViewById(R.id.activity_parent_manage_group_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OperateTitleDialog dialog = new OperateTitleDialog(ParentManageSelectDeviceActivity.this);
                dialog.setTitle(getResources().getString(R.string.delete_group_title));
                // The group name is inserted into the confirmation text through String.format.
                dialog.setContent(String.format(getResources().getString(R.string.delete_group), name));
                dialog.setCancelText(getResources().getString(R.string.dazoo_cancel));
                dialog.setEnsureText(getResources().getString(R.string.ensure));
                dialog.setOperateListener(new OperateTitleDialog.OnOperateTitleListener() {
                    @Override
                    public void onOperate(boolean confirmed) {
                        if (confirmed) {
                            deleteGroup();
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * 编辑设备列表
     */
    public void modifyGroup() {
        // Sends {AppId, Timeout 0, ErrorCode 0, Timestamp, Data:[{Id, Name, MacList}]}. The long
        // cast applies before the division, so the timestamp is whole seconds, e.g. 12,345 ms
        // gives 12. The submit wait is registered before publishing so that a fast reply still
        // finds it.
        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            JSONObject child = new JSONObject();
            child.put("Id", id);
            child.put("Name", name);
            JSONArray array = new JSONArray();
            String[] macs = adapter.getSelectedMacs();
            for (String mac : macs) {
                array.put(mac);
            }
            child.put("MacList", array);
            jsonArray.put(child);
            jsonObject.put("AppId", MeshStorage.getOrCreateUuid(this));
            jsonObject.put("Timeout", 0);
            jsonObject.put("ErrorCode", 0);
            jsonObject.put("Timestamp", (long) System.currentTimeMillis() / 1000);
            jsonObject.put("Data", jsonArray);
            startSubmitWait("/ModDevGroup");
            MqttManager.getInstance().publish("/ModDevGroup", jsonObject.toString().getBytes(), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除设备组
     */
    private void deleteGroup() {
        // Sends only the group Id; onSubmitSuccess closes the screen when the /DelDevGroup submit
        // succeeds.
        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            JSONObject child = new JSONObject();
            child.put("Id", id);
            jsonArray.put(child);
            jsonObject.put("AppId", MeshStorage.getOrCreateUuid(this));
            jsonObject.put("Timeout", 0);
            jsonObject.put("ErrorCode", 0);
            jsonObject.put("Timestamp", (long) System.currentTimeMillis() / 1000);
            jsonObject.put("Data", jsonArray);
            startSubmitWait("/DelDevGroup");
            MqttManager.getInstance().publish("/DelDevGroup", jsonObject.toString().getBytes(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSubmitSuccess(String requestTag) {
        super.onSubmitSuccess(requestTag);
        // Only a successful delete closes the screen; a successful modify leaves it open.
        if (requestTag.equals("/DelDevGroup")) {
            finish();
        }
    }

    @Override
    protected void onTimeout(String requestTag) {
        super.onTimeout(requestTag);
        // A timed-out add posts the same empty-text TextHolder that a successful add posts.
        if (requestTag.equals("/AddDevGroup")) {
            EventBus.getDefault().post(new TextHolder(""));
        }
    }

    @Override
    protected void onLoadingFinished() {
        // The request carries one child whose fields are all empty or zero, and unlike the other
        // requests it has no Timestamp. It uses a 20-second timeout and publishRemote with true,
        // while the other requests use publish with false.
        try {
            loadingView.show();
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            JSONObject child = new JSONObject();
            child.put("NickName", "");
            child.put("HostName", "");
            child.put("SystemType", 0);
            child.put("Mac", "");
            child.put("Ip", "");
            child.put("GroupType", 0);
            jsonArray.put(child);
            jsonObject.put("AppId", MeshStorage.getOrCreateUuid(this));
            jsonObject.put("Timeout", 0);
            jsonObject.put("ErrorCode", 0);
            jsonObject.put("Data", jsonArray);
            startTimeoutDelayed("/GetDevListInfo", 20 * 1000);
            MqttManager.getInstance().publishRemote("/GetDevListInfo", jsonObject.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加设备组（/AddDevGroup）
     */
    private void addGroup() {
        // Uses startTimeout rather than startSubmitWait, so the outcome is handled in the
        // subscriber's /AddDevGroup branch and, on timeout, in onTimeout.
        try {
            showLoading();
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            JSONObject child = new JSONObject();
            child.put("Name", name);
            // When the adapter does not exist yet, MacList is left out of the request entirely.
            if (adapter != null && adapter.getSelectedMacs() != null) {
                JSONArray array = new JSONArray();
                String[] macs = adapter.getSelectedMacs();
                for (String mac : macs) {
                    array.put(mac);
                }
                child.put("MacList", array);
            }
            jsonArray.put(child);
            jsonObject.put("AppId", MeshStorage.getOrCreateUuid(this));
            jsonObject.put("Timeout", 0);
            jsonObject.put("ErrorCode", 0);
            jsonObject.put("Timestamp", (long) System.currentTimeMillis() / 1000);
            jsonObject.put("Data", jsonArray);
            startTimeout("/AddDevGroup");
            MqttManager.getInstance().publish("/AddDevGroup", jsonObject.toString().getBytes(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage message) {
        // Replies are matched on a topic made of this app's UUID followed by the request path.
        if (message.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetDevListInfo")) {
            pendingRequests.remove("/GetDevListInfo");
            if (!loaded) {
                loaded = true;
                loadingView.hide();
                // The delete button is shown only for mode "2", and save becomes usable only once
                // the list has arrived.
                deleteButton.setVisibility(("2".equals(type)) ? View.VISIBLE : View.GONE);
                titleView.setSaveVisible(View.VISIBLE);
                titleView.setSaveEnable(true);
                parseDeviceList(message.getMessage());
            }
        } else if (message.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/AddDevGroup")) {
            try {
                dismissLoading();
                JSONObject object = new JSONObject(message.getMessage());
                // With a non-zero ErrorCode the subscriber only dismisses the loading state, and
                // the screen stays open.
                int errorCode = object.optInt("ErrorCode");
                if (errorCode == 0) {
                    JSONObject child = object.optJSONArray("Data").optJSONObject(0);
                    String groupId = child.optString("Id");
                    // An Id of "-1" in an otherwise successful reply is treated as failure: it
                    // posts "error", shows error_code_625 and closes. Any other Id is a success,
                    // and in mode "0" it opens ParentManageDetailActivity with that Id.
                    if ("-1".equals(groupId)) {
                        EventBus.getDefault().post(new TextHolder("error"));
                        ToastUtils.showToast(this, getResources().getString(R.string.error_code_625));
                        finish();
                    } else {
                        EventBus.getDefault().post(new TextHolder(""));
                        ToastUtils.showToast(this, getResources().getString(R.string.submit_success));
                        if ("0".equals(type)) {
                            Intent intent = new Intent(this, ParentManageDetailActivity.class);
                            intent.putExtra("index", groupId);
                            startActivity(intent);
                            finish();
                        } else {
                            finish();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 判断设备是否应跳过：MAC为空或已在当前列表中
     *
     * @param deviceEntity 设备
     * @return true-应跳过
     */
    private boolean shouldSkipDevice(DeviceEntity deviceEntity) {
        // Checks against every entry already in devices, including preselected type 2 entries. A
        // fetched device whose MAC was passed in is skipped, so the preselected entry keeps its
        // type 2 and no MAC appears twice.
        if (TextUtils.isEmpty(deviceEntity.getMac())) {
            return true;
        }

        for (DeviceEntity device : devices) {
            if (deviceEntity.getMac().equals(device.getMac())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 解析设备列表
     *
     * @param response 响应数据
     */
    private void parseDeviceList(String response) {
        // The three fixed rows are added before the reply is parsed. They are added even when
        // ErrorCode is non-zero, in which case no adapter is created.
        DeviceEntity headerEntity = new DeviceEntity();
        headerEntity.setType(0);
        devices.add(headerEntity);
        DeviceEntity nameEntity = new DeviceEntity();
        nameEntity.setNickName(name);
        nameEntity.setType(1);
        devices.add(nameEntity);
        DeviceEntity buttonEntity = new DeviceEntity();
        buttonEntity.setType(3);
        devices.add(buttonEntity);

        Gson jsonParser = new Gson();

        try {
            JSONObject object = new JSONObject(response);
            int errorCode = object.optInt("ErrorCode");
            if (errorCode == 0) {
                loadingView.hide();
                JSONArray jsonArray = object.optJSONArray("Data");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String deviceStr = jsonArray.optString(i);
                        // Each array element is read back as a string and parsed by Gson into a
                        // DeviceEntity; a null result is skipped.
                        DeviceEntity deviceEntity = jsonParser.fromJson(deviceStr, DeviceEntity.class);

                        if (deviceEntity != null) {
                            // GroupType != 4 不展示
                            if (deviceEntity.getGroupType() != 4) {
                                continue;
                            }

                            // Kept devices are tagged type 4 so they can be told apart from the
                            // fixed rows and the preselected entries.
                            if (!shouldSkipDevice(deviceEntity)) {
                                deviceEntity.setType(4);
                                devices.add(deviceEntity);
                            }
                        }
                    }
                }

                // The order of fixed rows and devices comes from DeviceEntity's compareTo.
                Collections.sort(devices);

                adapter = new DeviceListAdapter(ParentManageSelectDeviceActivity.this, devices, type, name);
                adapter.setOnToggleClickListener(new DeviceListAdapter.OnItemsChangedListener() {
                    @Override
                    public void onItemsChanged() {
                        Collections.sort(devices);
                        adapter.notifyDataSetChanged();
                        // Save stays enabled only while 200 or fewer devices are selected; a 201st
                        // selection disables it.
                        titleView.setSaveEnable(adapter.countSelected() <= 200);
                    }
                });
                adapter.setOnEditClickListener(new DeviceListAdapter.OnAddDeviceClickListener() {
                    @Override
                    public void onAddDeviceClick() {
                        Intent intent = new Intent(ParentManageSelectDeviceActivity.this, ParentManageCreateActivity.class);
                        // Opens the create screen in mode 6 with the current name; its answer
                        // returns through onActivityResult with request code 17.
                        intent.putExtra("index", 6);
                        intent.putExtra("tag", adapter.getName());
                        startActivityForResult(intent, 17);
                    }
                });
                recyclerView.setLayoutManager(new LinearLayoutManager(this));
                recyclerView.setAdapter(adapter);
            } else {
                loadingView.release();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 17) {
            if (data != null) {
                String tag = data.getStringExtra("index");
                // Renames only when the returned name is non-empty and differs from the current
                // one. Updating both the field and the adapter means later add, modify and result
                // calls use the new name. name must be non-null here.
                if (!TextUtils.isEmpty(tag) && !name.equals(tag)) {
                    name = tag;
                    adapter.setName(tag);
                }

            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_parent_manage_group;
    }
}
