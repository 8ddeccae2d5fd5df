/*
 * Shows a network test report in a list with a header and a footer for roaming, quality and date,
 * choosing the layout and the data source from the "index" intent extra. For locally generated
 * reports it copies MeshApplication.currentReport, can score it with computeQuality, fills the
 * footer and uploads a JSON form built by buildReportJson. For index 1 it asks the server for the
 * report, then rebuilds it in the Event handler and fills the footer from the server's roaming
 * totals. The report field is the state every fill and build method reads, so it has to be set
 * before they run. The share button renders all list rows into one bitmap through captureListView,
 * and onDestroy recycles those bitmaps.
 */
package com.belvevex.network.activity.report;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.adapter.report.ReportSimpleAdapter;
import com.belvevex.network.adapter.report.ReportFullAdapter;
import com.belvevex.network.adapter.report.ReportResultAdapter;
import com.belvevex.network.api.ApiClient;
import com.belvevex.network.api.ApiEvent;
import com.belvevex.network.api.ErrorCodes;
import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.entity.report.CoverEntity;
import com.belvevex.network.entity.report.ReportDeviceEntity;
import com.belvevex.network.entity.report.ReportEntity;
import com.belvevex.network.entity.report.RoamEntity;
import com.belvevex.network.entity.wifi.NodeEntity;
import com.belvevex.network.share.WeChatShare;
import com.belvevex.network.util.LogUtils;
import com.belvevex.network.util.ToastUtils;
import com.taotronics.router.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportZResultActivity extends BaseActivity {

    /**
     * Footer text views, looked up in onCreate on the inflated footer, so they exist before any
     * fill method writes to them.
     */
    private TextView roamCountView;
    private TextView roamAvgView;
    private TextView roamMaxView;
    private TextView qualityView;
    private TextView userView;
    private TextView dateView;
    /**
     * Report on screen. onCreate sets it for indexes 0, 2, 3 and 4, and each type 39 event
     * replaces it. The fill methods and buildReportJson use it without a null check.
     */
    private ReportEntity report;
    private ListView listView;
    /**
     * Each screen creates one of these three adapters, chosen by the index and, for index 4, by
     * the size of the cover list.
     */
    private ReportResultAdapter overviewAdapter;
    private ReportSimpleAdapter basicAdapter;
    private ReportFullAdapter coverAdapter;
    private View shareButton;
    /**
     * Per-row snapshots from the latest captureListView call, recycled in onDestroy.
     */
    private List<Bitmap> itemBitmaps;
    /**
     * Combined image of all rows, passed to the share call and recycled in onDestroy.
     */
    private Bitmap shareBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectionDialogEnabled = false;

        loadingView = findViewById(R.id.loading);
        findViewById(R.id.activity_report_result_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        shareButton = findViewById(R.id.activity_report_result_share);
        // Share sends the whole list stacked into one image, not just the visible part. When the
        // share app is not installed it only shows a hint toast.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (WeChatShare.isWeChatInstalled()) {
                    WeChatShare.shareImage(captureListView(listView));
                } else {
                    ToastUtils.showToast(ReportZResultActivity.this, getResources().getString(R.string
                            .act_report_result_share_info));
                }
            }
        });

        listView = findViewById(R.id.activity_report_result_list);
        View headerView = LayoutInflater.from(this).inflate(R.layout
                .activity_report_result_header, listView, false);
        TextView titleView = headerView.findViewById(R.id.activity_report_result_header_title);
        // Header and footer are added before any adapter is set, because older Android versions
        // reject addHeaderView once an adapter exists. It also means the list wraps its adapter,
        // so the header and footer count as rows.
        listView.addHeaderView(headerView);

        View footerView = LayoutInflater.from(this).inflate(R.layout
                .activity_report_result_footer, listView, false);
        roamCountView = footerView.findViewById(R.id.activity_report_result_roamCount);
        roamAvgView = footerView.findViewById(R.id.activity_report_result_roamAvg);
        roamMaxView = footerView.findViewById(R.id.activity_report_result_roamMax);
        qualityView = footerView.findViewById(R.id.activity_report_result_quality);
        userView = footerView.findViewById(R.id.activity_report_result_user);
        dateView = footerView.findViewById(R.id.activity_report_result_date);
        listView.addFooterView(footerView);

        // A missing extra defaults to 0, the locally generated report. Values outside 0 to 4 leave
        // the list without an adapter.
        int index = getIntent().getIntExtra("index", 0);
        if (index == 0) {
            // 本地已生成
            report = new ReportEntity(MeshApplication.currentReport);
            // 计算总分由 平均速度、大延时、WiFi信号强度构成
            int quality = computeQuality();
            // The score (0, 1 or 2) is stored before the adapter is built, so the adapter and the
            // footer read the same value.
            report.setQuality(quality);
            this.overviewAdapter = new ReportResultAdapter(this, report);
            listView.setAdapter(this.overviewAdapter);
            // The footer is filled from the local roam list, and the report type copied from
            // currentReport decides whether the si line and the date template are used.
            fillRoamSummary();
            // Sharing is offered only on this local overview and on a report loaded from the
            // server.
            shareButton.setVisibility(View.VISIBLE);
            // 上传
            ApiClient.getInstance().uploadReport(buildReportJson(0).toString());
        } else if (index == 1) {
            // report is loaded from the server
            loadingView.show();
            // The report arrives later through Event. Until then report stays null, so nothing
            // else on this screen may read it.
            ApiClient.getInstance().getReport(MeshApplication.getCurrentMeshId());
        } else if (index == 2) {
            // Index 2 gives the short report: the simple adapter, uploaded through
            // insertReportList in the type 1 form, which leaves out the customer fields and si.
            titleView.setText(getResources().getString(R.string.act_report_result_title1));

            report = new ReportEntity(MeshApplication.currentReport);
            // 计算总分由 平均速度、大延时、WiFi信号强度构成
            int quality = computeQuality();
            report.setQuality(quality);
            this.basicAdapter = new ReportSimpleAdapter(this, report);
            listView.setAdapter(this.basicAdapter);

            // 上传
            ApiClient.getInstance().insertReportList(buildReportJson(1).toString());
            // This footer hides the si line and the roaming lines, because this layout has no
            // roaming section.
            fillBasicInfo();
        } else if (index == 3) {
            // Index 3 uses the full adapter with the roaming footer and the same type 1 upload as
            // index 2.
            titleView.setText(getResources().getString(R.string.act_report_result_title1));

            report = new ReportEntity(MeshApplication.currentReport);
            // 计算总分由 平均速度、大延时、WiFi信号强度构成
            int quality = computeQuality();
            report.setQuality(quality);
            this.coverAdapter = new ReportFullAdapter(this, report);
            listView.setAdapter(this.coverAdapter);
            fillRoamSummary();

            // 上传
            ApiClient.getInstance().insertReportList(buildReportJson(1).toString());
        } else if (index == 4) {
            titleView.setText(getResources().getString(R.string.act_report_result_title1));

            // Index 4 neither scores nor uploads. It keeps the quality from currentReport and only
            // picks a layout: a null list or fewer than three cover entries gives the simple
            // layout, otherwise the full one.
            report = new ReportEntity(MeshApplication.currentReport);
            if (report.getWirelessCoverList() == null || report.getWirelessCoverList().size() < 3) {
                this.basicAdapter = new ReportSimpleAdapter(this, report);
                listView.setAdapter(this.basicAdapter);
                // Type is forced to 1 before the footer is filled, so the footer shows the raw
                // create time with no si line.
                report.setType(1);
                fillBasicInfo();
            } else {
                this.coverAdapter = new ReportFullAdapter(this, report);
                listView.setAdapter(this.coverAdapter);
                report.setType(1);
                fillRoamSummary();
            }
        }
    }

    /**
     * Fills the footer from the local roam list: number of roams, integer mean and maximum of the
     * per-roam ping. It calls size() on the list directly, so it expects a non-null list. Example:
     * pings 120, 250 and 400 give count 3, average 770 / 3 = 256 after truncation, and max 400.
     */
    private void fillRoamSummary() {
        // The maximum starts at 0, so an empty list, or a list of only negative pings, shows a
        // maximum of 0.
        int ping_max = 0;
        int ping_total = 0;
        for (int i = 0; i < report.getWirelessRoamList().size(); i++) {
            int ping = report.getWirelessRoamList().get(i).getPing();
            if (ping > ping_max) {
                ping_max = ping;
            }
            ping_total += ping;
        }
        String roamCountTemplate = getResources().getString(R.string.act_report_result_roam_count);
        String roamCount = String.format(roamCountTemplate, report.getWirelessRoamList().size() + "");
        roamCountView.setText(roamCount);

        String roamAvgTemplate = getResources().getString(R.string.act_report_result_roam_avg);
        // An empty list shows an average of 0 instead of dividing by zero.
        String roamAvg = report.getWirelessRoamList().size() == 0 ? String.format
                (roamAvgTemplate, 0 + "") : String.format(roamAvgTemplate,
                (ping_total / report.getWirelessRoamList().size()) + "");
        roamAvgView.setText(roamAvg);

        String roamMaxTemplate = getResources().getString(R.string.act_report_result_roam_max);
        String roamMax = String.format(roamMaxTemplate, ping_max + "");
        roamMaxView.setText(roamMax);
        // Quality values other than 0, 1 or 2 leave the quality text as the layout has it.
        if (report.getQuality() == 0) {
            qualityView.setText(getResources().getString(R.string.act_report_result_quality1));
        } else if (report.getQuality() == 1) {
            qualityView.setText(getResources().getString(R.string.act_report_result_quality2));
        } else if (report.getQuality() == 2) {
            qualityView.setText(getResources().getString(R.string.act_report_result_quality3));
        }

        // Type 0 shows the si line and wraps the create time in the date template. Any other type
        // hides the si line and prints the create time unchanged.
        if (report.getType() == 0) {
            userView.setVisibility(View.VISIBLE);
            String siTemplate = getResources().getString(R.string
                    .act_report_result_si);
            String si = String.format(siTemplate, report.getSi());
            userView.setText(si);

            String dateTemplate = getResources().getString(R.string
                    .act_report_result_date);
            String date = String.format(dateTemplate, report.getCreateTime());
            dateView.setText(date);
        } else {
            userView.setVisibility(View.GONE);
            dateView.setText(report.getCreateTime());
        }

        // Type 2 also hides all three roaming lines, leaving only quality and date.
        if (report.getType() == 2) {
            roamCountView.setVisibility(View.GONE);
            roamAvgView.setVisibility(View.GONE);
            roamMaxView.setVisibility(View.GONE);
        }
    }

    /**
     * Footer for the simple layout: quality and raw create time only, with the si and roaming
     * lines hidden. It never reads the roam list, so it works when that list is null.
     */
    private void fillBasicInfo() {
        if (report.getQuality() == 0) {
            qualityView.setText(getResources().getString(R.string.act_report_result_quality1));
        } else if (report.getQuality() == 1) {
            qualityView.setText(getResources().getString(R.string.act_report_result_quality2));
        } else if (report.getQuality() == 2) {
            qualityView.setText(getResources().getString(R.string.act_report_result_quality3));
        }
        userView.setVisibility(View.GONE);
        roamCountView.setVisibility(View.GONE);
        roamAvgView.setVisibility(View.GONE);
        roamMaxView.setVisibility(View.GONE);
        dateView.setText(report.getCreateTime());
    }

    /**
     * Footer for a report loaded from the server. Roam count, average and maximum come in as the
     * server's totals rather than being recomputed from the rebuilt roam list. It always uses the
     * si and date templates, whatever the report type, and changes no visibility.
     */
    private void fillServerSummary(int roamCount, int roamAvg, int roamMax) {
        String roamCountTemplate = getResources().getString(R.string.act_report_result_roam_count);
        String rCount = String.format(roamCountTemplate, roamCount + "");
        roamCountView.setText(rCount);

        String roamAvgTemplate = getResources().getString(R.string.act_report_result_roam_avg);
        String rAvg = String.format(roamAvgTemplate, roamAvg + "");
        roamAvgView.setText(rAvg);

        String roamMaxTemplate = getResources().getString(R.string.act_report_result_roam_max);
        String rMax = String.format(roamMaxTemplate, roamMax + "");
        roamMaxView.setText(rMax);

        if (report.getQuality() == 0) {
            qualityView.setText(getResources().getString(R.string.act_report_result_quality1));
        } else if (report.getQuality() == 1) {
            qualityView.setText(getResources().getString(R.string.act_report_result_quality2));
        } else if (report.getQuality() == 2) {
            qualityView.setText(getResources().getString(R.string.act_report_result_quality3));
        }

        String siTemplate = getResources().getString(R.string.act_report_result_si);
        String si = String.format(siTemplate, report.getSi());
        userView.setText(si);

        String dateTemplate = getResources().getString(R.string.act_report_result_date);
        String date = String.format(dateTemplate, report.getCreateTime());
        dateView.setText(date);
    }

    /**
     * Builds the upload body: an array with one object holding meshId and report. reportType 0 is
     * the full form, with customer, contact, location, industry and si. Any other value leaves
     * those five keys out. The keys match the ones Event reads from a server report.
     */
    private JSONArray buildReportJson(int reportType) {
        JSONArray meshArray = new JSONArray();
        JSONObject obj = new JSONObject();
        // Any JSONException, including one from a malformed deviceMsg, skips every later step. obj
        // then has no report key, since report is put last, but it is still returned inside the
        // array.
        try {
            obj.put("meshId", MeshApplication.getCurrentMeshId());
            JSONObject jsonObject = new JSONObject();
            if (reportType == 0) {
                jsonObject.put("customer", report.getUserName());
                jsonObject.put("contact", report.getUserPhone());
                jsonObject.put("customerLocation", report.getCustomerLocation());
                jsonObject.put("industry", report.getIndustryWheel());
            }
            jsonObject.put("buildingType", report.getHouseWheel());
            jsonObject.put("cover", report.getCoverWheel());
            jsonObject.put("phone", report.getPhone());
            // internetState is always sent. ISP, connection type and the two server pings are
            // added only when it is non-zero.
            if (report.getInternet() == 0) {
                jsonObject.put("internetState", report.getInternet());
            } else {
                jsonObject.put("internetState", report.getInternet());
                jsonObject.put("ISP", report.getIsp());
                jsonObject.put("connectType", report.getWanProto());
                jsonObject.put("baiduPing", report.getServerPing());
                jsonObject.put("tencentPing", report.getServerPing1());
            }
            // deviceMsg holds a JSON array as text and is embedded as parsed JSON. A null or empty
            // string leaves deviceList out.
            if (!TextUtils.isEmpty(report.getDeviceMsg())) {
                jsonObject.put("deviceList", new JSONArray(report.getDeviceMsg()));
            }
            //networkPerformance
            JSONArray groupTestArray = new JSONArray();
            if (report.getGroupTestList() != null) {
                for (int i = 0; i < report.getGroupTestList().size(); i++) {
                    JSONObject nodeData = new JSONObject();
                    // A node without a nickname is named by its serial number.
                    if (TextUtils.isEmpty(report.getGroupTestList().get(i).getNickName())) {
                        nodeData.put("deviceName", report.getGroupTestList().get(i).getNodeSn());
                    } else {
                        nodeData.put("deviceName", report.getGroupTestList().get(i).getNickName());
                    }
                    nodeData.put("averageSpeed", report.getGroupTestList().get(i).getSpeed());
                    // Average and maximum ping are sent as strings with an ms suffix. Event reads
                    // them back with optString into the same string setters.
                    nodeData.put("averagePing", report.getGroupTestList().get(i).getPing() +
                            "ms");
                    nodeData.put("maxPing", report.getGroupTestList().get(i).getPingMax() +
                            "ms");
                    groupTestArray.put(nodeData);
                }
            }
            jsonObject.put("networkPerformance", groupTestArray);
            //wifiCover
            JSONArray coverArray = new JSONArray();
            if (report.getWirelessCoverList() != null) {
                for (int k = 0; k < report.getWirelessCoverList().size(); k++) {
                    JSONObject coverData = new JSONObject();
                    // The location field carries the connect name of each cover point.
                    coverData.put("location", report.getWirelessCoverList().get(k)
                            .getConnectName
                                    ());
                    coverData.put("rssi", report.getWirelessCoverList().get(k).getRssi());
                    coverData.put("connectRate", report.getWirelessCoverList().get(k)
                            .getConnectRate());
                    coverData.put("ping", report.getWirelessCoverList().get(k).getPing());
                    coverArray.put(coverData);
                }
            }
            jsonObject.put("wifiCover", coverArray);
            //roaming
            JSONObject roamData = new JSONObject();
            JSONArray roamDetail = new JSONArray();
            // A null roam list leaves roaming as an empty object, and an empty list gives totals
            // of 0. Example: pings 900 and 1101 give total 2001, average 1000 after truncation,
            // and max 1101.
            if (report.getWirelessRoamList() != null) {
                int ping_max = 0;
                int ping_total = 0;
                for (int i = 0; i < report.getWirelessRoamList().size(); i++) {
                    JSONObject object = new JSONObject();
                    object.put("roamingTimes", report.getWirelessRoamList().get(i).getCount());
                    object.put("place", report.getWirelessRoamList().get(i).getContent());
                    int ping = report.getWirelessRoamList().get(i).getPing();
                    if (ping > ping_max) {
                        ping_max = ping;
                    }
                    ping_total += ping;
                    object.put("roamingTime", ping);
                    roamDetail.put(object);
                }
                // The total is the number of roam entries, not the sum of their per-entry counts.
                roamData.put("roamingTotalTimes", report.getWirelessRoamList().size());
                if (report.getWirelessRoamList().size() == 0) {
                    roamData.put("averageRoamingTime", 0);
                } else {
                    roamData.put("averageRoamingTime", ping_total / report.getWirelessRoamList().size());
                }
                roamData.put("roamingDetail", roamDetail);
                roamData.put("maxRoamingTime", ping_max);
            }
            jsonObject.put("roaming", roamData);

            // 总分由 1.平均速度 2.大延时 3.wifi信号强度决定
            jsonObject.put("quality", report.getQuality());
            if (reportType == 0) {
                jsonObject.put("si", report.getSi());
            }
            jsonObject.put("createTime", report.getCreateTime());
            obj.put("report", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The returned array always holds exactly one object, even after an exception.
        meshArray.put(obj);
        return meshArray;
    }

    /**
     * Handles only events of type 39 and first hides the loading view shown by the index 1 branch.
     * On status 200 the message is parsed into a fresh ReportEntity that replaces report. Any
     * other status opens the force-logout dialog when ErrorCodes treats it as recoverable, and
     * otherwise shows a toast with that code's message.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(ApiEvent event) {
        if (event.type == 39) {
            loadingView.hide();
            if (event.status == 200) {
                try {
                    // report is replaced before parsing, so a message that is not a JSON object
                    // leaves an empty entity in report and the screen unchanged. The opt getters
                    // turn missing keys into empty strings and zeros, so a sparse reply still
                    // gives a report.
                    report = new ReportEntity();
                    JSONObject data = new JSONObject(event.message);

                    String customer = data.optString("customer");
                    report.setUserName(customer);
                    String contact = data.optString("contact");
                    report.setUserPhone(contact);
                    String customerLocation = data.optString("customerLocation");
                    report.setCustomerLocation(customerLocation);
                    String buildingType = data.optString("buildingType");
                    report.setHouseWheel(buildingType);
                    String cover = data.optString("cover");
                    report.setCoverWheel(cover);
                    String industry = data.optString("industry");
                    report.setIndustryWheel(industry);
                    String phone = data.optString("phone");
                    report.setPhone(phone);
                    int internetState = data.optInt("internetState");
                    report.setInternet(internetState);
                    String isp = data.optString("ISP");
                    report.setIsp(isp);
                    int connectType = data.optInt("connectType");
                    report.setWanProto(connectType);
                    int baiduPing = data.optInt("baiduPing");
                    report.setServerPing(baiduPing);
                    int tencentPing = data.optInt("tencentPing");
                    report.setServerPing1(tencentPing);
                    //deviceList
                    JSONArray deviceList = data.optJSONArray("deviceList");
                    List<ReportDeviceEntity> deviceListEntity = new ArrayList<>();
                    if (deviceList != null) {
                        for (int i = 0; i < deviceList.length(); i++) {
                            JSONObject deviceObj = deviceList.optJSONObject(i);
                            String model = deviceObj.optString("Model");
                            JSONArray devList = deviceObj.optJSONArray("DevList");
                            if (devList != null) {
                                for (int j = 0; j < devList.length(); j++) {
                                    ReportDeviceEntity devEntity = new ReportDeviceEntity();
                                    JSONObject devObj = devList.optJSONObject(j);
                                    String devName = devObj.optString("Name");
                                    String devSn = devObj.optString("Sn");
                                    devEntity.setName(devName);
                                    devEntity.setSn(devSn);
                                    devEntity.setType(1);
                                    devEntity.setModel(model);
                                    deviceListEntity.add(devEntity);
                                }
                            }
                        }
                    }
                    report.setDeviceList(deviceListEntity);
                    //networkPerformance
                    List<NodeEntity> groupTestListEntity = new ArrayList<>();
                    JSONArray networkPerformance = data.optJSONArray("networkPerformance");
                    if (networkPerformance != null) {
                        for (int i = 0; i < networkPerformance.length(); i++) {
                            JSONObject object = networkPerformance.optJSONObject(i);
                            NodeEntity nodeEntity = new NodeEntity();
                            String deviceName = object.optString("deviceName");
                            int averageSpeed = object.optInt("averageSpeed");
                            String averagePing = object.optString("averagePing");
                            String maxPing = object.optString("maxPing");
                            nodeEntity.setNickName(deviceName);
                            nodeEntity.setSpeed(averageSpeed);
                            nodeEntity.setPing(averagePing);
                            nodeEntity.setPingMax(maxPing);
                            groupTestListEntity.add(nodeEntity);
                        }
                    }
                    report.setGroupTestList(groupTestListEntity);
                    //wifiCover
                    List<CoverEntity> coverEntityList = new ArrayList<>();
                    JSONArray wifiCover = data.optJSONArray("wifiCover");
                    if (wifiCover != null) {
                        for (int j = 0; j < wifiCover.length(); j++) {
                            JSONObject object = wifiCover.optJSONObject(j);
                            CoverEntity coverEntity = new CoverEntity();
                            String location = object.optString("location");
                            int rssi = object.optInt("rssi");
                            int connectRate = object.optInt("connectRate");
                            int ping = object.optInt("ping");
                            coverEntity.setConnectName(location);
                            coverEntity.setRssi(rssi);
                            coverEntity.setConnectRate(connectRate);
                            coverEntity.setPing(ping);
                            coverEntityList.add(coverEntity);
                        }
                    }
                    report.setWirelessCoverList(coverEntityList);
                    //roaming
                    JSONObject roaming = data.optJSONObject("roaming");
                    // A missing roaming object is replaced by an empty one, so the totals default
                    // to 0 and the detail list is empty.
                    if (roaming == null) roaming = new JSONObject();
                    // The server's totals are kept in locals for the footer instead of being
                    // recomputed from the detail entries.
                    int totalCount = roaming.optInt("roamingTotalTimes");
                    int avgPing = roaming.optInt("averageRoamingTime");
                    int maxPing = roaming.optInt("maxRoamingTime");
                    JSONArray roamingDetail = roaming.optJSONArray("roamingDetail");
                    List<RoamEntity> roamEntityList = new ArrayList<>();
                    if (roamingDetail != null) {
                        for (int k = 0; k < roamingDetail.length(); k++) {
                            JSONObject object = roamingDetail.optJSONObject(k);
                            // optString also accepts a numeric value and converts it to text.
                            String roamingTimes = object.optString("roamingTimes");
                            String place = object.optString("place");
                            int roamingTime = object.optInt("roamingTime");
                            RoamEntity roamEntity = new RoamEntity();
                            roamEntity.setCount(roamingTimes);
                            roamEntity.setContent(place);
                            roamEntity.setPing(roamingTime);
                            roamEntityList.add(roamEntity);
                        }
                    }
                    report.setWirelessRoamList(roamEntityList);
                    // Quality is taken from the reply as it is, not recomputed with
                    // computeQuality.
                    int quality = data.optInt("quality");
                    report.setQuality(quality);
                    String si = data.optString("si");
                    report.setSi(si);
                    String createTime = data.optString("createTime");
                    report.setCreateTime(createTime);

                    // The adapter and the share button match the index 0 screen, while the footer
                    // uses the server's totals.
                    overviewAdapter = new ReportResultAdapter(this, report);
                    listView.setAdapter(this.overviewAdapter);
                    fillServerSummary(totalCount, avgPing, maxPing);
                    shareButton.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                if (ErrorCodes.isRecoverable(event.status)) {
                    showForceLogoutDialog();
                } else {
                    ToastUtils.showToast(this, ErrorCodes.getErrorMessage(this, event.status));
                }
            }
        }
    }

    /**
     * Scores the report from three sub-scores and maps their weighted sum to 0 (best), 1 or 2.
     * Each sub-score is 100 when its list is null, is empty or stays within the good range.
     * Example: slowest node speed 150, longest roam ping 1500 and lowest connect rate 72 give 80,
     * 80 and 100, so 0.6·80 + 0.2·80 + 0.2·100 = 84, which maps to 1.
     */
    private int computeQuality() {
        int speedStatus = 100;
        int pingStatus = 100;
        int wifiStatus = 100;

        if (report.getGroupTestList() == null) {
            speedStatus = 100;
        } else {
            // maxIndex only records whether any entry was seen. It stays -1 for an empty list.
            int maxIndex = -1;
            int minSpeed = Integer.MAX_VALUE;
            //testList
            for (int i = 0; i < report.getGroupTestList().size(); i++) {
                if (report.getGroupTestList().get(i).getSpeed() < minSpeed) {
                    minSpeed = report.getGroupTestList().get(i).getSpeed();
                    maxIndex = i;
                }
            }
            // Speed bands on the slowest node: 300 and up scores 100, 200 to 299 scores 90, 100 to
            // 199 scores 80, and below 100 scores 60.
            if (maxIndex == -1 || minSpeed >= 300) {
                speedStatus = 100;
            } else {
                if (minSpeed >= 200) {
                    speedStatus = 90;
                } else if (minSpeed >= 100) {
                    speedStatus = 80;
                } else {
                    speedStatus = 60;
                }
            }
        }
        if (report.getWirelessRoamList() == null) {
            pingStatus = 100;
        } else {
            int maxIndex = -1;
            int maxPing = -1;
            //pingList
            for (int i = 0; i < report.getWirelessRoamList().size(); i++) {
                if (report.getWirelessRoamList().get(i).getPing() > maxPing) {
                    maxPing = report.getWirelessRoamList().get(i).getPing();
                    maxIndex = i;
                }
            }
            // Bands on the longest roam ping: under 1000 scores 100, 1000 to 2999 scores 80, and
            // 3000 and up scores 60.
            if (maxIndex == -1 || maxPing < 1000) {
                pingStatus = 100;
            } else {
                if (maxPing >= 3000) {
                    pingStatus = 60;
                } else {
                    pingStatus = 80;
                }
            }
        }
        if (report.getWirelessCoverList() == null) {
            wifiStatus = 100;
        } else {
            int maxIndex = -1;
            int minRate = Integer.MAX_VALUE;
            //wifiStatus 覆盖范围
            for (int i = 0; i < report.getWirelessCoverList().size(); i++) {
                if (report.getWirelessCoverList().get(i).getConnectRate() < minRate) {
                    minRate = report.getWirelessCoverList().get(i).getConnectRate();
                    maxIndex = i;
                }
            }
            // Coverage has two bands: a lowest connect rate above 54 scores 100, and 54 or less
            // scores 80.
            if (maxIndex == -1 || minRate > 54) {
                wifiStatus = 100;
            } else {
                wifiStatus = 80;
            }
        }
        LogUtils.error("points:" + speedStatus + "," + pingStatus + "," + wifiStatus);
        // The weighted sum is truncated to int before banding: 90 and up gives 0, 70 to 89 gives
        // 1, and below 70 gives 2. The worst sub-scores, 60, 60 and 80, sum to 64 and give 2.
        int res = (int) (0.6 * speedStatus + 0.2 * pingStatus + 0.2 * wifiStatus);
        if (res >= 90) {
            return 0;
        } else if (res >= 70) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_report_result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycles the combined share image and the row snapshots from the latest capture,
        // skipping any that are already recycled.
        if (shareBitmap != null && !shareBitmap.isRecycled()) {
            shareBitmap.recycle();
            shareBitmap = null;
        }
        if (itemBitmaps != null) {
            for (int i = 0; i < itemBitmaps.size(); i++) {
                Bitmap bitmap = itemBitmaps.get(i);
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
    }

    /**
     * Renders every row of the list's adapter into one tall bitmap, header and footer included,
     * since the list wraps its adapter once they are added. Each row is created fresh with no
     * recycled view, measured at the list's exact width with unbounded height, laid out and
     * snapshotted through its drawing cache. The snapshots are then drawn top to bottom. Example:
     * rows 120, 300 and 80 pixels tall give a 500-pixel image, with rows starting at 0, 120 and
     * 420.
     */
    public Bitmap captureListView(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        int itemCount = adapter.getCount();
        // Each call starts a new snapshot list. onDestroy recycles only what this field holds at
        // that time.
        itemBitmaps = new ArrayList<Bitmap>();
        int height = 0;
        for (int i = 0; i < itemCount; i++) {
            View view = adapter.getView(i, null, listView);
            // Unspecified height lets each row report its full content height, and those heights
            // are summed for the canvas.
            view.measure(View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View
                            .MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED)
            );
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            view.setDrawingCacheEnabled(true);
            view.buildDrawingCache();
            itemBitmaps.add(view.getDrawingCache());
            height = height + view.getMeasuredHeight();
        }
        shareBitmap = Bitmap.createBitmap(listView.getMeasuredWidth(), height,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shareBitmap);
        Paint paint = new Paint();
        int iHeight = 0;
        for (int i = 0; i < itemBitmaps.size(); i++) {
            Bitmap bmp = itemBitmaps.get(i);
            // Each snapshot is placed right below the previous one, offset by that bitmap's own
            // height.
            canvas.drawBitmap(bmp, 0, iHeight, paint);
            iHeight += bmp.getHeight();
        }
        return shareBitmap;
    }

}
