/*
 * Shows the mesh nodes the router reports and lets the user choose which nodes join the mesh and
 * which node serial is sent as MppSn, then sends the choices back. onCreate publishes
 * /GetAdvancedMesh over MQTT. Event parses the reply into meshNodes and mppSn and calls
 * setupAdapters, which builds both lists and only then attaches listeners. Switch toggles write
 * MeshDisable into meshNodes, and node-list clicks set mppSn; each enables Save, and save
 * publishes every node with mppSn to /SetAdvancedMesh.
 */
package com.belvevex.network.activity.apps;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.adapter.ChooseListAdapter;
import com.belvevex.network.adapter.list.LabMeshAdapter;
import com.belvevex.network.entity.app.LabMeshEntity;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeshActivity extends BaseActivity {

    private ListView nodeListView, meshListView;
    private LabMeshAdapter meshAdapter;
    private ChooseListAdapter nodeNameAdapter;

    private List<LabMeshEntity> meshNodes = new ArrayList<>();
    /**
     * Set to "" when row 0, the automatic entry, is chosen; otherwise holds the chosen node's
     * NodeSn.
     */
    private String mppSn;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_lab_si_mesh;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        onLoadingFinished();
    }

    private void initViews() {
        titleView = findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.activity_lab_si_mesh));
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });
        titleView.setOnTextClickedListener(new TitleView.OnSaveClickListener() {
            @Override
            public void onSaveClicked() {
                save();
            }
        });
        titleView.setSaveVisible(View.VISIBLE);
        // Save starts disabled and is enabled only by a mesh switch change or a click in the node
        // list.
        titleView.setSaveEnable(false);

        loadingView = findViewById(R.id.loading);
        meshListView = findViewById(R.id.activity_lab_si_mesh_listview1);
        nodeListView = findViewById(R.id.activity_lab_si_mesh_listview2);
    }

    @Override
    protected void onLoadingFinished() {
        loadingView.show();
        try {
            JSONObject root = new JSONObject();
            JSONObject data = new JSONObject();

            data.put("MppSn", "");
            JSONArray NodeList = new JSONArray();
            JSONObject json = new JSONObject();
            json.put("NodeSn", "");
            json.put("NickName", "");
            json.put("MeshDisable", 0);
            NodeList.put(json);
            data.put("NodeList", NodeList);

            root.put("AppId", MeshStorage.getOrCreateUuid(this));
            root.put("Timeout", 0);
            root.put("ErrorCode", 0);
            root.put("Data", data);

            // The timeout is armed before publishing; Event removes the "/GetAdvancedMesh" key
            // from pendingRequests when the matching reply arrives.
            startTimeout("/GetAdvancedMesh");
            MqttManager.getInstance().publish("/GetAdvancedMesh", root.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage event) {
        // Only the reply to this app's own request is handled, recognized by the app UUID prefixed
        // to the request topic.
        if (event.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetAdvancedMesh")) {
            pendingRequests.remove("/GetAdvancedMesh");
            loadingView.hide();
            try {
                JSONObject jsonObject = new JSONObject(event.getMessage());
                if (jsonObject.optInt("ErrorCode") == 0) {
                    JSONObject data = jsonObject.optJSONObject("Data");
                    mppSn = data.optString("MppSn");
                    JSONArray array = data.optJSONArray("NodeList");
                    if (array != null) {
                        Gson jsonParser = new Gson();
                        meshNodes.clear();
                        for (int i = 0; i < array.length(); i++) {
                            LabMeshEntity entry = jsonParser.fromJson(array.optString(i), LabMeshEntity.class);
                            meshNodes.add(entry);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Runs for every matching reply, including a non-zero ErrorCode or a caught
            // JSONException, so both lists are rebuilt from whatever meshNodes holds at that
            // point.
            setupAdapters();
        }
    }

    private void bindListeners() {
        meshAdapter.setMeshListener(new LabMeshAdapter.OnMeshItemChangeListener() {
            @Override
            public void onMeshSwitched(int position, boolean on) { //是否加入组网
                // A switch turned on means the node joins the mesh and is stored as MeshDisable 0;
                // turned off, it is stored as 1.
                meshNodes.get(position).setMeshDisable(on ? 0 : 1);
                titleView.setSaveEnable(true);
            }
        });
        nodeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long l) { //选择MppSn，第0项为自动
                // Row 0 is the automatic entry, so node rows are offset by one: row 3 maps to
                // meshNodes[2].
                if (i == 0) {
                    mppSn = "";
                } else {
                    int j = i - 1;
                    if (j >= 0 && j < meshNodes.size()) {
                        mppSn = meshNodes.get(j).getNodeSn();
                    }

                }
                nodeNameAdapter.setIndex(i);
                titleView.setSaveEnable(true);
            }
        });
    }

    private void setupAdapters() {
        meshAdapter = new LabMeshAdapter(this, meshNodes);
        meshListView.setAdapter(meshAdapter);
        List<String> nodeSnList = new ArrayList<>();
        nodeSnList.add(getResources().getString(R.string.activity_lab_si_mesh_auto));

        // index stays 0, the automatic row, when mppSn matches no NodeSn; a match at meshNodes[i]
        // preselects row i+1. Each row shows the node's nickname, or its serial when the nickname
        // is empty.
        int index = 0;
        for (int i = 0; i < meshNodes.size(); i++) { //获取mesh组
            String nodeName = meshNodes.get(i).getNickName();
            if (TextUtils.isEmpty(nodeName)) {
                nodeSnList.add(meshNodes.get(i).getNodeSn());
            } else {
                nodeSnList.add(nodeName);
            }
            if (meshNodes.get(i).getNodeSn().equals(mppSn)) {
                index = i + 1; //mppsn和循环到的nodesn比对成功 获取mppsn在mesh组的index
            }
        }
        nodeNameAdapter = new ChooseListAdapter(this, nodeSnList, index, "");
        nodeListView.setAdapter(nodeNameAdapter);
        // Listeners are attached only after both adapters exist, because they call meshAdapter and
        // nodeNameAdapter.
        bindListeners(); //设置监听
    }

    private void save() {
        try {
            JSONObject root = new JSONObject();
            JSONObject data = new JSONObject();

            JSONArray NodeList = new JSONArray();
            for (int i = 0; i < meshNodes.size(); i++) {
                JSONObject json = new JSONObject();
                // Each node is sent with only NodeSn and MeshDisable; nicknames are not sent back.
                json.put("NodeSn", meshNodes.get(i).getNodeSn());
                json.put("MeshDisable", meshNodes.get(i).getMeshDisable());
                NodeList.put(json);
            }
            data.put("NodeList", NodeList);
            data.put("MppSn", mppSn);

            root.put("AppId", MeshStorage.getOrCreateUuid(this));
            root.put("Timeout", 0);
            root.put("ErrorCode", 0);
            // Unlike the read request, the save request carries a timestamp in whole seconds.
            root.put("Timestamp", System.currentTimeMillis() / 1000);
            root.put("Data", data);

            startSubmitWait("/SetAdvancedMesh");
            MqttManager.getInstance().publish("/SetAdvancedMesh", root.toString().getBytes(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
