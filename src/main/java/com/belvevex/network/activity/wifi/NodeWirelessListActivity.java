/*
 * Shows the wireless networks configured on one mesh node and lets the user edit them. Creating
 * the screen publishes three MQTT requests, each with a timeout: the node's own wireless entries,
 * the global wireless list, and the guest settings. Event receives the replies on the main thread.
 * It fills the recycler list, the separate visitor row, a lookup list and the guest entity, and
 * hides the loading view once all three replies have arrived. Tapping a list row or the visitor
 * row opens an editor. onActivityResult copies the returned fields into the shared entity and
 * republishes the node's whole configuration through saveWirelessInfo.
 */
package com.belvevex.network.activity.wifi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.adapter.list.WirelessAdapter;
import com.belvevex.network.entity.app.WirelessEntity;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.view.LoadingView;
import com.taotronics.router.R;
import com.yanzhenjie.recyclerview.swipe.SwipeItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NodeWirelessListActivity extends BaseActivity implements View.OnClickListener {

    private SwipeMenuRecyclerView recyclerView;
    private WirelessAdapter adapter;
    /**
     * Node entries other than index 3. The adapter is built with this same list instance, so
     * clearing and refilling it and then calling notifyDataSetChanged updates the rows on screen.
     */
    private List<WirelessEntity> wirelessList = new ArrayList<>();
    /**
     * Entries from the global list reply. They are never shown directly; findEntityByIndex looks
     * them up so the matching one can be passed to the row editor.
     */
    private List<WirelessEntity> allWirelessList = new ArrayList<>();
    /**
     * The node entry with index 3, shown in the visitor row and always appended last by
     * saveWirelessInfo. It stays null until a node reply contains such an entry.
     */
    private WirelessEntity mainWireless;
    /**
     * Created up front, so the visitor editor receives a non-null entity with default values even
     * if the guest reply has not yet arrived.
     */
    private WirelessEntity guestEntity = new WirelessEntity();
    private View visitorView;
    private TextView ssidText, encryptText, vlanText;

    /**
     * Each flag is set only by its own reply, and the flags are never reset. Whichever reply
     * arrives last sees the other two flags true and hides the loading view, so the replies may
     * arrive in any order.
     */
    private boolean nodeInfoLoaded, wirelessListLoaded, guestLoaded;

    private String nodeSn;
    private String name;

    /**
     * Row index of the last tapped list item. onActivityResult reads it to find the entity that
     * the editor's result applies to.
     */
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The node serial comes from the extra named "index" and the display name from "nickname".
        // Both are also reused in requests and passed on to the editors.
        nodeSn = getIntent().getStringExtra("index");
        name = getIntent().getStringExtra("nickname");
        initViews();
        // The three requests go out as soon as the views are bound. initViews must run first
        // because onLoadingFinished shows loadingView, which initViews assigns.
        onLoadingFinished();
    }

    private void initViews() {
        findViewById(R.id.activity_node_wireless_list_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.activity_node_wireless_list_title)).setText(name + "-" + getResources().getString(R.string.app_tag1_s1));
        // loadingView is not declared in this class; it is assigned here for use by the request
        // and reply code.
        loadingView = (LoadingView) findViewById(R.id.loading);
        recyclerView = (SwipeMenuRecyclerView) findViewById(R.id.activity_node_wireless_list_recycler);
        recyclerView.setSwipeItemClickListener(new SwipeItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Remembered so that the result handled in onActivityResult is written back into
                // the same adapter entity.
                NodeWirelessListActivity.this.position = position;
                Intent intent = new Intent(NodeWirelessListActivity.this, NodeWirelessActivity.class);
                WirelessEntity wirelessEntity = adapter.getWirelessEntity(position);
                Bundle bundle = new Bundle();
                bundle.putSerializable("index", wirelessEntity);
                // The "tag" extra is the global-list entry with the same index as the tapped row.
                // It is null if the list reply has not arrived or contains no such index.
                bundle.putSerializable("tag", findEntityByIndex(wirelessEntity.getIndex()));
                bundle.putStringArrayList("hour", adapter.collectSsids("", ""));
                bundle.putString("nickname", name);
                intent.putExtras(bundle);
                // Request code 17 tells onActivityResult that the result comes from a list-row
                // edit.
                startActivityForResult(intent, 17);
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new WirelessAdapter(this, wirelessList, 1);
        recyclerView.setAdapter(adapter);

        visitorView = findViewById(R.id.activity_node_wireless_visitor);
        visitorView.setOnClickListener(this);
        ssidText = (TextView) findViewById(R.id.activity_node_wireless_list_name);
        encryptText = (TextView) findViewById(R.id.activity_node_wireless_list_encode);
        vlanText = (TextView) findViewById(R.id.activity_node_wireless_list_vlan);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_node_wireless_list;
    }

    @Override
    protected void onLoadingFinished() {
        loadingView.show();

        // Each request is a JSON envelope with AppId, Timeout, ErrorCode and a one-element Data
        // array. The array item is a template of zeroed or empty fields; only NodeSn in the first
        // request carries a real value.
        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject2 = new JSONObject();

            jsonObject2.put("NodeSn", nodeSn);
            jsonObject2.put("Ssid", "");
            jsonObject2.put("Encrypt", 0);
            jsonObject2.put("Password", "");
            jsonObject2.put("VlanEnable", 0);
            jsonObject2.put("Vlanid", 0);
            jsonObject2.put("SsidIsolate", 0);
            jsonObject2.put("StaIsolate", 0);
            jsonObject2.put("Index", 0);
            jsonObject2.put("Create", 0);
            jsonObject2.put("Disable", 0);
            jsonObject2.put("ConfStatus", 0);

            jsonArray.put(jsonObject2);
            // The same AppId prefixes the reply topics that Event matches, so each reply is routed
            // back to this app instance.
            jsonObject.put("AppId", MeshStorage.getOrCreateUuid(this));
            jsonObject.put("Timeout", 0);
            jsonObject.put("ErrorCode", 0);
            jsonObject.put("Data", jsonArray);
            // All three requests pass true as the last publish argument, whereas saveWirelessInfo
            // passes false.
            MqttManager.getInstance().publish("/GetNodeWirelessInfoV2", jsonObject.toString().getBytes(), true);
            // startTimeout registers the topic as pending, and Event removes it from
            // pendingRequests when the matching reply arrives.
            startTimeout("/GetNodeWirelessInfoV2");

            jsonObject = new JSONObject();
            jsonArray = new JSONArray();
            jsonObject2 = new JSONObject();

            jsonObject2.put("Ssid", "");
            jsonObject2.put("Encrypt", 0);
            jsonObject2.put("Password", "");
            jsonObject2.put("Vlanid", 0);
            jsonObject2.put("VlanEnable", 0);
            jsonObject2.put("SsidIsolate", 0);
            jsonObject2.put("StaIsolate", 0);
            jsonObject2.put("Index", 0);
            jsonObject2.put("Create", 0);

            jsonArray.put(jsonObject2);
            jsonObject.put("AppId", MeshStorage.getOrCreateUuid(this));
            jsonObject.put("Timeout", 0);
            jsonObject.put("ErrorCode", 0);
            jsonObject.put("Data", jsonArray);

            MqttManager.getInstance().publish("/GetWirelessInfoListV2", jsonObject.toString().getBytes(), true);
            startTimeout("/GetWirelessInfoListV2");

            jsonObject = new JSONObject();
            jsonArray = new JSONArray();
            jsonObject2 = new JSONObject();

            jsonObject2.put("Enable", 0);
            jsonObject2.put("Ssid", "");
            jsonObject2.put("EncryptionWay", 0);
            jsonObject2.put("Password", "");
            jsonObject2.put("VlanEnable", 0);
            jsonObject2.put("Vlanid", 0);
            jsonArray.put(jsonObject2);
            jsonObject.put("AppId", MeshStorage.getOrCreateUuid(this));
            jsonObject.put("Timeout", 0);
            jsonObject.put("ErrorCode", 0);
            jsonObject.put("Data", jsonArray);

            // Here the timeout starts before the publish, the reverse of the order used for the
            // other two requests.
            startTimeout("/GetGuestInfo");
            MqttManager.getInstance().publish("/GetGuestInfo", jsonObject.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage msg) {
        // A reply topic is the AppId followed by the request topic, so each branch handles exactly
        // one of the three requests.
        if (msg.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetNodeWirelessInfoV2")) {
            nodeInfoLoaded = true;
            if (wirelessListLoaded && guestLoaded) {
                loadingView.hide();
            }
            pendingRequests.remove("/GetNodeWirelessInfoV2");
            try {
                JSONObject jsonObject = new JSONObject(msg.getMessage());
                // When ErrorCode is nonzero, the list and labels keep their previous contents,
                // although the loaded flag above has already been set.
                if (jsonObject.optInt("ErrorCode") == 0) {
                    Gson parser = new Gson();
                    JSONArray jsonArray = jsonObject.optJSONArray("Data");
                    // Clearing before refilling makes a repeated reply replace the rows rather
                    // than append duplicates.
                    wirelessList.clear();

                    for (int i=0; i<jsonArray.length(); i++) {
                        WirelessEntity wirelessEntity = parser.fromJson(jsonArray.optString(i), WirelessEntity.class);
                        // The entry with index 3 is shown in the visitor row instead of the list
                        if (wirelessEntity.getIndex() != 3) {
                            wirelessList.add(wirelessEntity);
                        } else {
                            mainWireless = wirelessEntity;

                            // A ConfStatus of 0 selects the act_node_wireless_status2 string and
                            // any other value selects status1. The string is appended to the SSID
                            // in parentheses, giving for example "Home(" + text + ")".
                            if (mainWireless.getConfStatus() == 0) {
                                ssidText.setText(wirelessEntity.getSsid() + "("
                                        + getResources().getString(R.string.act_node_wireless_status2) + ")");
                            } else {
                                ssidText.setText(wirelessEntity.getSsid() + "("
                                        + getResources().getString(R.string.act_node_wireless_status1) + ")");
                            }
                            int encrypt = mainWireless.getEncrypt();
                            // Only Encrypt values 0, 2 and 3 set the label; any other value leaves
                            // the previous text in place.
                            if (encrypt == 0) {
                                encryptText.setText(getResources().getString(R.string.fra_app_wireless_choose0));
                            } else if (encrypt == 2) {
                                encryptText.setText(getResources().getString(R.string.fra_app_wireless_choose2));
                            } else if (encrypt == 3) {
                                encryptText.setText(getResources().getString(R.string.fra_app_wireless_choose3));
                            }
                            // Disable 0 shows the qi_yong string; any other value shows
                            // fra_app_wireless_split_disable.
                            if (mainWireless.getDisable() == 0) {
                                vlanText.setText(getResources().getString(R.string.qi_yong));
                            } else {
                                vlanText.setText(getResources().getString(R.string.fra_app_wireless_split_disable));
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if (msg.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetWirelessInfoListV2")) {
            wirelessListLoaded = true;
            if (nodeInfoLoaded && guestLoaded) {
                loadingView.hide();
            }
            pendingRequests.remove("/GetWirelessInfoListV2");
            try {
                JSONObject jsonObject = new JSONObject(msg.getMessage());
                if (jsonObject.optInt("ErrorCode") == 0) {
                    Gson parser = new Gson();
                    JSONArray jsonArray = jsonObject.optJSONArray("Data");
                    // Unlike the node branch, this list is not tied to any adapter, so no refresh
                    // follows the refill.
                    allWirelessList.clear();

                    for (int i=0; i<jsonArray.length(); i++) {
                        WirelessEntity wirelessEntity = parser.fromJson(jsonArray.optString(i), WirelessEntity.class);
                        // Each global entry is stamped with this node's serial and ConfStatus 0.
                        // Disable is then derived as the inverse of Create: Create 0 gives Disable
                        // 1, and any other Create value gives Disable 0.
                        wirelessEntity.setNodeSn(nodeSn);
                        wirelessEntity.setConfStatus(0);
                        if (wirelessEntity.getCreate() == 0) {
                            wirelessEntity.setDisable(1);
                        } else {
                            wirelessEntity.setDisable(0);
                        }
                        allWirelessList.add(wirelessEntity);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if (msg.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetGuestInfo")) {
            guestLoaded = true;
            if (nodeInfoLoaded && wirelessListLoaded) {
                loadingView.hide();
            }
            pendingRequests.remove("/GetGuestInfo");
            try {
                JSONObject jsonObject = new JSONObject(msg.getMessage());
                if (jsonObject.optInt("ErrorCode") == 0) {
                    // Only the first element of Data is read; any further elements are ignored.
                    JSONObject object = jsonObject.optJSONArray("Data").optJSONObject(0);
                    guestEntity.setNodeSn(nodeSn);
                    guestEntity.setConfStatus(0);
                    // Enable 0 maps to Disable 1 and any other value to Disable 0, while Create
                    // copies Enable unchanged. For example, Enable 1 yields Create 1 and Disable
                    // 0.
                    if (object.optInt("Enable") == 0) {
                        guestEntity.setDisable(1);
                    } else {
                        guestEntity.setDisable(0);
                    }
                    guestEntity.setSsid(object.optString("Ssid"));
                    // The reply's EncryptionWay is stored as Encrypt, so the guest entity uses the
                    // same fields as the node entries.
                    guestEntity.setEncrypt(object.optInt("EncryptionWay"));
                    guestEntity.setPassword(object.optString("Password"));
                    guestEntity.setVlanEnable(object.optInt("VlanEnable"));
                    guestEntity.setVlanid(object.optInt("Vlanid"));
                    // Index 3 matches the node entry shown in the visitor row.
                    guestEntity.setIndex(3);
                    guestEntity.setCreate(object.optInt("Enable"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the node's complete wireless configuration in one message: every list entry followed
     * by mainWireless. Editing one entry therefore republishes all the others unchanged.
     * startSubmitWait is called with the topic before the payload is built.
     */
    private void saveWirelessInfo() {
        try {
            startSubmitWait("/SetNodeWirelessInfoV2");
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject2;


            // Entries are sent in adapter order, each with all twelve fields taken from the
            // current in-memory entity.
            for (int i=0; i<wirelessList.size(); i++) {
                jsonObject2 = new JSONObject();
                jsonObject2.put("NodeSn", nodeSn);
                jsonObject2.put("Ssid", wirelessList.get(i).getSsid());
                jsonObject2.put("Encrypt", wirelessList.get(i).getEncrypt());
                jsonObject2.put("Password", wirelessList.get(i).getPassword());
                jsonObject2.put("Vlanid", wirelessList.get(i).getVlanid());
                jsonObject2.put("SsidIsolate", wirelessList.get(i).getSsidIsolate());
                jsonObject2.put("StaIsolate", wirelessList.get(i).getStaIsolate());
                jsonObject2.put("Index", wirelessList.get(i).getIndex());
                jsonObject2.put("Create", wirelessList.get(i).getCreate());
                jsonObject2.put("VlanEnable", wirelessList.get(i).getVlanEnable());
                jsonObject2.put("Disable", wirelessList.get(i).getDisable());
                jsonObject2.put("ConfStatus", wirelessList.get(i).getConfStatus());
                jsonArray.put(jsonObject2);
            }

            // The visitor entry is built without SsidIsolate and StaIsolate, unlike the list
            // entries.
            jsonObject2 = new JSONObject();
            jsonObject2.put("NodeSn", nodeSn);
            jsonObject2.put("Ssid", mainWireless.getSsid());
            jsonObject2.put("Encrypt", mainWireless.getEncrypt());
            jsonObject2.put("Password", mainWireless.getPassword());
            jsonObject2.put("Vlanid", mainWireless.getVlanid());
            jsonObject2.put("Index", mainWireless.getIndex());
            jsonObject2.put("Create", mainWireless.getCreate());
            jsonObject2.put("VlanEnable", mainWireless.getVlanEnable());
            jsonObject2.put("Disable", mainWireless.getDisable());
            jsonObject2.put("ConfStatus", mainWireless.getConfStatus());
            jsonArray.put(jsonObject2);

            jsonObject.put("AppId", MeshStorage.getOrCreateUuid(this));
            jsonObject.put("Timeout", 0);
            jsonObject.put("ErrorCode", 0);
            // The timestamp is whole seconds, obtained by integer division of milliseconds. For
            // example, 5999 ms becomes 5.
            jsonObject.put("Timestamp", System.currentTimeMillis() / 1000L);
            jsonObject.put("Data", jsonArray);
            MqttManager.getInstance().publish("/SetNodeWirelessInfoV2", jsonObject.toString().getBytes(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // The back control simply finishes the activity without saving anything.
        if (view.getId() == R.id.activity_node_wireless_list_back) {
            finish();
        }
        else if (view.getId() == R.id.activity_node_wireless_visitor) {
            // The visitor editor receives mainWireless as "index" and the guest entity as "tag",
            // mirroring the extras sent for a list row.
            Intent intent = new Intent(this, NodeVisitorActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("index", mainWireless);
            bundle.putSerializable("tag", guestEntity);
            bundle.putStringArrayList("hour", adapter.collectSsids("", ""));
            bundle.putString("nickname", name);
            intent.putExtras(bundle);
            // Request code 34 tells onActivityResult that the result comes from the visitor
            // editor.
            startActivityForResult(intent, 34);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result is applied only with RESULT_OK, non-null data and a non-null "index" extra. A
        // cancelled editor changes nothing and sends nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == 17 && data != null) {
                WirelessEntity entity = (WirelessEntity) data.getSerializableExtra("index");
                if (entity != null) {
                    WirelessEntity entity1 = adapter.getWirelessEntity(position);
                    // ConfStatus and Disable are always copied. The remaining fields are copied
                    // only when the returned entity has Disable 0, so disabling a network keeps
                    // its earlier SSID and settings.
                    entity1.setConfStatus(entity.getConfStatus());
                    entity1.setDisable(entity.getDisable());
                    if (entity.getDisable() == 0) {
                        entity1.setSsid(entity.getSsid());
                        entity1.setEncrypt(entity.getEncrypt());
                        // The password is copied only when Encrypt is above 0, so switching to
                        // Encrypt 0 keeps the old stored password. Likewise, Vlanid is copied only
                        // when VlanEnable is 1.
                        if (entity.getEncrypt() > 0) {
                            entity1.setPassword(entity.getPassword());
                        }
                        entity1.setSsidIsolate(entity.getSsidIsolate());
                        entity1.setStaIsolate(entity.getStaIsolate());
                        entity1.setVlanEnable(entity.getVlanEnable());
                        if (entity.getVlanEnable() == 1) {
                            entity1.setVlanid(entity.getVlanid());
                        }
                    }
                    // The entity is already updated in place, so the publish and the row refresh
                    // both see the new values.
                    saveWirelessInfo();
                    adapter.notifyDataSetChanged();
                }
            }
            if (requestCode == 34 && data != null) {
                WirelessEntity entity = (WirelessEntity) data.getSerializableExtra("index");
                if (entity != null) {
                    // Results from the visitor editor update mainWireless, not the guest entity.
                    // SsidIsolate and StaIsolate are not copied on this path.
                    mainWireless.setConfStatus(entity.getConfStatus());
                    mainWireless.setDisable(entity.getDisable());
                    if (entity.getDisable() == 0) {
                        mainWireless.setSsid(entity.getSsid());
                        mainWireless.setEncrypt(entity.getEncrypt());
                        if (entity.getEncrypt() > 0) {
                            mainWireless.setPassword(entity.getPassword());
                        }
                        mainWireless.setVlanEnable(entity.getVlanEnable());
                        if (entity.getVlanEnable() == 1) {
                            mainWireless.setVlanid(entity.getVlanid());
                        }
                    }

                    saveWirelessInfo();

                    // The labels are rebuilt with the same rules as in Event. However, the SSID
                    // text is taken from the returned entity, even when Disable is nonzero and
                    // mainWireless kept its earlier SSID.
                    if (mainWireless.getConfStatus() == 0) {
                        ssidText.setText(entity.getSsid() + "("
                                + getResources().getString(R.string.act_node_wireless_status2) + ")");
                    } else {
                        ssidText.setText(entity.getSsid() + "("
                                + getResources().getString(R.string.act_node_wireless_status1) + ")");
                    }
                    int encrypt = mainWireless.getEncrypt();
                    if (encrypt == 0) {
                        encryptText.setText(getResources().getString(R.string.fra_app_wireless_choose0));
                    } else if (encrypt == 2) {
                        encryptText.setText(getResources().getString(R.string.fra_app_wireless_choose2));
                    } else if (encrypt == 3) {
                        encryptText.setText(getResources().getString(R.string.fra_app_wireless_choose3));
                    }
                    if (mainWireless.getDisable() == 0) {
                        vlanText.setText(getResources().getString(R.string.qi_yong));
                    } else {
                        vlanText.setText(getResources().getString(R.string.fra_app_wireless_split_disable));
                    }
                }
            }
        }
    }

    /**
     * Linear search that returns the first entry in allWirelessList with the given index, or null
     * when none matches, including before the list reply has arrived.
     */
    private WirelessEntity findEntityByIndex(int index) {
        for (int i=0; i<allWirelessList.size(); i++) {
            if (allWirelessList.get(i).getIndex() == index) {
                return allWirelessList.get(i);
            }
        }
        return null;
    }
}
