/*
 * Shows and edits the router's VPN client settings over MQTT, where a type of 0 means off and 1 or
 * 2 selects a connection type. onCreate binds the views, and onLoadingFinished requests
 * /GetVpnInfo and /GetLanInfo. Event parses the first reply into vpnEntity with Gson, fills the
 * fields and binds the save check; it stores the LAN address and mask from the second and shows
 * the connection status from /GetVpnStatus replies. While the screen is resumed, a Timer polls
 * that status every two seconds unless the VPN is off or a type change is still unsaved. The type
 * is picked in BaseChooseItemActivity and returned through onActivityResult, and saveSettings
 * rejects an inner network that overlaps the LAN before publishing /SetVpnInfo.
 */
package com.belvevex.network.activity.apps;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function6;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.activity.BaseChooseItemActivity;
import com.belvevex.network.dialog.OperateDialog;
import com.belvevex.network.entity.app.VPNEntity;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.util.NetValidator;
import com.belvevex.network.view.IOSSwitchButton;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener, and only the type row is registered with it.
 */
public class VPNSettingActivity extends BaseActivity implements View.OnClickListener {
    TextView wayText;
    View settingLayout;
    TextView statusText;
    EditText serverEdit;
    EditText userEdit;
    EditText passEdit;
    View ipsecLayout;
    EditText ipsecEdit;
    View mppeLayout;
    IOSSwitchButton mppeSwitch;
    View netLayout;
    EditText innerIpEdit;
    EditText innerMaskEdit;

    /**
     * Each flag is set once its reply has arrived; the loading view hides when the second one
     * comes, in either order.
     */
    private boolean vpnLoaded;
    private boolean lanInfoLoaded;
    /**
     * Guards updateSaveState so the six-field stream is subscribed only once, even if /GetVpnInfo
     * replies more than once.
     */
    private boolean saveStateBound;

    /**
     * Holds the current settings. It starts as an empty VPNEntity, is replaced by each /GetVpnInfo
     * reply, and onActivityResult changes only its type. getVpnEnable drives field visibility, the
     * save check, polling and the save payload.
     */
    VPNEntity vpnEntity = new VPNEntity();

    /**
     * True from picking a different type until /SetVpnInfo is reported successful; pollStatus
     * skips while it is set, so no status reply overwrites the text set at pick time.
     */
    private boolean changePending = false;
    /**
     * LAN address and mask from /GetLanInfo, used by saveSettings to reject an overlapping inner
     * network; they stay null if that reply fails.
     */
    private String lanIp;
    private String lanMask;

    /**
     * At most one timer exists at a time: onResume replaces it and onPause cancels it, so polling
     * runs only while the screen is resumed.
     */
    private Timer statusTimer;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_vpn_setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        onLoadingFinished();
    }

    private void initViews() {
        titleView = findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.fra_app_vpn));
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });
        titleView.setOnTextClickedListener(new TitleView.OnSaveClickListener() {
            @Override
            public void onSaveClicked() {
                saveSettings();
            }
        });
        loadingView = findViewById(R.id.loading);
        wayText = findViewById(R.id.activity_vpn_setting_wayTv);
        settingLayout = findViewById(R.id.activity_vpn_setting_Ly);
        statusText = findViewById(R.id.activity_vpn_statusTv);
        serverEdit = findViewById(R.id.activity_vpn_setting_serverTv);
        userEdit = findViewById(R.id.activity_vpn_setting_userTv);
        passEdit = findViewById(R.id.activity_vpn_setting_passTv);
        ipsecLayout = findViewById(R.id.activity_vpn_setting_ipsecLy);
        ipsecEdit = findViewById(R.id.activity_vpn_setting_ipsecTv);
        mppeLayout = findViewById(R.id.activity_vpn_setting_mppeLy);
        mppeSwitch = findViewById(R.id.activity_vpn_setting_mppeSwitch);
        netLayout = findViewById(R.id.activity_vpn_setting_netLy);
        innerIpEdit = findViewById(R.id.activity_vpn_setting_innerIp);
        innerMaskEdit = findViewById(R.id.activity_vpn_setting_innerMask);
        // onClick matches this row's id; no other view is registered with the activity as
        // listener.
        findViewById(R.id.activity_vpn_setting_wayLy).setOnClickListener(this);
    }

    /**
     * Moves the cursor to the end of each filled field, then wires the save check over all six
     * fields (on the first call only).
     */
    private void updateSaveState() {
        if (!TextUtils.isEmpty(serverEdit.getText())) {
            serverEdit.setSelection(serverEdit.getText().length());
        }
        if (!TextUtils.isEmpty(userEdit.getText())) {
            userEdit.setSelection(userEdit.getText().length());
        }
        if (!TextUtils.isEmpty(passEdit.getText())) {
            passEdit.setSelection(passEdit.getText().length());
        }
        if (!TextUtils.isEmpty(ipsecEdit.getText())) {
            ipsecEdit.setSelection(ipsecEdit.getText().length());
        }
        // The cursor moves run on every call, but the guard below lets only the first call
        // subscribe; later calls just disable save until the next edit.
        if (saveStateBound) {
            titleView.setSaveEnable(false);
            return;
        }
        saveStateBound = true;
        // combineLatest fires once every source has emitted. textChanges emits each field's
        // current text on subscribe, so the check runs immediately and then on any change to any
        // of the six fields.
        Observable.combineLatest(
                RxTextView.textChanges(serverEdit),
                RxTextView.textChanges(userEdit),
                RxTextView.textChanges(passEdit),
                RxTextView.textChanges(ipsecEdit),
                RxTextView.textChanges(innerIpEdit),
                RxTextView.textChanges(innerMaskEdit),
                new Function6<CharSequence, CharSequence, CharSequence, CharSequence,
                        CharSequence, CharSequence, Object>() {
                    // The combined values are ignored; each check reads the fields directly, so
                    // re-setting any one field re-evaluates them all.
                    @Override
                    public Object apply(
                            CharSequence charSequence,
                            CharSequence charSequence2,
                            CharSequence charSequence3,
                            CharSequence charSequence4,
                            CharSequence charSequence5,
                            CharSequence charSequence6) {

                        // 1 = PPTP, 2 = IPsec; both need the connection fields filled in
                        if (vpnEntity.getVpnEnable() == 1 ||
                                vpnEntity.getVpnEnable() == 2) {
                            // For type 1 or 2, any empty server, user, password, inner IP or inner
                            // mask blocks save; type 2 also needs the IPsec key.
                            if (TextUtils.isEmpty(serverEdit.getText()) ||
                                    TextUtils.isEmpty(userEdit.getText()) ||
                                    TextUtils.isEmpty(passEdit.getText()) ||
                                    TextUtils.isEmpty(innerIpEdit.getText()) ||
                                    TextUtils.isEmpty(innerMaskEdit.getText())) {
                                return false;
                            }
                            if (vpnEntity.getVpnEnable() == 2) {
                                if (TextUtils.isEmpty(ipsecEdit.getText())) {
                                    return false;
                                }
                            }
                            // The mask is validated before the IP, and either failing disables
                            // save; both use NetValidator.
                            if (!NetValidator.isNetmask(innerMaskEdit.getText().toString())) {
                                return false;
                            }
                            if (!NetValidator.isUsableIp(innerIpEdit.getText().toString())) {
                                return false;
                            }
                        }

                        // Reached for type 0, or any type other than 1 and 2, or for type 1 or 2
                        // once every check has passed.
                        return true;
                    }
                })
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object aBoolean) {
                        // apply returns a boxed Boolean typed as Object, so it is unboxed here
                        // before use.
                        boolean saveEnable = (boolean) aBoolean;
                        titleView.setSaveEnable(saveEnable);
                    }
                })
                .isDisposed();
        // Overrides the immediate emission, so save starts disabled until the user edits a field,
        // flips MPPE or picks a type.
        titleView.setSaveEnable(false);
    }

    @Override
    protected void onLoadingFinished() {
        loadingView.show();
        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray dataArray = new JSONArray();
            // Template request with every VPN key set to an empty or zero placeholder, matching
            // the reply keys that Event maps onto VPNEntity.
            JSONObject settingObject = new JSONObject();
            settingObject.put("VpnEnable", 0);
            settingObject.put("VpnServer", "");
            settingObject.put("VpnUser", "");
            settingObject.put("VpnPass", "");
            settingObject.put("IpsecPsk", "");
            settingObject.put("VpnPPTPMppe", 0);
            settingObject.put("VpnInnerNet", "");
            settingObject.put("VpnInnerMask", "");
            dataArray.put(settingObject);
            jsonObject.put("AppId", MeshStorage.getOrCreateUuid(this));
            jsonObject.put("Timeout", 0);
            jsonObject.put("ErrorCode", 0);
            jsonObject.put("Data", dataArray);
            startTimeout("/GetVpnInfo");
            MqttManager.getInstance().publish(
                    "/GetVpnInfo",
                    jsonObject.toString().getBytes(),
                    true);
            // LAN request; its Data carries the LAN object followed by an empty object.
            jsonObject = new JSONObject();
            dataArray = new JSONArray();
            JSONObject lanObject = new JSONObject();
            lanObject.put("LanIp", "");
            lanObject.put("LanMask", "");
            dataArray.put(lanObject);
            dataArray.put(new JSONObject());
            jsonObject.put("AppId", MeshStorage.getOrCreateUuid(this));
            jsonObject.put("Timeout", 0);
            jsonObject.put("ErrorCode", 0);
            jsonObject.put("Data", dataArray);
            MqttManager.getInstance().publish(
                    "/GetLanInfo",
                    jsonObject.toString().getBytes(),
                    true);
            startTimeout("/GetLanInfo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cancels a timer left from an earlier resume, so only one polling task runs.
        if (statusTimer != null) {
            statusTimer.cancel();
            statusTimer = null;
        }
        statusTimer = new Timer();
        // The first run has no delay and then repeats every 2000 ms. run executes on the Timer's
        // own thread, not the main thread, and only builds and publishes a request.
        statusTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                pollStatus();
            }
        }, 0, 2000L);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (statusTimer != null) {
            statusTimer.cancel();
            statusTimer = null;
        }
    }

    /**
     * Publishes a /GetVpnStatus request; the reply is handled in Event, which updates statusText.
     */
    private void pollStatus() {
        // No polling while the VPN is off or a type change has not been saved yet
        if (vpnEntity != null && (vpnEntity.getVpnEnable() == 0 || changePending)) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray dataArray = new JSONArray();
            JSONObject statusObject = new JSONObject();
            statusObject.put("Status", 0);
            dataArray.put(statusObject);
            jsonObject.put("AppId", MeshStorage.getOrCreateUuid(this));
            jsonObject.put("Timeout", 0);
            jsonObject.put("ErrorCode", 0);
            jsonObject.put("Data", dataArray);
            MqttManager.getInstance().publish(
                    "/GetVpnStatus",
                    jsonObject.toString().getBytes(),
                    true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Derives every type-dependent view from vpnEntity: type 0 hides the connection and
     * inner-network groups, MPPE shows only for type 1 and the IPsec key only for type 2. The type
     * label is set for 0, 1 or 2; any other value leaves it unchanged.
     */
    private void refreshVisibility() {
        settingLayout.setVisibility(vpnEntity.getVpnEnable() == 0 ? View.GONE : View.VISIBLE);
        netLayout.setVisibility(vpnEntity.getVpnEnable() == 0 ? View.GONE : View.VISIBLE);
        mppeLayout.setVisibility(vpnEntity.getVpnEnable() == 1 ? View.VISIBLE : View.GONE);
        ipsecLayout.setVisibility(vpnEntity.getVpnEnable() == 2 ? View.VISIBLE : View.GONE);
        if (vpnEntity.getVpnEnable() == 0) {
            wayText.setText(getResources().getString(R.string.fra_app_vpn_type1));
        } else if (vpnEntity.getVpnEnable() == 1) {
            wayText.setText(getResources().getString(R.string.fra_app_vpn_type2));
        } else if (vpnEntity.getVpnEnable() == 2) {
            wayText.setText(getResources().getString(R.string.fra_app_vpn_type3));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage event) {
        // Replies arrive on topics prefixed with this app's UUID, unlike the bare request paths.
        if (event.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetVpnInfo")) {
            pendingRequests.remove("/GetVpnInfo");
            // The loading view is hidden here, before parsing, once both replies have arrived, so
            // a parse error does not keep it shown.
            vpnLoaded = true;
            if (lanInfoLoaded) {
                loadingView.hide();
            }
            try {
                JSONObject jsonObject = new JSONObject(event.getMessage());
                int errorCode = jsonObject.optInt("ErrorCode");
                if (errorCode == 0) {
                    jsonObject = jsonObject.optJSONArray("Data").optJSONObject(0);
                    // Gson maps the keys of Data[0] onto a new VPNEntity, replacing the whole
                    // entity, including any type already picked on this screen.
                    vpnEntity = new Gson().fromJson(jsonObject.toString(), VPNEntity.class);

                    // Visibility is set before the fields are filled, so the layouts match the
                    // loaded type.
                    refreshVisibility();

                    serverEdit.setText(vpnEntity.getVpnServer());
                    userEdit.setText(vpnEntity.getVpnUser());
                    passEdit.setText(vpnEntity.getVpnPass());
                    mppeSwitch.setChecked(vpnEntity.getVpnPPTPMppe() == 1);
                    // Registered only after setChecked, so loading the stored MPPE value does not
                    // fire it; each later reply registers it again.
                    mppeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Re-set the text so the save check runs again
                            CharSequence text = userEdit.getText();
                            userEdit.setText(TextUtils.isEmpty(text) ? "" : text);
                        }
                    });
                    ipsecEdit.setText(vpnEntity.getIpsecPsk());
                    innerIpEdit.setText(vpnEntity.getVpnInnerNet());
                    innerMaskEdit.setText(vpnEntity.getVpnInnerMask());
                } else {
                    loadingView.release();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs even on an error reply or a parse failure, so the save check and save button
            // are set up once any reply arrives.
            updateSaveState();
            titleView.setSaveVisible(View.VISIBLE);
        } else if (event.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetVpnStatus")) {
            try {
                JSONObject jsonObject = new JSONObject(event.getMessage());
                int errorCode = jsonObject.optInt("ErrorCode");
                if (errorCode == 0) {
                    // Unlike the other replies, Data here is a single object, not an array.
                    jsonObject = jsonObject.optJSONObject("Data");
                    int status = jsonObject.optInt("Status");
                    // Status 0, 1 and 2 each get their own text, and 1 uses a different colour
                    // from 0 and 2; any other status leaves the text unchanged.
                    if (status == 0) {
                        statusText.setText(getResources().getString(R.string.fra_app_vpn_status3));
                        statusText.setTextColor(Color.parseColor("#888888"));
                    } else if (status == 1) {
                        statusText.setText(getResources().getString(R.string.fra_app_vpn_status1));
                        statusText.setTextColor(Color.parseColor("#57B47C"));
                    } else if (status == 2) {
                        statusText.setText(getResources().getString(R.string.fra_app_vpn_status2));
                        statusText.setTextColor(Color.parseColor("#888888"));
                    }
                } else {
                    // An error reply shows the same text and colour as status 0.
                    statusText.setText(getResources().getString(R.string.fra_app_vpn_status3));
                    statusText.setTextColor(Color.parseColor("#888888"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (event.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetLanInfo")) {
            pendingRequests.remove("/GetLanInfo");
            // Set before parsing, so an error reply still counts towards hiding the loading view;
            // lanIp and lanMask then stay null.
            lanInfoLoaded = true;
            if (vpnLoaded) {
                loadingView.hide();
            }
            try {
                JSONObject jsonObject = new JSONObject(event.getMessage());
                int errorCode = jsonObject.optInt("ErrorCode");
                if (errorCode == 0) {
                    jsonObject = jsonObject.optJSONArray("Data").optJSONObject(0);
                    lanIp = jsonObject.optString("LanIp");
                    lanMask = jsonObject.optString("LanMask");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.activity_vpn_setting_wayLy) {
            // Opens the type picker with the current type as index; the result comes back to
            // onActivityResult under request code 17.
            Intent intent = new Intent(this, BaseChooseItemActivity.class);
            intent.putExtra("index", vpnEntity.getVpnEnable());
            intent.putExtra("type", 262);
            startActivityForResult(intent, 17);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 17) {
            if (data != null) {
                // -1 when the picker returns no index.
                int index = data.getIntExtra("index", -1);
                // Only a real change sets changePending, which halts polling, and replaces the
                // status text; picking the same type again only refreshes the views below.
                if (index != vpnEntity.getVpnEnable()) {
                    changePending = true;
                    statusText.setText(getResources().getString(R.string.fra_app_vpn_status4));
                    statusText.setTextColor(Color.parseColor("#888888"));
                }
                vpnEntity.setVpnEnable(index);

                refreshVisibility();
                // Re-setting the user text makes textChanges emit, so the save check reruns
                // against the new type. For example, switching from 0 to 1 with empty fields
                // disables save.
                String text = userEdit.getText().toString();
                userEdit.setText(TextUtils.isEmpty(text) ? "" : text);
            }
        }
    }

    private void saveSettings() {
        // Only an enabled VPN is checked. If NetValidator.isInSameSubnet finds the inner network
        // in the LAN's subnet, a one-button dialog is shown and nothing is sent.
        if (vpnEntity.getVpnEnable() != 0) {
            if (NetValidator.isInSameSubnet(
                    lanIp,
                    lanMask,
                    innerIpEdit.getText().toString(),
                    innerMaskEdit.getText().toString())) {
                OperateDialog dialog = new OperateDialog(this);
                dialog.setTitle(getResources().getString(R.string.fra_app_vpn_error));
                dialog.setEnsureVisibility(View.GONE);
                dialog.setCancelText(getResources().getString(R.string.ensure));
                dialog.show();
                return;
            }
        }
        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray dataArray = new JSONArray();
            JSONObject settingObject = new JSONObject();

            // The payload keys depend on the type: type 0 sends only VpnEnable. Type 1 adds
            // VpnPPTPMppe and type 2 adds IpsecPsk, each besides the shared connection and
            // inner-network fields.
            if (vpnEntity.getVpnEnable() == 0) {
                settingObject.put("VpnEnable", 0);
            } else if (vpnEntity.getVpnEnable() == 1) {
                settingObject.put("VpnEnable", 1);
                settingObject.put("VpnServer", serverEdit.getText().toString());
                settingObject.put("VpnUser", userEdit.getText().toString());
                settingObject.put("VpnPass", passEdit.getText().toString());
                settingObject.put("VpnPPTPMppe", mppeSwitch.isChecked() ? 1 : 0);
                settingObject.put("VpnInnerNet", innerIpEdit.getText().toString());
                settingObject.put("VpnInnerMask", innerMaskEdit.getText().toString());
            } else if (vpnEntity.getVpnEnable() == 2) {
                settingObject.put("VpnEnable", 2);
                settingObject.put("VpnServer", serverEdit.getText().toString());
                settingObject.put("VpnUser", userEdit.getText().toString());
                settingObject.put("VpnPass", passEdit.getText().toString());
                settingObject.put("IpsecPsk", ipsecEdit.getText().toString());
                settingObject.put("VpnInnerNet", innerIpEdit.getText().toString());
                settingObject.put("VpnInnerMask", innerMaskEdit.getText().toString());
            }
            dataArray.put(settingObject);
            jsonObject.put("AppId", MeshStorage.getOrCreateUuid(this));
            jsonObject.put("Timeout", 0);
            jsonObject.put("ErrorCode", 0);
            // Seconds since the epoch: milliseconds divided by 1000.
            jsonObject.put("Timestamp", System.currentTimeMillis() / 1000);
            jsonObject.put("Data", dataArray);
            // The status text changes before publishing, so the screen reflects the submit at
            // once; a later status reply replaces it.
            statusText.setText(getResources().getString(R.string.fra_app_vpn_status2));
            statusText.setTextColor(Color.parseColor("#888888"));
            startSubmitWait("/SetVpnInfo");
            MqttManager.getInstance().publish(
                    "/SetVpnInfo",
                    jsonObject.toString().getBytes(),
                    false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSubmitSuccess(String topic) {
        super.onSubmitSuccess(topic);
        // Clearing changePending lets pollStatus resume once the type change has been saved.
        if ("/SetVpnInfo".equals(topic)) {
            changePending = false;
        }
    }
}
