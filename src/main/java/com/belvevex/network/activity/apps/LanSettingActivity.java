/*
 * Shows and edits a router's LAN address, subnet mask, DHCP range and IGMP switches, talking to
 * the router over MQTT request and reply topics. loadData publishes four Get requests, and
 * Event(MqttMessage) matches each reply by its topic, prefixed with the app UUID, to fill the
 * views and the WAN and VPN fields. The LAN reply also starts updateSaveState, which enables Save
 * only while the chosen address passes the NetValidator checks. saveLanSettings publishes
 * /SetLanInfoV2 and schedules handler messages at 25 s and 45 s, and either Event(Stub) or the 45
 * s message ends the wait. Turning an IGMP switch publishes /SetIPTVInfo.
 */
package com.belvevex.network.activity.apps;

import io.reactivex.Observable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.event.Stub;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.util.NetValidator;
import com.belvevex.network.util.ToastUtils;
import com.belvevex.network.view.IOSSwitchButton;
import com.belvevex.network.view.LoadingView;
import com.belvevex.network.view.TitleView;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.taotronics.router.R;

import java.lang.ref.SoftReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanSettingActivity extends BaseActivity {

    View ipLayout;
    TextView ipTv;
    View ipImg;
    View maskLayout;
    TextView maskTv;
    View maskImg;

    View dhcpLayout;
    TextView dhcpStartTv;
    TextView dhcpEndTv;

    IOSSwitchButton igmpProxySwitch;
    IOSSwitchButton igmpSnoopingSwitch;
    View igmpProxyLayout;

    /**
     * Delivers the delayed save messages. Its pending messages are dropped in onDestroy.
     */
    private LanSettingHandler handler3;
    /**
     * WAN address and mask from the /GetSystemState reply. They stay null until that reply arrives
     * and are used only by the save check.
     */
    private String wanIp;
    private String wanMask;

    /**
     * Each flag is set by its own reply. Whichever reply comes last hides the loading view.
     * iptvLoaded starts true and is not cleared here, so in practice the view waits only for the
     * LAN info and system state replies.
     */
    private boolean lanInfoLoaded;
    private boolean systemStateLoaded;
    private boolean iptvLoaded = true;

    /**
     * Set when /SetLanInfoV2 is published and cleared in Event(Stub) or by the 45 s message. The
     * save toast in Event(Stub) is shown only while it is set.
     */
    private boolean submitting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler3 = new LanSettingHandler(this);

        initViews();

        loadData(true);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_lan_setting;
    }

    @Override
    protected void onDestroy() {
        // Removing every callback and message here means a save still waiting on its 25 s or 45 s
        // message does nothing after the screen is gone.
        super.onDestroy();
        if (handler3 != null) {
            handler3.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Holds the activity through a SoftReference, so a message that arrives after the activity has
     * been collected is ignored. Message 1 posts a Stub for Event(Stub) to check the connection.
     * Message 2 ends the save unconditionally, so the success toast still appears at 45 s when
     * Event(Stub) did not clear the wait.
     */
    static class LanSettingHandler extends Handler {
        SoftReference<LanSettingActivity> activityRef;

        LanSettingHandler(LanSettingActivity activity) {
            activityRef = new SoftReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            LanSettingActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (msg.what == 1) {
                EventBus.getDefault().post(new Stub());
            } else if (msg.what == 2) {
                activity.connectionDialogEnabled = true;
                activity.submitting = false;
                ToastUtils.showToast(activity, activity.getResources().getString(R.string.submit_success));
                activity.dismissLoading();
            }
        }
    }

    private void initViews() {
        titleView = (TitleView) findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.lan_setting));
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                LanSettingActivity.this.finish();
            }
        });

        // Ignores Save taps while the loading view is showing, which also blocks a second save
        // while a submit is waiting.
        titleView.setOnTextClickedListener(new TitleView.OnSaveClickListener() {
            @Override
            public void onSaveClicked() {
                if (loadingView != null && loadingView.isLoading()) {
                    return;
                }
                saveLanSettings();
            }
        });
        loadingView = (LoadingView) findViewById(R.id.loading);
        ipLayout = findViewById(R.id.activity_lan_setting_ipLy);
        ipTv = (TextView) findViewById(R.id.activity_lan_setting_ipTv);
        ipImg = findViewById(R.id.activity_lan_setting_ipImg);
        maskLayout = findViewById(R.id.activity_lan_setting_subLy);
        maskTv = (TextView) findViewById(R.id.activity_lan_setting_subTv);
        maskImg = findViewById(R.id.activity_lan_setting_subImg);
        dhcpLayout = findViewById(R.id.activity_lan_setting_dhcpLy);
        dhcpStartTv = (TextView) findViewById(R.id.activity_lan_setting_startTv);
        dhcpEndTv = (TextView) findViewById(R.id.activity_lan_setting_endTv);
        igmpProxySwitch = (IOSSwitchButton) findViewById(R.id.activity_lan_setting_proxySwitch);
        igmpSnoopingSwitch = (IOSSwitchButton) findViewById(R.id.activity_lan_setting_snoopSwitch);
        igmpProxyLayout = findViewById(R.id.activity_lan_setting_proxyLy);
        // The IP picker gets the current address under "index" and replies to request code 17 in
        // onActivityResult.
        ipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LanSettingActivity.this, LanSettingChooseIpActivity.class);
                intent.putExtra("index", ipTv.getText().toString());
                startActivityForResult(intent, 17);
            }
        });
        // The mask picker gets the current address under "index" and the current mask under "tag",
        // and replies to request code 34.
        maskLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LanSettingActivity.this, LanSettingChooseMaskActivity.class);
                intent.putExtra("index", ipTv.getText().toString());
                intent.putExtra("tag", maskTv.getText().toString());
                startActivityForResult(intent, 34);
            }
        });
    }

    // Enables saving only while the LAN address does not clash with the WAN or an active VPN subnet
    private void updateSaveState() {
        // By operator precedence this reads: isUsableAddressInPool && (relay || (!wanOverlap && vpnClause)).
        // So in relay mode only isUsableAddressInPool applies. The VPN overlap check is skipped when VPN is
        // off or either VPN address is invalid.
        Observable.combineLatest(RxTextView.textChanges(ipTv), RxTextView.textChanges(maskTv), new BiFunction<CharSequence, CharSequence, Boolean>() {
            // Ignores its arguments and reads both views directly, which hold the same text that
            // was just emitted.
            @Override
            public Boolean apply(CharSequence ip, CharSequence mask) {
                return NetValidator.isUsableAddressInPool(ipTv.getText().toString(), maskTv.getText().toString(), wanIp, wanMask) &&
                        (MeshApplication.isRelayMode() || !NetValidator.isInSameSubnet(wanIp, wanMask, ipTv.getText().toString(), maskTv.getText().toString())
                                && (!vpnEnabled
                                || !NetValidator.isIpAddress(vpnInnerNet)
                                || !NetValidator.isIpAddress(vpnInnerMask)
                                || !NetValidator.isInSameSubnet(vpnInnerNet, vpnInnerMask, ipTv.getText().toString(), maskTv.getText().toString())));
            }
        }).subscribe(new Consumer<Boolean>() {
            // Every emission, including the one made when text is set programmatically,
            // re-evaluates and sets the Save state.
            @Override
            public void accept(Boolean aBoolean) {
                titleView.setSaveEnable(aBoolean);
            }
        }).isDisposed();
        // textChanges emits each view's current text on subscribe, so combineLatest has already
        // set a value synchronously. This line overrides it, and Save stays disabled until the
        // address or mask text changes again.
        titleView.setSaveEnable(false);
    }

    /**
     * Filled by the /GetVpnInfo reply. Until then VPN counts as off and the VPN overlap test in
     * updateSaveState passes.
     */
    private boolean vpnEnabled = false;
    private String vpnInnerNet, vpnInnerMask;
    /**
     * Each request sends the fields it wants back with empty or zero values. The LAN reply returns
     * them in the same array order: index 0 holds the address fields and index 1 the DHCP fields.
     * Only the LAN and system state requests start a timeout, so those two are the ones the
     * loading view and pendingRequests track.
     */
    public void loadData(boolean showLoadingView) {
        if (showLoadingView) {
            loadingView.show();
        }
        try {
            // lanInfo
            {
                JSONObject jsonObject = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                JSONObject object = new JSONObject();
                object.put("LanMode", 0);
                object.put("LanIp", "");
                object.put("LanMask", "");
                object.put("LanGateway", "");
                object.put("LanDns", "");
                object.put("LanDnsBak", "");
                jsonArray.put(object);
                JSONObject object2 = new JSONObject();
                object2.put("DhcpDisabled", 0);
                object2.put("DhcpStartAddr", "");
                object2.put("DhcpEndAddr", "");
                jsonArray.put(object2);
                jsonObject.put("AppId", MeshStorage.getOrCreateUuid(this));
                jsonObject.put("Timeout", 0);
                jsonObject.put("ErrorCode", 0);
                jsonObject.put("Data", jsonArray);
                MqttManager.getInstance().publish("/GetLanInfoV2", jsonObject.toString().getBytes(), true);
                startTimeout("/GetLanInfoV2");
            }

            // systemInfo
            {
                JSONObject jsonObject = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                JSONObject object = new JSONObject();
                object.put("WanIp", "");
                object.put("WanMask", "");
                jsonArray.put(object);
                jsonObject.put("AppId", MeshStorage.getOrCreateUuid(this));
                jsonObject.put("Timeout", 0);
                jsonObject.put("ErrorCode", 0);
                jsonObject.put("Data", jsonArray);
                MqttManager.getInstance().publish("/GetSystemState", jsonObject.toString().getBytes(), true);
                startTimeout("/GetSystemState");
            }

            // vpnInfo
            {
                JSONObject jsonObject = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                JSONObject object = new JSONObject();
                object.put("VpnEnable", 0);
                object.put("VpnInnerNet", "");
                object.put("VpnInnerMask", "");
                jsonArray.put(object);
                jsonObject.put("AppId", MeshStorage.getOrCreateUuid(this));
                jsonObject.put("Timeout", 0);
                jsonObject.put("ErrorCode", 0);
                jsonObject.put("Data", jsonArray);
                MqttManager.getInstance().publish("/GetVpnInfo", jsonObject.toString().getBytes(), true);
            }
            // iptvInfo: its reply sets the IGMP switches and attaches their listeners.
            {
                // Unlike the other requests, Data here is a single object rather than an array,
                // matching how the reply is read with optJSONObject("Data").
                JSONObject jsonObject = new JSONObject();
                JSONObject object = new JSONObject();
                object.put("IgmpProxy", 0);
                object.put("IgmpSnooping", 0);
                jsonObject.put("AppId", MeshStorage.getOrCreateUuid(this));
                jsonObject.put("Timeout", 0);
                jsonObject.put("ErrorCode", 0);
                jsonObject.put("Data", object);
                MqttManager.getInstance().publish("/GetIPTVInfo", jsonObject.toString().getBytes(), true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void saveLanSettings() {
        // The DHCP range is recomputed from the new address and mask before it is sent. If
        // getDhcpRange returns null, the range currently shown is sent unchanged.
        String[] range = NetValidator.getDhcpRange(ipTv.getText().toString(), maskTv.getText().toString());
        if (range != null) {
            dhcpStartTv.setText(range[0]);
            dhcpEndTv.setText(range[1]);
        }

        try {
            titleView.setSaveEnable(false);
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            JSONObject object = new JSONObject();
            object.put("LanIp", ipTv.getText().toString());
            object.put("LanMask", maskTv.getText().toString());
            jsonArray.put(object);
            JSONObject object2 = new JSONObject();
            object2.put("DhcpStartAddr", dhcpStartTv.getText().toString());
            object2.put("DhcpEndAddr", dhcpEndTv.getText().toString());
            jsonArray.put(object2);
            jsonObject.put("AppId", MeshStorage.getOrCreateUuid(this));
            jsonObject.put("Timeout", 0);
            jsonObject.put("ErrorCode", 0);//错误码
            // Timestamp is in whole seconds since the epoch; for example, 1700000000123 ms becomes
            // 1700000000.
            jsonObject.put("Timestamp", System.currentTimeMillis() / 1000);
            jsonObject.put("Data", jsonArray);
            // Must be set before the messages are scheduled, because Event(Stub) acts only while
            // this flag is true.
            submitting = true;
            // Cleared for the duration of the save. Event(Stub) or the 45 s message sets it back to true.
            connectionDialogEnabled = false;

            // dialog
            showLoadingWithTitle(getResources().getString(R.string.act_lan_setting_hint));
            MqttManager.getInstance().publish("/SetLanInfoV2", jsonObject.toString().getBytes(), false);
            // At 25 s Event(Stub) gets its first chance to confirm the save. The 45 s message is
            // the fallback that ends the wait regardless of the connection.
            handler3.sendEmptyMessageDelayed(1, 25 * 1000);
            handler3.sendEmptyMessageDelayed(2, 45 * 1000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(Stub stub) {
        if (submitting && MqttManager.getInstance().isAnyConnected()) {
            connectionDialogEnabled = true;
            submitting = false;
            handler3.removeMessages(2);
            ToastUtils.showToast(this, getResources().getString(R.string.submit_success));
            dismissLoading();
        }
    }

    /**
     * The JSON object here is named jsonArray but is an object. IgmpProxy is sent only while its
     * row is visible, and the IPTV reply hides that row in relay mode, so in relay mode only
     * IgmpSnooping goes out.
     */
    private void sendIptvSettings() {
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject jsonArray = new JSONObject();
            if (igmpProxyLayout.getVisibility() == View.VISIBLE) {
                jsonArray.put("IgmpProxy", igmpProxySwitch.isChecked() ? 1 : 0);
            }
            jsonArray.put("IgmpSnooping", igmpSnoopingSwitch.isChecked() ? 1 : 0);
            jsonObject.put("AppId", MeshStorage.getOrCreateUuid(this));
            jsonObject.put("Timeout", 0);
            jsonObject.put("ErrorCode", 0);//错误码
            jsonObject.put("Timestamp", System.currentTimeMillis() / 1000);
            jsonObject.put("Data", jsonArray);
            startSubmitWait("/SetIPTVInfo");
            MqttManager.getInstance().publish("/SetIPTVInfo", jsonObject.toString().getBytes(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage message) {
        // Replies arrive on the request topic prefixed with the app UUID, so replies for other app
        // IDs match no branch and are ignored.
        if (message.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetLanInfoV2")) {
            pendingRequests.remove("/GetLanInfoV2");
            lanInfoLoaded = true;

            // The loading view is hidden before the payload is parsed, so it closes even when the
            // reply carries a nonzero ErrorCode.
            if (systemStateLoaded && iptvLoaded) {
                loadingView.hide();
            }

            try {
                JSONObject result = new JSONObject(message.getMessage());
                if (result.optInt("ErrorCode") == 0) {
                    JSONArray array = result.optJSONArray("Data");
                    JSONObject object = array.optJSONObject(0);
                    // In relay mode the address and mask rows are disabled and their arrows
                    // hidden. Save and the DHCP rows are hidden too, leaving the LAN values
                    // read-only.
                    ipLayout.setEnabled(!MeshApplication.isRelayMode());
                    ipImg.setVisibility(MeshApplication.isRelayMode() ? View.GONE : View.VISIBLE);
                    maskLayout.setEnabled(!MeshApplication.isRelayMode());
                    maskImg.setVisibility(MeshApplication.isRelayMode() ? View.GONE : View.VISIBLE);
                    titleView.setSaveVisible(MeshApplication.isRelayMode() ? View.GONE : View.VISIBLE);
                    dhcpLayout.setVisibility(MeshApplication.isRelayMode() ? View.GONE : View.VISIBLE);
                    ipTv.setText(object.optString("LanIp"));
                    maskTv.setText(object.optString("LanMask"));

                    object = array.optJSONObject(1);
                    dhcpStartTv.setText(object.optString("DhcpStartAddr"));
                    dhcpEndTv.setText(object.optString("DhcpEndAddr"));
                } else {
                    loadingView.release();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs after every LAN reply, whether or not it succeeded, so the save check is
            // attached once the first values are shown.
            updateSaveState();
        } else if (message.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetSystemState")) {
            pendingRequests.remove("/GetSystemState");
            systemStateLoaded = true;

            if (lanInfoLoaded && iptvLoaded) {
                loadingView.hide();
            }

            try {
                JSONObject result = new JSONObject(message.getMessage());
                if (result.optInt("ErrorCode") == 0) {
                    JSONObject object = result.optJSONArray("Data").optJSONObject(0);
                    // optString yields an empty string for a missing key, so a reply without WanIp
                    // leaves wanIp empty rather than null.
                    wanIp = object.optString("WanIp");
                    wanMask = object.optString("WanMask");
                } else {
                    loadingView.release();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (message.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetIPTVInfo")) {
            pendingRequests.remove("/GetIPTVInfo");
            iptvLoaded = true;

            if (lanInfoLoaded && systemStateLoaded) {
                loadingView.hide();
            }

            try {
                JSONObject result = new JSONObject(message.getMessage());
                if (result.optInt("ErrorCode") == 0) {
                    JSONObject object = result.optJSONObject("Data");
                    // The listeners are detached before setChecked, so showing the router's values
                    // does not publish them straight back through sendIptvSettings. They are
                    // attached again afterwards, so only user changes send /SetIPTVInfo.
                    igmpSnoopingSwitch.setOnCheckedChangeListener(null);
                    igmpProxySwitch.setOnCheckedChangeListener(null);
                    igmpSnoopingSwitch.setChecked(object.optInt("IgmpSnooping") == 1);
                    igmpProxySwitch.setChecked(object.optInt("IgmpProxy") == 1);
                    igmpProxySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            sendIptvSettings();
                        }
                    });
                    igmpSnoopingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            sendIptvSettings();
                        }
                    });
                    igmpProxyLayout.setVisibility(MeshApplication.isRelayMode() ? View.GONE : View.VISIBLE);
                } else {
                    loadingView.release();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (message.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetVpnInfo")) {
            try {
                JSONObject result = new JSONObject(message.getMessage());
                if (result.optInt("ErrorCode") == 0) {
                    JSONObject object = result.optJSONArray("Data").optJSONObject(0);
                    // Any nonzero VpnEnable counts as enabled.
                    vpnEnabled = object.optInt("VpnEnable") != 0;
                    vpnInnerNet = object.optString("VpnInnerNet");
                    vpnInnerMask = object.optString("VpnInnerMask");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 17 && data != null) {
                String ip = data.getStringExtra("index");
                if (NetValidator.isIpAddress(ip)) {
                    String oldIp = ipTv.getText().toString();
                    if (!oldIp.startsWith("10") && ip.startsWith("10")) {
                        maskTv.setText("255.0.0.0");
                    }
                    if (!oldIp.startsWith("172") && ip.startsWith("172")) {
                        maskTv.setText("255.255.0.0");
                    }
                    if (!oldIp.startsWith("192") && ip.startsWith("192")) {
                        maskTv.setText("255.255.255.0");
                    }
                    // The address is set after the mask, so the last emission from combineLatest
                    // sees both new values.
                    ipTv.setText(ip);
                }
            } else if (requestCode == 34 && data != null) {
                // The mask picker also returns its value under "index". It is applied only if
                // isNetmask accepts it.
                String mask = data.getStringExtra("index");
                if (NetValidator.isNetmask(mask)) {
                    maskTv.setText(mask);
                }
            }
        }
    }
}
