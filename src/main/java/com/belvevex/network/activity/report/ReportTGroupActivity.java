/*
 * Runs the group speed-test step of a report: it asks the mesh over MQTT for its device list,
 * shows the non-parent nodes in a list, then tests online nodes one at a time. onLoadingFinished
 * publishes the list request, and Event(MqttMessage) fills nodeList from the reply and stores each
 * speed reply in shared fields. startNextSpeedTest picks the next online node, publishes a speed
 * request and posts a 40-second message; SpeedTestHandler turns that message into
 * updateNodeResult, which records success or failure and calls startNextSpeedTest again. canLeave
 * stays false while this chain runs, which blocks back navigation. Once the button no longer shows
 * the start text, pressing it stores the tested nodes in the current report and opens the next
 * screen.
 */
package com.belvevex.network.activity.report;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.adapter.report.ReportGroupAdapter;
import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.dialog.OperateDialog;
import com.belvevex.network.event.TypeHolder;
import com.belvevex.network.entity.wifi.NodeEntity;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.ActivityStack;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.view.LoadingView;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 检测分组
 */
public class ReportTGroupActivity extends BaseActivity {

    /**
     * Its text picks the action on click: the start string starts testing, and any other text
     * stores the results and moves on.
     */
    private TextView startButton;
    private ListView nodeListView;
    private ReportGroupAdapter nodeAdapter;
    /**
     * The adapter reads this list directly, so every change is followed by notifyDataSetChanged.
     * It holds only non-parent nodes, and each node's type tracks its state: 0 online and
     * untested, 1 under test, 2 tested, 3 offline or failed.
     */
    private List<NodeEntity> nodeList = new ArrayList<>();

    private OperateDialog exitDialog;
    /**
     * Set false by the start click and true again when startNextSpeedTest finds no node left, or
     * when a device-list reply shows nothing to test. While false, back and the title's left
     * button show exitDialog instead of leaving.
     */
    private boolean canLeave = true;

    /**
     * Created lazily by showNetworkDialog and dismissed in onDestroy so it does not outlive the
     * window.
     */
    private OperateDialog networkDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        connectionDialogEnabled = false;

        titleView = (TitleView) findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.act_report_group_title));
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                // Uses the same guard as onBackPressed, so a running test cannot be left from the
                // title bar either.
                if (!canLeave)
                    showExitDialog();
                else
                    finish();
            }
        });

        loadingView = (LoadingView) findViewById(R.id.loading);

        nodeListView = (ListView) findViewById(R.id.activity_report_group_list);
        nodeAdapter = new ReportGroupAdapter(this, nodeList);
        nodeListView.setAdapter(nodeAdapter);

        startButton = (TextView) findViewById(R.id.activity_report_group_start);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getResources().getString(R.string.act_report_group_start)
                        .equals(startButton.getText().toString())) {//开始

                    // Locks the screen while tests run; startNextSpeedTest re-enables the button
                    // when no online node is left.
                    canLeave = false;
                    startButton.setEnabled(false);
                    startButton.setTextColor(Color.parseColor("#B2B2B2"));
                    startButton.setBackground(ContextCompat.getDrawable(ReportTGroupActivity.this, R.drawable.shape_send_disable));

                    startNextSpeedTest();

                    // Runs after startNextSpeedTest returns, so it replaces any text that call set
                    // when there was no online node to test.
                    startButton.setText(getResources().getString(R.string.act_report_group_next));
                } else {
                    // Keeps only nodes with a non-empty ping. updateNodeResult sets the ping on a
                    // successful test, while failed and offline nodes keep whatever they had.
                    List<NodeEntity> dataList = new ArrayList<>();
                    for (int index = 0; index < nodeList.size(); index++) {
                        if (!TextUtils.isEmpty(nodeList.get(index).getPing()))
                            dataList.add(nodeList.get(index));
                    }
                    MeshApplication.currentReport.setGroupTestList(dataList);

                    //跳转无线覆盖检测界面
                    if (MeshApplication.currentReport.getType() == 0) {
                        Intent intent = new Intent(ReportTGroupActivity.this, ReportWirelessCoverActivity.class);
                        startActivity(intent);
                    } else {
                        if (MqttManager.getInstance().isLocalConnected()) {
                            Intent intent = new Intent(ReportTGroupActivity.this, ReportWirelessCoverActivity.class);
                            startActivity(intent);
                        } else {
                            ActivityStack.finishReportActivities(MeshApplication.currentReport.getType());
                            Intent intent = new Intent(ReportTGroupActivity.this, ReportZResultActivity.class);
                            intent.putExtra("index", 2);
                            startActivity(intent);
                        }
                    }
                }
            }
        });

        // Seconds since the epoch, taken once per screen, so every speed request sent from this
        // screen carries the same Timestamp.
        Timestamp = System.currentTimeMillis() / 1000;

        onLoadingFinished();

        // Created after the list request; it is first used when the start button runs
        // startNextSpeedTest.
        speedTestHandler = new SpeedTestHandler(this);
    }

    @Override
    public void onBackPressed() {
        if (!canLeave) {
            showExitDialog();
        } else {
            super.onBackPressed();
        }
    }

    private void showExitDialog() {
        // Built once and reused. The ensure button is hidden and no listener is set, so closing
        // the dialog leaves the test chain untouched.
        if (exitDialog == null) {
            exitDialog = new OperateDialog(this);
            exitDialog.setTitle(getResources().getString(R.string.act_speed_test_exit_error));
            exitDialog.setEnsureVisibility(View.GONE);
            exitDialog.setCancelText(getResources().getString(R.string.ensure));
        }
        if (exitDialog != null && !exitDialog.isShowing()) exitDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dropping the pending 40-second message keeps handleMessage from calling updateNodeResult
        // after the screen is gone.
        if (speedTestHandler != null)
            speedTestHandler.removeCallbacksAndMessages(null);

        if (networkDialog != null && networkDialog.isShowing())
            networkDialog.dismiss();
    }

    @Override
    protected void onLoadingFinished() {

        loadingView.show();

        try {
            JSONObject object = new JSONObject();

            // The request's Data is one object with an empty Model and DevList; the reply fills
            // the same shape.
            JSONArray dataArray = new JSONArray();
            JSONObject dataObject = new JSONObject();
            dataObject.put("Model", "");
            dataObject.put("DevList", "");
            dataArray.put(dataObject);

            // The app's uuid is also the prefix of the topic that the reply arrives on in Event.
            object.put("AppId", MeshStorage.getOrCreateUuid(this));
            object.put("Timeout", 0);
            object.put("ErrorCode", 0);
            object.put("Data", dataArray);

            // Uses the same key that the reply branch removes from pendingRequests.
            startTimeout("/GetDzooDeviceList");
            MqttManager.getInstance().publishRemote("/GetDzooDeviceList", object.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*     **      **      **      **      **      **      **      **      **      **      **      **
     *                                  STEP 1-获取设备列表
     **      **      **      **      **      **      **      **      **      **      **      **     */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage event) {

        // Replies arrive on the app uuid followed by the request path, so each branch matches
        // exactly one kind of request.
        if (event.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetDzooDeviceList")) {
            pendingRequests.remove("/GetDzooDeviceList");

            loadingView.hide();

            //解析设备列表数据
            try {
                JSONObject object = new JSONObject(event.getMessage());
                // On a non-zero ErrorCode the list keeps its old contents and the loading view is
                // released.
                if (object.optInt("ErrorCode") == 0) {
                    nodeList.clear();

                    JSONArray array = object.optJSONArray("Data");
                    // Each Data entry is a group with a Model and a DevList. The flags below are
                    // reset for each group, so the button check runs group by group.
                    for (int index = 0; index < array.length(); index++) {
                        JSONObject item = array.optJSONObject(index);

                        String model = item.optString("Model");
                        JSONArray dataArray = item.optJSONArray("DevList");
                        if (dataArray != null) {
                            boolean isParentOnline = false;
                            int childOnline = 0;
                            for (int index1 = 0; index1 < dataArray.length(); index1++) {
                                JSONObject obj = dataArray.optJSONObject(index1);

                                String nodeSn = obj.optString("Sn");
                                String name = obj.optString("Name");
                                int online = obj.optInt("Online");
                                int role = obj.optInt("Role");

                                NodeEntity nodeEntity = new NodeEntity();

                                // Online nodes start at type 0 and are waiting to be tested; the
                                // others start at 3, so startNextSpeedTest skips them.
                                if (online == 1)
                                    nodeEntity.setType(0);
                                else nodeEntity.setType(3);

                                // The role 1 entry is the parent node, which is neither listed nor
                                // tested; only its online state is kept. With several role 1
                                // entries, the last one decides.
                                if (role == 1) {//Mpp
                                    isParentOnline = online == 1;
                                } else {
                                    nodeEntity.setNodeSn(nodeSn);
                                    nodeEntity.setNickName(name);
                                    nodeEntity.setOnLine(online);
                                    nodeList.add(nodeEntity);
                                    if (online == 1) childOnline++;
                                }
                            }

                            // When the parent is offline or no child is online, nothing can be
                            // tested, so leaving and the button are enabled. Example: an online
                            // parent with two offline children gives childOnline 0, which enables
                            // the button.
                            if (!isParentOnline || childOnline <= 0) {
                                canLeave = true;
                                startButton.setEnabled(true);
                                startButton.setTextColor(Color.WHITE);
                                startButton.setBackground(ContextCompat.getDrawable(ReportTGroupActivity.this, R.drawable.shape_wireless_save));
                                if (MeshApplication.currentReport.getType() == 1)
                                    startButton.setText(getResources().getString(R.string.act_report_roam_next));
                            }
                        }

                        // Runs once per group, including groups without a DevList.
                        nodeAdapter.notifyDataSetChanged();
                    }
                } else {
                    loadingView.release();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (event.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetExistNode")) {
            pendingRequests.remove("/GetExistNode");

            loadingView.hide();

            //解析设备列表数据
            try {
                JSONObject object = new JSONObject(event.getMessage());
                if (object.optInt("ErrorCode") == 0) {
                    // Applies the same rules as the device-list branch, but Gson parses each Data
                    // element straight into a NodeEntity, and the parent is found by the role
                    // string "mpp" instead of role 1.
                    Gson parser = new Gson();

                    JSONArray dataArray = object.optJSONArray("Data");
                    // A missing Data array leaves nodeList as it was, although the adapter is
                    // still refreshed.
                    if (dataArray != null) {
                        nodeList.clear();

                        boolean isParentOnline = false;
                        int childOnline = 0;
                        for (int index = 0; index < dataArray.length(); index++) {
                            NodeEntity nodeEntity = parser.fromJson(dataArray.optString(index), NodeEntity.class);
                            if (nodeEntity.getOnLine() == 1)
                                nodeEntity.setType(0);
                            else nodeEntity.setType(3);

                            if ("mpp".equals(nodeEntity.getRole())) {
                                isParentOnline = nodeEntity.getOnLine() == 1;
                            } else {
                                nodeList.add(nodeEntity);
                                if (nodeEntity.getOnLine() == 1)
                                    childOnline++;
                            }
                        }

                        if (!isParentOnline || childOnline <= 0) {
                            canLeave = true;
                            startButton.setEnabled(true);
                            startButton.setTextColor(Color.WHITE);
                            startButton.setBackground(ContextCompat.getDrawable(ReportTGroupActivity.this, R.drawable.shape_wireless_save));
                            if (MeshApplication.currentReport.getType() == 1)
                                startButton.setText(getResources().getString(R.string.act_report_roam_next));
                        }
                    }

                    nodeAdapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (event.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetMeshNetSpeed")) {
            try {
                // The reply is not applied here: these fields are read only when the 40-second
                // message for the node fires, so a reply that arrives after that comes too late
                // for its node.
                JSONObject object = new JSONObject(event.getMessage());
                if (object.optInt("ErrorCode") == 0) {
                    JSONObject dataObject = object.optJSONObject("Data");
                    // A NodeSn equal to the node under test marks the current test as answered.
                    // The fields are cleared before each request.
                    NodeSn = dataObject.optString("NodeSn");
                    Speed = dataObject.optInt("Speed");
                    Ping = dataObject.optString("Ping");
                    PingMax = dataObject.optString("PingMax");
                    NickName = dataObject.optString("NickName");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /*     **      **      **      **      **      **      **      **      **      **      **      **
     *                                  START 测速
     **      **      **      **      **      **      **      **      **      **      **      **     */

    private SpeedTestHandler speedTestHandler;
    /**
     * Latest speed reply, shared between Event and SpeedTestHandler.
     */
    private String NodeSn = "";
    private String NickName = "";
    private int Speed = 0;
    private String Ping = "";
    private String PingMax = "";
    private long Timestamp;
    /**
     * Index in nodeList where the search for the next online node starts. It only moves forward,
     * so each node is tested at most once per screen.
     */
    private int testIndex = 0;

    // 测速超时后，按已收到的结果更新节点并继续下一个
    static class SpeedTestHandler extends Handler {

        /**
         * The soft reference lets the activity be reclaimed while a delayed message is pending,
         * and handleMessage then does nothing.
         */
        SoftReference<ReportTGroupActivity> activityRef;

        SpeedTestHandler(ReportTGroupActivity activity) {
            activityRef = new SoftReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ReportTGroupActivity activity = activityRef.get();
            // Only startNextSpeedTest posts messages, always with what 1 and the tested node's
            // serial in obj.
            if (activity != null && msg.what == 1) {
                String nodeSn = (String) msg.obj;
                // A NodeSn that is empty or names another node means no reply for this node came
                // within 40 s, so the node named in the message is marked failed.
                if (!nodeSn.equals(activity.NodeSn))
                    activity.updateNodeResult(false, "", nodeSn, 0, "", "");
                else
                    activity.updateNodeResult(true, activity.NickName, activity.NodeSn, activity.Speed, activity.Ping, activity.PingMax);
            }
        }
    }

    private void startNextSpeedTest() {
        String nodeSn = "";
        // index only bounds the number of passes; each pass reads testIndex, which moves past
        // offline nodes and stops at the first online one. Example: offline, online, offline with
        // testIndex 0: pass 0 moves to 1, and passes 1 and 2 pick node 1; the next call moves to 3
        // and finds nothing.
        for (int index = testIndex; index < nodeList.size(); index++) {
            if (nodeList.get(testIndex).getOnLine() == 1) {
                nodeSn = nodeList.get(testIndex).getNodeSn();
            } else {
                testIndex++;
            }
        }

        // No online node is left, so the run ends and the button is re-enabled. With report type 1
        // and no local connection, its text becomes the roam string.
        if (TextUtils.isEmpty(nodeSn)) {
            canLeave = true;
            if (!MqttManager.getInstance().isLocalConnected() && MeshApplication.currentReport.getType() == 1) {
                startButton.setText(getResources().getString(R.string.act_report_roam_next));
            }
            startButton.setEnabled(true);
            startButton.setTextColor(Color.WHITE);
            startButton.setBackground(ContextCompat.getDrawable(ReportTGroupActivity.this, R.drawable.shape_wireless_save));
            return;
        }

        // Marks the node as under test before advancing, because updateNodeResult accepts a result
        // only for a node in state 1.
        nodeList.get(testIndex).setType(1);
        testIndex++;

        NodeSn = "";
        Speed = 0;
        Ping = "";
        PingMax = "";
        NickName = "";

        try {
            JSONObject object = new JSONObject();
            JSONObject dataObject = new JSONObject();
            dataObject.put("Timestamp", Timestamp);
            dataObject.put("TheLastOne", 1);
            dataObject.put("NodeSn", nodeSn);
            dataObject.put("Speed", 0);
            dataObject.put("DualBand", 1);
            dataObject.put("Ping", 0);
            dataObject.put("PingMax", 0);
            dataObject.put("NickName", "");

            object.put("AppId", MeshStorage.getOrCreateUuid(this));
            // The local wait posted below, 40000 ms, is longer than the 35 sent in this Timeout
            // field.
            object.put("Timeout", 35);
            object.put("ErrorCode", 0);
            object.put("Data", dataObject);

            MqttManager.getInstance().publishRemote("/GetMeshNetSpeed", object.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = nodeSn;

        // The result is checked only when this message fires after the full 40 s, even if the
        // reply came sooner.
        speedTestHandler.sendMessageDelayed(msg, 40000);

        nodeAdapter.notifyDataSetChanged();
    }

    /**
     * Finds the node by serial and applies the result: on success it stores the reply's name,
     * speed and pings and sets state 2, on failure it sets state 3. A matching node that is not in
     * state 1 makes it return at once, without refreshing the list or starting another test.
     * Otherwise it calls startNextSpeedTest, which keeps the chain going until no online node is
     * left.
     */
    private void updateNodeResult(boolean isSpeedTest, String nickName, String nodeSn, int speed, String ping, String pingMax) {
        for (int index = 0; index < nodeList.size(); index++) {
            if (nodeSn.equals(nodeList.get(index).getNodeSn())) {
                if (nodeList.get(index).getType() != 1) return;

                if (isSpeedTest) {
                    nodeList.get(index).setType(2);
                    nodeList.get(index).setNickName(nickName);
                    nodeList.get(index).setSpeed(speed);
                    nodeList.get(index).setPing(ping);
                    nodeList.get(index).setPingMax(pingMax);
                } else {
                    nodeList.get(index).setType(3);
                }
                break;
            }
        }
        nodeAdapter.notifyDataSetChanged();
        startNextSpeedTest();
    }

    /*     **      **      **      **      **      **      **      **      **      **      **      **
    *                                  Event 网络状态查询
    **      **      **      **      **      **      **      **      **      **      **      **     */

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void Event(TypeHolder holder) {
        // 网络检测
        if (MeshApplication.currentReport.getType() == 0) {
            // Only report type 0 reacts to connectivity events: a lost local connection shows the
            // network dialog, and a regained one closes it.
            if (!MqttManager.getInstance().isLocalConnected())
                showNetworkDialog(true);
            else showNetworkDialog(false);
        }
    }

    private void showNetworkDialog(boolean isShow) {
        if (isShow) {
            if (networkDialog == null) {
                // The ensure button is hidden; the listener closes every type-0 report activity
                // when called with isEnsure false.
                networkDialog = new OperateDialog(this);
                networkDialog.setTitle(getResources().getString(R.string.dialog_report_net_title));
                networkDialog.setEnsureVisibility(View.GONE);
                networkDialog.setCancelText(getResources().getString(R.string.ensure));
                networkDialog.setOperateListener(new OperateDialog.OnOperateListener() {
                    @Override
                    public void onOperateClicked(boolean isEnsure) {
                        if (!isEnsure)
                            ActivityStack.finishReportActivities(0);
                    }
                });
            }
            if (networkDialog != null && !networkDialog.isShowing())
                networkDialog.show();
        } else {
            if (networkDialog != null && networkDialog.isShowing())
                networkDialog.dismiss();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_report_group;
    }

}
