/*
 * Loads and edits a router setting over MQTT using JSON messages; when the setting is on, it
 * carries an SSID, an encryption way and a password. onLoadingFinished publishes three requests:
 * guest info, the wireless list and the setting itself. Event(MqttMessage) fills the form from the
 * setting reply and collects the guest SSID and the created SSIDs that the save check rejects, and
 * it hides the spinner once all three replies have arrived. Saving runs through confirmAndSave, an
 * optional confirmation dialog, and then submitSettings, which publishes the new values. A handler
 * then drives a 25-second reconnect check and a 45-second fallback that ends the wait.
 */
package com.belvevex.network.activity.apps;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function3;
import com.jakewharton.rxbinding2.widget.RxTextView;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.activity.BaseChooseItemActivity;
import com.belvevex.network.dialog.OperateDialog;
import com.belvevex.network.event.Stub;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.util.NetValidator;
import com.belvevex.network.util.ToastUtils;
import com.belvevex.network.view.IOSSwitchButton;
import com.belvevex.network.view.LastInputEditText;
import com.belvevex.network.view.LoadingView;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Intelligent Device access
 */
public class IntelligentDeviceActivity extends BaseActivity {

    private IOSSwitchButton wirelessSwitch;
    private View ssidLayout,encryptionLayout,passwordLayout;
    private LastInputEditText ssidEdit,passwordEdit;
    private TextView encodeText;
    private boolean passwordVisible;
    private View passHideImg,passShowImg;
    /**
     * Encryption code sent to and read back from the router; refreshEncryptionView labels 0, 2 and
     * 3, and only 0 makes the password row and password rules unnecessary.
     */
    private int encryptionWay;
    /**
     * Set by submitSettings and cleared by whichever of Event(Stub) or message 2 ends the wait;
     * Event(Stub) does nothing while it is false.
     */
    private boolean submitting = false;
    /**
     * onLoadingFinished clears these three flags and each reply sets its own; the reply that finds
     * the other two already set hides the loading view.
     */
    private boolean guestInfoLoaded;
    private boolean wirelessListLoaded;
    private boolean smartConnLoaded;
    /**
     * Set once the combineLatest check is subscribed, so later calls to updateSaveButton do not
     * subscribe a second time.
     */
    private boolean saveButtonBound;
    private OperateDialog tipDialog;
    /**
     * SSIDs of wireless list entries whose Create is 1, rebuilt on each successful list reply; the
     * save check rejects a new SSID found here.
     */
    private ArrayList<String> existingSsids = new ArrayList<>();
    /**
     * Guest network SSID from the last successful GetGuestInfo reply; stays empty until one
     * arrives.
     */
    private String guestSsid = "";
    /**
     * Schedules the post-submit messages 1 and 2; onDestroy removes any that are still pending.
     */
    private WeakHandler handler2;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_intellgent_device;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.handler2 = new WeakHandler(this);

        // Views must be bound before onLoadingFinished, which calls loadingView.show().
        initViews();
        onLoadingFinished();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (tipDialog != null && tipDialog.isShowing()) {
            tipDialog.dismiss();
        }

        // Clears pending messages 1 and 2 so neither fires against a finished screen.
        if (this.handler2 != null) {
            this.handler2.removeCallbacksAndMessages(null);
        }
    }

    private void initViews() {
        titleView = (TitleView) findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.app_tag4_s4));
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });
        titleView.setOnTextClickedListener(new TitleView.OnSaveClickListener() {
            @Override
            public void onSaveClicked() {
                confirmAndSave();
            }
        });

        wirelessSwitch = (IOSSwitchButton) findViewById(R.id.activity_intellgent_switch);
        wirelessSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Off hides the SSID and encryption rows; on shows them, and the password row also
                // needs a non-zero encryptionWay, the same rule refreshEncryptionView applies.
                ssidLayout.setVisibility(b ? View.VISIBLE:View.GONE);
                encryptionLayout.setVisibility(b ? View.VISIBLE:View.GONE);
                if (b) {
                    passwordLayout.setVisibility(encryptionWay != 0 ? View.VISIBLE : View.GONE);
                } else {
                    passwordLayout.setVisibility(View.GONE);
                }

                // Re-setting the SSID text fires a text change, so the save check, which reads the
                // switch but does not observe it, is recomputed for the new switch state.
                CharSequence ssid = ssidEdit.getText();
                ssidEdit.setText(TextUtils.isEmpty(ssid) ? "" : ssid);
            }
        });

        loadingView = (LoadingView) findViewById(R.id.loading);

        ssidLayout = findViewById(R.id.activity_intellgent_ssidLy);
        encryptionLayout = findViewById(R.id.activity_intellgent_wayLy);
        passwordLayout = findViewById(R.id.activity_intellgent_passLy);
        ssidEdit = (LastInputEditText) findViewById(R.id.activity_intellgent_ssid);
        encodeText = (TextView) findViewById(R.id.activity_intellgent_encode);
        passwordEdit = (LastInputEditText) findViewById(R.id.activity_intellgent_pass);
        passHideImg = findViewById(R.id.activity_intellgent_passImg);
        passShowImg = findViewById(R.id.activity_intellgent_passImg1);

        encryptionLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Opens the shared chooser with the current encryptionWay as its "index" extra;
                // the choice returns under request code 17 in onActivityResult.
                Intent intent = new Intent(IntelligentDeviceActivity.this,BaseChooseItemActivity.class);
                intent.putExtra("type",278);
                intent.putExtra("index",encryptionWay);
                startActivityForResult(intent,17);
            }
        });


        findViewById(R.id.activity_intellgent_passImgLy).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Swaps the two eye icons and tells the password field whether to show its text;
                // focus is then requested on the hide icon.
                passwordVisible = !passwordVisible;
                passHideImg.setVisibility(passwordVisible ? View.GONE : View.VISIBLE);
                passShowImg.setVisibility(passwordVisible ? View.VISIBLE : View.GONE);

                passwordEdit.setDazooEllipsize(passwordVisible);
                passHideImg.requestFocus();
            }
        });
    }

    /**
     * Moves both cursors to the end of the loaded text, then builds the save-button check from
     * the three fields (on the first call only).
     */
    private void updateSaveButton() {
        // Moving the cursor to the end lets editing continue after text that a reply has just set.
        if (!TextUtils.isEmpty(ssidEdit.getText())) {
            ssidEdit.setSelection(ssidEdit.getText().length());
        }

        if (!TextUtils.isEmpty(passwordEdit.getText())) {
            passwordEdit.setSelection(passwordEdit.getText().length());
        }

        // On a repeat call, such as a second GetSmartConn reply, the existing subscription is kept
        // and save is only disabled until the next text change.
        if (saveButtonBound) {
            titleView.setSaveEnable(false);
            return;
        }
        saveButtonBound = true;
        // combineLatest emits once all three sources have emitted. The RxBinding text-change
        // streams emit their current text on subscription, so a result arrives at once and again
        // on every later change to the SSID, the password or the encryption label.
        Observable.combineLatest(RxTextView.textChanges(ssidEdit), RxTextView.textChanges(passwordEdit), RxTextView.textChanges(encodeText),
                new Function3() {

                    @Override
                    public Object apply(Object t1, Object t2, Object t3) {
                        // The emitted values are cast but not used; each rule reads the views and
                        // fields directly, so it sees existingSsids, guestSsid and encryptionWay
                        // as they stand at that moment.
                        CharSequence ssid = (CharSequence) t1;
                        CharSequence password = (CharSequence) t2;
                        CharSequence en = (CharSequence) t3;

                        // With the feature off, every input is accepted, since saving then only
                        // turns it off. For example, with encryption on and an SSID equal to
                        // guestSsid, the result is false and save stays disabled.
                        if (wirelessSwitch.isChecked()) {
                            // the SSID should not be empty
                            if (TextUtils.isEmpty(ssidEdit.getText())) {
                                return false;
                            }

                            // the SSID should not be the same with other existing SSID
                            if (existingSsids.contains(ssidEdit.getText().toString())) {
                                return false;
                            }

                            // the SSID should not be the same with the guest SSID
                            if (ssidEdit.getText().toString().equals(guestSsid)) {
                                return false;
                            }

                            if (encryptionWay != 0) {
                                // the password should not be empty
                                if (TextUtils.isEmpty(passwordEdit.getText())) {
                                    return false;
                                }

                                // the password must pass the validator
                                if (!NetValidator.isLongEnough(passwordEdit.getText().toString())) {
                                    return false;
                                }
                            }

                        }

                        return true;
                    }
                }).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                // The Function3 above returns only true or false, so this cast holds.
                boolean enabled = (boolean) o;
                titleView.setSaveEnable(enabled);
            }
        }).isDisposed();

        // disable save by default
        titleView.setSaveEnable(false);
    }

    @Override
    protected void onLoadingFinished() {
        // Flags are reset first so the spinner hides only after all three new replies have
        // arrived.
        guestInfoLoaded = false;
        wirelessListLoaded = false;
        smartConnLoaded = false;
        loadingView.show();

        try {
            // Each request sends a template of the reply's Data shape with empty values, plus this
            // app's UUID as AppId; the same UUID prefixes the reply topics matched in
            // Event(MqttMessage).
            JSONObject guestInfo = new JSONObject();
            JSONArray array = new JSONArray();
            JSONObject data = new JSONObject();
            data.put("Enable", 0);
            data.put("Ssid", "");
            data.put("EncryptionWay", 0);
            data.put("Password", "");
            data.put("VlanEnable", 0);
            data.put("Vlanid", 0);
            array.put(data);
            guestInfo.put("AppId", MeshStorage.getOrCreateUuid(this));
            guestInfo.put("Timeout", 0);
            guestInfo.put("ErrorCode", 0);
            guestInfo.put("Data", array);
            // Each reply handler later removes its path from pendingRequests.
            startTimeout("/GetGuestInfo");
            MqttManager.getInstance().publish("/GetGuestInfo", guestInfo.toString().getBytes(), true);

            // The wireless list reply is read back for each entry's Ssid and Create.
            JSONObject wirelessInfoList = new JSONObject();
            JSONArray array2 = new JSONArray();
            JSONObject data2 = new JSONObject();
            data2.put("Ssid", "");
            data2.put("Encrypt", 0);
            data2.put("Password", "");
            data2.put("Vlanid", 0);
            data2.put("VlanEnable", 0);
            data2.put("SsidIsolate", 0);
            data2.put("StaIsolate", 0);
            data2.put("Index", 0);
            data2.put("Create", 0);
            array2.put(data2);
            wirelessInfoList.put("AppId", MeshStorage.getOrCreateUuid(this));
            wirelessInfoList.put("Timeout", 0);
            wirelessInfoList.put("ErrorCode", 0);
            wirelessInfoList.put("Data", array2);
            MqttManager.getInstance().publish("/GetWirelessInfoList", wirelessInfoList.toString().getBytes(), true);
            startTimeout("/GetWirelessInfoList");

            // Here Data is a single object, not an array, matching the shape read from the
            // GetSmartConn reply.
            JSONObject smartConn = new JSONObject();
            JSONObject smartConnData = new JSONObject();
            smartConnData.put("Enable", 0);
            smartConnData.put("SSID", "");
            smartConnData.put("EncryptionWay", 0);
            smartConnData.put("Password", "");
            smartConn.put("AppId", MeshStorage.getOrCreateUuid(this));
            smartConn.put("Timeout", 0);
            smartConn.put("ErrorCode", 0);
            smartConn.put("Data", smartConnData);
            startTimeout("/GetSmartConn");
            MqttManager.getInstance().publish("/GetSmartConn", smartConn.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the encryption label from encryptionWay; any other value leaves the label unchanged.
     * Changing the label also re-runs the save check, because encodeText is one of its sources.
     */
    private void refreshEncryptionView() {
        if (encryptionWay == 0) {
            encodeText.setText(getResources().getString(R.string.fra_app_wireless_choose0));
        } else if (encryptionWay == 2) {
            encodeText.setText(getResources().getString(R.string.fra_app_wireless_choose2));
        } else if (encryptionWay == 3) {
            encodeText.setText(getResources().getString(R.string.fra_app_wireless_choose3));
        }

        if (wirelessSwitch.isChecked()) {
            passwordLayout.setVisibility(encryptionWay != 0 ? View.VISIBLE : View.GONE);
        } else {
            passwordLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the SetSmartConn request from the form and starts waiting for the MQTT link to
     * return.
     */
    private void submitSettings() {
        try {
            titleView.setSaveEnable(false);

            JSONObject smartConn = new JSONObject();
            JSONObject smartConnData = new JSONObject();
            // When the feature is off, Data holds only Enable 0. SSID and encryption are added
            // only when it is on, and the password only when encryptionWay is non-zero.
            smartConnData.put("Enable", wirelessSwitch.isChecked() ? 1 : 0);
            if (wirelessSwitch.isChecked()) {
                smartConnData.put("SSID", ssidEdit.getText().toString());
                smartConnData.put("EncryptionWay", encryptionWay);
                if (encryptionWay != 0) {
                    smartConnData.put("Password", passwordEdit.getText().toString());
                }
            }

            smartConn.put("AppId", MeshStorage.getOrCreateUuid(this));
            smartConn.put("Timeout", 0);
            smartConn.put("ErrorCode", 0);
            // Timestamp is in whole seconds.
            smartConn.put("Timestamp", System.currentTimeMillis() / 1000);
            smartConn.put("Data", smartConnData);

            // submitting arms Event(Stub); connectionDialogEnabled is cleared for the wait and set
            // back by whichever path ends it.
            submitting = true;
            connectionDialogEnabled = false;
            showLoadingWithTitle(getResources().getString(R.string.act_lan_setting_hint));
            MqttManager.getInstance().publish("/SetSmartConn", smartConn.toString().getBytes(), false);
            // Message 1 is sent only once, so the link is checked a single time at 25 s; if it is
            // down then, message 2 ends the wait at 45 s.
            this.handler2.sendEmptyMessageDelayed(1, 1000 * 25);// check whether MQTT is connected again
            this.handler2.sendEmptyMessageDelayed(2, 1000 * 45);// stop waiting and report success
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 检测App-MQTT是否重连上路由器
     * @param event posted by the handler after a submit
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(Stub event) {
        // if submitting && connected
        if (submitting && MqttManager.getInstance().isAnyConnected()) {
            // Removing message 2 stops the fallback from reporting success a second time.
            connectionDialogEnabled = true;
            submitting = false;
            this.handler2.removeMessages(2);
            ToastUtils.showToast(this, getResources().getString(R.string.submit_success));
            dismissLoading();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage msg) {
        // Reply topics are the request path prefixed with this app's UUID.
        if (msg.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetSmartConn")) {
            // Removing the path from pendingRequests marks this request as answered.
            pendingRequests.remove("/GetSmartConn");

            smartConnLoaded = true;
            if (guestInfoLoaded && wirelessListLoaded) {
                loadingView.hide();
            }

            JSONObject json;
            try {
                json = new JSONObject(msg.getMessage());
                if (json.optInt("ErrorCode") == 0) {
                    JSONObject object = json.optJSONObject("Data");
                    // setChecked fires the switch listener before encryptionWay is updated below,
                    // so refreshEncryptionView afterwards sets the password row from the new
                    // value. Missing fields fall back to 0 or an empty string.
                    wirelessSwitch.setChecked(object.optInt("Enable") == 1);
                    ssidEdit.setText(object.optString("SSID"));
                    encryptionWay = object.optInt("EncryptionWay");
                    passwordEdit.setText(object.optString("Password"));

                    refreshEncryptionView();
                } else {
                    // On a non-zero ErrorCode the form keeps its current values.
                    loadingView.release();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // This runs for error replies too, so the save button is shown and bound in either
            // case.
            updateSaveButton();
            titleView.setSaveVisible(View.VISIBLE);
        } else if (msg.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetGuestInfo")) {
            pendingRequests.remove("/GetGuestInfo");

            guestInfoLoaded = true;
            if (smartConnLoaded && wirelessListLoaded) {
                loadingView.hide();
            }

            JSONObject json;
            try {
                json = new JSONObject(msg.getMessage());
                if (json.optInt("ErrorCode") == 0) {
                    JSONArray array = json.optJSONArray("Data");
                    JSONObject object = array.optJSONObject(0);
                    // Only the first guest entry is read.
                    guestSsid = object.optString("Ssid");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (msg.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetWirelessInfoList")) {
            pendingRequests.remove("/GetWirelessInfoList");

            wirelessListLoaded = true;
            if (guestInfoLoaded && smartConnLoaded) {
                loadingView.hide();
            }

            JSONObject json;
            try {
                json = new JSONObject(msg.getMessage());
                if (json.optInt("ErrorCode") == 0) {
                    JSONArray array = json.optJSONArray("Data");

                    // The list is replaced, not merged.
                    existingSsids.clear();

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.optJSONObject(i);
                        // Only entries with Create equal to 1 count. For example, Data [{Ssid A,
                        // Create 1}, {Ssid B, Create 0}] leaves existingSsids as [A].
                        boolean create = (object.optInt("Create") == 1);
                        if (create) {
                            String ssid = object.optString("Ssid");
                            existingSsids.add(ssid);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 17 && data != null) {
            // A missing extra gives -1 and leaves the current choice unchanged.
            int index = data.getIntExtra("index", -1);
            if (index == -1) {
                return;
            }
            // Chooser positions map to encryption codes by skipping 1: position 0 gives 0, 1 gives
            // 2, and 2 gives 3, matching the labels in refreshEncryptionView.
            encryptionWay = (index > 0 ? index + 1 : index);
            refreshEncryptionView();
        }
    }

    private void confirmAndSave() {
        // Only the enabled case asks for confirmation; turning the feature off submits at once.
        if (wirelessSwitch.isChecked()) {
            if (tipDialog == null) {
                tipDialog = new OperateDialog(this);
            }
            // The dialog title shows the SSID about to be saved.
            String tip1 = String.format(getResources().getString(R.string.act_intellgent_device_tip1), ssidEdit.getText().toString());
            tipDialog.setTitle(tip1);
            // The ensure button is hidden and the cancel button carries the ensure label, so
            // confirming arrives as ensure == false, which is what triggers submitSettings.
            tipDialog.setEnsureVisibility(View.GONE);
            tipDialog.setCancelText(getResources().getString(R.string.ensure));
            tipDialog.setOperateListener(new OperateDialog.OnOperateListener() {

                @Override
                public void onOperateClicked(boolean ensure) {
                    if (!ensure) {
                        submitSettings();
                    }
                }
            });
            if (tipDialog != null && !tipDialog.isShowing()) {
                tipDialog.show();
            }
        } else {
            submitSettings();
        }
    }

    /**
     * Handles the two post-submit messages on the looper of the thread that created it. It holds
     * the activity through a SoftReference and drops a message once get() returns null.
     */
    static class WeakHandler extends Handler {
        SoftReference<IntelligentDeviceActivity> activityRef;

        WeakHandler(IntelligentDeviceActivity activity) {
            this.activityRef = new SoftReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            IntelligentDeviceActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }
            if (msg.what == 1) {
                // Posts a Stub rather than checking here; Event(Stub) then runs the connection
                // check on the main thread.
                EventBus.getDefault().post(new Stub());
            } else if (msg.what == 2) {
                // Reports success without checking the link, once 45 s pass without Event(Stub)
                // having removed this message.
                activity.submitting = false;
                activity.connectionDialogEnabled = true;
                ToastUtils.showToast(activity, activity.getResources().getString(R.string.submit_success));
                activity.dismissLoading();
            }
        }
    }

}
