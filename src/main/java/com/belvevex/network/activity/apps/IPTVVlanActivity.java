/*
 * Lets the user pick one mesh node and one LAN port (1 to 3) for the IPTV VLAN and hands the pick
 * back to the caller. The caller's current tag, mac and index extras seed the selection; onCreate
 * then publishes /GetMeshNodeInfo and the reply, topic-prefixed with this app's UUID, fills the
 * node list. Node rows set name and mac, footer rows set port, and save returns all three under
 * the same extra keys with RESULT_OK.
 */
package com.belvevex.network.activity.apps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.adapter.ChooseListAdapter;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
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

/**
 * IPTV VLAN 配置页面
 */
@Deprecated
public class IPTVVlanActivity extends BaseActivity implements View.OnClickListener {

    ListView meshList;
    ImageView lan1Image, lan2Image, lan3Image;

    /**
     * Parallel lists: entry i of nodeNames and of nodeMacs come from the same reply item, so a
     * list position picks both.
     */
    List<String> nodeNames = new ArrayList<>();
    List<String> nodeMacs = new ArrayList<>();
    ChooseListAdapter tagAdapter;
    /**
     * Start as the caller's extras and may stay null until the user picks; save needs all three
     * non-empty.
     */
    String name, mac, port;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_iptv_vlan;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mac = getIntent().getStringExtra("mac");
        name = getIntent().getStringExtra("tag");
        port = getIntent().getStringExtra("index");

        initViews();
        onLoadingFinished();
    }

    private void initViews() {
        titleView = (TitleView) findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.app_tag4_s3));
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });
        titleView.setOnTextClickedListener(new TitleView.OnSaveClickListener() {
            @Override
            public void onSaveClicked() {
                if (loadingView != null && loadingView.isLoading()) return;
                // Without a node and a port, save does nothing and the page stays open.
                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(mac) || TextUtils.isEmpty(port))
                    return;

                Intent intent = new Intent();
                intent.putExtra("mac", mac);
                intent.putExtra("tag", name);
                intent.putExtra("index", port);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        loadingView = (LoadingView) findViewById(R.id.loading);
        meshList = (ListView) findViewById(R.id.activity_iptv_vlan_list1);
        View footerView = LayoutInflater.from(this).inflate(R.layout.activity_iptv_vlan_footer, null);
        lan1Image = (ImageView) footerView.findViewById(R.id.activity_iptv_vlan_lan1Img);
        lan2Image = (ImageView) footerView.findViewById(R.id.activity_iptv_vlan_lan2Img);
        lan3Image = (ImageView) footerView.findViewById(R.id.activity_iptv_vlan_lan3Img);

        footerView.findViewById(R.id.activity_iptv_vlan_lan1Ly).setOnClickListener(this);
        footerView.findViewById(R.id.activity_iptv_vlan_lan2Ly).setOnClickListener(this);
        footerView.findViewById(R.id.activity_iptv_vlan_lan3Ly).setOnClickListener(this);
        // Only an exact "1", "2" or "3" shows a check mark; a null or other port shows none.
        lan1Image.setVisibility(("1").equals(port) ? View.VISIBLE : View.GONE);
        lan2Image.setVisibility(("2").equals(port) ? View.VISIBLE : View.GONE);
        lan3Image.setVisibility(("3").equals(port) ? View.VISIBLE : View.GONE);
        // The footer with the three LAN rows is the list's last item, below every node.
        meshList.addFooterView(footerView);
    }

    @Override
    protected void onLoadingFinished() {
        try {
            loadingView.show();

            JSONObject postObject = new JSONObject();
            JSONArray dataArray = new JSONArray();
            JSONObject dataObject1 = new JSONObject();
            // Request template: the zero values are placeholders in the single Data entry, and the
            // reply's Data holds one entry per node.
            dataObject1.put("MeshNodeName", 0);
            dataObject1.put("MeshNodeMac", 0);
            dataArray.put(dataObject1);

            postObject.put("AppId", MeshStorage.getOrCreateUuid(this));
            postObject.put("Timeout", 0);
            postObject.put("ErrorCode", 0);
            postObject.put("Data", dataArray);

            MqttManager.getInstance().publish("/GetMeshNodeInfo", postObject.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Port choice is single-select: each row sets port and shows only its own check mark.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.activity_iptv_vlan_lan1Ly) {
            port = "1";
            lan1Image.setVisibility(View.VISIBLE);
            lan2Image.setVisibility(View.GONE);
            lan3Image.setVisibility(View.GONE);
        } else if (view.getId() == R.id.activity_iptv_vlan_lan2Ly) {
            port = "2";
            lan1Image.setVisibility(View.GONE);
            lan2Image.setVisibility(View.VISIBLE);
            lan3Image.setVisibility(View.GONE);
        } else if (view.getId() == R.id.activity_iptv_vlan_lan3Ly) {
            port = "3";
            lan1Image.setVisibility(View.GONE);
            lan2Image.setVisibility(View.GONE);
            lan3Image.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage message) {
        String topic = message.getTopic();
        if (topic.equals(MeshStorage.getOrCreateUuid(this) + "/GetMeshNodeInfo")) {
            parseMeshNodeInfo(message.getMessage());
        }
    }

    private void parseMeshNodeInfo(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            int errorCode = jsonObject.optInt("ErrorCode");
            // A non-zero error code releases the loading view and leaves the list unset; a reply
            // that fails to parse only prints the stack trace and leaves the loading view as it
            // was.
            if (errorCode == 0) {
                loadingView.hide();
                JSONArray dataArray = jsonObject.optJSONArray("Data");
                // Entries are appended to the lists, which are never cleared, so each successful
                // reply adds its nodes after any already there.
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject item = dataArray.optJSONObject(i);
                    nodeNames.add(item.optString("MeshNodeName"));
                    nodeMacs.add(item.optString("MeshNodeMac"));
                }
                tagAdapter = new ChooseListAdapter(this, nodeNames, -1, name);
                meshList.setAdapter(tagAdapter);
                meshList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // The list position indexes both parallel lists, so name and mac always
                        // come from the same node; setTag passes the new name to the adapter.
                        name = nodeNames.get(i);
                        mac = nodeMacs.get(i);
                        tagAdapter.setTag(name);
                    }
                });
            } else {
                loadingView.release();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
