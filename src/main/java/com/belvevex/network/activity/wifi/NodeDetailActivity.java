/*
 * Shows one mesh node's details and lets the user rename it, toggle its LED, change its bridge
 * connection setting and remove it, all by JSON requests sent through MqttManager. Each resume
 * sends GetNodeDetail and GetAdvancedBrIpInfo, and Event fills the views from the replies, which
 * it recognises by a topic made of the app UUID plus the request name. Writes go through
 * startSubmitWait, and deletion continues in onSubmitSuccess. For a node opened with the mac flag,
 * onSubmitSuccess sends GetExistNode and removes the whole mesh when that reply lists no nodes.
 * Child screens report back through onActivityResult under request codes 17, 34 and 51.
 */
package com.belvevex.network.activity.wifi;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.activity.apps.ParentManageCreateActivity;
import com.belvevex.network.api.ApiClient;
import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.dialog.OperateTitleDialog;
import com.belvevex.network.entity.app.BridgeStaticIPEntity;
import com.belvevex.network.entity.wifi.NodeEntity;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.ActivityStack;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.util.ToastUtils;
import com.belvevex.network.view.IOSSwitchButton;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views are looked up once in initViews. After that the reply handlers only relabel them or set
 * them to GONE, and no row is ever made visible again in this class.
 */
public class NodeDetailActivity extends BaseActivity implements View.OnClickListener {

    private TextView nameText, upperText, wirelessText, deviceText, ssiErrorText, channelText, netText;
    private View snLayout, deviceLayout, ssiErrorLayout, ssiLayout, channelLayout, wirelessLayout,
            upperLayout, netLayout;
    private IOSSwitchButton ledSwitch;
    private ImageView ssiImage;

    /**
     * nodeSn comes from the "index" extra and identifies the node in every request and in list
     * replies. uptimeText stays empty unless a non-zero uptime is known. role comes from the
     * detail reply; "mpp" hides rows, changes the remove wording and changes where deletion
     * navigates.
     */
    private String nodeSn, uptimeText = "", role;
    /**
     * isMac comes from the "tag" extra. pendingExistCheck is true only between a successful delete
     * of a mac node and the next GetExistNode reply.
     */
    private boolean isMac, pendingExistCheck = false;
    /**
     * uptime is seconds since the node came online, and linkWay is a bit mask read by
     * updateLinkWayText. ClientNum stays 0 until a detail reply arrives, which keeps the device
     * row inert until then.
     */
    private int uptime, linkWay, online, ClientNum;

    /**
     * Holds every entry of the last bridge reply; it is handed whole to NodeStaticIpActivity and
     * patched from that screen's result.
     */
    private ArrayList<BridgeStaticIPEntity> bridgeIpList = new ArrayList<>();
    /**
     * This node's entry from the bridge reply. It stays null until an entry with a matching NodeSn
     * arrives, and is passed as-is to the static IP screen.
     */
    private BridgeStaticIPEntity bridgeIpEntity;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_node_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extras reuse generic keys: "index" is the SN, "tag" the mac flag, and "hour" the
        // uptime in seconds. A missing uptime defaults to 0, so no time is computed.
        nodeSn = getIntent().getStringExtra("index");
        isMac = getIntent().getBooleanExtra("tag", false);
        uptime = getIntent().getIntExtra("hour", 0);

        if (uptime != 0) {  //计算上线时间
            // The online moment is now minus uptime. For example, uptime 7200 gives a time two
            // hours ago, formatted as minutes in the device's default time zone.
            long nowTime = System.currentTimeMillis() / 1000L;
            long onlineTime = nowTime - uptime;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Date curDate = new Date(onlineTime * 1000);
            uptimeText = sdf.format(curDate);
        }
        // Must run after nodeSn is read, because initViews writes nodeSn into the SN row.
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-requests both queries on every resume, so coming back from any child screen refreshes
        // the data.
        onLoadingFinished();
    }

    private void initViews() {
        titleView = findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.node_detail));
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });

        loadingView = findViewById(R.id.loading);
        nameText = findViewById(R.id.activity_node_detail_nameTv);
        snLayout = findViewById(R.id.activity_node_detail_snLy);

        TextView snText = findViewById(R.id.activity_node_detail_snTv);
        snText.setText(nodeSn);
        ssiLayout = findViewById(R.id.activity_node_detail_ssiLy);
        ssiImage = findViewById(R.id.activity_node_detail_ssiImg);
        channelLayout = findViewById(R.id.activity_node_detail_channelLy);
        channelText = findViewById(R.id.activity_node_detail_channelTv);
        wirelessLayout = findViewById(R.id.activity_node_detail_wirelessLy);

        netLayout = findViewById(R.id.activity_node_detail_netLy);
        netLayout.setOnClickListener(this);
        netText = findViewById(R.id.activity_node_detail_netTv);

        wirelessText = findViewById(R.id.activity_node_detail_wirelessTv);
        upperLayout = findViewById(R.id.activity_node_detail_upperLy);
        upperText = findViewById(R.id.activity_node_detail_upperTv);
        ledSwitch = findViewById(R.id.activity_node_detail_ledSwitch);
        deviceLayout = findViewById(R.id.activity_node_detail_deviceLy);
        deviceText = findViewById(R.id.activity_node_detail_deviceTv);
        ssiErrorLayout = findViewById(R.id.activity_node_detail_ssiErrorLy);
        ssiErrorText = findViewById(R.id.activity_node_detail_ssiErrorTv);
        ssiErrorLayout.setOnClickListener(this);

        // Every clickable row goes to onClick, which dispatches on the view id.
        findViewById(R.id.activity_node_detail_nameLy).setOnClickListener(this);
        wirelessLayout.setOnClickListener(this);
        findViewById(R.id.activity_node_detail_moreLy).setOnClickListener(this);
        deviceLayout.setOnClickListener(this);
        findViewById(R.id.activity_node_detail_removeTv).setOnClickListener(this);
        findViewById(R.id.activity_node_detail_ssiClose).setOnClickListener(this);
    }


    @Override
    protected void onLoadingFinished() {
        try {
            //获取节点详情
            loadingView.show();
            // The request bodies are templates: Data repeats the reply's field names with empty or
            // zero placeholders, and only NodeSn carries a real value.
            JSONObject jsonObject = new JSONObject();

            JSONObject param = new JSONObject();
            param.put("NodeSn", nodeSn);
            param.put("OnLine", 0);
            param.put("Name", "");
            param.put("Role", "");
            param.put("Rssi", 0);
            param.put("LinkWay", 0);
            param.put("Led", 0);
            param.put("ClientNum", 0);
            param.put("ConfStatus", 0);
            param.put("Channel", "");

            // Event matches replies against this same UUID plus the request name, so both must
            // come from getOrCreateUuid.
            jsonObject.put("AppId", MeshStorage.getOrCreateUuid(this));
            jsonObject.put("Timeout", 0);
            jsonObject.put("ErrorCode", 0);
            jsonObject.put("Data", param);
            MqttManager.getInstance().publishRemote("/GetNodeDetail", jsonObject.toString().getBytes(), true);
            // The name given to startTimeout is the same one Event removes from pendingRequests
            // when the reply arrives.
            startTimeout("/GetNodeDetail");

            JSONObject jsonObject1 = new JSONObject();
            // The bridge query sends a one-element array with every field empty. Event keeps all
            // returned entries and picks this node's entry by NodeSn.
            JSONArray jsonArray = new JSONArray();
            JSONObject param1 = new JSONObject();
            param1.put("BrState", "");
            param1.put("NodeSn", "");
            param1.put("NickName", "");
            param1.put("IpAddr", "");
            param1.put("NetMask", "");
            param1.put("Gateway", "");
            param1.put("Dns", "");
            jsonArray.put(param1);

            jsonObject1.put("AppId", MeshStorage.getOrCreateUuid(this));
            jsonObject1.put("Timeout", 0);
            jsonObject1.put("ErrorCode", 0);
            jsonObject1.put("Data", jsonArray);
            startTimeout("/GetAdvancedBrIpInfo");
            MqttManager.getInstance().publish("/GetAdvancedBrIpInfo", jsonObject1.toString().getBytes(), true);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除节点
     */
    private void deleteNode() {
        try {
            // Successful completion is handled in onSubmitSuccess under "/SetGrantNodeDel", which
            // decides where to navigate.
            startSubmitWait("/SetGrantNodeDel");
            JSONObject jsonObject = new JSONObject();
            JSONObject dataObject = new JSONObject();
            dataObject.put("NodeSn", nodeSn);

            jsonObject.put("AppId", MeshStorage.getOrCreateUuid(this));
            jsonObject.put("Timeout", 0);
            jsonObject.put("ErrorCode", 0);
            // Only the write requests carry a Timestamp, in seconds.
            jsonObject.put("Timestamp", System.currentTimeMillis() / 1000L);
            jsonObject.put("Data", dataObject);
            MqttManager.getInstance().publish("/SetGrantNodeDel", jsonObject.toString().getBytes(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置节点Led状态
     */
    private void setNodeLed() {
        try {
            startSubmitWait("/SetNodeLed");

            JSONObject jsonObject = new JSONObject();
            JSONObject dataObject = new JSONObject();
            dataObject.put("NodeSn", nodeSn);
            // Sends the switch's new state as 1 or 0. It is reached only through the listener
            // Event installs after its own setChecked, so only user toggles send it.
            dataObject.put("Led", ledSwitch.isChecked() ? 1 : 0);

            jsonObject.put("AppId", MeshStorage.getOrCreateUuid(this));
            jsonObject.put("Timeout", 0);
            jsonObject.put("ErrorCode", 0);
            jsonObject.put("Timestamp", System.currentTimeMillis() / 1000L);
            jsonObject.put("Data", dataObject);
            MqttManager.getInstance().publish("/SetNodeLed", jsonObject.toString().getBytes(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置节点名字
     *
     * @param name 节点名字
     */
    private void setNodeName(String name) {

        // The label is set before the request. Event fills the name only when the label is empty,
        // so a later detail reply does not overwrite the new name.
        nameText.setText(name);

        try {
            startSubmitWait("/SetNodeName");

            JSONObject jsonObject = new JSONObject();
            JSONObject dataObject = new JSONObject();
            dataObject.put("NodeSn", nodeSn);
            dataObject.put("name", name);

            jsonObject.put("AppId", MeshStorage.getOrCreateUuid(this));
            jsonObject.put("Timeout", 0);
            jsonObject.put("ErrorCode", 0);
            jsonObject.put("Timestamp", System.currentTimeMillis() / 1000L);
            jsonObject.put("Data", dataObject);
            MqttManager.getInstance().publish("/SetNodeName", jsonObject.toString().getBytes(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新连接方式文本
     */
    private void updateLinkWayText() {
       // linkWay is read as bits: 4 adds link_way1, 2 adds link_way2, 1 adds link_way3, joined
       // with "/". For example, 6 = 4 + 2 gives "link_way1/link_way2". Values outside 0 to 7 leave
       // the row unchanged.
       if (linkWay == 7) {
           upperText.setText(getResources().getString(R.string.link_way1)+"/"+getResources().getString(R.string.link_way2)+"/"+getResources().getString(R.string.link_way3));
       }else if(linkWay == 6){
           upperText.setText(getResources().getString(R.string.link_way1)+"/"+getResources().getString(R.string.link_way2));
       }else if(linkWay == 5){
           upperText.setText(getResources().getString(R.string.link_way1)+"/"+getResources().getString(R.string.link_way3));
       }else if(linkWay == 4) {
           upperText.setText(getResources().getString(R.string.link_way1));
       }else if(linkWay == 3){
           upperText.setText(getResources().getString(R.string.link_way2)+"/"+getResources().getString(R.string.link_way3));
       }else if(linkWay == 2){
           upperText.setText(getResources().getString(R.string.link_way2));
       }else if(linkWay == 1){
           upperText.setText(getResources().getString(R.string.link_way3));
       }else if(linkWay == 0){
           // Zero hides the row instead of showing an empty text.
           upperLayout.setVisibility(View.GONE);
       }
    }

    /**
     * 更新信号图标
     *
     * @param ssi 信号强度，0-5
     */
    private void updateSignalIcon(int onLine, int ssi) {
        // Offline nodes keep the layout's default icon. An ssi outside 0 to 5 also leaves the
        // current background.
        if (onLine != 1) {
            return;
        }
        if (ssi == 0) {
            ssiImage.setBackgroundResource(R.drawable.bg_ssi0);
        } else if (ssi == 1) {
            ssiImage.setBackgroundResource(R.drawable.bg_ssi1);
        } else if (ssi == 2) {
            ssiImage.setBackgroundResource(R.drawable.bg_ssi2);
        } else if (ssi == 3) {
            ssiImage.setBackgroundResource(R.drawable.bg_ssi3);
        } else if (ssi == 4){
            ssiImage.setBackgroundResource(R.drawable.bg_ssi4);
        } else if (ssi == 5){
            ssiImage.setBackgroundResource(R.drawable.bg_ssi5);
        }
    }

    /**
     * 更新Channel文本
     *
     * @param channel channel
     */
    private void updateChannelText(int channel) {
        // Channel packs three 8-bit values in bits 16-23, 8-15 and 0-7. For example,
        // (6<<16)|(36<<8)|149 = 402581 shows "6/36/149"; with a low byte of 0 only two parts are
        // shown.
        int channel0 = (channel >> 16) & 0xff;
        int channel1 = (channel >> 8) & 0xff;
        int channel2 = channel & 0xff;

        if (channel2 == 0) {
            channelText.setText(channel0 + "/" + channel1);
        } else {
            channelText.setText(channel0 + "/" + channel1 + "/" + channel2);
        }
    }


    /**
     * EventBus delivers on the main thread, so views can be touched here; one handler serves all
     * three reply topics.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage message) {
        if (message.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetNodeDetail")) {
            // Each reply clears its own pendingRequests entry. The loading view hides only when
            // the other reply of the pair is no longer pending, so it stays up until both have
            // arrived.
            pendingRequests.remove("/GetNodeDetail");
            if (!pendingRequests.contains("/GetAdvancedBrIpInfo")) {
                loadingView.hide();
            }

            try {
                JSONObject res = new JSONObject(message.getMessage());
                // Only ErrorCode 0 updates the views. Any other code releases the loading view and
                // leaves the rows as they were.
                if (res.optInt("ErrorCode") == 0) {

                    JSONObject dataObj = res.optJSONObject("Data");
                    role = dataObj.optString("Role");
                    netLayout.setVisibility(View.GONE);

                    online = dataObj.optInt("OnLine");
                    linkWay = dataObj.optInt("LinkWay");

                    // Online nodes hide the SN row; "mpp" also hides the upper and signal rows,
                    // and other roles with linkWay 1 hide only the signal row. Offline nodes hide
                    // the signal, channel, upper and device rows. Since rows are never reshown, a
                    // state change while the screen is open keeps the earlier hiding.
                    if (online == 1) {
                        snLayout.setVisibility(View.GONE);
                        //根据不同的角色做展示
                        if ("mpp".equals(role)) {
                            upperLayout.setVisibility(View.GONE);
                            ssiLayout.setVisibility(View.GONE);
                        } else if (linkWay == 1){
                            ssiLayout.setVisibility(View.GONE);
                        }
                    } else {
                        ssiLayout.setVisibility(View.GONE);
                        channelLayout.setVisibility(View.GONE);
                        upperLayout.setVisibility(View.GONE);
                        deviceLayout.setVisibility(View.GONE);
                    }

                    // Only an empty label is filled, so a name already set by setNodeName survives
                    // later replies.
                    if (TextUtils.isEmpty(nameText.getText())) {
                        nameText.setText(dataObj.optString("Name"));
                    }

                    int ssi = dataObj.optInt("Rssi");
                    updateSignalIcon(online, ssi);
                    updateLinkWayText();

                    // The listener is detached so that mirroring the device's LED state does not
                    // send SetNodeLed. It is then reattached so user toggles do; each reply
                    // installs a fresh listener.
                    ledSwitch.setOnCheckedChangeListener(null);
                    ledSwitch.setChecked(dataObj.optInt("Led") == 1);
                    ledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            setNodeLed();
                        }
                    });

                    ClientNum = dataObj.optInt("ClientNum");
                    // The node_device_list format string takes ClientNum as its only argument.
                    String deviceText1 = String.format(getResources().getString(R.string.node_device_list), ClientNum);
                    deviceText.setText(deviceText1);

                    updateChannelText(dataObj.optInt("Channel"));

                    int confStatus = dataObj.optInt("ConfStatus");
                    // ConfStatus 0 shows status2 and 1 shows status1; any other value leaves the
                    // text unchanged.
                    if (confStatus == 0){
                        wirelessText.setText(getResources().getString(R.string.act_node_wireless_status2));
                    }else if (confStatus == 1){
                        wirelessText.setText(getResources().getString(R.string.act_node_wireless_status1));
                    }
                } else {
                    loadingView.release();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (message.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetExistNode")) {
            // Outside the delete flow, this reply only refreshes uptime and uptimeText for the
            // More page.
            pendingRequests.remove("/GetExistNode");
            JSONObject res;
            int isOnlyApNode = 0;
            try {
                res = new JSONObject(message.getMessage());
                if (res.optInt("ErrorCode") == 0) {

                    Gson jp = new Gson();
                    JSONArray dataArray = res.optJSONArray("Data");
                    if (dataArray != null) {
                        // Each element is parsed with Gson. The first entry whose NodeSn matches
                        // recomputes uptimeText the same way onCreate does, then the loop stops.
                        for (int i = 0; i < dataArray.length(); i++) {
                            NodeEntity node = jp.fromJson(dataArray.optString(i), NodeEntity.class);
                            if (nodeSn.equals(node.getNodeSn())) {
                                uptime = node.getUptime();
                                if (uptime != 0) {
                                    long nowTime = System.currentTimeMillis() / 1000L;
                                    long onlineTime = nowTime - uptime;
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                    Date curDate = new Date(onlineTime * 1000);
                                    uptimeText = sdf.format(curDate);
                                }
                                break;
                            }
                        }
                    }

                    // A missing or empty Data array, or ErrorCode 620, sets isOnlyApNode. Any
                    // other non-zero code leaves it 0, which takes the failure path below.
                    if (dataArray == null || dataArray.length() == 0) {
                        isOnlyApNode = 1;
                    } else {
                        isOnlyApNode = 0;
                    }
                } else if (res.optInt("ErrorCode") == 620) {
                    isOnlyApNode = 1;
                }

                // The flag is cleared before acting, so a later GetExistNode reply cannot repeat
                // the mesh removal or finish the screen again.
                if (pendingExistCheck) {
                    pendingExistCheck = false;
                    if (isOnlyApNode != 0) {
                        ToastUtils.showToast(this, getResources().getString(R.string.submit_success));
                        // dismissLoading is called here because onSubmitSuccess did not pass the
                        // delete topic to super for a mac node.
                        dismissLoading();
                        // Removes the current mesh both from local storage and through ApiClient,
                        // then returns to the network list.
                        MeshStorage.deleteMeshById(this, MeshApplication.getCurrentMeshId());
                        ApiClient.getInstance().removeMesh(MeshApplication.getCurrentMeshId(), "", true);
                        ActivityStack.backToNetworkList();
                    } else {
                        // Nodes are still listed, so the mesh is kept; the user sees an error
                        // toast and the screen closes.
                        ToastUtils.showToast(this, getResources().getString(R.string.error_net_http));
                        finish();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (message.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetAdvancedBrIpInfo")) {
            pendingRequests.remove("/GetAdvancedBrIpInfo");
            if (!pendingRequests.contains("/GetNodeDetail")) {
                loadingView.hide();
            }


            try {
                JSONObject res = new JSONObject(message.getMessage());
                if (res.optInt("ErrorCode") == 0) {
                    Gson jp = new Gson();
                    JSONArray dataArray = res.optJSONArray("Data");
                    if (dataArray != null) {
                        // The list is cleared only when Data is present, so a reply without Data
                        // keeps the earlier list. If no entry matches nodeSn, bridgeIpEntity keeps
                        // its previous value.
                        bridgeIpList.clear();
                        for (int i = 0; i < dataArray.length(); i++) {
                            BridgeStaticIPEntity entity = jp.fromJson(dataArray.optString(i), BridgeStaticIPEntity.class);
                            bridgeIpList.add(entity);

                            if (nodeSn.equals(entity.getNodeSn())) {
                                 bridgeIpEntity = entity;
                                 // BrState 0 shows the choose1 text; any other value shows
                                 // choose2.
                                 netText.setText(bridgeIpEntity.getBrState() == 0 ?
                                        getResources().getString(R.string.activity_lab_si_bridge_choose1) : getResources().getString(R.string.activity_lab_si_bridge_choose2));
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    protected void onSubmitSuccess(String topic) {
        // For a mac node, super is not called yet; the exist check decides the outcome. Otherwise
        // an "mpp" node returns to the network list and any other node just finishes. Other topics
        // use the default handling.
        if (topic.equals("/SetGrantNodeDel")) {
            if (isMac) {   //当前页面打开的是一个mac节点
                pendingExistCheck = true;
                checkExistNode();
            } else {
                if ("mpp".equals(role)) {
                    super.onSubmitSuccess(topic);
                    ActivityStack.backToNetworkList();
                } else {
                    super.onSubmitSuccess(topic);
                    finish();
                }
            }
        } else {
            super.onSubmitSuccess(topic);
        }
    }

    /**
     * 判断当前是只有Mac节点
     */
    private void checkExistNode() {
        try {
            // Same empty-template pattern as the detail queries. The reply is handled in Event's
            // GetExistNode branch, and startTimeout is called before the publish.
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            JSONObject param = new JSONObject();
            param.put("NodeSn", "");
            param.put("OnLine", 0);
            param.put("NickName", "");
            param.put("ClientNum", 0);
            param.put("Role", "");
            param.put("Uptime", 0);
            param.put("Model", "");
            param.put("LocalConn", 0);
            param.put("AddTime", 0);
            jsonArray.put(param);

            jsonObject.put("AppId", MeshStorage.getOrCreateUuid(this));
            jsonObject.put("Timeout", 0);
            jsonObject.put("ErrorCode", 0);
            jsonObject.put("Data", jsonArray);
            startTimeout("/GetExistNode");
            MqttManager.getInstance().publish("/GetExistNode", jsonObject.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.activity_node_detail_nameLy) {  //点击名字
            // The rename screen gets index 3, the current name as "tag" when there is one, and a
            // main-router nickname label when linkWay is 0 or a child label otherwise. Its result
            // comes back under 17.
            Intent intent1 = new Intent(this, ParentManageCreateActivity.class);
            intent1.putExtra("index", 3);
            if (!TextUtils.isEmpty(nameText.getText())) {
                intent1.putExtra("tag", nameText.getText().toString());
            }
            intent1.putExtra("nickname",
                    linkWay == 0 ? getResources().getString(R.string.act_node_detail_nick_main) : getResources().getString(R.string.act_node_detail_nick_child));  //主路由

            startActivityForResult(intent1, 17);
        } else if (v.getId() == R.id.activity_node_detail_wirelessLy) { //无线和连接
            Intent intent = new Intent(this, NodeWirelessListActivity.class);
            intent.putExtra("index", nodeSn);
            if (TextUtils.isEmpty(nameText.getText())) {
                intent.putExtra("nickname", nodeSn);
            } else {
                intent.putExtra("nickname", nameText.getText().toString());
            }
            startActivity(intent);
        } else if (v.getId() == R.id.activity_node_detail_moreLy) {
            // The More page receives online as "tag", role as "hostname", the mac flag, and the
            // formatted uptimeText as "hour". Its result comes back under 34.
            Intent intent1 = new Intent(this, NodeMoreActivity.class);
            intent1.putExtra("index", nodeSn);
            intent1.putExtra("tag", online);
            if (TextUtils.isEmpty(nameText.getText())) {
                intent1.putExtra("nickname", nodeSn);
            } else {
                intent1.putExtra("nickname", nameText.getText().toString());
            }
            intent1.putExtra("hostname", role);
            intent1.putExtra("mac", isMac);
            intent1.putExtra("hour", uptimeText);
            startActivityForResult(intent1, 34);
        } else if (v.getId() == R.id.activity_node_detail_deviceLy) {

            // Taps are ignored when no clients are reported, including before the first detail
            // reply.
            if (ClientNum <= 0) return;
            Intent intent = new Intent(this, NodeDeviceActivity.class);
            intent.putExtra("index", nodeSn);
            if (TextUtils.isEmpty(nameText.getText())) {
                intent.putExtra("nickname", nodeSn);
            } else {
                intent.putExtra("nickname", nameText.getText().toString());
            }
            startActivity(intent);
        } else if (v.getId() == R.id.activity_node_detail_removeTv) {
            // The dialog wording depends on role, and the node's name, or its SN when the name is
            // empty, fills the message. deleteNode runs only when the user confirms; cancelling
            // does nothing.
            OperateTitleDialog operateTitleDialog = new OperateTitleDialog(this);
            operateTitleDialog.setTitle(getResources().getString(R.string.act_device_detail_remove_title));

            String removeText;
            if ("mpp".equals(role)) {
                removeText = getResources().getString(R.string.act_device_detail_remove_mpp);
            } else {
                removeText = getResources().getString(R.string.act_device_detail_remove);
            }
            String name = nameText.getText().toString();
            String nodeId = name;
            if (TextUtils.isEmpty(nodeId)) {
                nodeId = nodeSn;
            }

            operateTitleDialog.setContent(String.format(removeText, nodeId));
            operateTitleDialog.setEnsureText(getResources().getString(R.string.ensure));
            operateTitleDialog.setOperateListener(new OperateTitleDialog.OnOperateTitleListener() {
                @Override
                public void onOperate(boolean ensure) {
                    if (ensure) {
                        deleteNode();
                    }
                }
            });
            operateTitleDialog.show();

        } else if (v.getId() == R.id.activity_node_detail_ssiClose) {
            // Hides the signal error banner for the rest of this screen's life.
            ssiErrorLayout.setVisibility(View.GONE);
        } else if(v.getId() == R.id.activity_node_detail_ssiErrorLy){
        }else if (v.getId() == R.id.activity_node_detail_netLy) {

            // The static IP screen gets index 1, this node's entry (null if no match has arrived),
            // the whole list as "minute", and the display name as "hour". Its result comes back
            // under 51.
            Intent intent1 = new Intent(this, NodeStaticIpActivity.class);
            intent1.putExtra("index", 1);    //1表示点击的是连接状态
            intent1.putExtra("tag", bridgeIpEntity);
            intent1.putParcelableArrayListExtra("minute", bridgeIpList);
            if(TextUtils.isEmpty(nameText.getText())){
                intent1.putExtra("hour", nodeSn);
            }else{
                intent1.putExtra("hour", nameText.getText().toString());
            }

            startActivityForResult(intent1, 51);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 17 is the rename screen, 34 the node's more page (it removed the node), 51
        // the bridge IP screen.
        if (requestCode == 17 && data != null) {  //修改昵称
            // The new name comes back in "index". It is sent only when it is non-empty and differs
            // from the label, so an unchanged name makes no request.
            String name = data.getStringExtra("index");
            if (!TextUtils.isEmpty(name) && !name.equals(nameText.getText().toString())) {
                setNodeName(name);
            }
        } else if (requestCode == 34 && data != null) {
            // Any non-null result from the More page closes this screen as well.
            finish();
        } else if (requestCode == 51 && data != null) {  //连接配置成功
            // Replaces the list entry with the same NodeSn and refreshes netText from its BrState.
            // A returned entity not found in the list changes nothing.
            BridgeStaticIPEntity entity = data.getParcelableExtra("index");
            if (entity != null) {
                for (int i = 0; i < bridgeIpList.size(); i++) {
                    if (bridgeIpList.get(i).getNodeSn().equals(entity.getNodeSn())) {
                        bridgeIpList.set(i, entity);
                        netText.setText(entity.getBrState() == 0 ?
                                getResources().getString(R.string.activity_lab_si_bridge_choose1) : getResources().getString(R.string.activity_lab_si_bridge_choose2));
                    }
                }
            }
        }
    }

}
