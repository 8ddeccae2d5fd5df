/*
 * Lists the devices of the current report by requesting them over MQTT once the views are bound.
 * Each model in the reply becomes a header row followed by one row per device, shown through
 * ReportDeviceAdapter. The next button stores only the device rows in the report. It then picks
 * the wireless-cover or group-test screen from the main node's Online value and the number of
 * other online devices. A TypeHolder subscriber shows or hides a disconnect dialog for type-0
 * reports.
 */
package com.belvevex.network.activity.report;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.adapter.report.ReportDeviceAdapter;
import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.dialog.OperateDialog;
import com.belvevex.network.entity.report.ReportDeviceEntity;
import com.belvevex.network.entity.wifi.NodeEntity;
import com.belvevex.network.event.TypeHolder;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.ActivityStack;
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

/**
 * 全网检测-设备列表
 */
public class ReportTDeviceListActivity extends BaseActivity {

    /**
     * deviceList is the adapter's backing list; it is cleared and refilled in place on each
     * successful reply and the adapter is then notified, so this instance must not be replaced.
     */
    private ListView deviceListView;
    private ReportDeviceAdapter deviceAdapter;
    private List<ReportDeviceEntity> deviceList = new ArrayList<>();
    private TextView deviceNextButton;
    private OperateDialog netDialog;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_report_device;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        connectionDialogEnabled = false;

        titleView = (TitleView) findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.act_report_device_list_title));
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });
        loadingView = (LoadingView) findViewById(R.id.loading);
        deviceListView = (ListView) findViewById(R.id.activity_report_dev_list_list);
        deviceAdapter = new ReportDeviceAdapter(ReportTDeviceListActivity.this, deviceList);
        deviceListView.setAdapter(deviceAdapter);
        deviceNextButton = (TextView) findViewById(R.id.activity_report_dev_list_next);
        deviceNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only type-1 rows, which are devices rather than model headers, go into the
                // report; isOnline takes the Online value of the last Role-1 device and count
                // tallies other devices with Online 1. E.g. a Role-1 device with Online 1 plus a
                // Role-0 device with Online 1 gives true and 1 and opens the group test.
                List<ReportDeviceEntity> deviceListMesh = new ArrayList<>();
                boolean isOnline = false;
                int count = 0;
                for (int i = 0; i < deviceList.size(); i++) {
                    if (deviceList.get(i).getType() == 1) {
                        deviceListMesh.add(deviceList.get(i));
                        if (deviceList.get(i).getRole() == 1){
                            isOnline = deviceList.get(i).getOnline() == 1;
                        }else{
                            if (deviceList.get(i).getOnline() == 1){
                                count++;
                            }
                        }
                    }
                }
                MeshApplication.currentReport.setDeviceList(deviceListMesh);
                if (!isOnline || count < 1){ // 主节点离线或从节点在线数量小于1
                    // Before the wireless cover screen the report's group-test list is reset to an
                    // empty list.
                    List<NodeEntity> nodeList = new ArrayList<>();
                    MeshApplication.currentReport.setGroupTestList(nodeList);
                    Intent intent = new Intent(ReportTDeviceListActivity.this, ReportWirelessCoverActivity.class);
                    startActivity(intent);
                }else{// 都在线则直接进去节点组网检测
                    Intent intent = new Intent(ReportTDeviceListActivity.this, ReportTGroupActivity.class);
                    startActivity(intent);
                }
            }
        });

        // Called directly from onCreate; unlike the status screen's override, this one does not
        // call super.onLoadingFinished.
        onLoadingFinished();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (netDialog != null && netDialog.isShowing()){
            netDialog.dismiss();
        }
    }

    @Override
    protected void onLoadingFinished() {
        loadingView.show();
        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray data =  new JSONArray();
            // The request carries one placeholder model entry whose Model and DevList are empty
            // strings.
            JSONObject data11 = new JSONObject();
            data11.put("Model","");
            data11.put("DevList","");
            data.put(data11);
            jsonObject.put("AppId", MeshStorage.getOrCreateUuid(this));
            jsonObject.put("Timeout", 0);
            jsonObject.put("ErrorCode", 0);
            jsonObject.put("Data", data);
            startTimeout("/GetDzooDeviceList");
            MqttManager.getInstance().publishRemote("/GetDzooDeviceList", jsonObject.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage mqttMessage) {
        if (mqttMessage.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetDzooDeviceList")) {
            pendingRequests.remove("/GetDzooDeviceList");
            // The loader is hidden for any reply on this topic, whether or not it succeeds.
            loadingView.hide();
            try {
                JSONObject value = new JSONObject(mqttMessage.getMessage());
                int errorCode = value.optInt("ErrorCode");
                if (errorCode == 0) {
                    // The list is cleared only when ErrorCode is 0, so a failed reply keeps the
                    // previous rows and calls loadingView.release instead.
                    deviceList.clear();
                    JSONArray data = value.optJSONArray("Data");
                    // The raw Data array is saved as a string before any parsing.
                    MeshApplication.currentReport.setDeviceMsg(data.toString()); // 保存所有设备信息
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject object = data.optJSONObject(i);
                        String name = object.optString("Model");
                        ReportDeviceEntity entity = new ReportDeviceEntity();
                        entity.setModel(name);
                        entity.setType(0);
                        // A model whose DevList is not an array adds no rows at all; e.g. Model
                        // "A" with two devices gives a header with count 2 and then two type-1
                        // rows, each carrying model "A".
                        JSONArray devList = object.optJSONArray("DevList");
                        if (devList != null){
                            entity.setCount(devList.length());
                            deviceList.add(entity);
                            for (int a = 0; a < devList.length(); a++){
                                JSONObject object1 = devList.optJSONObject(a);
                                String sn = object1.optString("Sn");
                                String nickName = object1.optString("Name");
                                int online = object1.optInt("Online");
                                int role = object1.optInt("Role");
                                ReportDeviceEntity entity1 = new ReportDeviceEntity();
                                entity1.setSn(sn);
                                entity1.setType(1);
                                entity1.setModel(name);
                                entity1.setName(nickName);
                                entity1.setOnline(online);
                                entity1.setRole(role);
                                deviceList.add(entity1);
                            }
                        }
                    }
                }else{
                    loadingView.release();
                }
                // Runs after both branches, so the list view is refreshed even when the reply
                // reported an error.
                deviceAdapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(TypeHolder event) {
        if (MeshApplication.currentReport.getType() == 0){ // 全网站检测才有本地网络连接提示框
            // Each TypeHolder event re-reads the local MQTT connection state and toggles the
            // dialog to match.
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
        // The dialog is created once and reused; a click reported with isCancel false finishes the
        // type-0 report activities, and isShowing checks keep show and dismiss from repeating.
        if (visible){
            if (netDialog == null) {
                netDialog = new OperateDialog(this);
                netDialog.setTitle(getResources().getString(R.string.dialog_report_net_title));
                netDialog.setEnsureVisibility(View.GONE);
                netDialog.setCancelText(getResources().getString(R.string.ensure));
                netDialog.setOperateListener(new OperateDialog.OnOperateListener() {
                    @Override
                    public void onOperateClicked(boolean isCancel) {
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
