/*
 * Shows the saved reports for the current mesh and lets the user open one or start a new one. Each
 * time the screen resumes, onLoadingFinished shows the spinner and asks ApiClient for the list.
 * The reply arrives as an ApiEvent on the main thread and is parsed into ReportEntity objects in
 * reports, with a creation-time string per row in createTimes for the adapter. Tapping a row
 * publishes a copy of that report as MeshApplication.currentReport and opens
 * ReportZResultActivity. Either start button puts a fresh type 1 report there and opens
 * ReportSceneActivity. TypeHolder events toggle a lazily built network dialog while the current
 * report is type 0.
 */
package com.belvevex.network.activity.report;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.adapter.report.ReportAdapter;
import com.belvevex.network.api.ApiClient;
import com.belvevex.network.api.ApiEvent;
import com.belvevex.network.api.ErrorCodes;
import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.dialog.OperateDialog;
import com.belvevex.network.entity.report.CoverEntity;
import com.belvevex.network.entity.report.ReportDeviceEntity;
import com.belvevex.network.entity.report.ReportEntity;
import com.belvevex.network.entity.report.RoamEntity;
import com.belvevex.network.entity.wifi.NodeEntity;
import com.belvevex.network.event.TypeHolder;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.util.ActivityStack;
import com.belvevex.network.util.ToastUtils;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportListActivity  extends BaseActivity implements View.OnClickListener{

    /**
     * Creation times shown by the adapter, one per row; kept index-aligned with reports, so row i
     * of the list is reports.get(i).
     */
    private List<String> createTimes = new ArrayList<>();
    /**
     * Parsed reports in server order; filled only by the type 41 ApiEvent handler and read by the
     * row click listener.
     */
    private List<ReportEntity> reports = new ArrayList<>();

    private View emptyView;
    private ListView reportListView;
    private ReportAdapter reportAdapter;
    private TextView subtitleView;

    /**
     * Built on first need by setNetworkDialogVisible and reused afterwards; null until a type 0
     * report first sees no local connection.
     */
    private OperateDialog networkDialog;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_report_list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cleared right after super.onCreate; local connectivity on this screen is reported
        // through networkDialog from the TypeHolder handler.
        connectionDialogEnabled = false;

        titleView = findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.act_report_list_title));
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });
        subtitleView = findViewById(R.id.activity_report_list_subTv);
        loadingView = findViewById(R.id.loading);
        emptyView = findViewById(R.id.activity_report_list_emptyLy);
        reportListView = findViewById(R.id.activity_report_list_list);
        reportListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rejects taps while the list is empty or at a position reports does not cover,
                // e.g. position 3 with only 3 reports loaded.
                if(reports.size() <= 0 || position >= reports.size()) return;
                // The tapped entry is wrapped in a new ReportEntity before being published as
                // currentReport, so the result screen gets that object rather than the element
                // held in reports.
                MeshApplication.currentReport = new ReportEntity(reports.get(position));
                Intent intent = new Intent(ReportListActivity.this,ReportZResultActivity.class);
                // The result screen is opened with the extra "index" set to 4.
                intent.putExtra("index", 4);
                startActivity(intent);
            }
        });
        // The adapter gets createTimes, not reports; the response handler refills that same list
        // in place and then calls notifyDataSetChanged.
        reportAdapter = new ReportAdapter(this,createTimes);
        reportListView.setAdapter(reportAdapter);
        findViewById(R.id.activity_report_list_start).setOnClickListener(this);
        findViewById(R.id.activity_report_list_start1).setOnClickListener(this);

    }

    @Override
    protected void onLoadingFinished() {
        super.onLoadingFinished();
        // The spinner is hidden again when the type 41 ApiEvent arrives, whether the request
        // succeeded or not.
        loadingView.show();
        // The result comes back asynchronously as an ApiEvent to Event(ApiEvent) on the main
        // thread.
        ApiClient.getInstance().getReportList(MeshApplication.getCurrentMeshId());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Calling onLoadingFinished here re-requests the list each time the screen returns to the
        // foreground, so a report finished on a later screen shows up on return.
        onLoadingFinished();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.activity_report_list_start:
            case R.id.activity_report_list_start1:
                // A fresh report marked with type 1 replaces any report opened earlier;
                // ReportSceneActivity reads this type to choose its wheel options.
                MeshApplication.currentReport = new ReportEntity();
                MeshApplication.currentReport.setType(1);
                startActivity(new Intent(ReportListActivity.this, ReportSceneActivity.class));
                break;
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(ApiEvent event){
        // Only events of type 41 are handled; every other ApiEvent type is ignored by this screen.
        if (event.type == 41) {
            loadingView.hide();
            if (event.status == 200) {
                try {
                    // Cleared before parsing so a reload replaces the previous rows instead of
                    // appending to them.
                    createTimes.clear();
                    reports.clear();

                    // event.message must be a JSON array whose entries each carry a "report"
                    // object plus their own "createTime".
                    JSONArray  reportReports = new JSONArray(event.message);
                    for (int i = 0; i < reportReports.length();i++) {
                        ReportEntity report = new ReportEntity();
                        JSONObject entity = reportReports.optJSONObject(i);

                        JSONObject rep = entity.optJSONObject("report");

                        // The opt getters of org.json return an empty string or 0 for absent keys,
                        // so missing fields become blank text or zero rather than errors.
                        report.setUserName(rep.optString("customer"));
                        report.setUserPhone(rep.optString("contact"));
                        report.setCustomerLocation(rep.optString("customerLocation"));
                        report.setHouseWheel(rep.optString("buildingType"));
                        report.setCoverWheel(rep.optString("cover"));
                        report.setIndustryWheel(rep.optString("industry"));

                        report.setPhone(rep.optString("phone"));
                        report.setInternet(rep.optInt("internetState"));
                        report.setIsp(rep.optString("ISP"));
                        report.setWanProto(rep.optInt("connectType"));
                        report.setServerPing(rep.optInt("baiduPing"));
                        report.setServerPing1(rep.optInt("tencentPing"));

                        // Devices arrive grouped by model and are flattened here: each DevList
                        // member becomes one entry of type 1 carrying its group's Model, so groups
                        // of 3 and 2 devices give a list of 5.
                        JSONArray deviceLists = rep.optJSONArray("deviceList");
                        List<ReportDeviceEntity> lists = new ArrayList<>();
                        if (deviceLists !=null) {
                            for (int j = 0; j < deviceLists.length();j++) {
                                JSONObject devicelist = deviceLists.optJSONObject(j);
                                String model = devicelist.optString("Model");
                                JSONArray DevList = devicelist.optJSONArray("DevList");
                                if(DevList != null) {
                                    for (int k = 0; k < DevList.length();k++) {
                                        ReportDeviceEntity device = new ReportDeviceEntity();
                                        JSONObject dev = DevList.optJSONObject(k);
                                        String name = dev.optString("Name");
                                        String sn = dev.optString("Sn");
                                        device.setName(name);
                                        device.setSn(sn);
                                        device.setType(1);
                                        device.setModel(model);
                                        lists.add(device);
                                    }
                                }
                            }
                        }
                        report.setDeviceList(lists);
                        List<NodeEntity> lists1 = new ArrayList<>();
                        // Each networkPerformance entry becomes a NodeEntity; averageSpeed is read
                        // as an int while averagePing and maxPing are kept as strings.
                        JSONArray deviceLists1 = rep.optJSONArray("networkPerformance");
                        if (deviceLists1 !=null) {
                            for (int j = 0; j < deviceLists1.length();j++) {
                                NodeEntity nodeEntity = new NodeEntity();
                                JSONObject devicelist = deviceLists1.optJSONObject(j);
                                String deviceName = devicelist.optString("deviceName");
                                int speed = devicelist.optInt("averageSpeed");
                                String Ping = devicelist.optString("averagePing");
                                String PingMax = devicelist.optString("maxPing");
                                nodeEntity.setNickName(deviceName);
                                nodeEntity.setSpeed(speed);
                                nodeEntity.setPing(Ping);
                                nodeEntity.setPingMax(PingMax);
                                lists1.add(nodeEntity);
                            }
                        }
                        report.setGroupTestList(lists1);
                        List<CoverEntity> lists2 = new ArrayList<>();
                        // Each wifiCover entry becomes a CoverEntity with location as its connect
                        // name and rssi, connectRate and ping as ints, 0 when absent.
                        JSONArray wifiCover = rep.optJSONArray("wifiCover");
                        if (wifiCover !=null) {
                            for (int j = 0; j < wifiCover.length();j++) {
                                CoverEntity coverEntity = new CoverEntity();
                                JSONObject devicelist = wifiCover.optJSONObject(j);
                                String location = devicelist.optString("location");
                                int rssi = devicelist.optInt("rssi");
                                int connectRate = devicelist.optInt("connectRate");
                                int ping = devicelist.optInt("ping");
                                coverEntity.setConnectName(location);
                                coverEntity.setRssi(rssi);
                                coverEntity.setConnectRate(connectRate);
                                coverEntity.setPing(ping);
                                lists2.add(coverEntity);
                            }
                        }
                        report.setWirelessCoverList(lists2);

                        JSONObject roaming = rep.optJSONObject("roaming");
                        // An absent roaming object is replaced by an empty one, so the reads below
                        // yield 0 and a null roamingDetail, leaving an empty roam list.
                        if (roaming == null) roaming = new JSONObject();
                        int roamingTotalTimes = roaming.optInt("roamingTotalTimes");
                        int averageRoamingTime = roaming.optInt("averageRoamingTime");
                        int maxRoamingTime = roaming.optInt("maxRoamingTime");
                        JSONArray roamingDetail = roaming.optJSONArray("roamingDetail");
                        List<RoamEntity> lists3 = new ArrayList<>();
                        if (roamingDetail !=null) {
                            for (int j = 0; j < roamingDetail.length();j++) {
                                JSONObject roam = roamingDetail.optJSONObject(j);
                                String roamingTimes = roam.optString("roamingTimes");
                                String place = roam.optString("place");
                                int roamingTime = roam.optInt("roamingTime");
                                RoamEntity roamEntity = new RoamEntity();
                                // roamingTimes is kept as a string count, place as the content and
                                // roamingTime as the ping value.
                                roamEntity.setCount(roamingTimes);
                                roamEntity.setContent(place);
                                roamEntity.setPing(roamingTime);
                                lists3.add(roamEntity);
                            }
                        }
                        report.setWirelessRoamList(lists3);

                        report.setQuality(rep.optInt("quality"));
                        report.setSi(rep.optString("si"));
                        report.setCreateTime(rep.optString("createTime"));

                        reports.add(report);
                        // The row text comes from the outer entry's createTime, while the report
                        // itself stores the createTime found inside "report".
                        createTimes.add(entity.optString("createTime"));
                    }
                    // Called once after the whole array is parsed, so the list redraws a single
                    // time per response.
                    reportAdapter.notifyDataSetChanged();

                    // The subtitle format string receives the number of parsed reports, e.g. 3
                    // reports fill its placeholder with 3.
                    String content = String.format(getResources().getString(R.string.act_report_list_sub), reports.size());
                    subtitleView.setText(content);
                    // The empty-state layout is shown only when the response held no reports.
                    emptyView.setVisibility(reports.size() > 0 ? View.GONE : View.VISIBLE);
                } catch (JSONException e) {
                    // On a parse error the exception is only printed; the adapter, subtitle and
                    // empty view are not updated.
                    e.printStackTrace();
                }
            } else {
                // For a non-200 status, codes that ErrorCodes.isRecoverable accepts open the
                // force-logout dialog and every other code shows its message as a toast.
                if (ErrorCodes.isRecoverable(event.status)) {
                    showForceLogoutDialog();
                } else {
                    ToastUtils.showToast(this, ErrorCodes.getErrorMessage(this, event.status));
                }
            }
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(TypeHolder typeHolder) {
        // Only a type 0 report reacts; new reports started from this screen are set to type 1, so
        // for them the event changes nothing.
        if (MeshApplication.currentReport.getType() == 0) {
            // The dialog is shown while MqttManager reports no local connection and dismissed once
            // it does.
            if (!MqttManager.getInstance().isLocalConnected()) {
                setNetworkDialogVisible(true);
            } else {
                setNetworkDialogVisible(false);
            }
        }
    }

    /**
     * Showing builds the dialog only once; both branches check isShowing, so repeated events
     * neither stack the dialog nor dismiss it twice.
     */
    private void setNetworkDialogVisible(boolean isShow) {
        if (isShow) {
            if (networkDialog == null) {
                networkDialog = new OperateDialog(this);
                networkDialog.setTitle(getResources().getString(R.string.dialog_report_net_title));
                // Only the cancel button stays visible, relabelled with the ensure string.
                networkDialog.setEnsureVisibility(View.GONE);
                networkDialog.setCancelText(getResources().getString(R.string.ensure));
                networkDialog.setOperateListener(new OperateDialog.OnOperateListener() {
                    @Override
                    public void onOperateClicked(boolean isLeft) {
                        // A non-left click calls ActivityStack.finishReportActivities(0); a left
                        // click does nothing further here.
                        if (!isLeft) ActivityStack.finishReportActivities(0);
                    }
                });
            }
            if (networkDialog != null && !networkDialog.isShowing()) networkDialog.show();
        } else {
            if (networkDialog != null && networkDialog.isShowing()) networkDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed here.
        if (networkDialog != null && networkDialog.isShowing()) networkDialog.dismiss();
    }
}
