/*
 * Shows extended details for one node and lets the user remove it. onCreate reads the node's
 * serial, online state, names, a flag and a fallback time from intent extras, wires the views and
 * the remove dialog, then calls onLoadingFinished. That method publishes a /GetNodeMoreDetail
 * request and starts a timeout for it. The reply arrives through EventBus on the main thread in
 * Event, on a topic prefixed with this app's UUID, and fills the views. Removal publishes
 * /SetGrantNodeDel after confirmation, and when onSubmitSuccess is called for that topic the
 * screen either returns to the network list or finishes with RESULT_OK.
 */
package com.belvevex.network.activity.wifi;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.dialog.OperateTitleDialog;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.ActivityStack;
import com.belvevex.network.util.FormatUtils;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.view.LoadingView;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描    述: 节点更多信息
 */

public class NodeMoreActivity extends BaseActivity {

    private View ipLayout;
    TextView versionView;
    TextView codeView;
    TextView ipView;
    TextView snView;
    TextView mac0View;
    TextView mac1View;
    TextView mac2View;
    View mac3Layout;
    TextView mac3View;
    View timeLayout;
    TextView timeTagView;
    TextView timeView;

    private String nodeSn;
    private String name;
    private String hostname;
    /**
     * Text from the "hour" extra; it is shown as the time only when the reply's Uptime is not
     * positive.
     */
    private String fallbackTime;
    /**
     * Online state from the "tag" extra, -1 when the extra is absent; only 1 shows the IP row and
     * only 0 selects the offline time label.
     */
    private int online;
    /**
     * When true, a successful removal jumps back to the network list instead of returning a result
     * to the caller.
     */
    private boolean macFlag;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_node_more;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        nodeSn = getIntent().getStringExtra("index");
        online = getIntent().getIntExtra("tag", -1);
        name = getIntent().getStringExtra("nickname");
        hostname = getIntent().getStringExtra("hostname");
        macFlag = getIntent().getBooleanExtra("mac", false);
        fallbackTime = getIntent().getStringExtra("hour");

        titleView = (TitleView) findViewById(R.id.titleView);
        if (!TextUtils.isEmpty(name)) {
            titleView.setTitle(name);
        }
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });

        loadingView = (LoadingView) findViewById(R.id.loading);

        ipLayout = findViewById(R.id.activity_node_mote_ipLy);
        ipLayout.setVisibility(online == 1 ? View.VISIBLE : View.GONE);
        versionView = (TextView) findViewById(R.id.activity_node_mote_versionTv);
        codeView = (TextView) findViewById(R.id.activity_node_mote_codeTv);
        ipView = (TextView) findViewById(R.id.activity_node_mote_ipTv);
        snView = (TextView) findViewById(R.id.activity_node_mote_snTv);
        mac0View = (TextView) findViewById(R.id.activity_node_mote_mac0Tv);
        mac1View = (TextView) findViewById(R.id.activity_node_mote_mac1Tv);
        mac2View = (TextView) findViewById(R.id.activity_node_mote_mac2Tv);
        mac3Layout = findViewById(R.id.activity_node_more_mac3Ly);
        mac3View = (TextView) findViewById(R.id.activity_node_mote_mac3Tv);
        timeLayout = findViewById(R.id.activity_node_mote_timeLy);
        timeTagView = (TextView) findViewById(R.id.activity_node_mote_timeTag);
        timeView = (TextView) findViewById(R.id.activity_node_mote_timeTv);
        findViewById(R.id.activity_node_more_removeTv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OperateTitleDialog dialog = new OperateTitleDialog(NodeMoreActivity.this);
                dialog.setTitle(getResources().getString(R.string.act_device_detail_remove_title));
                // "mpp".equals(hostname) stays false for a null hostname; whichever string
                // resource is chosen is formatted with the node name.
                dialog.setContent(String.format("mpp".equals(hostname) ?
                                getResources().getString(R.string.act_device_detail_remove_mpp) :
                                getResources().getString(R.string.act_device_detail_remove), name));
                dialog.setEnsureText(getResources().getString(R.string.ensure));
                dialog.setOperateListener(new OperateTitleDialog.OnOperateTitleListener() {
                    @Override
                    public void onOperate(boolean click) {
                        // Only a true click sends the delete request.
                        if (click) {
                            deleteNode();
                        }
                    }
                });
                dialog.show();
            }
        });

        snView.setText(nodeSn);
        // The row for the fourth MAC is hidden when FormatUtils.isUnsupportedName reports true for
        // this serial.
        mac3Layout.setVisibility(FormatUtils.isUnsupportedName(nodeSn) ? View.GONE : View.VISIBLE);
        // Starts the detail request at once, with the loading view shown.
        onLoadingFinished();
    }

    @Override
    protected void onLoadingFinished() {
        try {
            loadingView.show();

            // The request lists every field it wants back with an empty or zero value; Event reads
            // the reply's Data object by the same keys.
            JSONObject dataObject = new JSONObject();
            dataObject.put("NodeSn", nodeSn);
            dataObject.put("Model", "");
            dataObject.put("SWVer", "");
            dataObject.put("IP", "");
            dataObject.put("MacWire", "");
            dataObject.put("Mac24G", "");
            dataObject.put("Mac51G", "");
            dataObject.put("Mac58G", "");
            dataObject.put("Uptime", 0);

            JSONObject object = new JSONObject();
            object.put("AppId", MeshStorage.getOrCreateUuid(this));
            object.put("Timeout", 0);
            object.put("ErrorCode", 0);
            object.put("Data", dataObject);

            // The timeout is keyed by the same topic string that Event later removes from
            // pendingRequests.
            MqttManager.getInstance().publishRemote("/GetNodeMoreDetail", object.toString().getBytes(), true);
            startTimeout("/GetNodeMoreDetail");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void deleteNode() {
        try {
            // The submit wait is registered under /SetGrantNodeDel before publishing, and
            // onSubmitSuccess matches that same topic string.
            startSubmitWait("/SetGrantNodeDel");

            JSONObject object = new JSONObject();
            JSONObject dataObject = new JSONObject();
            dataObject.put("NodeSn", nodeSn);

            object.put("AppId", MeshStorage.getOrCreateUuid(this));
            object.put("Timeout", 0);
            object.put("ErrorCode", 0);
            // Timestamp is in whole seconds, for example 12345678 ms becomes 12345.
            object.put("Timestamp", System.currentTimeMillis() / 1000);
            object.put("Data", dataObject);

            MqttManager.getInstance().publish("/SetGrantNodeDel", object.toString().getBytes(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage event) {
        String topic = event.getTopic();
        // Only replies on this app's own UUID-prefixed detail topic are handled; other MQTT
        // messages on the bus are ignored here.
        if (topic.equals(MeshStorage.getOrCreateUuid(this) + "/GetNodeMoreDetail")) {
            pendingRequests.remove("/GetNodeMoreDetail");
            try {
                JSONObject object = new JSONObject(event.getMessage());
                // optInt returns 0 when ErrorCode is missing, so such a reply counts as success;
                // any other code calls release instead of hide and leaves the fields as they were.
                if (object.optInt("ErrorCode") == 0) {
                    loadingView.hide();
                    JSONObject dataObject = object.optJSONObject("Data");
                    // The model row is filled from the serial number, not from the reply.
                    versionView.setText(FormatUtils.getProductCode(nodeSn));
                    codeView.setText(dataObject.optString("SWVer"));
                    ipView.setText(dataObject.optString("IP"));
                    mac0View.setText(dataObject.optString("MacWire"));
                    mac1View.setText(dataObject.optString("Mac24G"));
                    mac2View.setText(dataObject.optString("Mac51G"));
                    mac3View.setText(dataObject.optString("Mac58G"));
                    long uptime = dataObject.optLong("Uptime");
                    // Any online value other than 0, including the -1 default, gets the
                    // online-time label.
                    if (online == 0) {
                        timeTagView.setText(getResources().getString(R.string.offline_time1));
                    } else {
                        timeTagView.setText(getResources().getString(R.string.online_time));
                    }
                    if (uptime > 0) {
                        timeLayout.setVisibility(View.VISIBLE);
                        // The start time is now minus Uptime seconds: an Uptime of 3600 shows the
                        // moment one hour ago, formatted as yyyy-MM-dd HH:mm in the device's
                        // default time zone.
                        timeView.setText(new SimpleDateFormat("yyyy-MM-dd " + "HH:mm")
                                .format(new Date(System.currentTimeMillis() - uptime * 1000)));
                    } else {
                        // Without a positive Uptime the row falls back to the "hour" extra, and it
                        // is hidden when that extra is null or empty.
                        timeLayout.setVisibility(TextUtils.isEmpty(fallbackTime) ? View.GONE : View.VISIBLE);
                        if (!TextUtils.isEmpty(fallbackTime)) {
                            timeView.setText(fallbackTime);
                        }
                    }
                } else {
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
        // Only the delete submission navigates; other topics just get the base handling.
        if (topic.equals("/SetGrantNodeDel")) {
            if (macFlag) {
                ActivityStack.backToNetworkList();
            } else {
                setResult(RESULT_OK, new Intent());
                finish();
            }
        }
    }
}
