/*
 * Lets the user view and change a router's WAN connection over MQTT. Loading publishes a
 * /GetMWanInfo request, plus /GetExistNode and /GetAdvancedBrIpInfo when isBridge is true.
 * Event(MqttMessage) parses each reply into wanInfo, nodeSn or bridgeIpList. onDataLoaded fills
 * the form only once pendingRequests is empty. The WanProto value held in wanInfo decides which
 * rows updateProtoViews shows, which rules checkInput applies to enable save, and which JSON
 * submitWanInfo builds. After a save, ActivityHandler timers and the Stub event decide when the
 * submission is reported as finished.
 */
package com.belvevex.network.activity.wifi;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function8;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.activity.BaseChooseItemActivity;
import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.event.Stub;
import com.belvevex.network.entity.app.BridgeStaticIPEntity;
import com.belvevex.network.entity.main.WanInfoEntity;
import com.belvevex.network.entity.wifi.NodeEntity;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.FormatUtils;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.util.NetValidator;
import com.belvevex.network.util.ToastUtils;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WanSettingActivity extends BaseActivity implements View.OnClickListener {
    private TextView wayText;
    /**
     * ipEdit, maskEdit and gatewayEdit serve both protocol 1 and protocol 4. firstEdit holds the
     * primary DNS in every protocol that shows one, and dnsBakEdit holds the optional backup DNS.
     */
    private EditText ipEdit, maskEdit, gatewayEdit, userEdit, passEdit, firstEdit, dnsBakEdit, serviceEdit, serverEdit;
    private EditText vlanEdit;
    /**
     * Delivers the delayed messages that follow a submit. It is created in onCreate before the
     * save button can reach submitWanInfo, and it is cleared in onDestroy.
     */
    private WanSettingActivity.ActivityHandler activityHandler;
    //dns配置
    private View ipLayout, maskLayout, gatewayLayout, userLayout, passLayout, serviceLayout, serverLayout, dnsLayout;
    private TextView dnsText, firstText;
    private View firstLayout, dnsBakLayout;

    private boolean isBridge = false;//判断是否桥接模式

    /**
     * SN of the first node whose role is "mpp" in the /GetExistNode reply. It stays null until
     * then, so any bridgeIpList lookup that compares against it finds no match.
     */
    private String nodeSn;
    /**
     * Working copy of the active WAN entry, element 0 of the /GetMWanInfo Data array. It is
     * replaced on each successful reply and then edited in place by the choosers, so its WanProto
     * and ManualDns track the on-screen selection.
     */
    private WanInfoEntity wanInfo = new WanInfoEntity();
    /**
     * Holds element 1 of the /GetMWanInfo Data array, which carries a WanDisabled flag on top of
     * the ordinary WAN fields.
     */
    private WanInfoEntity disabledWanInfo = new WanInfoEntity();
    /**
     * Becomes true when /SetMWanInfo is published and returns to false when Event(Stub) finds a
     * connection or handler message 2 fires. Event(Stub) does nothing while it is false.
     */
    private boolean submitting = false;
    /**
     * Per-node bridge IP settings from /GetAdvancedBrIpInfo, cleared and refilled on each
     * successful reply. Loading, filling and submitting all search it by nodeSn.
     */
    private List<BridgeStaticIPEntity> bridgeIpList = new ArrayList<>();
    /**
     * WanProto as last loaded or submitted. submitWanInfo compares it with the current choice to
     * pick the loading title. Example: loaded as 0 and switched to 2 shows the
     * act_wan_setting_hint text and stores 2.
     */
    private int lastProto;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activityHandler = new WanSettingActivity.ActivityHandler(this);

        // onLoadingFinished is called directly so the first fetch starts as soon as the views
        // exist. It needs the loadingView that initViews looks up.
        initViews();
        onLoadingFinished();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping pending messages 1 and 2 stops the 25 s and 45 s timers from posting a Stub or
        // touching the views after the activity is gone.
        if (activityHandler != null) {
            activityHandler.removeCallbacksAndMessages(null);
        }
    }

    private void initViews() {
        titleView = findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.wan_setting));
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                WanSettingActivity.this.finish();
            }
        });
        titleView.setOnTextClickedListener(new TitleView.OnSaveClickListener() {
            @Override
            public void onSaveClicked() {
                // Save taps are ignored while loadingView reports that it is loading, so a save
                // cannot start in the middle of the initial fetch.
                if (loadingView != null && loadingView.isLoading()) {
                    return;
                }
                submitWanInfo();
            }
        });
        loadingView = findViewById(R.id.loading);

        // The connection-type row and the DNS row both route to onClick, which opens
        // BaseChooseItemActivity for a result.
        findViewById(R.id.activity_wan_setting_wayLy).setOnClickListener(this);
        wayText = findViewById(R.id.activity_wan_setting_way);

        ipLayout = findViewById(R.id.activity_wan_setting_ipLy);
        ipEdit = findViewById(R.id.activity_wan_setting_ipEv);
        gatewayLayout = findViewById(R.id.activity_wan_setting_gateLy);
        gatewayEdit = findViewById(R.id.activity_wan_setting_gateEv);
        maskLayout = findViewById(R.id.activity_wan_setting_subLy);
        maskEdit = findViewById(R.id.activity_wan_setting_subEv);
        userLayout = findViewById(R.id.activity_wan_setting_userLy);
        userEdit = findViewById(R.id.activity_wan_setting_userEv);
        passLayout = findViewById(R.id.activity_wan_setting_passLy);
        passEdit = findViewById(R.id.activity_wan_setting_passEv);
        serviceLayout = findViewById(R.id.activity_wan_setting_serviceLy);
        serviceEdit = findViewById(R.id.activity_wan_setting_serviceEv);
        serverLayout = findViewById(R.id.activity_wan_setting_serverLy);
        serverEdit = findViewById(R.id.activity_wan_setting_serverEv);
        dnsLayout = findViewById(R.id.activity_wan_setting_dnsLy);
        dnsLayout.setOnClickListener(this);
        dnsText = findViewById(R.id.activity_wan_setting_dnsTv);
        firstLayout = findViewById(R.id.activity_wan_setting_firstLy);
        firstText = findViewById(R.id.activity_wan_setting_firstTv);
        firstEdit = findViewById(R.id.activity_wan_setting_firstEv);
        dnsBakLayout = findViewById(R.id.activity_wan_setting_dns_Ly);
        dnsBakEdit = findViewById(R.id.activity_wan_setting_dns_Ev);
        vlanEdit = findViewById(R.id.activity_wan_setting_vlan_ev);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_wan_setting;
    }

    @Override
    protected void onLoadingFinished() {
        // Builds the /GetMWanInfo request as a Data array of two objects that list the WAN keys
        // with empty or zero values. Event(MqttMessage) reads the reply back in the same
        // two-element shape.
        try {
            loadingView.show();
            JSONObject object = new JSONObject();
            JSONArray dataArray = new JSONArray();
            JSONObject dataObject = new JSONObject();
            dataObject.put("WanProto", 0);
            dataObject.put("WanIp", "");
            dataObject.put("WanMask", "");
            dataObject.put("WanGateway", "");
            dataObject.put("ManualDns", 0);
            dataObject.put("WanDns", "");
            dataObject.put("WanDnsbak", "");
            dataObject.put("PppoeUser", "");
            dataObject.put("PppoePass", "");
            dataObject.put("PppoeServiceName", "");
            dataObject.put("PppoeACName", "");
            dataObject.put("VlanDisabled", 0);
            dataObject.put("VlanId", 0);
            dataArray.put(dataObject);
            // The second object carries WanDisabled and no VLAN keys, matching how element 1 of
            // the reply is parsed into disabledWanInfo.
            JSONObject dataObject2 = new JSONObject();
            dataObject2.put("WanDisabled", 0);
            dataObject2.put("WanProto", 0);
            dataObject2.put("WanIp", "");
            dataObject2.put("WanMask", "");
            dataObject2.put("WanGateway", "");
            dataObject2.put("ManualDns", 0);
            dataObject2.put("WanDns", "");
            dataObject2.put("WanDnsbak", "");
            dataObject2.put("PppoeUser", "");
            dataObject2.put("PppoePass", "");
            dataObject2.put("PppoeServiceName", "");
            dataObject2.put("PppoeACName", "");
            dataArray.put(dataObject2);
            object.put("AppId", MeshStorage.getOrCreateUuid(this));
            object.put("Timeout", 0);
            object.put("ErrorCode", 0);
            object.put("Data", dataArray);
            MqttManager.getInstance().publish("/GetMWanInfo", object.toString().getBytes(), true);
            // startTimeout gets the same topic string that the reply branch later removes from
            // pendingRequests.
            startTimeout("/GetMWanInfo");

            // When isBridge is false, onDataLoaded runs on the WAN reply alone, with nodeSn null
            // and bridgeIpList empty.
            if (isBridge) {
                requestExistNode();
                requestBridgeIp();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取模式信息（桥接模式下，桥接ip，手动自动模式）
     */
    private void requestBridgeIp() {
        // The reply's Data array is parsed one element at a time with Gson into bridgeIpList.
        // BrState is later read from it to tell protocol 3 from protocol 4.
        try {
            JSONObject object = new JSONObject();
            JSONArray dataArray = new JSONArray();
            JSONObject dataObject = new JSONObject();
            dataObject.put("BrState", "");
            dataObject.put("NodeSn", "");
            dataObject.put("NickName", "");
            dataObject.put("IpAddr", "");
            dataObject.put("NetMask", "");
            dataObject.put("Gateway", "");
            dataObject.put("Dns", "");
            dataArray.put(dataObject);
            object.put("AppId", MeshStorage.getOrCreateUuid(this));
            object.put("Timeout", 0);
            object.put("ErrorCode", 0);
            object.put("Data", dataArray);
            startTimeout("/GetAdvancedBrIpInfo");
            MqttManager.getInstance().publish("/GetAdvancedBrIpInfo", object.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取已有节点，记录角色为mpp的节点SN
     */
    private void requestExistNode() {
        // Only the Role and NodeSn of the reply entries are used, to locate the mpp node whose
        // bridge settings this screen edits.
        try {
            JSONObject object = new JSONObject();
            JSONArray dataArray = new JSONArray();
            JSONObject dataObject = new JSONObject();
            dataObject.put("NodeSn", "");
            dataObject.put("OnLine", 0);
            dataObject.put("NickName", "");
            dataObject.put("ClientNum", 0);
            dataObject.put("Role", "");
            dataObject.put("Uptime", 0);
            dataObject.put("Model", "");
            dataObject.put("LocalConn", 0);
            dataObject.put("AddTime", 0);
            dataArray.put(dataObject);
            object.put("AppId", MeshStorage.getOrCreateUuid(this));
            object.put("Timeout", 0);
            object.put("ErrorCode", 0);
            object.put("Data", dataArray);
            startTimeout("/GetExistNode");
            MqttManager.getInstance().publish("/GetExistNode", object.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 将获取下的网络信息呈现出来
     */
    private void fillFields() {
        // Visibility and labels are set first, so the values written below land in rows that match
        // wanInfo's protocol.
        updateProtoViews();

        if (wanInfo != null) {
            // Each branch writes only the rows its protocol shows. Rows that belong to other
            // protocols keep whatever text they already had.
            if (wanInfo.getWanProto() == 0) {
                firstEdit.setText(wanInfo.getWanDns());
                dnsBakEdit.setText(wanInfo.getWanDnsbak());
            } else if (wanInfo.getWanProto() == 1) {
                ipEdit.setText(wanInfo.getWanIp());
                maskEdit.setText(wanInfo.getWanMask());
                gatewayEdit.setText(wanInfo.getWanGateway());
                firstEdit.setText(wanInfo.getWanDns());
                dnsBakEdit.setText(wanInfo.getWanDnsbak());
            } else if (wanInfo.getWanProto() == 2) {
                userEdit.setText(wanInfo.getPppoeUser());
                passEdit.setText(wanInfo.getPppoePass());
                serviceEdit.setText(wanInfo.getPppoeServiceName());
                serverEdit.setText(wanInfo.getPppoeACName());
                firstEdit.setText(wanInfo.getWanDns());
                dnsBakEdit.setText(wanInfo.getWanDnsbak());
            } else if (wanInfo.getWanProto() == 3 || wanInfo.getWanProto() == 4) {
                if (isBridge) {
                    BridgeStaticIPEntity model = null;
                    for (int i = 0; i < bridgeIpList.size(); i++) {
                        if (bridgeIpList.get(i).getNodeSn().equals(nodeSn)) {
                            model = bridgeIpList.get(i);
                            break;
                        }
                    }
                    if (model != null) {
                        ipEdit.setText(model.getIpAddr());
                        maskEdit.setText(model.getNetMask());
                        gatewayEdit.setText(model.getGateway());
                        firstEdit.setText(model.getDns());
                    }
                }
            }
        }
    }

    /**
     * 根据当前的连接方式更新界面
     */
    private void updateProtoViews() {
        // Protocols 0 and 2 draw the DNS row in #888888 and let ManualDns decide whether the
        // primary and backup DNS rows appear. Protocols 1, 3 and 4 use #A9B3BB with fixed DNS
        // text, matching onClick, which ignores DNS-row taps for those three.
        if (wanInfo.getWanProto() == 0) {
            wayText.setText(getResources().getString(R.string.dhcp));
            dnsLayout.setVisibility(View.VISIBLE);
            dnsText.setTextColor(Color.parseColor("#888888"));
            dnsText.setText(wanInfo.getManualDns() == 1 ? getResources().getString(R.string.dns_hand) : getResources().getString(R.string.dns_auto));
            ipLayout.setVisibility(View.GONE);
            gatewayLayout.setVisibility(View.GONE);
            maskLayout.setVisibility(View.GONE);
            userLayout.setVisibility(View.GONE);
            passLayout.setVisibility(View.GONE);
            serviceLayout.setVisibility(View.GONE);
            serverLayout.setVisibility(View.GONE);
            // A ManualDns of 1 shows both DNS entry rows; any other value hides them.
            firstLayout.setVisibility(wanInfo.getManualDns() == 1 ? View.VISIBLE : View.GONE);
            firstText.setText(getResources().getString(R.string.act_wan_setting_dns_first));
            dnsBakLayout.setVisibility(wanInfo.getManualDns() == 1 ? View.VISIBLE : View.GONE);
        } else if (wanInfo.getWanProto() == 1) {
            wayText.setText(getResources().getString(R.string.static_ip));
            dnsLayout.setVisibility(View.VISIBLE);
            dnsText.setTextColor(Color.parseColor("#A9B3BB"));
            dnsText.setText(getResources().getString(R.string.dns_hand));
            ipLayout.setVisibility(View.VISIBLE);
            maskLayout.setVisibility(View.VISIBLE);
            gatewayLayout.setVisibility(View.VISIBLE);
            userLayout.setVisibility(View.GONE);
            passLayout.setVisibility(View.GONE);
            serviceLayout.setVisibility(View.GONE);
            serverLayout.setVisibility(View.GONE);
            firstLayout.setVisibility(View.VISIBLE);
            firstText.setText(getResources().getString(R.string.act_wan_setting_dns_first));
            dnsBakLayout.setVisibility(View.VISIBLE);
        } else if (wanInfo.getWanProto() == 2) {
            wayText.setText(getResources().getString(R.string.ppoe));
            dnsLayout.setVisibility(View.VISIBLE);
            dnsText.setTextColor(Color.parseColor("#888888"));
            dnsText.setText(wanInfo.getManualDns() == 1 ? getResources().getString(R.string.dns_hand) : getResources().getString(R.string.dns_auto));
            ipLayout.setVisibility(View.GONE);
            gatewayLayout.setVisibility(View.GONE);
            maskLayout.setVisibility(View.GONE);
            userLayout.setVisibility(View.VISIBLE);
            passLayout.setVisibility(View.VISIBLE);

            // The service name and AC name rows are hidden when FormatUtils.isFeatureDisabledAd
            // returns true; checkInput never requires them.
            if (FormatUtils.isFeatureDisabledAd(this)) {
                serviceLayout.setVisibility(View.GONE);
                serverLayout.setVisibility(View.GONE);
            } else {
                serviceLayout.setVisibility(View.VISIBLE);
                serverLayout.setVisibility(View.VISIBLE);
            }
            firstLayout.setVisibility(wanInfo.getManualDns() == 1 ? View.VISIBLE : View.GONE);
            firstText.setText(getResources().getString(R.string.act_wan_setting_dns_first));
            dnsBakLayout.setVisibility(wanInfo.getManualDns() == 1 ? View.VISIBLE : View.GONE);
        } else if (wanInfo.getWanProto() == 3) {
            dnsLayout.setVisibility(View.VISIBLE);
            if (isBridge) {
                wayText.setText(getResources().getString(R.string.bridge_atuo));
            } else {
                wayText.setText(getResources().getString(R.string.bridge_mode));
            }
            dnsText.setTextColor(Color.parseColor("#A9B3BB"));
            dnsText.setText(getResources().getString(R.string.dns_auto));
            ipLayout.setVisibility(View.GONE);
            maskLayout.setVisibility(View.GONE);
            gatewayLayout.setVisibility(View.GONE);
            userLayout.setVisibility(View.GONE);
            passLayout.setVisibility(View.GONE);
            serviceLayout.setVisibility(View.GONE);
            serverLayout.setVisibility(View.GONE);
            firstLayout.setVisibility(View.GONE);
            dnsBakLayout.setVisibility(View.GONE);
            firstText.setText(getResources().getString(R.string.dns_server));
        } else if (wanInfo.getWanProto() == 4) {
            wayText.setText(getResources().getString(R.string.bridge_static));
            dnsLayout.setVisibility(View.GONE);
            dnsText.setTextColor(Color.parseColor("#A9B3BB"));
            dnsText.setText(getResources().getString(R.string.dns_hand));
            ipLayout.setVisibility(View.VISIBLE);
            maskLayout.setVisibility(View.VISIBLE);
            gatewayLayout.setVisibility(View.VISIBLE);
            userLayout.setVisibility(View.GONE);
            passLayout.setVisibility(View.GONE);
            serviceLayout.setVisibility(View.GONE);
            serverLayout.setVisibility(View.GONE);
            firstLayout.setVisibility(View.VISIBLE);
            firstText.setText(getResources().getString(R.string.dns_server));
            dnsBakLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 初始化保存按钮（判断下是不是允许点击）
     */
    private void bindSaveButton() {
        // Moves the cursor to the end of any prefilled server, user and password text; empty
        // fields are skipped.
        if (!TextUtils.isEmpty(serverEdit.getText())) {
            serverEdit.setSelection(serverEdit.getText().length());
        }
        if (!TextUtils.isEmpty(userEdit.getText())) {
            userEdit.setSelection(userEdit.getText().length());
        }
        if (!TextUtils.isEmpty(passEdit.getText())) {
            passEdit.setSelection(passEdit.getText().length());
        }
        // combineLatest emits only after each of the eight streams has emitted once.
        // RxTextView.textChanges emits the current text on subscribe, so a first checkInput result
        // arrives during subscribe and another follows each edit to any watched field. serviceEdit
        // and serverEdit are not watched, and checkInput never reads them.
        Observable.combineLatest(
                RxTextView.textChanges(ipEdit),
                RxTextView.textChanges(maskEdit),
                RxTextView.textChanges(gatewayEdit),
                RxTextView.textChanges(userEdit),
                RxTextView.textChanges(passEdit),
                RxTextView.textChanges(firstEdit),
                RxTextView.textChanges(dnsBakEdit),
                RxTextView.textChanges(vlanEdit),
                new Function8<CharSequence, CharSequence, CharSequence, CharSequence, CharSequence, CharSequence, CharSequence, CharSequence, Object>() {

                    @Override
                    public Object apply(CharSequence sequence, CharSequence sequence2, CharSequence sequence3, CharSequence sequence4, CharSequence sequence5, CharSequence sequence6, CharSequence sequence7, CharSequence sequence8) {

                        // The eight arguments only act as a trigger. checkInput rereads the edit
                        // texts and wanInfo itself.
                        return checkInput();
                    }
                }
        ).subscribe((new Consumer<Object>() {
            @Override
            public void accept(Object o1) {
                // checkInput returns a boolean, so the boxed value always unboxes here.
                boolean enable = (boolean) o1;
                titleView.setSaveEnable(enable);
            }
        })).isDisposed();
        // This runs after the synchronous first emission, so after a load the save button starts
        // disabled. It stays disabled until a watched field changes or a chooser result rechecks
        // the input.
        titleView.setSaveEnable(false);
    }

    /**
     * 根据要求保存按钮的弱化还是强化
     */
    private boolean checkInput() {
        // Returns true when the fields required by the current protocol are valid; a protocol
        // outside 0 to 4 falls through to true. Example: protocol 2 with user "a" and an empty
        // password returns false at the password check, before any DNS test runs.
        if (wanInfo.getWanProto() == 0) {
            if (wanInfo.getManualDns() == 1) {
                if (!NetValidator.isSelectableHost(ipEdit.getText().toString(), maskEdit.getText().toString(), firstEdit.getText().toString())) {
                    return false;
                }
                // The backup DNS is optional. An empty field passes, and any text must pass the
                // same isSelectableHost test as the primary.
                if (!TextUtils.isEmpty(dnsBakEdit.getText())) {
                    if (!NetValidator.isSelectableHost(ipEdit.getText().toString(), maskEdit.getText().toString(), dnsBakEdit.getText().toString())) {
                        return false;
                    }
                }
            }
        } else if (wanInfo.getWanProto() == 1) {
            // Static checks run in this order: the IP is a usable host for the mask, the mask is
            // valid, the gateway is in the same network, then the DNS checks. The first failure
            // returns false.
            if (!NetValidator.isUsableHost(ipEdit.getText().toString(), maskEdit.getText().toString())) {
                return false;
            }
            if (!NetValidator.isNetmask(maskEdit.getText().toString())) {
                return false;
            }
            if (!NetValidator.isHostInNetwork(ipEdit.getText().toString(), maskEdit.getText().toString(), gatewayEdit.getText().toString())) {
                return false;
            }
            if (!NetValidator.isSelectableHost(ipEdit.getText().toString(), maskEdit.getText().toString(), firstEdit.getText().toString())) {
                return false;
            }
            if (!TextUtils.isEmpty(dnsBakEdit.getText())) {
                if (!NetValidator.isSelectableHost(ipEdit.getText().toString(), maskEdit.getText().toString(), dnsBakEdit.getText().toString())) {
                    return false;
                }
            }
        } else if (wanInfo.getWanProto() == 2) {
            if (TextUtils.isEmpty(userEdit.getText())) {
                return false;
            }
            if (TextUtils.isEmpty(passEdit.getText())) {
                return false;
            }
            if (wanInfo.getManualDns() == 1) {
                if (!NetValidator.isSelectableHost(ipEdit.getText().toString(), maskEdit.getText().toString(), firstEdit.getText().toString())) {
                    return false;
                }
                if (!TextUtils.isEmpty(dnsBakEdit.getText())) {
                    if (!NetValidator.isSelectableHost(ipEdit.getText().toString(), maskEdit.getText().toString(), dnsBakEdit.getText().toString())) {
                        return false;
                    }
                }
            }
        } else if (wanInfo.getWanProto() == 3) {
            // Protocol 3 is only validated when isBridge is true and ManualDns is 1; in every
            // other case it returns true.
            if (isBridge) {
                if (wanInfo.getManualDns() == 1) {
                    if (!NetValidator.isSelectableHost(ipEdit.getText().toString(), maskEdit.getText().toString(), firstEdit.getText().toString())) {
                        return false;
                    }
                }
            }
        } else if (wanInfo.getWanProto() == 4) {
            // Protocol 4 repeats the static checks without a backup DNS, matching the rows
            // updateProtoViews shows for it.
            if (!NetValidator.isUsableHost(ipEdit.getText().toString(), maskEdit.getText().toString())) {
                return false;
            }
            if (!NetValidator.isNetmask(maskEdit.getText().toString())) {
                return false;
            }
            if (!NetValidator.isHostInNetwork(ipEdit.getText().toString(), maskEdit.getText().toString(), gatewayEdit.getText().toString())) {
                return false;
            }
            if (!NetValidator.isSelectableHost(ipEdit.getText().toString(), maskEdit.getText().toString(), firstEdit.getText().toString())) {
                return false;
            }
        }

        return true;
    }

    /**
     * 提交网络信息给服务器保存
     */
    private void submitWanInfo() {
        // Builds one /SetMWanInfo payload from the fields of the current protocol. Keys that
        // belong to other protocols are left out rather than sent as empty.
        try {
            JSONObject object = new JSONObject();
            JSONArray dataArray = new JSONArray();
            JSONObject dataObject = new JSONObject();
            // DHCP sends DNS keys only when ManualDns is 1. With automatic DNS the entry carries
            // just WanProto and ManualDns.
            if (wanInfo.getWanProto() == 0) {
                dataObject.put("WanProto", 0);
                dataObject.put("ManualDns", wanInfo.getManualDns());
                if (wanInfo.getManualDns() == 1) {
                    dataObject.put("WanDns", firstEdit.getText().toString());
                    if (!TextUtils.isEmpty(dnsBakEdit.getText())) {
                        dataObject.put("WanDnsbak", dnsBakEdit.getText().toString());
                    } else {
                        dataObject.put("WanDnsbak", "");
                    }
                }
            } else if (wanInfo.getWanProto() == 1) {
                dataObject.put("WanProto", 1);
                // Static IP always submits ManualDns 1, matching onActivityResult, which forces it
                // on for protocol 1.
                dataObject.put("ManualDns", 1);
                dataObject.put("WanIp", ipEdit.getText().toString());
                dataObject.put("WanMask", maskEdit.getText().toString());
                dataObject.put("WanGateway", gatewayEdit.getText().toString());
                dataObject.put("WanDns", firstEdit.getText().toString());
                if (!TextUtils.isEmpty(dnsBakEdit.getText())) {
                    dataObject.put("WanDnsbak", dnsBakEdit.getText().toString());
                } else {
                    dataObject.put("WanDnsbak", "");
                }
            } else if (wanInfo.getWanProto() == 2) {
                dataObject.put("WanProto", 2);
                dataObject.put("ManualDns", wanInfo.getManualDns());
                dataObject.put("PppoeUser", userEdit.getText().toString());
                dataObject.put("PppoePass", passEdit.getText().toString());
                // Service and AC names are sent even when FormatUtils.isFeatureDisabledAd hides
                // their rows, and empty text is sent as "".
                if (!TextUtils.isEmpty(serviceEdit.getText())) {
                    dataObject.put("PppoeServiceName", serviceEdit.getText().toString());
                } else {
                    dataObject.put("PppoeServiceName", "");
                }
                if (!TextUtils.isEmpty(serverEdit.getText())) {
                    dataObject.put("PppoeACName", serverEdit.getText().toString());
                } else {
                    dataObject.put("PppoeACName", "");
                }
                if (wanInfo.getManualDns() == 1) {
                    dataObject.put("WanDns", firstEdit.getText().toString());
                    if (!TextUtils.isEmpty(dnsBakEdit.getText())) {
                        dataObject.put("WanDnsbak", dnsBakEdit.getText().toString());
                    } else {
                        dataObject.put("WanDnsbak", "");
                    }
                }
            } else if (wanInfo.getWanProto() == 3) {
                // Protocol 3 is sent with ManualDns 0. When isBridge is true it also publishes
                // BrState 0 for the mpp node through submitBridgeIp.
                dataObject.put("WanProto", 3);
                dataObject.put("ManualDns", 0);
                if (isBridge) {
                    submitBridgeIp(0, "", "", "", "");

                }
            } else if (wanInfo.getWanProto() == 4) {
                // Protocol 4 exists only on this screen. It is sent as WanProto 3 with ManualDns
                // 1, and the static addresses go out separately as BrState 1 through
                // submitBridgeIp. onDataLoaded turns it back into 4 when the node's BrState is
                // non-zero.
                dataObject.put("WanProto", 3);
                dataObject.put("ManualDns", 1);
                submitBridgeIp(1, ipEdit.getText().toString(), maskEdit.getText().toString(), gatewayEdit.getText().toString(), firstEdit.getText().toString());
            }

            dataArray.put(dataObject);
            // Element 1 carries only WanDisabled 1, in the same position as the second object of
            // the /GetMWanInfo request.
            JSONObject dataObject2 = new JSONObject();
            dataObject2.put("WanDisabled", 1);
            dataArray.put(dataObject2);

            object.put("AppId", MeshStorage.getOrCreateUuid(this));
            object.put("Timeout", 0);
            object.put("ErrorCode", 0);
            // The Timestamp is in whole seconds, so integer division drops the milliseconds. For
            // example, 12,345 ms becomes 12.
            object.put("Timestamp", System.currentTimeMillis() / 1000);
            object.put("Data", dataArray);

            // Save is disabled and submitting is set before publishing, so a Stub that arrives
            // during the wait is already recognised.
            titleView.setSaveEnable(false);
            submitting = true;
            // This stays false until Event(Stub) sees a connection again or message 2 ends the wait.
            connectionDialogEnabled = false;
            // An unchanged protocol shows the submiting text. A changed one shows
            // act_wan_setting_hint and records the new protocol in lastProto.
            if (lastProto == wanInfo.getWanProto()) {
                showLoadingWithTitle(getResources().getString(R.string.submiting));
            } else {
                lastProto = wanInfo.getWanProto();
                showLoadingWithTitle(getResources().getString(R.string.act_wan_setting_hint));
            }
            MqttManager.getInstance().publish("/SetMWanInfo", object.toString().getBytes(), false);
            // Protocols 0 to 3 map one to one onto MeshApplication's current mode. Protocol 4 is
            // reported as 3, the value it is sent as.
            if (wanInfo.getWanProto() <= 3) {
                MeshApplication.setCurrentMode(wanInfo.getWanProto());
            } else {
                MeshApplication.setCurrentMode(3);
            }
            // Message 1 fires after 25 s and posts a Stub so Event(Stub) checks the connection.
            // Message 2 fires after 45 s and ends the wait whether or not a connection came back.
            // Event(Stub) removes message 2 when it succeeds first, and onDestroy clears both.
            activityHandler.sendEmptyMessageDelayed(1, 25 * 1000);
            activityHandler.sendEmptyMessageDelayed(2, 45 * 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存桥接方式的IP信息
     */
    private void submitBridgeIp(int state, String ip, String mask, String gateWay, String dns) {
        // Adds one Data entry for each bridgeIpList element whose NodeSn equals nodeSn. With no
        // match the array is empty and the message is still published. Addresses are included only
        // for a non-zero state, so state 0 sends just BrState and NodeSn.
        try {
            JSONObject object = new JSONObject();
            JSONArray dataArray = new JSONArray();
            for (int i = 0; i < bridgeIpList.size(); i++) {
                if (bridgeIpList.get(i).getNodeSn().equals(nodeSn)) {
                    JSONObject dataObject = new JSONObject();
                    dataObject.put("BrState", state);
                    dataObject.put("NodeSn", bridgeIpList.get(i).getNodeSn());
                    if (state != 0) {
                        dataObject.put("IpAddr", ip);
                        dataObject.put("NetMask", mask);
                        dataObject.put("Gateway", gateWay);
                        dataObject.put("Dns", dns);
                    }
                    dataArray.put(dataObject);
                }
            }
            object.put("AppId", MeshStorage.getOrCreateUuid(this));
            object.put("Timeout", 0);
            object.put("ErrorCode", 0);
            object.put("Timestamp", System.currentTimeMillis() / 1000);
            object.put("Data", dataArray);
            MqttManager.getInstance().publish("/SetAdvancedBrIpInfo", object.toString().getBytes(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 提交公网设置保存的网络状态变成在线时，会有一段时间检测，来确定是否做了修改
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(Stub stub) {
        // During a submission, the first stub that finds any MQTT connection ends the wait. It
        // re-enables the connection dialog, cancels message 2 and shows the success toast. If
        // nothing is connected, message 2 ends the wait later with the same toast.
        if (submitting) {
            if (MqttManager.getInstance().isAnyConnected()) {
                connectionDialogEnabled = true;
                submitting = false;
                activityHandler.removeMessages(2);
                ToastUtils.showToast(this, getResources().getString(R.string.submit_success));
                dismissLoading();
            }
        }
    }

    /**
     * 获取信息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage message) {
        // Replies arrive on topics prefixed with this app's UUID, the same value sent as AppId in
        // each request.
        if (message.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetMWanInfo")) {
            // The topic is removed before parsing, so onDataLoaded still runs and can finish
            // loading even when the body fails to parse or ErrorCode is non-zero.
            pendingRequests.remove("/GetMWanInfo");
            try {
                JSONObject object = new JSONObject(message.getMessage());
                int errorCode = object.optInt("ErrorCode");
                // On a non-zero ErrorCode, wanInfo and disabledWanInfo keep their previous
                // contents, which start as empty entities.
                if (errorCode == 0) {

                    JSONArray array = object.optJSONArray("Data");
                    JSONObject dataObject = array.optJSONObject(0);

                    // A new entity replaces any protocol the user had picked. optInt and optString
                    // give 0 and "" for missing keys.
                    wanInfo = new WanInfoEntity();
                    wanInfo.setWanProto(dataObject.optInt("WanProto"));
                    wanInfo.setWanIp(dataObject.optString("WanIp"));
                    wanInfo.setWanMask(dataObject.optString("WanMask"));
                    wanInfo.setWanGateway(dataObject.optString("WanGateway"));
                    wanInfo.setManualDns(dataObject.optInt("ManualDns"));
                    wanInfo.setWanDns(dataObject.optString("WanDns"));
                    wanInfo.setWanDnsbak(dataObject.optString("WanDnsbak"));
                    wanInfo.setPppoeUser(dataObject.optString("PppoeUser"));
                    wanInfo.setPppoePass(dataObject.optString("PppoePass"));
                    wanInfo.setPppoeServiceName(dataObject.optString("PppoeServiceName"));
                    wanInfo.setPppoeACName(dataObject.optString("PppoeACName"));
                    wanInfo.setVlanDisabled(dataObject.optInt("VlanDisabled"));
                    wanInfo.setVlanId(dataObject.optInt("VlanId"));

                    JSONObject dataDisabledObject = array.optJSONObject(1);

                    disabledWanInfo = new WanInfoEntity();
                    disabledWanInfo.setWanDisabled(dataDisabledObject.optInt("WanDisabled"));
                    disabledWanInfo.setWanProto(dataDisabledObject.optInt("WanProto"));
                    disabledWanInfo.setWanIp(dataDisabledObject.optString("WanIp"));
                    disabledWanInfo.setWanMask(dataDisabledObject.optString("WanMask"));
                    disabledWanInfo.setWanGateway(dataDisabledObject.optString("WanGateway"));
                    disabledWanInfo.setManualDns(dataDisabledObject.optInt("ManualDns"));
                    disabledWanInfo.setWanDns(dataDisabledObject.optString("WanDns"));
                    disabledWanInfo.setWanDnsbak(dataDisabledObject.optString("WanDnsbak"));
                    disabledWanInfo.setPppoeUser(dataDisabledObject.optString("PppoeUser"));
                    disabledWanInfo.setPppoePass(dataDisabledObject.optString("PppoePass"));
                    disabledWanInfo.setPppoeServiceName(dataDisabledObject.optString("PppoeServiceName"));
                    disabledWanInfo.setPppoeACName(dataDisabledObject.optString("PppoeACName"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            onDataLoaded();
        } else if (message.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetAdvancedBrIpInfo")) {
            pendingRequests.remove("/GetAdvancedBrIpInfo");
            try {
                JSONObject object = new JSONObject(message.getMessage());
                int errCode = object.optInt("ErrorCode");
                if (errCode == 0) {
                    // The list is cleared only on success, so a failed reply leaves the previous
                    // entries in place.
                    bridgeIpList.clear();
                    Gson parser = new Gson();
                    JSONArray array = object.optJSONArray("Data");
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            // Each element is turned back into text with optString and then
                            // deserialized by Gson into a BridgeStaticIPEntity.
                            BridgeStaticIPEntity model = parser.fromJson(array.optString(i), BridgeStaticIPEntity.class);
                            bridgeIpList.add(model);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            onDataLoaded();
        }

        // This is a separate if rather than an else-if. The three topics differ, so only one
        // branch handles any given message.
        if (message.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetExistNode")) {
            pendingRequests.remove("/GetExistNode");
            try {
                JSONObject object = new JSONObject(message.getMessage());
                int errCode = object.optInt("ErrorCode");
                if (errCode == 0) {
                    Gson parser = new Gson();
                    JSONArray array = object.optJSONArray("Data");
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            NodeEntity model = parser.fromJson(array.optString(i), NodeEntity.class);
                            // The first node with role mpp wins. If no node has that role, nodeSn
                            // keeps its previous value.
                            if ("mpp".equals(model.getRole())) {
                                nodeSn = model.getNodeSn();
                                break;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            onDataLoaded();
        }
    }

    /**
     * 所有请求返回后刷新界面
     */
    private void onDataLoaded() {
        // Runs after every reply but proceeds only when no request remains pending, so the form is
        // filled once all the replies are in.
        if (!pendingRequests.isEmpty()) {
            return;
        }
        loadingView.hide();

        // Example: wanInfo with protocol 3 and a bridgeIpList entry for nodeSn with BrState 1
        // becomes protocol 4. BrState 0, or no matching entry, leaves it at 3.
        if (isBridge) {
            //加载桥接方式情况
            int brstate = 0;
            for (int i = 0; i < bridgeIpList.size(); i++) {
                if (bridgeIpList.get(i).getNodeSn().equals(nodeSn)) {
                    brstate = bridgeIpList.get(i).getBrState();
                    break;
                }
            }
            if (wanInfo.getWanProto() == 3) {
                wanInfo.setWanProto(brstate == 0 ? 3 : 4);
            }
        }

        fillFields();
        // lastProto takes the possibly converted protocol, so a later save that keeps protocol 4
        // counts as unchanged.
        lastProto = wanInfo.getWanProto();
        if (wanInfo.getWanProto() <= 3) {
            MeshApplication.setCurrentMode(wanInfo.getWanProto());
        } else {
            MeshApplication.setCurrentMode(3);
        }
        // The save button becomes visible only after the fields have been filled and the
        // validation stream is bound.
        bindSaveButton();
        titleView.setSaveVisible(View.VISIBLE);
    }

    /**
     * 从选择状态获取状态
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 17 is the connection-type chooser and request 34 the DNS-mode chooser, both
        // started from onClick. An index of -1, or a missing extra, means no choice was made.
        if (requestCode == 17 && data != null) {
            int proto = data.getIntExtra("index", -1);
            if (proto != -1) {
                wanInfo.setWanProto(proto);
                // Static IP forces manual DNS, and every other protocol resets to automatic. For
                // example, picking 2 after 1 hides the DNS entry rows until DNS is set to manual
                // again.
                wanInfo.setManualDns(proto == 1 ? 1 : 0);
                updateProtoViews();
                titleView.setSaveEnable(checkInput());
            }
        } else if (requestCode == 34 && data != null) {
            int index = data.getIntExtra("index", -1);
            if (index != -1) {
                // The index is stored directly as the ManualDns flag, so 1 shows the DNS entry
                // rows and any other value hides them.
                wanInfo.setManualDns(index);
                dnsText.setText(wanInfo.getManualDns() == 1 ? getResources().getString(R.string.dns_hand) : getResources().getString(R.string.dns_auto));
                firstLayout.setVisibility(wanInfo.getManualDns() == 1 ? View.VISIBLE : View.GONE);
                dnsBakLayout.setVisibility(wanInfo.getManualDns() == 1 ? View.VISIBLE : View.GONE);
                // The button is rechecked directly because a chooser result changes wanInfo
                // without touching the watched edit texts.
                titleView.setSaveEnable(checkInput());
            }
        }
    }

    /**
     * 进入状态选择
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.activity_wan_setting_wayLy) {
            Intent intent = new Intent(this, BaseChooseItemActivity.class);
            // The current protocol goes out as the index extra, and the chosen one comes back in
            // the result's index extra.
            intent.putExtra("type", 260);
            intent.putExtra("index", wanInfo.getWanProto());
            startActivityForResult(intent, 17);
        } else if (v.getId() == R.id.activity_wan_setting_dnsLy) {
            // DNS mode is fixed for protocols 1, 3 and 4, so the chooser opens only for 0 and 2.
            if (wanInfo.getWanProto() == 1 || wanInfo.getWanProto() == 3 || wanInfo.getWanProto() == 4) {
                return;
            }
            Intent intent = new Intent(this, BaseChooseItemActivity.class);
            intent.putExtra("type", 259);
            intent.putExtra("index", wanInfo.getManualDns());
            startActivityForResult(intent, 34);
        }
    }

    /**
     * 配置网络信息的时候，服务器会重置网络
     * 25秒后检测连接状态，45秒后直接结束提交
     */
    static class ActivityHandler extends Handler {
        /**
         * The SoftReference lets the activity be collected while delayed messages are still
         * queued. handleMessage drops a message once the reference has been cleared.
         */
        SoftReference<WanSettingActivity> activityRef;

        ActivityHandler(WanSettingActivity activity) {
            activityRef = new SoftReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            WanSettingActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // Message 1 only triggers the connection check in Event(Stub). Message 2 ends the
            // submission without any check and shows the same success toast.
            if (msg.what == 1) {
                EventBus.getDefault().post(new Stub());
            } else if (msg.what == 2) {
                activity.submitting = false;
                activity.connectionDialogEnabled = true;
                ToastUtils.showToast(activity, activity.getResources().getString(R.string.submit_success));
                activity.dismissLoading();
            }
        }
    }
}
