/*
 * Lets the user move one device, identified by the "mac" intent extra, into a different group over
 * MQTT. Startup publishes /GetDevGroupList, and the main-thread Event handler fills groupEntities
 * from the reply. Tapping a row calls switchGroup, which publishes /ModDevGroup; onSubmitSuccess
 * then returns the chosen group's id and name to the caller. Saving the footer field publishes
 * /AddDevGroup, and that reply appends the new group and at once runs switchGroup on it.
 * groupEntities, groupId and selectedGroupName are shared by all of these steps.
 */
package com.belvevex.network.activity.wifi;

import io.reactivex.functions.Consumer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.adapter.device.GroupChooseAdapter;
import com.belvevex.network.entity.app.ParentManageEntity;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.view.LoadingView;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUpdateGroupActivity extends BaseActivity {

    /**
     * Backs the adapter and holds groups in the order the server listed them; a newly added group
     * goes at the end.
     */
    private List<ParentManageEntity> groupEntities;
    private TextView listTitleView;
    private TextView saveButton;
    private EditText groupNameInput;
    private GroupChooseAdapter groupAdapter;
    /**
     * Starts as the "index" extra, the device's current group. switchGroup overwrites it with the
     * chosen group, and onSubmitSuccess returns it.
     */
    private String groupId;
    private String mac;
    /**
     * Set together with groupId in switchGroup and returned as the "tag" extra.
     */
    private String selectedGroupName;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_update_group;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before initViews because switchGroup uses it to add this device to or remove it
        // from a group's MacList.
        mac = getIntent().getStringExtra("mac");
        initViews();
        onLoadingFinished();
    }

    private void initViews() {
        titleView = (TitleView) findViewById(R.id.titleView);
        String tag = getIntent().getStringExtra("tag");
        titleView.setTitle(tag);
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });
        loadingView = (LoadingView) findViewById(R.id.loading);
        listTitleView = (TextView) findViewById(R.id.activity_device_update_group_title);
        ListView listView = (ListView) findViewById(R.id.activity_device_update_group_listview);
        View view = LayoutInflater.from(this).inflate(R.layout.activity_device_update_group_footer, null);
        groupNameInput = (EditText) view.findViewById(R.id.activity_device_update_group_ev);
        saveButton = (TextView) view.findViewById(R.id.activity_device_update_group_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addGroup();
            }
        });
        // The save button starts disabled; only the text-change subscriber below turns it on.
        saveButton.setEnabled(false);
        // The footer takes the list position just after the last group, which is why the click
        // handler checks the index.
        listView.addFooterView(view);
        groupEntities = new ArrayList<>();
        groupId = getIntent().getStringExtra("index");
        groupAdapter = new GroupChooseAdapter(this, groupEntities, groupId);
        listView.setAdapter(groupAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on the footer row gives position == groupEntities.size(). For example,
                // with 3 groups the footer is position 3, so the check skips it.
                if (groupEntities.size() > 0 && position < groupEntities.size()) {
                    switchGroup(position);
                }
            }
        });
        // Recomputes the save state on each text change. With 32 or more groups, save stays
        // disabled whatever is typed. With fewer, it is enabled only for non-empty text, such as 5
        // groups plus "Kids".
        com.jakewharton.rxbinding2.widget.RxTextView.textChanges(groupNameInput).subscribe(new Consumer<CharSequence>() {
            @Override
            public void accept(CharSequence charSequence) {
                if (groupEntities != null) {
                    if (groupEntities.size() >= 32) {
                        saveButton.setTextColor(Color.parseColor("#B2B2B2"));
                        saveButton.setEnabled(false);
                    } else {
                        if (TextUtils.isEmpty(groupNameInput.getText())) {
                            saveButton.setTextColor(Color.parseColor("#B2B2B2"));
                            saveButton.setEnabled(false);
                        } else {
                            saveButton.setTextColor(Color.parseColor("#EB6100"));
                            saveButton.setEnabled(true);
                        }
                    }
                } else {
                    saveButton.setTextColor(Color.parseColor("#B2B2B2"));
                    saveButton.setEnabled(false);
                }
            }
        }).isDisposed();
    }

    @Override
    protected void onLoadingFinished() {
        loadingView.show();
        try {
            // The request's Data holds one entry with an empty Id, an empty Name and an empty
            // MacList.
            JSONObject payload = new JSONObject();
            JSONArray array = new JSONArray();
            JSONObject object1 = new JSONObject();
            object1.put("Id", "");
            object1.put("Name", "");
            object1.put("MacList", new JSONArray());
            array.put(object1);
            payload.put("AppId", MeshStorage.getOrCreateUuid(this));
            payload.put("Timeout", 0);
            payload.put("ErrorCode", 0);
            payload.put("Data", array);
            // The topic is registered before publishing, and the reply branch in Event removes it
            // from pendingRequests.
            startTimeout("/GetDevGroupList");
            MqttManager.getInstance().publish("/GetDevGroupList", payload.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // AddDevGroup
    private void addGroup() {
        try {
            showLoading();
            JSONObject payload = new JSONObject();
            JSONArray data = new JSONArray();
            JSONObject object = new JSONObject();
            // The reply handler reads this same field again for the new group's name, so the text
            // must stay unchanged until the reply arrives.
            object.put("Name", groupNameInput.getText().toString());
            data.put(object);
            payload.put("AppId", MeshStorage.getOrCreateUuid(this));
            payload.put("Timeout", 0);
            payload.put("ErrorCode", 0);
            payload.put("Timestamp", System.currentTimeMillis()/1000);
            payload.put("Data", data);
            startTimeout("/AddDevGroup");
            MqttManager.getInstance().publish("/AddDevGroup",
                    payload.toString().getBytes(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void switchGroup(int i) {
        // ModDevGroup
        ParentManageEntity choose;
        try {
            choose = groupEntities.get(i);
            ParentManageEntity old = null;
            // With no current group, old stays null and only the target group is sent.
            if (!TextUtils.isEmpty(groupId)) {
                // Choosing the current group returns before any request is sent, so nothing is
                // published and the screen stays open.
                if (groupId.equals(choose.getGroupId())) {
                    return;
                }
                for (int x = 0; x < groupEntities.size(); x++) {
                    if (groupId.equals(groupEntities.get(x).getGroupId())) {
                        old = groupEntities.get(x);
                        break;
                    }
                }
            }
            // These are updated before publishing so onSubmitSuccess can return them without
            // looking the entry up again.
            groupId = choose.getGroupId();
            selectedGroupName = choose.getGroupName();


            JSONObject payload = new JSONObject();
            JSONArray array = new JSONArray();
            // 移除老的data
            if (old != null) {
                JSONObject object1 = new JSONObject();
                String[] macList1 = old.getMacList();
                JSONArray array1 = new JSONArray();
                if (macList1 != null) {
                    for (String mac : macList1) {
                        // The loop variable shadows the field, so this.mac is needed to compare
                        // against the device. For example, old MacList [m1, m2] with device m2 is
                        // sent as [m1].
                        if (!this.mac.equals(mac)) {
                            array1.put(mac);
                        }
                    }
                }
                object1.put("MacList", array1);
                object1.put("Id", old.getGroupId());
                object1.put("Name", old.getGroupName());
                array.put(object1);
            }
            // add new
            JSONObject object2 = new JSONObject();
            String[] macList2 = groupEntities.get(i).getMacList();
            JSONArray array2 = new JSONArray();
            if (macList2 != null) {
                for (String mac : macList2) {
                    array2.put(mac);
                }
            }
            // Here, outside the loop, mac is the field again; the device is appended after the
            // target's existing members. For example, [m3] becomes [m3, m2].
            array2.put(mac);
            object2.put("MacList", array2);
            object2.put("Id", choose.getGroupId());
            object2.put("Name", groupEntities.get(i).getGroupName());
            array.put(object2);
            payload.put("AppId", MeshStorage.getOrCreateUuid(this));
            payload.put("Timeout", 0);
            payload.put("ErrorCode", 0);
            payload.put("Timestamp", System.currentTimeMillis()/1000);
            // For a move, Data carries two entries: the old group without the device, then the new
            // group with it.
            payload.put("Data", array);
            // This uses startSubmitWait rather than startTimeout, and the inherited
            // onSubmitSuccess handles completion for this topic.
            startSubmitWait("/ModDevGroup");
            MqttManager.getInstance().publish("/ModDevGroup",
                    payload.toString().getBytes(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage message) {
        // Replies arrive on the request topic prefixed with this app's id, so messages meant for
        // other app ids are ignored.
        if (message.getTopic().equals(MeshStorage.getOrCreateUuid(this)
                + "/AddDevGroup")) {
            pendingRequests.remove("/AddDevGroup");
            try {
                dismissLoading();
                JSONObject object = new JSONObject(message.getMessage());
                int errCode = object.optInt("ErrorCode");
                if (errCode == 0) {
                    JSONArray array = object.optJSONArray("Data");
                    // Only the first Data element is read, to get the id the server gave the new
                    // group.
                    JSONObject objData = array.optJSONObject(0);
                    String id = objData.optString("Id");
                    ParentManageEntity parentManageEntity = new ParentManageEntity();
                    parentManageEntity.setGroupId(id);
                    // The name comes from the input field, which still holds the submitted text
                    // because it is cleared only two steps later.
                    parentManageEntity.setGroupName(groupNameInput.getText().toString());
                    groupEntities.add(parentManageEntity);
                    groupAdapter.notifyDataSetChanged();
                    listTitleView.setVisibility(View.VISIBLE);
                    // Clearing the field fires the text-change subscriber, which disables the save
                    // button again.
                    groupNameInput.setText("");
                    // The new group is the last element, so the device moves into it at once. That
                    // sends /ModDevGroup, and the screen closes on success.
                    switchGroup(groupEntities.size() - 1);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (message.getTopic().equals(MeshStorage.getOrCreateUuid(this)
                + "/GetDevGroupList")) {
            pendingRequests.remove("/GetDevGroupList");
            try {
                JSONObject object = new JSONObject(message.getMessage());
                int errCode = object.optInt("ErrorCode");
                if (errCode == 0) {
                    loadingView.hide();
                    // The list is cleared first, so a repeated reply replaces the groups instead
                    // of adding duplicates.
                    groupEntities.clear();
                    Gson parser = new Gson();
                    JSONArray dataArray = object.optJSONArray("Data");
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject objData = dataArray.optJSONObject(i);
                        // Gson fills the rest of the entity, but id and name are then set
                        // explicitly from the JSON "Id" and "Name" keys.
                        ParentManageEntity parentManageEntity = parser.fromJson(objData.toString(), ParentManageEntity.class);
                        parentManageEntity.setGroupId(objData.optString("Id"));
                        parentManageEntity.setGroupName(objData.optString("Name"));
                        groupEntities.add(parentManageEntity);
                    }
                    groupAdapter.notifyDataSetChanged();
                    if (groupEntities.size() == 0) {
                        listTitleView.setVisibility(View.GONE);
                    }
                } else {
                    // On a non-zero ErrorCode the list is left as it was and the loading view is
                    // released rather than hidden.
                    loadingView.release();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onSubmitSuccess(String topic) {
        super.onSubmitSuccess(topic);
        if (topic.equals("/ModDevGroup")) {
            Intent intent = new Intent();
            // These use the same "index" and "tag" keys this activity reads from its starting
            // intent.
            intent.putExtra("index", groupId);
            intent.putExtra("tag", selectedGroupName);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }
}
