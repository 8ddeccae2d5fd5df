/*
 * Shows and edits a router's LAN address, subnet mask, DHCP range, VLAN and IGMP options over
 * MQTT. On create it publishes get requests for LAN info, system state and VPN info.
 * Event(MqttMessage) matches each reply by topic, fills the views and, once LAN info arrives,
 * binds save validation in updateSaveState. That validation checks the chosen LAN subnet against
 * the WAN and VPN subnets from the other replies, and in relay mode checks the VLAN id as well.
 * Saving publishes /SetLanInfoV3, then relies on SafeHandler timers and Stub events to see the
 * connection return before it reports success.
 */
package com.belvevex.network.activity.apps;

import com.jakewharton.rxbinding2.widget.RxTextView;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.event.Stub;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.util.NetValidator;
import com.belvevex.network.util.ToastUtils;
import com.belvevex.network.view.IOSSwitchButton;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function3;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.ref.SoftReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanSettingActivity2 extends BaseActivity {

    /**
     * Row, value and arrow views for the LAN address and mask; in relay mode the rows are disabled
     * and the arrows hidden, so the values are read-only.
     */
    View ipLy;
    TextView ipText;
    View ipArrow;
    View subLy;
    TextView subMaskText;
    View maskArrow;
    View dhcpLy;
    TextView dhcpStartText;
    TextView dhcpEndText;
    IOSSwitchButton proxySwitch;
    IOSSwitchButton snoopSwitch;
    View proxyLy;

    /**
     * Starts true, so at first hiding the loading view waits only on the LAN info and system state
     * replies; the /GetIPTVInfo branch sets it true again.
     */
    private boolean iptvLoaded = true;  // iptv setting sync
    /**
     * True while a /SetLanInfoV3 submit awaits confirmation; cleared by Event(Stub) once a
     * connection is seen, or by the 45 s handler message.
     */
    private boolean waitingSubmit = false;

    private View vlanLy;
    private IOSSwitchButton vlanSwitch;
    private View vlanWayLy;
    private EditText vlanEditText;

    /**
     * Delivers the two timed submit messages: 1 at 25 s triggers a connection check, 2 at 45 s
     * ends the wait.
     */
    private SafeHandler handler5;
    /**
     * Set by their replies; each reply hides the loading view only when the other two load flags
     * are already true.
     */
    private boolean lanInfoLoaded;
    private boolean systemStateLoaded;
    /**
     * Guards updateSaveState so the combineLatest chain is subscribed at most once, even though
     * every LAN info reply calls it.
     */
    private boolean saveStateBound;

    /**
     * Filled from the /GetSystemState reply and used by save validation; null until that reply
     * arrives.
     */
    private String wanIp, wanMask;
    private boolean vpnEnabled = false;
    /**
     * Filled from the /GetVpnInfo reply; the VPN subnet is checked only when vpnEnabled is true
     * and both values are IP addresses.
     */
    private String vpnInnerNet, vpnInnerMask;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_lan_setting2;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler5 = new SafeHandler(this);
        initViews();
        requestInfo(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending 25 s and 45 s messages so they do not fire after the screen is destroyed.
        if (handler5 != null) {
            handler5.removeCallbacksAndMessages(null);
        }
    }

    private void initViews() {
        titleView = findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.lan_setting));
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });
        titleView.setOnTextClickedListener(new TitleView.OnSaveClickListener() {
            @Override
            public void onSaveClicked() {
                // Ignores save taps while the loading view reports loading.
                if (loadingView != null && loadingView.isLoading()) {
                    return;
                }
                saveLanSetting();
            }
        });

        loadingView = findViewById(R.id.loading);

        ipLy = findViewById(R.id.activity_lan_setting_ipLy);
        ipText = findViewById(R.id.activity_lan_setting_ipTv);
        ipArrow = findViewById(R.id.activity_lan_setting_ipImg);
        subLy = findViewById(R.id.activity_lan_setting_subLy);
        subMaskText = findViewById(R.id.activity_lan_setting_subTv);
        maskArrow = findViewById(R.id.activity_lan_setting_subImg);

        dhcpLy = findViewById(R.id.activity_lan_setting_dhcpLy);
        dhcpStartText = findViewById(R.id.activity_lan_setting_startTv);
        dhcpEndText = findViewById(R.id.activity_lan_setting_endTv);
        proxySwitch = findViewById(R.id.activity_lan_setting_proxySwitch);
        snoopSwitch = findViewById(R.id.activity_lan_setting_snoopSwitch);
        proxyLy = findViewById(R.id.activity_lan_setting_proxyLy);

        vlanLy = findViewById(R.id.activity_lan_setting_vlanLy);
        vlanSwitch = findViewById(R.id.activity_lan_setting_vlan_switch);
        // The listener reads vlanWayLy and vlanEditText, which are assigned just below; this works
        // because it can only run after initViews has finished.
        vlanSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The switch state is not one of the combineLatest sources in updateSaveState, so
                // re-setting the text emits a text change and re-runs validation with the new
                // switch state.
                vlanWayLy.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                CharSequence str = vlanEditText.getText();
                vlanEditText.setText(TextUtils.isEmpty(str) ? "" : str);
            }
        });
        vlanWayLy = findViewById(R.id.activity_lan_setting_vlan_wayLy);
        vlanEditText = findViewById(R.id.activity_lan_setting_vlan_ev);

        // Opens the IP chooser with request code 17 and the current IP; onActivityResult takes the
        // chosen address from the "index" extra.
        ipLy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LanSettingActivity2.this, LanSettingChooseIpActivity.class);
                intent.putExtra("index", ipText.getText().toString());
                startActivityForResult(intent, 17);
            }
        });
        // Opens the mask chooser with request code 34, passing the current IP as "index" and the
        // current mask as "tag".
        subLy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LanSettingActivity2.this, LanSettingChooseMaskActivity.class);
                intent.putExtra("index", ipText.getText().toString());
                intent.putExtra("tag", subMaskText.getText().toString());
                startActivityForResult(intent, 34);
            }
        });
    }

    /**
     * On the first call, binds validation so that every change to the IP, mask or VLAN text
     * recomputes whether save is allowed. Later calls only disable save.
     */
    private void updateSaveState() {
        if (saveStateBound) {
            titleView.setSaveEnable(false);
            return;
        }
        saveStateBound = true;

        // RxTextView.textChanges emits the current text on subscribe, so all three sources have
        // emitted at once and combineLatest evaluates immediately, then again on each later
        // change.
        Observable.combineLatest(RxTextView.textChanges(ipText), RxTextView.textChanges(subMaskText), RxTextView.textChanges(vlanEditText), new Function3<CharSequence, CharSequence, CharSequence, Object>() {
            @Override
            public Object apply(CharSequence t, CharSequence t2, CharSequence t3) throws Exception {

                boolean valid = NetValidator.isUsableAddressInPool(ipText.getText().toString(), subMaskText.getText().toString(), wanIp, wanMask);
                // Outside relay mode the LAN pair must not share a subnet with the WAN pair, nor
                // with the VPN inner net when VPN is on; in relay mode this step passes unchanged.
                valid = valid && (!MeshApplication.isRelayMode() ? (!NetValidator.isInSameSubnet(wanIp, wanMask, ipText.getText().toString(), subMaskText.getText().toString()) && !(vpnEnabled && NetValidator.isIpAddress(vpnInnerNet) && NetValidator.isIpAddress(vpnInnerMask) && NetValidator.isInSameSubnet(vpnInnerNet, vpnInnerMask, ipText.getText().toString(), subMaskText.getText().toString()))) : true);
                // In relay mode with VLAN switched on, the VLAN text must also pass isVlanId; with
                // VLAN off it is ignored.
                if (MeshApplication.isRelayMode()) {
                    if (vlanSwitch.isChecked() && valid) {
                        valid = valid && NetValidator.isVlanId(vlanEditText.getText().toString());
                    }
                }
                return valid;
            }
        }).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                // The combiner returns a Boolean, cast back here to set the save button.
                boolean isSaveEnable = (boolean) o;
                titleView.setSaveEnable(isSaveEnable);
            }
        }).isDisposed();

        // Runs after subscribing, so it overrides the immediate evaluation: save starts disabled
        // and is enabled only after a later text change that passes validation.
        titleView.setSaveEnable(false);
    }

    /**
     * Publishes three get requests. Each Data entry lists the wanted fields with empty or zero
     * values. The LAN reply is read by index in the same order: 0 address and mask, 1 DHCP range,
     * 2 VLAN.
     */
    public void requestInfo(boolean showLoading) {
        if(showLoading) loadingView.show();

        try {
            JSONObject jobj = new JSONObject();
            JSONArray jdata = new JSONArray();
            JSONObject d1 = new JSONObject();
            d1.put("LanMode", 0);
            d1.put("LanIp", "");
            d1.put("LanMask", "");
            d1.put("LanGateway", "");
            d1.put("LanDns", "");
            d1.put("LanDnsBak", "");
            jdata.put(d1);

            JSONObject d2 = new JSONObject();
            d2.put("DhcpDisabled", 0);
            d2.put("DhcpStartAddr", "");
            d2.put("DhcpEndAddr", "");
            jdata.put(d2);

            JSONObject d3 = new JSONObject();
            d3.put("VlanEnable", 0);
            d3.put("Vlanid", 0);
            jdata.put(d3);

            // Replies are matched in Event(MqttMessage) on topics prefixed with this same id.
            jobj.put("AppId", MeshStorage.getOrCreateUuid(this));
            jobj.put("Timeout", 0);
            jobj.put("ErrorCode", 0);
            jobj.put("Data", jdata);

            MqttManager.getInstance().publish("/GetLanInfoV3", jobj.toString().getBytes(), true);
            // Only the LAN info and system state requests get a timeout; the VPN request has none
            // and does not gate the loading view.
            startTimeout("/GetLanInfoV3");

            JSONObject sysobj = new JSONObject();
            JSONArray sysdata = new JSONArray();
            JSONObject sd1 = new JSONObject();
            sd1.put("WanIp", "");
            sd1.put("WanMask", "");
            sysdata.put(sd1);
            sysobj.put("AppId", MeshStorage.getOrCreateUuid(this));
            sysobj.put("Timeout", 0);
            sysobj.put("ErrorCode", 0);
            sysobj.put("Data", sysdata);
            MqttManager.getInstance().publish("/GetSystemState", sysobj.toString().getBytes(), true);
            startTimeout("/GetSystemState");

            JSONObject jobj1 = new JSONObject();
            JSONArray jdata1 = new JSONArray();
            JSONObject d11 = new JSONObject();
            d11.put("VpnEnable", 0);
            d11.put("VpnInnerNet", "");
            d11.put("VpnInnerMask", "");
            jdata1.put(d11);
            jobj1.put("AppId", MeshStorage.getOrCreateUuid(this));
            jobj1.put("Timeout", 0);
            jobj1.put("ErrorCode", 0);
            jobj1.put("Data", jdata1);
            MqttManager.getInstance().publish("/GetVpnInfo", jobj1.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Recomputes the DHCP range from the current IP and mask, then publishes the LAN, DHCP and, in
     * relay mode, VLAN entries in the same order the get reply uses.
     */
    private void saveLanSetting() {
        // If getDhcpRange returns null, the DHCP texts keep their loaded values and those are
        // sent.
        String[] dhcp = NetValidator.getDhcpRange(ipText.getText().toString(), subMaskText.getText().toString());
        if(dhcp != null){
            dhcpStartText.setText(dhcp[0]);
            dhcpEndText.setText(dhcp[1]);
        }

        try {
            // Disables save at once so a second tap cannot publish twice; the rx chain re-enables
            // it only on a later text change.
            titleView.setSaveEnable(false);
            JSONObject jobj = new JSONObject();
            JSONArray jdata = new JSONArray();
            JSONObject d1 = new JSONObject();
            d1.put("LanIp", ipText.getText().toString());
            d1.put("LanMask", subMaskText.getText().toString());
            jdata.put(d1);

            JSONObject d2 = new JSONObject();
            d2.put("DhcpStartAddr", dhcpStartText.getText().toString());
            d2.put("DhcpEndAddr", dhcpEndText.getText().toString());
            jdata.put(d2);

            // The VLAN entry is added only in relay mode, matching the screen, where the VLAN row
            // is visible only in that mode.
            if(MeshApplication.isRelayMode()){
                JSONObject d3 = new JSONObject();
                d3.put("VlanEnable", vlanSwitch.isChecked() ? 1 : 0);
                if(vlanSwitch.isChecked()) {
                    // Vlanid is sent only when VLAN is on. The save button is enabled in that
                    // state only after isVlanId has accepted this text.
                    d3.put("Vlanid", Integer.parseInt(vlanEditText.getText().toString()));
                }
                jdata.put(d3);
            }

            jobj.put("AppId", MeshStorage.getOrCreateUuid(this));
            jobj.put("Timeout", 0);
            jobj.put("ErrorCode", 0);
            // Timestamp in whole seconds since the epoch.
            jobj.put("Timestamp", System.currentTimeMillis() / 1000);
            jobj.put("Data", jdata);

            waitingSubmit = true;
            // The connection dialog stays off for the whole submit wait. Event(Stub) turns it back
            // on once a connection is seen, or the 45 s message does.
            connectionDialogEnabled = false;
            showLoadingWithTitle(getResources().getString(R.string.act_lan_setting_hint));
            MqttManager.getInstance().publish("/SetLanInfoV3", jobj.toString().getBytes(), false);
            // At 25 s message 1 posts a Stub to check the connection; at 45 s message 2 reports
            // success regardless, so the wait always ends.
            handler5.sendEmptyMessageDelayed(1, 25000);
            handler5.sendEmptyMessageDelayed(2, 45000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only during a submit wait and only once MqttManager reports a connection; otherwise it
     * does nothing, and the 45 s message ends the wait.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(Stub stub) {
        if(waitingSubmit) {
            if (MqttManager.getInstance().isAnyConnected()) {
                connectionDialogEnabled = true;
                waitingSubmit = false;

                // Removes the 45 s message so success is not shown a second time.
                handler5.removeMessages(2);

                ToastUtils.showToast(this, getResources().getString(R.string.submit_success));
                dismissLoading();
            }
        }
    }

    /**
     * Holds the activity through a SoftReference so queued messages do not keep it strongly
     * reachable; a cleared reference makes messages no-ops.
     */
    static class SafeHandler extends android.os.Handler {
        SoftReference<LanSettingActivity2> activityRef;

        SafeHandler(LanSettingActivity2 act) {
            this.activityRef = new SoftReference<LanSettingActivity2>(act);
        }

        @Override
        public void handleMessage(Message msg) {
            LanSettingActivity2 activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Posting through EventBus routes the check into Event(Stub), which has MAIN thread
            // mode, so message 1 shares the same path as other Stub posts.
            if (msg.what == 1) {
                EventBus.getDefault().post(new Stub());
            }else if (msg.what == 2) {
                // Ends the wait even if no connection was seen, restoring the connection dialog
                // and showing the same success toast.
                activity.waitingSubmit = false;
                activity.connectionDialogEnabled = true;
                ToastUtils.showToast(activity, activity.getResources().getString(R.string.submit_success));
                activity.dismissLoading();
            }
        }
    }

    /**
     * Sends the IGMP switches as a single Data object, not an array, each time either switch is
     * toggled by the user.
     */
    private void saveIptvSetting() {
        try {
            JSONObject jobj = new JSONObject();
            JSONObject d2 = new JSONObject();
            // IgmpProxy is sent only when its row is visible, which is outside relay mode.
            if (proxyLy.getVisibility() == View.VISIBLE) {
                d2.put("IgmpProxy", proxySwitch.isChecked() ? 1 : 0);
            }
            d2.put("IgmpSnooping", snoopSwitch.isChecked() ? 1 : 0);

            jobj.put("AppId", MeshStorage.getOrCreateUuid(this));
            jobj.put("Timeout", 0);
            jobj.put("ErrorCode", 0);
            jobj.put("Timestamp", System.currentTimeMillis() / 1000);
            jobj.put("Data", d2);

            startSubmitWait("/SetIPTVInfo");
            MqttManager.getInstance().publish("/SetIPTVInfo", jobj.toString().getBytes(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage mqttMessage) {
        // Each branch handles one reply topic, prefixed with this app's id, and removes that topic
        // from pendingRequests.
        if (mqttMessage.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetLanInfoV3")) {
            pendingRequests.remove("/GetLanInfoV3");
            lanInfoLoaded = true;
            if(systemStateLoaded && iptvLoaded) {
                loadingView.hide();
            }
            try {
                JSONObject jobj = new JSONObject(mqttMessage.getMessage());
                int result = jobj.optInt("ErrorCode");
                if(result == 0) {
                    JSONArray jdata = jobj.optJSONArray("Data");
                    // Index 0 holds LanIp and LanMask, in the order requestInfo sent.
                    JSONObject data = jdata.optJSONObject(0);

                    // Relay mode makes the address and mask read-only and hides DHCP; otherwise
                    // both can be edited through the choosers.
                    ipLy.setEnabled(!MeshApplication.isRelayMode());
                    ipArrow.setVisibility(!MeshApplication.isRelayMode() ? View.VISIBLE : View.GONE);
                    subLy.setEnabled(!MeshApplication.isRelayMode());
                    maskArrow.setVisibility(!MeshApplication.isRelayMode() ? View.VISIBLE : View.GONE);
                    titleView.setSaveVisible(View.VISIBLE);
                    dhcpLy.setVisibility(MeshApplication.isRelayMode() ? View.GONE : View.VISIBLE);
                    ipText.setText(data.optString("LanIp"));
                    subMaskText.setText(data.optString("LanMask"));

                    // Index 1 holds the DHCP range.
                    data = jdata.optJSONObject(1);
                    dhcpStartText.setText(data.optString("DhcpStartAddr"));
                    dhcpEndText.setText(data.optString("DhcpEndAddr"));

                    vlanLy.setVisibility(MeshApplication.isRelayMode() ? View.VISIBLE : View.GONE);
                    // Index 2 holds the VLAN entry; optJSONObject returns null when it is absent,
                    // and that case is skipped.
                    if(jdata.length() >= 2) {
                        data = jdata.optJSONObject(2);
                        if (data != null) {
                            vlanSwitch.setChecked(data.optInt("VlanEnable") == 1);
                            // optInt gives 0 when Vlanid is missing, so the text is shown only if
                            // isVlanId accepts it.
                            String v = data.optInt("Vlanid") + "";
                            if (NetValidator.isVlanId(v)) {
                                vlanEditText.setText(v);
                            }
                        }
                    }
                } else {
                    // On a nonzero ErrorCode the loading view is released and the fields keep
                    // their previous text.
                    loadingView.release();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs whatever the ErrorCode, so the first LAN reply binds validation and later ones
            // disable save.
            updateSaveState();
        } else if (mqttMessage.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetSystemState")) {
            pendingRequests.remove("/GetSystemState");
            systemStateLoaded = true;
            if(lanInfoLoaded && iptvLoaded) {
                loadingView.hide();
            }
            try {
                JSONObject jobj = new JSONObject(mqttMessage.getMessage());
                int result = jobj.optInt("ErrorCode");
                if(result == 0) {
                    JSONArray jdata = jobj.optJSONArray("Data");
                    JSONObject data = jdata.optJSONObject(0);
                    // Stored only for validation in updateSaveState; nothing on screen shows them.
                    wanIp = data.optString("WanIp");
                    wanMask = data.optString("WanMask");
                } else {
                    loadingView.release();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (mqttMessage.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetIPTVInfo")) {
            pendingRequests.remove("/GetIPTVInfo");
            iptvLoaded = true;
            if(lanInfoLoaded && systemStateLoaded) {
                loadingView.hide();
            }
            try {
                JSONObject jobj = new JSONObject(mqttMessage.getMessage());
                int result = jobj.optInt("ErrorCode");
                if(result == 0) {
                    JSONObject data = jobj.optJSONObject("Data");
                    int snoop = data.optInt("IgmpSnooping");
                    // Listeners are detached while the loaded values are applied, so setting the
                    // switches does not call saveIptvSetting and echo the values back.
                    snoopSwitch.setOnCheckedChangeListener(null);
                    proxySwitch.setOnCheckedChangeListener(null);
                    snoopSwitch.setChecked(snoop == 1);
                    int proxy = data.optInt("IgmpProxy");
                    proxySwitch.setChecked(proxy == 1);
                    proxySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            saveIptvSetting();
                        }
                    });

                    snoopSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            saveIptvSetting();
                        }
                    });

                    // The proxy row is hidden in relay mode, which also keeps IgmpProxy out of
                    // saveIptvSetting.
                    proxyLy.setVisibility(MeshApplication.isRelayMode() ? View.GONE : View.VISIBLE);
                } else {
                    loadingView.release();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if(mqttMessage.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetVpnInfo")) {
            try {
                JSONObject jobj = new JSONObject(mqttMessage.getMessage());
                int result = jobj.optInt("ErrorCode");
                if(result == 0) {
                    JSONArray jdata = jobj.optJSONArray("Data");
                    JSONObject data = jdata.optJSONObject(0);
                    // Any nonzero VpnEnable counts as enabled.
                    vpnEnabled = data.optInt("VpnEnable") != 0;
                    vpnInnerNet = data.optString("VpnInnerNet");
                    vpnInnerMask = data.optString("VpnInnerMask");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from the two choosers are applied only when the returned value validates; a
        // cancelled or invalid result leaves the texts unchanged.
        if(resultCode == RESULT_OK) {
            if(requestCode == 17 && data != null) {
                String ip = data.getStringExtra("index");
                if(NetValidator.isIpAddress(ip)) {
                    String old = ipText.getText().toString();
                    if(!old.startsWith("10") && ip.startsWith("10")) {
                        subMaskText.setText("255.0.0.0");
                    }
                    if(!old.startsWith("172") && ip.startsWith("172")) {
                        subMaskText.setText("255.255.0.0");
                    }
                    if(!old.startsWith("192") && ip.startsWith("192")) {
                        subMaskText.setText("255.255.255.0");
                    }

                    // The IP is set after the mask, so the last text change re-validates the new
                    // IP with the new mask.
                    ipText.setText(ip);
                }
            }else if(requestCode == 34 && data != null) {
                String mask = data.getStringExtra("index");
                // The chosen mask replaces the current one only if isNetmask accepts it.
                if(NetValidator.isNetmask(mask)) {
                    subMaskText.setText(mask);
                }
            }
        }
    }

}
