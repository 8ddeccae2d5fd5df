/*
 * Lists per-node bridge IP settings fetched over MQTT and lets the user edit one node at a time.
 * onLoadingFinished publishes /GetAdvancedBrIpInfo, and Event parses the reply's Data array with
 * Gson into entries for the list adapter. Tapping a row opens BridgeStaticIPActivity1 with that
 * node's entity; its result replaces the row when the node serial still matches, which enables
 * save. Saving publishes every entry back on /SetAdvancedBrIpInfo.
 */
package com.belvevex.network.activity.apps;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.adapter.list.BridgeListAdapter;
import com.belvevex.network.entity.app.BridgeStaticIPEntity;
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

public class BridgeStaticIPActivity extends BaseActivity {

    private ListView listView;
    /**
     * Position of the row last opened for editing; onActivityResult writes the edited entity back
     * at this position.
     */
    private int selectedIndex;
    /**
     * The adapter is built with this list in initViews; Event refills it and onActivityResult
     * replaces items in it, and each change is followed by notifyDataSetChanged.
     */
    private List<BridgeStaticIPEntity> entries = new ArrayList<BridgeStaticIPEntity>();
    private BridgeListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        onLoadingFinished();
    }

    private void initViews() {
        titleView = (TitleView) findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.activity_lab_si_bridge_title));

        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });

        titleView.setOnTextClickedListener(new TitleView.OnSaveClickListener() {
            @Override
            public void onSaveClicked() {
                saveBridgeInfo();
            }
        });

        loadingView = (LoadingView) findViewById(R.id.loading);

        listView = (ListView) findViewById(R.id.activity_base_choose_listview);
        TextView title = (TextView) findViewById(R.id.activity_base_choose_title);
        title.setText(getResources().getString(R.string.activity_lab_si_bridge_title));


        adapter = new BridgeListAdapter(BridgeStaticIPActivity.this, entries);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedIndex = position;
                Intent intent = new Intent(BridgeStaticIPActivity.this, BridgeStaticIPActivity1.class);
                // The entity goes as a Parcelable extra under "index", which the editor reads with
                // getParcelableExtra and returns under the same key.
                intent.putExtra("index", (Parcelable) entries.get(position));
                startActivityForResult(intent, 0x11);
            }
        });
        listView.setAdapter(adapter);
    }

    @Override
    protected void onLoadingFinished() {

        loadingView.show();

        try {

            JSONObject object = new JSONObject();

            // The request's Data is a one-element array whose object lists each field of a bridge
            // entry with an empty string.
            JSONArray dataArray = new JSONArray();
            JSONObject data = new JSONObject();
            data.put("BrState", "");
            data.put("NodeSn", "");
            data.put("NickName", "");
            data.put("IpAddr", "");
            data.put("NetMask", "");
            data.put("Gateway", "");
            data.put("Dns", "");
            dataArray.put(data);

            object.put("AppId", MeshStorage.getOrCreateUuid(this));
            object.put("Timeout", 0);
            object.put("ErrorCode", 0);
            object.put("Data", dataArray);

            // The timeout is keyed by the same topic string that Event removes from
            // pendingRequests when the reply arrives.
            startTimeout("/GetAdvancedBrIpInfo");

            MqttManager.getInstance().publish("/GetAdvancedBrIpInfo", object.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage message) {

        // Only the reply on this app's UUID-prefixed topic is handled; other MQTT messages on the
        // bus are ignored here.
        if (message.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetAdvancedBrIpInfo")) {

            pendingRequests.remove("/GetAdvancedBrIpInfo");
            loadingView.hide();

            try {
                JSONObject jo = new JSONObject(message.getMessage());
                int errorCode = jo.optInt("ErrorCode");

                if (errorCode == 0) {
                    // Cleared before refilling so a repeated reply replaces the rows instead of
                    // appending duplicates; on a nonzero ErrorCode the list is left as it was.
                    entries.clear();
                    Gson jsonParser = new Gson();
                    BridgeStaticIPEntity entity = null;
                    JSONArray data = jo.optJSONArray("Data");
                    if (data != null) {
                        for (int i = 0; i < data.length(); i++) {
                            // optString(i) turns each array element back into JSON text for Gson
                            // to map onto BridgeStaticIPEntity.
                            entity = jsonParser.fromJson(data.optString(i), BridgeStaticIPEntity.class);
                            entries.add(entity);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            titleView.setSaveVisible(View.VISIBLE);
            // Save stays disabled after loading and is enabled only when an edited entity is
            // accepted in onActivityResult.
            titleView.setSaveEnable(false);
        }
    }

    private void saveBridgeInfo() {
        try {
            JSONObject object = new JSONObject();
            JSONArray dataArray = new JSONArray();
            for (int i = 0; i < entries.size(); i++) {
                JSONObject data = new JSONObject();
                // Each entry sends its state, serial and four address fields; NickName is not
                // included in the payload.
                data.put("BrState", entries.get(i).getBrState());
                data.put("NodeSn", entries.get(i).getNodeSn());
                data.put("IpAddr", entries.get(i).getIpAddr());
                data.put("NetMask", entries.get(i).getNetMask());
                data.put("Gateway", entries.get(i).getGateway());
                data.put("Dns", entries.get(i).getDns());
                dataArray.put(data);
            }
            object.put("AppId", MeshStorage.getOrCreateUuid(this));
            object.put("Timeout", 0);
            object.put("ErrorCode", 0);
            object.put("Timestamp", System.currentTimeMillis() / 1000);
            object.put("Data", dataArray);

            startSubmitWait("/SetAdvancedBrIpInfo");
            MqttManager.getInstance().publish("/SetAdvancedBrIpInfo", object.toString().getBytes(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 0x11) {
            if (data != null) {
                BridgeStaticIPEntity entity = data.getParcelableExtra("index");
                // The size check guards against the list having been refilled shorter while the
                // editor was open, and the NodeSn comparison makes sure the row at that position
                // is still the same node; for example, if a refresh moved another node to position
                // 2, an edit returned for position 2 is dropped.
                if (entity != null && selectedIndex < entries.size()) {
                    BridgeStaticIPEntity entity1 = entries.get(selectedIndex);
                    if (entity1.getNodeSn().equals(entity.getNodeSn())) {
                        entries.set(selectedIndex, entity);
                        adapter.notifyDataSetChanged();
                        titleView.setSaveEnable(true);
                    }
                }
            }

        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_base_choose;
    }
}
