/*
 * Entry screen for speed tests. Each time it resumes, it requests the mesh node list over MQTT and
 * records whether the node with role "mpp" is online and which other nodes are online. The
 * whole-network button opens SpeedTestRealActivity with all online nodes and tag 0. The
 * single-test button opens SpeedTestChooseNodeActivity with the same list. Both are refused with a
 * toast until a reply has shown the mpp online and at least one other online node.
 */
package com.belvevex.network.activity.apps;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.gson.Gson;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.entity.wifi.NodeEntity;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.util.ToastUtils;
import com.belvevex.network.view.LoadingView;
import com.taotronics.router.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeedTestActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Counts online non-mpp nodes; it always equals nodeList.size(), since both change together.
     */
    private int nodeCount = 0;
    /**
     * True only when the most recent mpp entry in the last usable reply had OnLine 1.
     */
    private boolean mppOnline = false;
    private ArrayList<NodeEntity> nodeList = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_speed_test;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Querying in onResume rather than onCreate refreshes node state each time the user comes
        // back from a test screen.
        onLoadingFinished();
    }

    private void initViews() {
        loadingView = (LoadingView) findViewById(R.id.loading);
        findViewById(R.id.act_speed_test_back).setOnClickListener(this);
        findViewById(R.id.act_speed_test_history).setOnClickListener(this);
        findViewById(R.id.act_speed_test_allLy).setOnClickListener(this);
        findViewById(R.id.act_speed_test_singleLy).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.act_speed_test_back:
                finish();
                break;

            case R.id.act_speed_test_history:
                //历史记录
                openActivity(SpeedTestHistoryActivity.class);
                break;

            case R.id.act_speed_test_allLy:
                //全网络测试
                startSpeedTest(0);
                break;

            case R.id.act_speed_test_singleLy:
                //单台测试
                startSpeedTest(1);
                break;
        }
    }

    private void startSpeedTest(int tag) {
        // The mpp check comes first, so an offline mpp shows its own message even when no other
        // nodes are online.
        if (!mppOnline) {
            ToastUtils.showToast(this, getResources().getString(R.string.act_speed_test_mpp_error));
        } else if (nodeCount == 0) {
            ToastUtils.showToast(this, getResources().getString(R.string.act_speed_test_map_error));
        } else {
            if (tag == 0) {
                //测试所有节点
                Intent intent = new Intent(this, SpeedTestRealActivity.class);
                intent.putParcelableArrayListExtra("index", nodeList);
                intent.putExtra("tag", 0);
                startActivity(intent);
            } else if (tag == 1) {
                //单台测试
                Intent intent = new Intent(this, SpeedTestChooseNodeActivity.class);
                intent.putParcelableArrayListExtra("index", nodeList);
                startActivity(intent);
            }
        }
    }

    private void openActivity(Class<? extends BaseActivity> cls) {
        Intent intent = new Intent(this, cls);
        startActivity(intent);
    }

    @Override
    protected void onLoadingFinished() {
        try {
            JSONObject request = new JSONObject();
            JSONArray data = new JSONArray();
            JSONObject jsonItem = new JSONObject();
            // Data holds a single template item with empty fields; only the reply's Data is read.
            jsonItem.put("NodeSn", "");
            jsonItem.put("OnLine", 0);
            jsonItem.put("NickName", "");
            jsonItem.put("ClientNum", 0);
            jsonItem.put("Role", "");
            jsonItem.put("Uptime", 0);
            data.put(jsonItem);
            request.put("AppId", MeshStorage.getOrCreateUuid(this));
            request.put("Timeout", 0);
            request.put("ErrorCode", 0);
            request.put("Data", data);
            loadingView.show();
            startTimeout("/GetExistNode");
            MqttManager.getInstance().publish("/GetExistNode", request.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage message) {
        String topic = message.getTopic();
        if (topic.equals(MeshStorage.getOrCreateUuid(this) + "/GetExistNode")) {
            pendingRequests.remove("/GetExistNode");
            // The loading view is hidden for every matching reply, including error codes and
            // bodies that fail to parse.
            loadingView.hide();
            try {
                JSONObject response = new JSONObject(message.getMessage());
                int errorCode = response.optInt("ErrorCode");
                if (errorCode == 0) {
                    Gson gson = new Gson();
                    NodeEntity entity;
                    JSONArray data = response.optJSONArray("Data");
                    // If Data is missing, the previous node state is kept; otherwise all three
                    // fields are reset before counting.
                    if (data != null) {
                        nodeCount = 0;
                        mppOnline = false;
                        nodeList.clear();
                        for (int i = 0; i < data.length(); i++) {
                            entity = gson.fromJson(data.optString(i),
                                    NodeEntity.class);
                            // Example: entries mpp(OnLine 1), A(1), B(0), C(1) give mppOnline
                            // true, nodeCount 2 and nodeList [A, C]. If several mpp entries
                            // appear, the last one decides.
                            if ("mpp".equals(entity.getRole())) {
                                mppOnline = entity.getOnLine() == 1;
                            } else {
                                if (entity.getOnLine() == 1) {
                                    //在线的
                                    nodeCount++;
                                    nodeList.add(entity);
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
