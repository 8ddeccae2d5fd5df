/*
 * Shows and edits the router's LAN address over MQTT. On creation it publishes requests for the
 * LAN, WAN status, VPN and IGMP settings. The replies arrive as MqttMessage events through
 * EventBus and fill the views and the WAN and VPN fields that the save check reads. Saving
 * publishes /SetLanInfo and then waits on the handler: one delayed message posts a Stub event that
 * ends the wait if a connection is back, and a later one ends it regardless. Each IGMP switch
 * change publishes /SetIPTVInfo at once.
 */
package com.belvevex.network.activity.apps;

import io.reactivex.functions.Consumer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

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
import com.belvevex.network.view.LoadingView;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.lang.ref.SoftReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanSettingActivity1 extends BaseActivity {

    EditText ipEdit;
    TextView maskText;
    View dhcpLayout;
    TextView dhcpStartText;
    TextView dhcpEndText;
    IOSSwitchButton proxySwitch;
    IOSSwitchButton snoopSwitch;
    View proxyLayout;
    /**
     * lanLoaded, wanLoaded and iptvLoaded record which of the three tracked load replies have
     * arrived; each reply branch hides the loading view only when the other two flags are already
     * true. iptvLoaded starts true, and onLoadingFinished resets only the other two.
     */
    private boolean lanLoaded;
    private boolean wanLoaded;
    private boolean iptvLoaded = true;
    /**
     * Filled from the /GetSystemState reply and read by the save check; null until that reply
     * arrives.
     */
    private String wanIp;
    private String wanMask;
    /**
     * True from publishing /SetLanInfo until Event(Stub) sees a connection or handler message 2
     * runs; Event(Stub) does nothing while it is false.
     */
    private boolean submitting = false;
    /**
     * Set on the first bindSaveState call, so the text-change subscription is attached once
     * however many /GetLanInfo replies arrive.
     */
    private boolean saveStateBound;
    /**
     * VPN values from /GetVpnInfo; the save check uses the inner subnet only while vpnEnabled is
     * true and both values pass isIpAddress.
     */
    private boolean vpnEnabled = false;
    private String vpnInnerNet;
    private String vpnInnerMask;
    /**
     * Created in onCreate and posted to by saveLanSettings; onDestroy clears its queued messages.
     */
    private ActivityHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler must exist before onLoadingFinished and before any save, because
        // saveLanSettings posts delayed messages to it.
        handler = new ActivityHandler(this);
        initViews();
        onLoadingFinished();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Passing null removes every pending message and callback, so the 25 s and 45 s save
            // messages are dropped when the screen is destroyed.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_lan_setting1;
    }

    private void initViews() {
        titleView = (TitleView) findViewById(R.id.titleView);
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
                // A tap on Save while the loading view reports loading sends nothing, so a load or
                // save in progress is not overlapped by a second save.
                if (loadingView != null && loadingView.isLoading()) {
                    return;
                }
                saveLanSettings();
            }
        });
        loadingView = (LoadingView) findViewById(R.id.loading);
        ipEdit = (EditText) findViewById(R.id.activity_lan_setting_ipEv);
        maskText = (TextView) findViewById(R.id.activity_lan_setting_subEv);
        dhcpLayout = findViewById(R.id.activity_lan_setting_dhcpLy);
        dhcpStartText = (TextView) findViewById(R.id.activity_lan_setting_startTv);
        dhcpEndText = (TextView) findViewById(R.id.activity_lan_setting_endTv);
        proxySwitch = (IOSSwitchButton) findViewById(R.id.activity_lan_setting_proxySwitch);
        snoopSwitch = (IOSSwitchButton) findViewById(R.id.activity_lan_setting_snoopSwitch);
        proxyLayout = findViewById(R.id.activity_lan_setting_proxyLy);

    }

    /**
     * Ties the Save button to the validity of the IP field. It runs after each /GetLanInfo reply;
     * a repeat call only disables Save and returns, leaving the existing subscription to re-enable
     * it on the next text change.
     */
    private void bindSaveState() {
        if (saveStateBound) {
            titleView.setSaveEnable(false);
            return;
        }
        saveStateBound = true;

        RxTextView.textChanges(ipEdit)
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object charSequence) {
                        onTextChanged((CharSequence) charSequence);
                    }

                    // In relay mode only isUsableAddressInPool decides. Otherwise, a VPN entry
                    // whose inner net or mask fails isIpAddress is ignored rather than blocking
                    // Save.
                    public void onTextChanged(CharSequence charSequence) {
                        // Saving needs a usable LAN address that overlaps neither the WAN subnet
                        // nor, with VPN enabled, the VPN inner subnet (relay mode skips the overlap checks)
                        boolean valid = NetValidator.isUsableAddressInPool(ipEdit.getText().toString(), maskText.getText().toString(), wanIp, wanMask)
                                && (MeshApplication.isRelayMode() ||
                                (!NetValidator.isInSameSubnet(wanIp, wanMask, ipEdit.getText().toString(), maskText.getText().toString())
                                        && (!vpnEnabled ||
                                        (!NetValidator.isIpAddress(vpnInnerNet) || !NetValidator.isIpAddress(vpnInnerMask) ||
                                                !NetValidator.isInSameSubnet(vpnInnerNet, vpnInnerMask, ipEdit.getText().toString(), maskText.getText().toString())))));
                        // The check re-reads every field on each text change, so WAN or VPN values
                        // that arrive after binding take effect on the next edit.
                        titleView.setSaveEnable(valid);
                    }
                })
                .isDisposed();
        // Runs after subscribing, so Save starts disabled whatever the first check gave; only a
        // later edit of the address can enable it.
        titleView.setSaveEnable(false);
    }

    /**
     * Resets the LAN and WAN flags, shows the loading view and publishes four requests. Their
     * empty or zero fields list the keys that Event(MqttMessage) later reads from each reply. Only
     * /GetLanInfo and /GetSystemState are passed to startTimeout.
     */
    @Override
    protected void onLoadingFinished() {
        lanLoaded = false;
        wanLoaded = false;
        loadingView.show();
        JSONArray array;
        JSONObject json;
        try {
            json = new JSONObject();
            array = new JSONArray();
            JSONObject connectMode = new JSONObject();
            connectMode.put("LanMode", 0);
            connectMode.put("LanIp", "");
            connectMode.put("LanMask", "");
            connectMode.put("LanGateway", "");
            connectMode.put("LanDns", "");
            connectMode.put("LanDnsBak", "");
            array.put(connectMode);
            JSONObject lanInfo = new JSONObject();
            lanInfo.put("DhcpDisabled", 0);
            lanInfo.put("DhcpStartAddr", "");
            lanInfo.put("DhcpEndAddr", "");
            array.put(lanInfo);
            // Event(MqttMessage) matches replies on topics that begin with this same id, so each
            // request is paired with its reply branch.
            json.put("AppId", MeshStorage.getOrCreateUuid(this));
            json.put("Timeout", 0);
            json.put("ErrorCode", 0);
            json.put("Data", array);
            MqttManager.getInstance().publish("/GetLanInfo", json.toString().getBytes(), true);
            startTimeout("/GetLanInfo");

            json = new JSONObject();
            array = new JSONArray();
            JSONObject statusInfo = new JSONObject();
            statusInfo.put("WanIp", "");
            statusInfo.put("WanMask", "");
            array.put(statusInfo);
            json.put("AppId", MeshStorage.getOrCreateUuid(this));
            json.put("Timeout", 0);
            json.put("ErrorCode", 0);
            json.put("Data", array);
            MqttManager.getInstance().publish("/GetSystemState", json.toString().getBytes(), true);
            startTimeout("/GetSystemState");

            json = new JSONObject();
            array = new JSONArray();
            JSONObject vpnInfo = new JSONObject();

            vpnInfo.put("VpnEnable", 0);
            vpnInfo.put("VpnInnerNet", "");
            vpnInfo.put("VpnInnerMask", "");
            array.put(vpnInfo);
            json.put("AppId", MeshStorage.getOrCreateUuid(this));
            json.put("Timeout", 0);
            json.put("ErrorCode", 0);
            json.put("Data", array);
            // This request gets no startTimeout and no loaded flag; its reply only updates the VPN
            // fields used by the save check.
            MqttManager.getInstance().publish("/GetVpnInfo", json.toString().getBytes(), true);

            // Its reply sets the IGMP switches and attaches their listeners.
            json = new JSONObject();
            JSONObject iptvInfo = new JSONObject();
            iptvInfo.put("IgmpProxy", 0);
            iptvInfo.put("IgmpSnooping", 0);
            json.put("AppId", MeshStorage.getOrCreateUuid(this));
            json.put("Timeout", 0);
            json.put("ErrorCode", 0);
            // Unlike the other requests, Data here is a single object rather than an array, and
            // the /GetIPTVInfo branch reads it with optJSONObject to match.
            json.put("Data", iptvInfo);
            MqttManager.getInstance().publish("/GetIPTVInfo", json.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Recomputes the DHCP range from the edited address and mask before sending, so the published
     * range follows the new LAN address. If getDhcpRange returns null, the range already shown is
     * sent unchanged. Only LanIp and the range are sent, since the mask field is never enabled.
     */
    private void saveLanSettings() {
        String[] dhcpRange = NetValidator.getDhcpRange(ipEdit.getText().toString(), maskText.getText().toString());
        if (dhcpRange != null) {
            dhcpStartText.setText(dhcpRange[0]);
            dhcpEndText.setText(dhcpRange[1]);
        }
        JSONObject json = null;
        JSONArray array = null;
        try {
            json = new JSONObject();
            array = new JSONArray();

            JSONObject data = new JSONObject();
            data.put("LanIp", ipEdit.getText().toString());
            array.put(data);

            data = new JSONObject();
            data.put("DhcpStartAddr", dhcpStartText.getText().toString());
            data.put("DhcpEndAddr", dhcpEndText.getText().toString());
            array.put(data);

            json.put("AppId", MeshStorage.getOrCreateUuid(this));
            json.put("Timeout", 0);
            json.put("ErrorCode", 0);
            // Timestamp is whole seconds, truncated by integer division; for example, 12345 ms
            // becomes 12.
            json.put("Timestamp", System.currentTimeMillis() / 1000);
            json.put("Data", array);
            // These two flags stay set until Event(Stub) finds a connection again or the 45 s wait ends.
            submitting = true;
            connectionDialogEnabled = false;
            showLoadingWithTitle(getResources().getString(R.string.act_lan_setting_hint));
            MqttManager.getInstance().publish("/SetLanInfo", json.toString().getBytes(), false);
            // The router restarts its LAN: check the connection after 25 s, give up waiting after 45 s
            handler.sendEmptyMessageDelayed(1, 25000);
            handler.sendEmptyMessageDelayed(2, 45 * 1000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives Stub events on the main thread, including the one that handler message 1 posts 25 s
     * after a save. If a connection is back, it ends the wait early and removes message 2 so
     * success is not reported a second time. Otherwise it leaves message 2 to end the wait at 45
     * s.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(Stub e) {
        if (submitting && MqttManager.getInstance().isAnyConnected()) {
            connectionDialogEnabled = true;
            submitting = false;
            handler.removeMessages(2);
            ToastUtils.showToast(this, getResources().getString(R.string.submit_success));
            dismissLoading();
        }
    }

    /**
     * Publishes the state of both IGMP switches after either one changes. IgmpProxy is included
     * only while its row is visible, and the /GetIPTVInfo branch hides that row in relay mode, so
     * relay mode sends snooping alone.
     */
    private void saveIptvSettings() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            JSONObject data = new JSONObject();
            if (proxyLayout.getVisibility() == View.VISIBLE) {
                data.put("IgmpProxy", proxySwitch.isChecked() ? 1 : 0);
            }
            data.put("IgmpSnooping", snoopSwitch.isChecked() ? 1 : 0);
            json.put("AppId", MeshStorage.getOrCreateUuid(this));
            json.put("Timeout", 0);
            json.put("ErrorCode", 0);
            json.put("Timestamp", System.currentTimeMillis() / 1000);
            json.put("Data", data);
            startSubmitWait("/SetIPTVInfo");
            MqttManager.getInstance().publish("/SetIPTVInfo", json.toString().getBytes(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches replies by topic, each being this app's id followed by the request topic. The
     * LAN, WAN and IGMP branches remove their entry from pendingRequests, set their loaded flag
     * and hide the loading view once the other two flags are set. A nonzero ErrorCode also calls
     * loadingView.release() and leaves the views unfilled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage m) {
        if (m.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetLanInfo")) {
            pendingRequests.remove("/GetLanInfo");
            lanLoaded = true;
            if (wanLoaded && iptvLoaded) {
                loadingView.hide();
            }
            JSONObject json;
            try {
                json = new JSONObject(m.getMessage());
                if (json.optInt("ErrorCode") == 0) {
                    JSONArray array = json.optJSONArray("Data");
                    JSONObject lanInfo = array.optJSONObject(0);
                    // In relay mode the address is read-only and the Save button and DHCP rows are
                    // hidden; the mask field is disabled in every mode.
                    ipEdit.setEnabled(!MeshApplication.isRelayMode());
                    maskText.setEnabled(false);
                    titleView.setSaveVisible(MeshApplication.isRelayMode() ? View.GONE : View.VISIBLE);
                    dhcpLayout.setVisibility(MeshApplication.isRelayMode() ? View.GONE : View.VISIBLE);
                    ipEdit.setText(lanInfo.optString("LanIp"));
                    maskText.setText(lanInfo.optString("LanMask"));
                    // The second array element holds the DHCP range, in the same order as the
                    // objects in the request.
                    JSONObject data = array.optJSONObject(1);
                    dhcpStartText.setText(data.optString("DhcpStartAddr"));
                    dhcpEndText.setText(data.optString("DhcpEndAddr"));
                } else {
                    loadingView.release();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Binding runs after the fields are filled, and also when parsing failed or ErrorCode
            // was nonzero.
            bindSaveState();
        } else if (m.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetSystemState")) {
            pendingRequests.remove("/GetSystemState");
            wanLoaded = true;
            if (lanLoaded && iptvLoaded) {
                loadingView.hide();
            }
            JSONObject json;
            try {
                json = new JSONObject(m.getMessage());
                if (json.optInt("ErrorCode") == 0) {
                    JSONArray array = json.optJSONArray("Data");
                    JSONObject wanInfo = array.optJSONObject(0);
                    wanIp = wanInfo.optString("WanIp");
                    wanMask = wanInfo.optString("WanMask");
                } else {
                    loadingView.release();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (m.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetIPTVInfo")) {
            pendingRequests.remove("/GetIPTVInfo");
            iptvLoaded = true;
            if (lanLoaded && wanLoaded) {
                loadingView.hide();
            }
            JSONObject json;
            try {
                json = new JSONObject(m.getMessage());
                if (json.optInt("ErrorCode") == 0) {
                    JSONObject data = json.optJSONObject("Data");
                    snoopSwitch.setOnCheckedChangeListener(null);
                    proxySwitch.setOnCheckedChangeListener(null);
                    snoopSwitch.setChecked(data.optInt("IgmpSnooping") == 1);
                    proxySwitch.setChecked(data.optInt("IgmpProxy") == 1);
                    // The listeners are attached after the switches take the router's state, so
                    // loading does not send /SetIPTVInfo. On a repeated reply, the earlier
                    // listeners are removed before setChecked runs.
                    proxySwitch.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            saveIptvSettings();
                        }
                    });
                    snoopSwitch.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            saveIptvSettings();
                        }
                    });
                    // Hiding the proxy row in relay mode also drops IgmpProxy from later
                    // /SetIPTVInfo messages.
                    proxyLayout.setVisibility(MeshApplication.isRelayMode() ? View.GONE : View.VISIBLE);
                } else {
                    loadingView.release();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (m.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetVpnInfo")) {
            JSONObject json;
            try {
                json = new JSONObject(m.getMessage());
                if (json.optInt("ErrorCode") == 0) {
                    // A nonzero ErrorCode leaves the previous VPN values in place; any nonzero
                    // VpnEnable counts as enabled.
                    JSONObject data = json.optJSONArray("Data").optJSONObject(0);
                    vpnEnabled = data.optInt("VpnEnable") != 0;
                    vpnInnerNet = data.optString("VpnInnerNet");
                    vpnInnerMask = data.optString("VpnInnerMask");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Delivers the two delayed save messages on the thread that created it. It holds the activity
     * through a SoftReference and drops a message once that reference is cleared.
     */
    static class ActivityHandler extends Handler {
        SoftReference<LanSettingActivity1> activityRef;

        ActivityHandler(LanSettingActivity1 activity) {
            activityRef = new SoftReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final LanSettingActivity1 activity = activityRef.get();
            if (activity == null) return;
            if (msg.what == 1) {
                // Posting Stub hands the connection check to Event(Stub), which ends the wait only
                // if a connection exists.
                EventBus.getDefault().post(new Stub());
            } else if (msg.what == 2) {
                // Reached 45 s after a save unless Event(Stub) removed it. It restores both flags
                // and shows the same success toast without checking the connection.
                activity.submitting = false;
                activity.connectionDialogEnabled = true;
                ToastUtils.showToast(activity, activity.getResources().getString(R.string.submit_success));
                activity.dismissLoading();
            }
        }
    }
}
