/*
 * Lets the user choose, for each private cloud user, the disk directory shared with them, and
 * saves the choices to the router over MQTT. onLoadingFinished publishes /GetPrivateShare and
 * /GetPrivateUsers. Their replies reach Event on topics prefixed with the app uuid, and the
 * shareLoaded and userLoaded flags make each reply count only once. When both replies are in,
 * buildShareList merges the existing share entries with users that have none and binds the list.
 * Tapping a row opens PrivateCloudFileActivity for a result; the chosen file is written into that
 * row and the whole list is sent back with /ModPrivateShare.
 */
package com.belvevex.network.activity.apps;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.adapter.list.CloudShareAdapter;
import com.belvevex.network.entity.app.CloudShareEntity;
import com.belvevex.network.entity.app.FileEntity;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.util.ToastUtils;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 私有云
 * 硬盘存储盘设置
 */
@SuppressWarnings("all")
@Deprecated
public class PrivateCloudShareSettingActivity extends BaseActivity {

    ListView listView;

    CloudShareAdapter adapter;

    /**
     * Rows shown by the adapter, in order: every entry from the share reply, then one blank entry
     * for each user the share reply did not mention. pos indexes into this list.
     */
    List<CloudShareEntity> shareEntities = new ArrayList<>();

    Gson jsonParser = new Gson();

    /**
     * Each flag is set on the first reply for its topic, even a failed or malformed one, so later
     * duplicate replies are ignored and buildShareList can tell when both answers have arrived.
     */
    private boolean shareLoaded;
    private boolean userLoaded;

    /**
     * Raw Data arrays from the two replies; each stays null when its reply carries a non-zero
     * ErrorCode, which keeps buildShareList from building.
     */
    private JSONArray shareArray;
    private JSONArray userArray;

    /**
     * User names already covered by a share entry, so the user pass does not add a second, empty
     * row for them.
     */
    private Set<String> usedUsers = new HashSet<>();

    /**
     * Position of the last tapped row, kept so onActivityResult knows which entry to update with
     * the returned file.
     */
    private int pos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();

        onLoadingFinished();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_base_choose;
    }

    private void initViews() {
        titleView = findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.app_tag3_s4));
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });

        loadingView = findViewById(R.id.loading);

        ((TextView)findViewById(R.id.activity_base_choose_title)).setText(getResources().getString(R.string.share_setting));

        listView = findViewById(R.id.activity_base_choose_listview);
    }

    @Override
    protected void onLoadingFinished() {
        // The loading view stays up until Event has handled both replies.
        loadingView.show();
        try {
            JSONObject object = new JSONObject();
            JSONArray array = new JSONArray();
            // Each request carries the app uuid, and replies come back on the uuid followed by the
            // request topic, which is how Event routes them.
            object.put("AppId", MeshStorage.getOrCreateUuid(this));
            object.put("Timeout", 0);
            object.put("ErrorCode", 0);
            object.put("Data", array);
            MqttManager.getInstance().publish("/GetPrivateShare", object.toString().getBytes(), true);

            JSONObject object1 = new JSONObject();
            JSONArray array1 = new JSONArray();
            object1.put("AppId", MeshStorage.getOrCreateUuid(this));
            object1.put("Timeout", 0);
            object1.put("ErrorCode", 0);
            object1.put("Data", array1);
            MqttManager.getInstance().publish("/GetPrivateUsers", object.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void saveShareSettings() {
        try {
            showLoading();
            JSONObject object = new JSONObject();
            JSONArray array = new JSONArray();
            // The full list is sent, not just the edited row; an entry whose Dir is null or empty
            // omits the Dir key entirely.
            for (int i = 0; i < shareEntities.size(); i++) {
                JSONObject item = new JSONObject();
                item.put("User", shareEntities.get(i).getUser());
                if (!TextUtils.isEmpty(shareEntities.get(i).getDir())) {
                    item.put("Dir", shareEntities.get(i).getDir());
                }
                item.put("Disk", shareEntities.get(i).getDisk());
                item.put("Id", shareEntities.get(i).getId());
                array.put(item);
            }
            object.put("AppId", MeshStorage.getOrCreateUuid(this));
            object.put("Timeout", 0);
            object.put("ErrorCode", 0);
            object.put("Data", array);
            // Timestamp is in whole seconds by integer division, e.g. 12,345 ms becomes 12.
            object.put("Timestamp", System.currentTimeMillis() / 1000L);
            MqttManager.getInstance().publish("/ModPrivateShare", object.toString().getBytes(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage message) {
        // Reply topics are the app uuid followed by the request topic; messages on any other topic
        // are ignored.
        if (message.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetPrivateShare")) {
            // The flag is set before parsing, so only the first share reply is used, even if it
            // cannot be parsed.
            if (shareLoaded) {
                return;
            }
            shareLoaded = true;
            try {
                JSONObject object = new JSONObject(message.getMessage());
                if (object.optInt("ErrorCode") == 0) {
                    shareArray = object.optJSONArray("Data");
                    // Does nothing if the users reply has not arrived yet; whichever of the two
                    // replies comes second does the build.
                    buildShareList();
                    // The loading view is hidden only once both replies are in; if this reply came
                    // first, the users reply hides it.
                    if (shareLoaded && userLoaded) {
                        loadingView.hide();
                    }
                } else {
                    // On an error code the loading view is released instead of hidden, but only if
                    // the other reply is already in.
                    if (shareLoaded && userLoaded) {
                        loadingView.release();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (message.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetPrivateUsers")) {
            if (userLoaded) {
                return;
            }
            userLoaded = true;
            try {
                JSONObject object = new JSONObject(message.getMessage());
                if (object.optInt("ErrorCode") == 0) {
                    userArray = object.optJSONArray("Data");
                    buildShareList();
                    if (shareLoaded && userLoaded) {
                        loadingView.hide();
                    }
                } else {
                    if (shareLoaded && userLoaded) {
                        loadingView.release();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (message.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/ModPrivateShare")) {
            try {
                // The wait opened by showLoading in saveShareSettings closes on any reply to the
                // save; only ErrorCode 0 shows the success toast.
                dismissLoading();
                JSONObject object = new JSONObject(message.getMessage());
                if (object.optInt("ErrorCode") == 0) {
                    ToastUtils.showToast(this, getResources().getString(R.string.submit_success));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void buildShareList() {
        // Precondition: both replies received with ErrorCode 0; otherwise the list stays empty.
        if (!shareLoaded || !userLoaded || shareArray == null || userArray == null) {
            return;
        }
        for (int i = 0; i < shareArray.length(); i++) {
            JSONObject object = shareArray.optJSONObject(i);
            // Gson maps each share object onto CloudShareEntity by field name.
            CloudShareEntity shareEntity = jsonParser.fromJson(object.toString(), CloudShareEntity.class);
            shareEntities.add(shareEntity);
            usedUsers.add(shareEntity.getUser());
        }
        // users without a share entry get an empty one
        for (int i = 0; i < userArray.length(); i++) {
            JSONObject object = userArray.optJSONObject(i);
            // optString gives an empty string when Name is missing, so such a user gets a row with
            // an empty name unless an empty-named share already exists.
            String name = object.optString("Name");
            if (!usedUsers.contains(name)) {
                CloudShareEntity shareEntity = new CloudShareEntity();
                shareEntity.setUser(name);
                shareEntities.add(shareEntity);
            }
        }
        // A new adapter is created on each build; because the flags block later replies, this runs
        // once per screen.
        adapter = new CloudShareAdapter(this, shareEntities);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pos = position;
                Intent intent = new Intent(PrivateCloudShareSettingActivity.this, PrivateCloudFileActivity.class);
                intent.putExtra("index", shareEntities.get(position));
                // Request code 17 links the result back to onActivityResult, and the tapped row's
                // entity travels in the index extra.
                startActivityForResult(intent, 17);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 17) {
            if (data != null) {
                // A cancelled pick returns no data or no file, so the list is left unchanged and
                // nothing is sent.
                FileEntity fileEntity = (FileEntity) data.getSerializableExtra("index");
                if (fileEntity != null) {
                    // The file's uuid becomes the share's Disk, its text the Dir and its id the
                    // Id; the whole list is then saved at once.
                    shareEntities.get(pos).setDisk(fileEntity.uuid);
                    shareEntities.get(pos).setDir(fileEntity.text);
                    shareEntities.get(pos).setId(fileEntity.id);
                    adapter.notifyDataSetChanged();
                    saveShareSettings();
                }
            }
        }
    }
}
