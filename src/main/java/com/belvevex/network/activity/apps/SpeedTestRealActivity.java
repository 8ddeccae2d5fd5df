/*
 * Runs a speed test on each mesh node in turn and shows a per-node countdown and result. A start
 * click sends an MQTT request for the first node and starts a one-second timer. Each node's type
 * field holds its state: 40 down to 0 while testing, -1 for answered, -2 for not answered, -3 for
 * waiting. Replies arrive through the Event subscriber, which records the node and uploads the
 * result. A delayed handler message then settles the node and moves on to the next one.
 */
package com.belvevex.network.activity.apps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.adapter.list.NodeSpeedTestAdapter;
import com.belvevex.network.api.ApiClient;
import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.dialog.OperateDialog;
import com.belvevex.network.entity.wifi.NodeEntity;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeedTestRealActivity extends BaseActivity {

    /**
     * Replaced in onCreate by the "index" intent extra. The adapter renders each node's type, so
     * changing a type and then notifying the adapter is how the list updates.
     */
    private List<NodeEntity> nodes = new ArrayList<>();
    private NodeSpeedTestAdapter nodeAdapter;
    private TextView startButton;
    private TestHandler handler7;
    private Timer timer;
    private OperateDialog exitDialog;
    /**
     * Position of the node under test. The timeout message advances it, and the requests run one
     * after another until it passes the end of the list.
     */
    private int currentIndex;
    /**
     * Start of the run in seconds. It is shared by every request and history record of one run, so
     * they can be grouped.
     */
    private long Timestamp;
    /**
     * Speed, Ping and NickName hold only the latest reply. They are copied into a node when its
     * timeout fires, so a later reply overwrites an earlier one not yet applied.
     */
    private int Speed;
    private String Ping;
    private String NickName;
    /**
     * Serial numbers that replied in this run. The timeout uses it to choose -1 or -2. It is
     * cleared on each start.
     */
    private Set<String> respondedSns = new HashSet<>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_speed_test_real;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Holds only a soft reference to the activity, so pending delayed messages do not keep it
        // alive.
        handler7 = new TestHandler(this);
        nodes = getIntent().getParcelableArrayListExtra("index");
        initViews();
        onLoadingFinished();
    }

    @Override
    protected void onDestroy() {
        // Cancels the timer before teardown so no more ticks are posted to the handler.
        stopTimer();
        super.onDestroy();
        // Drops pending ticks and the 40-second timeout. Otherwise the timeout would call
        // sendSpeedRequest and publish again after the screen is gone.
        if (handler7 != null) {
            handler7.removeCallbacksAndMessages(null);
        }
    }

    private void initViews() {
        titleView = (TitleView) findViewById(R.id.titleView);
        int tag = getIntent().getIntExtra("tag", 0);
        if (tag == 0) {
            titleView.setTitle(getResources().getString(R.string.app_tag2_s3));
        } else {
            titleView.setTitle(getResources().getString(R.string.act_speed_test_single_title));
        }
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                // While the button shows start or restart, no test is running and leaving is
                // allowed. Otherwise an unfinished adapter blocks exit with a dialog.
                String originText = startButton.getText().toString();
                if (!TextUtils.isEmpty(originText)
                        && (originText.equals(getResources().getString(R.string.act_speed_test_real_restart))
                        || originText.equals(getResources().getString(R.string.act_speed_test_real_start)))) {
                    finish();
                } else if (nodeAdapter != null && !nodeAdapter.isFinished()) {
                    showExitDialog();
                } else {
                    finish();
                }
            }
        });
        titleView.setSplitLineVisible(View.GONE);

        findViewById(R.id.activity_base_choose_title).setVisibility(View.GONE);

        nodeAdapter = new NodeSpeedTestAdapter(this, nodes);
        ListView listView = (ListView) findViewById(R.id.activity_base_choose_listview);
        listView.setAdapter(nodeAdapter);

        startButton = (TextView) findViewById(R.id.activity_speed_test_real_tv);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarting the run resets the index and the set of replies. Nodes from index 1
                // on go back to -3. Index 0 is skipped because sendSpeedRequest sets it to 40
                // straight away.
                Timestamp = System.currentTimeMillis() / 1000;
                currentIndex = 0;
                respondedSns.clear();
                for (int i = 1; i < nodes.size(); i++) {
                    nodes.get(i).setType(-3);
                }
                sendSpeedRequest();
                startTimer();
            }
        });
    }

    @Override
    protected void onLoadingFinished() {
        // Every node starts in the waiting state (-3) before any run.
        for (int i = 0; i < nodes.size(); i++) {
            nodes.get(i).setType(-3);
        }
        nodeAdapter.notifyDataSetChanged();
    }

    private void startTimer() {
        // Cancels any earlier timer, so restarting does not leave two timers decrementing the
        // countdown twice per second.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Ticks are posted to the handler so the node updates and adapter refresh happen
                // on the main thread.
                handler7.sendEmptyMessage(1);
            }
        }, 1000, 1000);
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void sendSpeedRequest() {
        // An index past the end means every node has had its turn, so the else branch ends the
        // run.
        if (currentIndex >= 0 && currentIndex < nodes.size()) {
            String originText = startButton.getText().toString();
            // The button text is only start or restart on the first request of a run. Later calls
            // find the testing text and leave the button alone.
            if (!TextUtils.isEmpty(originText)
                    && (originText.equals(getResources().getString(R.string.act_speed_test_real_restart))
                    || originText.equals(getResources().getString(R.string.act_speed_test_real_start)))) {
                startButton.setEnabled(false);
                startButton.setBackgroundResource(R.drawable.shape_send_disable);
                startButton.setTextColor(Color.parseColor("#B2B2B2"));
                startButton.setText(getResources().getString(R.string.act_speed_test_real_testing));
            }

            NodeEntity node = nodes.get(currentIndex);
            // Starts a 40-second countdown. Each tick lowers it by one, so it reaches 0 about when
            // the timeout below fires.
            node.setType(40);

            // Time out the current node's test after 40 seconds
            Message msg = Message.obtain();
            msg.what = 2;
            msg.obj = node.getNodeSn();
            // The node is settled only here, after 40 seconds, even if a reply came sooner. That
            // is 5 seconds more than the Timeout sent in the request.
            handler7.sendMessageDelayed(msg, 40 * 1000L);

            try {
                JSONObject jo = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("Timestamp", Timestamp);
                // Marks the final node. For example, with 3 nodes only currentIndex 2 sends 1.
                jsonData.put("TheLastOne", currentIndex == nodes.size() - 1 ? 1 : 0);
                jsonData.put("NodeSn", node.getNodeSn());
                jsonData.put("Speed", 0);
                jsonData.put("DualBand", 1);
                jsonData.put("Ping", 0);
                jsonData.put("NickName", "");
                jo.put("AppId", MeshStorage.getOrCreateUuid(this));
                jo.put("Timeout", 35);
                jo.put("ErrorCode", 0);
                jo.put("Data", jsonData);
                MqttManager.getInstance().publish("/GetMeshNetSpeed", jo.toString().getBytes(), true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Re-enables the button with the restart text. This text also makes back and title
            // clicks exit without the dialog.
            startButton.setEnabled(true);
            startButton.setBackgroundResource(R.drawable.shape_wireless_save);
            startButton.setTextColor(Color.WHITE);
            startButton.setText(getResources().getString(R.string.act_speed_test_real_restart));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage event) {
        String topic = event.getTopic();
        // Only replies on this app's own UUID-prefixed topic are handled. Other MQTT traffic is
        // ignored.
        if (topic.equals(MeshStorage.getOrCreateUuid(this) + "/GetMeshNetSpeed")) {
            try {
                JSONObject jo = new JSONObject(event.getMessage());
                int errorCode = jo.optInt("ErrorCode");
                // A non-zero ErrorCode leaves the node out of respondedSns, so its timeout marks
                // it -2.
                if (errorCode == 0) {
                    JSONObject jsonData = jo.optJSONObject("Data");
                    String nodeSn = jsonData.optString("NodeSn");
                    Speed = jsonData.optInt("Speed");
                    Ping = jsonData.optString("Ping");
                    NickName = jsonData.optString("NickName");
                    if (!TextUtils.isEmpty(nodeSn)) {
                        // Recording the serial number lets the pending timeout mark this node -1
                        // instead of -2.
                        respondedSns.add(nodeSn);

                        JSONArray historyArray = new JSONArray();
                        JSONObject historyObject = new JSONObject();
                        historyObject.put("Timestamp", Timestamp);
                        // Uses currentIndex at the time of the reply, which matches the request as
                        // long as the reply arrives before that node's timeout.
                        historyObject.put("TheLastOne", currentIndex == nodes.size() - 1 ? 1 : 0);
                        historyObject.put("NodeSn", nodeSn);
                        historyObject.put("DualBand", 1);
                        historyObject.put("Speed", Speed);
                        historyObject.put("Ping", Ping);
                        historyObject.put("NickName", NickName);
                        historyArray.put(historyObject);
                        // Each reply is uploaded at once as a one-entry history array.
                        uploadSpeedData(historyArray);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wraps the records as a one-element array of {meshId, data} before handing it to ApiClient.
     */
    private void uploadSpeedData(JSONArray dataArray) {
        JSONArray array = new JSONArray();
        JSONObject object = new JSONObject();
        try {
            object.put("meshId", MeshApplication.getCurrentMeshId());
            object.put("data", dataArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        array.put(object);
        ApiClient.getInstance().syncSpeedHistory(array.toString(), true);
    }

    @Override
    public void onBackPressed() {
        String origin = startButton.getText().toString();
        // Uses the same exit rule as the title's left button, so back and the title button behave
        // alike.
        if (!TextUtils.isEmpty(origin)
                && (origin.equals(getResources().getString(R.string.act_speed_test_real_restart))
                || origin.equals(getResources().getString(R.string.act_speed_test_real_start)))) {
            super.onBackPressed();
        } else if (nodeAdapter != null && !nodeAdapter.isFinished()) {
            showExitDialog();
        } else {
            super.onBackPressed();
        }
    }

    private void showExitDialog() {
        // Created once and reused. The show check avoids stacking the same dialog.
        if (exitDialog == null) {
            exitDialog = new OperateDialog(this);
            exitDialog.setTitle(getResources().getString(R.string.act_speed_test_exit_error));
            exitDialog.setEnsureVisibility(View.GONE);
            exitDialog.setCancelText(getResources().getString(R.string.ensure));
        }
        if (exitDialog != null && !exitDialog.isShowing()) {
            exitDialog.show();
        }
    }

    static class TestHandler extends Handler {
        /**
         * Cleared references make handleMessage return early instead of touching a destroyed
         * activity.
         */
        SoftReference<SpeedTestRealActivity> activityRef;

        TestHandler(SpeedTestRealActivity activity) {
            activityRef = new SoftReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SpeedTestRealActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // 1: countdown tick, 2: current node's test timed out
            if (msg.what == 1) {
                // Lowers only positive types. Nodes at 0 and the negative result states stay
                // unchanged, so only the node under test counts down.
                for (int i = 0; i < activity.nodes.size(); i++) {
                    int type = activity.nodes.get(i).getType();
                    if (type > 0) {
                        activity.nodes.get(i).setType(type - 1);
                    }
                }
            } else if (msg.what == 2) {
                String nodeSn = (String) msg.obj;
                for (int i = 0; i < activity.nodes.size(); i++) {
                    // Only a node still in the countdown range (0 or more) is settled. This stops
                    // a stale timeout from overwriting a node that already has a result.
                    if (nodeSn.equals(activity.nodes.get(i).getNodeSn())
                            && activity.nodes.get(i).getType() >= 0) {
                        // The stored values are the activity's latest reply, not values looked up
                        // for this serial number.
                        if (activity.respondedSns.contains(activity.nodes.get(i).getNodeSn())) {
                            activity.nodes.get(i).setType(-1);
                            activity.nodes.get(i).setNickName(activity.NickName);
                            activity.nodes.get(i).setSpeed(activity.Speed);
                            activity.nodes.get(i).setPing(activity.Ping);
                        } else {
                            activity.nodes.get(i).setType(-2);
                        }
                    }
                }

                // Advancing and sending here chains the run. Each timeout starts the next node
                // until the index runs past the list.
                activity.currentIndex++;
                activity.sendSpeedRequest();
            }

            // Called after either message type, so both countdown ticks and settled results show
            // at once.
            activity.nodeAdapter.notifyDataSetChanged();
        }
    }
}
