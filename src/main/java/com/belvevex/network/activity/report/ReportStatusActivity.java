/*
 * Runs the network-environment step of a report by asking the device over MQTT for its connection
 * info and its device list as soon as the views are bound. When the device reports Internet
 * access, each reply handler starts the next request in a fixed chain: ISP, WAN connection type, a
 * first server delay, then a second server delay. Replies arrive in the main-thread
 * Event(MqttMessage) subscriber and are matched by topic. Results go into
 * MeshApplication.currentReport and onto the screen. hasMainNode, onlineNodeCount and the report's
 * type and Internet flag decide the next button's label and target.
 */
package com.belvevex.network.activity.report;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.activity.wifi.SystemStatusActivity;
import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.dialog.OperateDialog;
import com.belvevex.network.entity.wifi.NodeEntity;
import com.belvevex.network.event.TypeHolder;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.ActivityStack;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.util.ToastUtils;
import com.belvevex.network.view.LoadingView;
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
 * 网络环境检测
 */
public class ReportStatusActivity extends BaseActivity {

    /**
     * noNetLayout replaces netLayout when the report has no Internet; each step after it has a
     * result text, a check image and a rotating loader, and the loader stays VISIBLE only while
     * that step's reply is awaited.
     */
    private View noNetLayout, netLayout;
    private TextView ispText, wayText;
    private View ispImg, wayImg;
    private View ispLoading, wayLoading;
    private TextView firstPingText;
    private View firstPingImg;
    private View firstPingLoading;
    private TextView secondPingText;
    private View secondPingImg;
    private View secondPingLoading;
    private TextView nextButton;

    /**
     * Each animator is created when its request is sent and cancelled when its reply is handled or
     * in onDestroy, so a step that never started leaves its field null.
     */
    private ObjectAnimator ispAnimator;
    private ObjectAnimator wayAnimator;
    private ObjectAnimator firstPingAnimator;
    private ObjectAnimator secondPingAnimator;

    private OperateDialog netDialog;

    /**
     * Values from the two GetServerTimeout replies and the GetConnectType reply; they stay 0 until
     * those replies arrive and are copied into the report only when next is clicked.
     */
    private int firstPing,secondPing;
    private int connectType;
    /**
     * Set on the first GetSysConnectInfo reply, so any repeated reply on that topic returns at
     * once and cannot restart the ISP chain.
     */
    private boolean connectInfoHandled = false;
    /**
     * Filled by the device-list reply: any device with Role 1 sets hasMainNode whatever its Online
     * value, and onlineNodeCount counts the other devices with Online 1; neither is reset while
     * the activity lives.
     */
    private boolean hasMainNode = false;
    private int onlineNodeCount = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_report_status;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        connectionDialogEnabled = false;

        titleView = (TitleView) findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.act_report_status_title));
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });
        loadingView = (LoadingView) findViewById(R.id.loading);

        noNetLayout = findViewById(R.id.activity_report_status_noNetLy);
        netLayout = findViewById(R.id.activity_report_status_netLy);
        ispText = (TextView) findViewById(R.id.activity_report_status_operatorTv);
        ispImg = findViewById(R.id.activity_report_status_operatorImg);
        ispLoading = findViewById(R.id.activity_report_status_operatorLoad);
        wayText = (TextView) findViewById(R.id.activity_report_status_wayTv);
        wayImg = findViewById(R.id.activity_report_status_wayImg);
        wayLoading = findViewById(R.id.activity_report_status_wayLoad);
        firstPingText = (TextView) findViewById(R.id.activity_report_status_pingTv);
        firstPingImg = findViewById(R.id.activity_report_status_pingImg);
        firstPingLoading = findViewById(R.id.activity_report_status_pingLoad);
        secondPingText = (TextView) findViewById(R.id.activity_report_status_pingTv1);
        secondPingImg = findViewById(R.id.activity_report_status_pingImg1);
        secondPingLoading = findViewById(R.id.activity_report_status_pingLoad1);
        nextButton = (TextView) findViewById(R.id.activity_report_status_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gathered results are written into the shared report before navigating;
                // ispText is read as displayed, so it holds the localized ISP name once that reply
                // was handled.
                MeshApplication.currentReport.setIsp(ispText.getText().toString());
                MeshApplication.currentReport.setWanProto(connectType);
                MeshApplication.currentReport.setServerPing(firstPing);
                MeshApplication.currentReport.setServerPing1(secondPing);
                // Type 0 always goes on to the device list; other types go to the group test only
                // when a main node and at least one other online device were seen, e.g. one Role 1
                // device plus one Role 2 device with Online 1 gives true and 1.
                if (MeshApplication.currentReport.getType() == 0){
                    Intent intent = new Intent(ReportStatusActivity.this,ReportTDeviceListActivity.class);
                    startActivity(intent);
                }else{
                    if (hasMainNode && onlineNodeCount > 0){
                        Intent intent = new Intent(ReportStatusActivity.this,ReportTGroupActivity.class);
                        startActivity(intent);
                    }else{
                        // With too few nodes but with Internet, an empty group list is stored, the
                        // report activities of this type are finished and the result screen opens
                        // with index 2; without Internet the system status screen opens instead.
                        if (MeshApplication.currentReport.getInternet() == 1) {
                            ArrayList<NodeEntity> nodeList = new ArrayList<>();
                            MeshApplication.currentReport.setGroupTestList(nodeList);
                            ActivityStack.finishReportActivities(MeshApplication.currentReport.getType());
                            Intent intent = new Intent(ReportStatusActivity.this, ReportZResultActivity.class);
                            intent.putExtra("index",2);
                            startActivity(intent);
                        }else{
                            Intent intent = new Intent(ReportStatusActivity.this,SystemStatusActivity.class);
                            startActivity(intent);
                        }
                    }
                }
            }
        });

        // Called directly so both requests go out right after the views are bound, before any
        // reply handler can touch them.
        onLoadingFinished();
    }

    @Override
    protected void onLoadingFinished() {
        super.onLoadingFinished();
        try {
            loadingView.show();
            // Mqtt请求，获取连接信息
            JSONObject jsonObject = new JSONObject();
            // Every expected field is sent with a zero placeholder; this reply decides between the
            // no-Internet layout and the ISP chain.
            JSONObject data =  new JSONObject();
            data.put("Internet",0);
            data.put("OnlineNodeCount",0);
            data.put("TotalNodeCount",0);
            data.put("OnlineDev",0);
            data.put("OnlineGuestDev",0);
            data.put("NetworkQuality",0);
            jsonObject.put("AppId", MeshStorage.getOrCreateUuid(this));
            jsonObject.put("Timeout", 2);
            jsonObject.put("ErrorCode", 0);
            jsonObject.put("Data", data);
            // Each publish is preceded by startTimeout with the same path that the matching reply
            // handler removes from pendingRequests.
            startTimeout("/GetSysConnectInfo");
            MqttManager.getInstance().publishRemote("/GetSysConnectInfo", jsonObject.toString().getBytes(), true);

            // Sent alongside the connection request; its reply only fills hasMainNode and
            // onlineNodeCount, which the next button and its label read.
            JSONObject jsonObject1 = new JSONObject();
            JSONArray data1 =  new JSONArray();
            JSONObject data11 = new JSONObject();
            data11.put("Model","");
            data11.put("DevList","");
            data1.put(data11);
            jsonObject1.put("AppId", MeshStorage.getOrCreateUuid(this));
            jsonObject1.put("Timeout", 0);
            jsonObject1.put("ErrorCode", 0);
            jsonObject1.put("Data", data1);
            startTimeout("/GetDzooDeviceList");
            MqttManager.getInstance().publishRemote("/GetDzooDeviceList", jsonObject1.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //停止旋转
        cancelAnimator(ispAnimator);
        cancelAnimator(wayAnimator);
        cancelAnimator(firstPingAnimator);
        cancelAnimator(secondPingAnimator);
        // Dismissing here keeps a showing disconnect dialog from outliving the activity window it
        // belongs to.
        if (netDialog != null && netDialog.isShowing()){
            netDialog.dismiss();
        }
    }

    /**
     * 创建指定View的旋转动画
     */
    private ObjectAnimator createRotateAnimator(View target) {
        // One full 0 to 360 degree turn every 3000 ms at constant speed, restarting from 0 with no
        // end, so it spins until cancelAnimator stops it.
        ObjectAnimator rotation = ObjectAnimator.ofFloat(target, "rotation", 0f, 360f);
        rotation.setDuration(3000);
        rotation.setInterpolator(new LinearInterpolator());//匀速旋转

        //无限旋转
        rotation.setRepeatCount(ValueAnimator.INFINITE);
        rotation.setRepeatMode(ValueAnimator.RESTART);//重新从头开始
        return rotation;
    }

    /**
     * 停止指定的旋转动画
     */
    private void cancelAnimator(ObjectAnimator who) {
        // The null check covers loaders whose step never started, such as every chain loader when
        // the report has no Internet.
        if (who != null && who.isRunning()) {
            who.cancel();
        }
    }

    /**
     * 获取运营商信息
     */
    private void loadIsp() {
        // First link of the Internet chain; its reply stops this loader, fills ispText and calls
        // loadConnectType.
        ispLoading.setVisibility(View.VISIBLE);
        ispAnimator = createRotateAnimator(ispLoading);
        ispAnimator.start();
        // mqtt请求，获取运营商信息
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject data =  new JSONObject();
            data.put("ISP","");
            jsonObject.put("AppId", MeshStorage.getOrCreateUuid(this));
            jsonObject.put("Timeout", 0);
            jsonObject.put("ErrorCode", 0);
            jsonObject.put("Data", data);
            startTimeout("/GetISPInfo");
            MqttManager.getInstance().publishRemote("/GetISPInfo", jsonObject.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取连接方式
     */
    private void loadConnectType() {
        // Second link; its reply fills wayText, stops this loader and calls pingServer(true, ...).
        wayLoading.setVisibility(View.VISIBLE);
        wayAnimator = createRotateAnimator(wayLoading);
        wayAnimator.start();
        // mqtt请求，获取连接方式
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject data =  new JSONObject();
            data.put("ConnectType",0);
            jsonObject.put("AppId", MeshStorage.getOrCreateUuid(this));
            jsonObject.put("Timeout", 0);
            jsonObject.put("ErrorCode", 0);
            jsonObject.put("Data", data);
            startTimeout("/GetConnectType");
            MqttManager.getInstance().publishRemote("/GetConnectType", jsonObject.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取服务器连接时差
     */
    private void pingServer(boolean isFirst,String name) {
        // Both pings share the "/GetServerTimeout" topic, so the reply handler tells them apart
        // only by whether firstPingLoading is still VISIBLE; the first loader must therefore be
        // GONE before the second ping is sent.
        if (isFirst){
            firstPingLoading.setVisibility(View.VISIBLE);
            firstPingAnimator = createRotateAnimator(firstPingLoading);
            firstPingAnimator.start();
        }else{
            secondPingLoading.setVisibility(View.VISIBLE);
            secondPingAnimator = createRotateAnimator(secondPingLoading);
            secondPingAnimator.start();
        }
        try {
            // mqtt请求，获取服务器连接时差
            JSONObject jsonObject = new JSONObject();
            JSONObject data =  new JSONObject();
            data.put("Server",name);
            jsonObject.put("AppId", MeshStorage.getOrCreateUuid(this));
            jsonObject.put("Timeout", 0);
            jsonObject.put("ErrorCode", 0);
            jsonObject.put("Data", data);
            startTimeout("/GetServerTimeout");
            MqttManager.getInstance().publishRemote("/GetServerTimeout", jsonObject.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage mqttMessage) {
        // Every topic is the app id from MeshStorage followed by the request path, so a message
        // for another id matches no branch and is ignored.
        if (mqttMessage.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetSysConnectInfo")) {
            if (connectInfoHandled) {
                return;
            }
            connectInfoHandled = true;
            pendingRequests.remove("/GetSysConnectInfo");
            loadingView.hide();
            // A non-zero ErrorCode stores Internet 0; a reply that fails to parse or has no Data
            // leaves the report's earlier Internet value in place.
            int internet = 0;
            try {
                JSONObject value = new JSONObject(mqttMessage.getMessage());
                int errorCode = value.optInt("ErrorCode");
                if (errorCode == 0) {
                    JSONObject statusInfo = value.optJSONObject("Data");
                    if (statusInfo != null) {
                        internet = statusInfo.optInt("Internet");
                        MeshApplication.currentReport.setInternet(internet);
                    }
                }else{
                    MeshApplication.currentReport.setInternet(0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Type 0 stores the date as yyyy/MM/dd; any other type also records the time as HH:mm.
            if (MeshApplication.currentReport.getType() == 0){
                MeshApplication.currentReport.setCreateTime(currentDate());
            }else{
                String currentTime = currentDateTime();
                MeshApplication.currentReport.setCreateTime(currentTime);
            }

            if (MeshApplication.currentReport.getInternet() == 0){ // 无网
                noNetLayout.setVisibility(View.VISIBLE);
                netLayout.setVisibility(View.GONE);
            }else{ // 有网
                // On the Internet path the next button is disabled and greyed until the second
                // ping reply re-enables it; on the no-Internet path it stays clickable.
                nextButton.setEnabled(false);
                nextButton.setTextColor(Color.parseColor("#B2B2B2"));
                nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_send_disable));
                loadIsp();
            }

            // For type 1 this runs only when "/GetDzooDeviceList" is no longer in pendingRequests;
            // the device-list handler makes the matching check for "/GetSysConnectInfo", so the
            // label is set by whichever reply finds the other no longer pending. With a main node
            // and an online device the empty branch keeps the current label.
            if (MeshApplication.currentReport.getType() == 1 && !pendingRequests.contains("/GetDzooDeviceList")){
                if (hasMainNode && onlineNodeCount > 0){

                }else{
                    if (MeshApplication.currentReport.getInternet() == 1){
                        nextButton.setText(getResources().getString(R.string.act_report_roam_next1));
                    }else{
                        nextButton.setText(getResources().getString(R.string.act_report_roam_next2));
                    }
                }
            }
        }else if (mqttMessage.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetISPInfo")) {
            pendingRequests.remove("/GetISPInfo");
            try {
                JSONObject value = new JSONObject(mqttMessage.getMessage());
                int errorCode = value.optInt("ErrorCode");
                if (errorCode == 0) {
                    JSONObject statusInfo = value.optJSONObject("Data");
                    // Only an ErrorCode of 0 advances the chain; any other code leaves the ISP
                    // loader spinning and sends no further request.
                    String isp = statusInfo.optString("ISP");
                    ispText.setText(localizeIsp(this,isp));
                    ispImg.setVisibility(View.VISIBLE);
                    cancelAnimator(ispAnimator);
                    ispLoading.setVisibility(View.GONE);
                    loadConnectType();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if (mqttMessage.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetConnectType")) {
            pendingRequests.remove("/GetConnectType");
            try {
                JSONObject value = new JSONObject(mqttMessage.getMessage());
                int errorCode = value.optInt("ErrorCode");
                if (errorCode == 0) {
                    JSONObject statusInfo = value.optJSONObject("Data");
                    // A code outside 0 to 3 leaves wayText unchanged, but it is still stored and
                    // the chain still moves on to the first ping.
                    connectType = statusInfo.optInt("ConnectType"); // 0： DHCP, 1: 静态IP ，2:PPPOE ,3: Bridge mode
                    if (connectType == 0){
                        wayText.setText(getResources().getString(R.string.dhcp));
                    }else if (connectType == 1){
                        wayText.setText(getResources().getString(R.string.static_ip));
                    }else if (connectType == 2){
                        wayText.setText(getResources().getString(R.string.ppoe));
                    }else if (connectType == 3){
                        wayText.setText(getResources().getString(R.string.bridge_mode));
                    }
                    wayImg.setVisibility(View.VISIBLE);
                    cancelAnimator(wayAnimator);
                    wayLoading.setVisibility(View.GONE);
                    pingServer(true,"www.baidu.com");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if (mqttMessage.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetServerTimeout")) {
            pendingRequests.remove("/GetServerTimeout");
            try {
                JSONObject value = new JSONObject(mqttMessage.getMessage());
                int errorCode = value.optInt("ErrorCode");
                if (errorCode == 0) {
                    JSONObject statusInfo = value.optJSONObject("Data");
                    // A timeout of -1 from either ping shows an error toast and finishes this
                    // screen; any other value is shown through a format string.
                    int timeout = statusInfo.optInt("Timeout");
                    if (timeout == -1){ // 网络不通或超时
                        ToastUtils.showToast(this, getResources().getString(R.string.error_net_http));
                        finish();
                    }else{
                        if (firstPingLoading.getVisibility() == View.VISIBLE){ // 第一次ping
                            firstPing = timeout;
                            String ping = String.format(getResources().getString(R.string.act_report_status_ping1),timeout);
                            firstPingText.setText(ping);
                            firstPingImg.setVisibility(View.VISIBLE);
                            cancelAnimator(firstPingAnimator);
                            // Hiding firstPingLoading before the second ping is sent routes the
                            // next reply on this topic to the else branch.
                            firstPingLoading.setVisibility(View.GONE);
                            // 第二次ping
                            pingServer(false,"www.qq.com");
                        }else{
                            // Second and last link; only this branch re-enables the next button,
                            // so the button stays disabled unless all four chain replies succeed.
                            secondPing = timeout;
                            String ping = String.format(getResources().getString(R.string.act_report_status_ping2),timeout);
                            secondPingText.setText(ping);
                            secondPingImg.setVisibility(View.VISIBLE);
                            cancelAnimator(secondPingAnimator);
                            secondPingLoading.setVisibility(View.GONE);
                            // 都ping完后 下一步可点击
                            nextButton.setEnabled(true);
                            nextButton.setTextColor(Color.WHITE);
                            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_wireless_save));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if (mqttMessage.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetDzooDeviceList")) {
            pendingRequests.remove("/GetDzooDeviceList");
            try {
                JSONObject value = new JSONObject(mqttMessage.getMessage());
                int errorCode = value.optInt("ErrorCode");
                if (errorCode == 0) {
                    JSONArray data = value.optJSONArray("Data");
                    // A DevList that is not an array, such as the empty string used in the
                    // request, is skipped; e.g. DevList [{Role:1,Online:0},{Role:0,Online:1}] sets
                    // hasMainNode true and raises onlineNodeCount by 1.
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject object = data.optJSONObject(i);
                        JSONArray devList = object.optJSONArray("DevList");
                        if (devList != null){
                            for (int a = 0; a < devList.length(); a++){
                                JSONObject object1 = devList.optJSONObject(a);
                                int online = object1.optInt("Online");
                                if (object1.optInt("Role") == 1){
                                    hasMainNode = true;
                                }else{
                                    if (online == 1){
                                        onlineNodeCount++;
                                    }
                                }
                            }
                        }
                    }
                    // Mirrors the check in the connection-info branch, so the label reflects both
                    // replies whichever arrives last.
                    if (MeshApplication.currentReport.getType() == 1 && !pendingRequests.contains("/GetSysConnectInfo")){
                        if (hasMainNode && onlineNodeCount > 0){

                        }else{
                            if (MeshApplication.currentReport.getInternet() == 1){
                                nextButton.setText(getResources().getString(R.string.act_report_roam_next1));
                            }else{
                                nextButton.setText(getResources().getString(R.string.act_report_roam_next2));
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取当前日期，格式yyyy/MM/dd
     */
    private String currentDate(){
        // A new formatter is built on each call, using the default locale and time zone.
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
        return formatter.format(date);
    }

    /**
     * 获取当前时间，格式yyyy/MM/dd HH:mm
     */
    private String currentDateTime(){
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        return formatter.format(date);
    }

    /**
     * 本地化运营商
     */
    private String localizeIsp(Context context,String isp) {
        // ISP codes are matched exactly and case-sensitively; any other value, including an empty
        // one, maps to the unknown string.
        String currentIsp;
        switch (isp) {
            case "chinanet":
                currentIsp = context.getResources().getString(R.string.act_report_status_way1);
                break;
            case "unicom":
                currentIsp = context.getResources().getString(R.string.act_report_status_way2);
                break;
            case "cmnet":
                currentIsp = context.getResources().getString(R.string.act_report_status_way3);
                break;
            case "cernet":
                currentIsp = context.getResources().getString(R.string.act_report_status_way4);
                break;
            case "cncgroup":
                currentIsp = context.getResources().getString(R.string.act_report_status_way5);
                break;
            case "gwbn":
                currentIsp = context.getResources().getString(R.string.act_report_status_way6);
                break;
            case "bcn":
                currentIsp = context.getResources().getString(R.string.act_report_status_way7);
                break;
            case "wasu":
                currentIsp = context.getResources().getString(R.string.act_report_status_way8);
                break;
            default:
                currentIsp = context.getResources().getString(R.string.unknown);
                break;
        }
        return currentIsp;
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(TypeHolder event) {
        if (MeshApplication.currentReport.getType() == 0){ // 全网站检测才有本地网络连接提示框
            // Each TypeHolder event re-reads the local MQTT connection state, so the dialog
            // follows every connect and disconnect for type-0 reports only.
            if (!MqttManager.getInstance().isLocalConnected()) {
                // 网络连接断开
                setNetDialogVisible(true);
            } else {
                setNetDialogVisible(false);
            }
        }
    }

    /**
     * 设置网络断开的提示框
     */
    private void setNetDialogVisible(boolean visible){
        // The dialog is built once and reused; show and dismiss both check isShowing, so repeated
        // events neither stack the dialog nor dismiss a hidden one.
        if (visible){
            if (netDialog == null) {
                netDialog = new OperateDialog(this);
                netDialog.setTitle(getResources().getString(R.string.dialog_report_net_title));
                netDialog.setEnsureVisibility(View.GONE);
                netDialog.setCancelText(getResources().getString(R.string.ensure));
                netDialog.setOperateListener(new OperateDialog.OnOperateListener() {
                    @Override
                    public void onOperateClicked(boolean isCancel) {
                        // Only a click reported with isCancel false finishes the type-0 report
                        // activities; a cancel click does nothing further here.
                        if (!isCancel) {
                            // 退出检测
                            ActivityStack.finishReportActivities(0);
                        }
                    }
                });
            }
            if (netDialog != null && !netDialog.isShowing()){
                netDialog.show();
            }
        }else{
            if (netDialog != null && netDialog.isShowing()){
                netDialog.dismiss();
            }
        }
    }
}
