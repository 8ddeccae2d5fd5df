/*
 * Shows and edits the guest Wi-Fi settings over MQTT. onLoadingFinished publishes /GetGuestInfo,
 * /GetWirelessInfoList and /GetSmartConn, and the MqttMessage handler marks each reply, hiding the
 * loading view once all three have come in. The guest reply fills the form and binds save
 * validation, while the other two supply SSIDs that the guest SSID may not reuse. Saving publishes
 * /SetGuestInfo and then relies on ActivityHandler timers and Stub events to decide when to report
 * success. The encryption chooser round-trips through BaseChooseItemActivity with request code 17.
 */
package com.belvevex.network.activity.apps;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function3;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jakewharton.rxbinding2.widget.RxTextView;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.activity.BaseChooseItemActivity;
import com.belvevex.network.event.Stub;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.util.NetValidator;
import com.belvevex.network.util.ToastUtils;
import com.belvevex.network.view.IOSSwitchButton;
import com.belvevex.network.view.LastInputEditText;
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

public class VisitorActivity extends BaseActivity implements View.OnClickListener {

    IOSSwitchButton wirelessSwitch;

    View contentLayout;
    LastInputEditText ssidEdit;
    TextView encryptTypeText;
    View passwordLayout;
    LastInputEditText passwordEdit;

    EditText vlanEdit;
    /**
     * onClick shows one of these two icons and hides the other, depending on passwordVisible.
     */
    ImageView passImg, passImgAlt;

    boolean passwordVisible;
    /**
     * Encryption way as sent to the device: 0 means no password, and 2 and 3 have labels in
     * refreshEncryption; onActivityResult converts chooser indexes into this value.
     */
    private int encryptWay;

    /**
     * Set when /SetGuestInfo is published and cleared by the first Stub event that finds a live
     * connection, or by message 2.
     */
    private boolean submitting = false;

    /**
     * Drives the 25-second re-check and the 45-second fallback after a save; its queue is cleared
     * in onDestroy.
     */
    private ActivityHandler activityHandler;

    /**
     * There is one flag per initial request; the loading view hides when the third reply sets its
     * flag, whatever order the replies come in.
     */
    private boolean guestInfoLoaded, wirelessListLoaded, smartConnLoaded;
    /**
     * Prevents binding the validation stream twice, since every /GetGuestInfo reply calls
     * setupSaveValidation.
     */
    private boolean saveValidationBound;
    /**
     * SSIDs of wireless entries reported with Create == 1; the guest SSID may not match any of
     * them.
     */
    private ArrayList<String> existingSsids = new ArrayList<>();
    /**
     * SSID from /GetSmartConn; it stays empty until that reply arrives, and an empty guest SSID is
     * rejected by an earlier check anyway.
     */
    private String currentSmartSsid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.activityHandler = new ActivityHandler(this);

        titleView = findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.app_tag1_s4));

        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });
        titleView.setOnTextClickedListener(new TitleView.OnSaveClickListener() {
            @Override
            public void onSaveClicked() {
                submitGuestSettings();
            }
        });

        loadingView = findViewById(R.id.loading);

        wirelessSwitch = findViewById(R.id.activity_visitor_switch);

        contentLayout = findViewById(R.id.activity_visitor_Layout);

        ssidEdit = findViewById(R.id.activity_visitor_ssidEv);
        encryptTypeText = findViewById(R.id.activity_visitor_wayTv);
        passwordLayout = findViewById(R.id.activity_visitor_passView);
        passwordEdit = findViewById(R.id.activity_visitor_passEv);

        passImg = findViewById(R.id.activity_visitor_passImg);
        passImgAlt = findViewById(R.id.activity_visitor_passImg1);

        vlanEdit = findViewById(R.id.activity_visitor_vlan);

        wirelessSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                contentLayout.setVisibility(b ? View.VISIBLE : View.GONE);

                // Setting the password to its own text fires its text-change stream, so save
                // validation re-runs with the new switch state, which is not one of the combined
                // streams.
                CharSequence password = passwordEdit.getText();
                passwordEdit.setText(TextUtils.isEmpty(password) ? "" : password);
            }
        });

        findViewById(R.id.activity_visitor_wayLy).setOnClickListener(this);

        findViewById(R.id.activity_visitor_passLy).setOnClickListener(this);

        onLoadingFinished();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (activityHandler != null) {
            // Drops pending messages 1 and 2, so no Stub post, toast or dismissLoading runs after
            // the screen is gone.
            activityHandler.removeCallbacksAndMessages(null);
        }
    }

    private void setupSaveValidation() {
        // On a repeat call the existing subscription keeps working; only Save is switched off
        // until the next edit.
        if (saveValidationBound) {
            titleView.setSaveEnable(false);
            return;
        }
        saveValidationBound = true;

        Observable<Boolean> combineLatest = Observable.combineLatest(RxTextView.textChanges(ssidEdit), RxTextView.textChanges(passwordEdit), RxTextView.textChanges(vlanEdit), new Function3<CharSequence, CharSequence, CharSequence, Boolean>() {
            // Reads the widgets and fields directly, and the three passed values only trigger the
            // check, so existingSsids and currentSmartSsid that arrive later take effect from the
            // next edit.
            public Boolean checkInputs(CharSequence charSequence, CharSequence charSequence2, CharSequence charSequence3) {
                boolean b;
                // With the switch off, any input is valid, because submitGuestSettings then sends
                // only Enable = 0. With it on, an SSID such as "Guest" that is neither in
                // existingSsids nor equal to currentSmartSsid passes with encryptWay 0 whatever
                // the password is; with encryptWay 2 the password must also pass
                // NetValidator.isLongEnough.
                if (wirelessSwitch.isChecked()) {
                    if (TextUtils.isEmpty(ssidEdit.getText())) {
                        b = false;
                    } else if (existingSsids.contains(ssidEdit.getText().toString())) {
                        b = false;
                    } else if (ssidEdit.getText().toString().equals(currentSmartSsid)) {
                        b = false;
                    } else {
                        if (encryptWay == 0 || NetValidator.isLongEnough(passwordEdit.getText().toString())) {
                            b = true;
                        } else {
                            b = false;
                        }
                    }
                } else {
                    b = true;
                }
                return b;
            }

            @Override
            public Boolean apply(CharSequence t1, CharSequence t2, CharSequence t3) {
                return checkInputs(t1, t2, t3);
            }
        });
        combineLatest.subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object aBoolean) {
                boolean enable = (boolean) aBoolean;
                titleView.setSaveEnable(enable);
            }
        }).isDisposed();

        // textChanges emits the current text on subscribe, so this final false overrides that
        // first result until a field changes.
        titleView.setSaveEnable(false);
    }

    @Override
    protected void onLoadingFinished() {
        try {
            loadingView.show();
            // Each request carries zeroed Data shaped like the expected reply, plus AppId, which
            // is also the prefix of the reply topics matched in Event(MqttMessage).
            JSONObject object0 = new JSONObject();
            JSONArray jsonArray = new JSONArray();

            JSONObject object = new JSONObject();
            object.put("Enable", 0);
            object.put("Ssid", "");
            object.put("EncryptionWay", 0);
            object.put("Password", "");
            object.put("VlanEnable", 0);
            object.put("Vlanid", 0);
            jsonArray.put(object);

            object0.put("AppId", MeshStorage.getOrCreateUuid(this));
            object0.put("Timeout", 0);
            object0.put("ErrorCode", 0);
            object0.put("Data", jsonArray);
            startTimeout("/GetGuestInfo");
            MqttManager.getInstance().publish("/GetGuestInfo", object0.toString().getBytes(), true);

            JSONObject object1 = new JSONObject();
            JSONArray array1 = new JSONArray();

            JSONObject object2 = new JSONObject();
            object2.put("Ssid", "");
            object2.put("Encrypt", 0);
            object2.put("Password", "");
            object2.put("Vlanid", 0);
            object2.put("VlanEnable", 0);
            object2.put("SsidIsolate", 0);
            object2.put("StaIsolate", 0);
            object2.put("Index", 0);
            object2.put("Create", 0);
            array1.put(object2);

            object1.put("AppId", MeshStorage.getOrCreateUuid(this));
            object1.put("Timeout", 0);
            object1.put("ErrorCode", 0);
            object1.put("Data", array1);
            MqttManager.getInstance().publish("/GetWirelessInfoList", object1.toString().getBytes(), true);
            startTimeout("/GetWirelessInfoList");

            JSONObject object3 = new JSONObject();
            JSONObject dataObject = new JSONObject();
            dataObject.put("Enable",0);
            dataObject.put("SSID","");
            dataObject.put("EncryptionWay",0);
            dataObject.put("Password","");
            object3.put("AppId", MeshStorage.getOrCreateUuid(this));
            object3.put("Timeout", 0);
            object3.put("ErrorCode", 0);
            object3.put("Data", dataObject);
            startTimeout("/GetSmartConn");
            MqttManager.getInstance().publish("/GetSmartConn", object3.toString().getBytes(), true);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void submitGuestSettings() {
        try {
            // Save is switched off before publishing to stop repeat taps; it comes back only
            // through the validation stream on the next edit.
            titleView.setSaveEnable(false);
            JSONObject object0 = new JSONObject();
            JSONArray array0 = new JSONArray();

            JSONObject object = new JSONObject();
            object.put("Enable", wirelessSwitch.isChecked() ? 1 : 0);
            if (wirelessSwitch.isChecked()) {
                object.put("Ssid", ssidEdit.getText().toString());
                object.put("EncryptionWay", encryptWay);
                // The password is sent only for a non-zero encryption way, and with the switch off
                // only Enable = 0 goes out.
                if (encryptWay > 0) {
                    object.put("Password", passwordEdit.getText().toString());
                }
            }
            array0.put(object);

            object0.put("AppId", MeshStorage.getOrCreateUuid(this));
            object0.put("Timeout", 0);
            object0.put("ErrorCode", 0);
            // Timestamp is in whole seconds; for example, 12345 ms becomes 12.
            object0.put("Timestamp", System.currentTimeMillis() / 1000);
            object0.put("Data", array0);

            // connectionDialogEnabled is turned off while waiting and turned back on by whichever
            // of Event(Stub) or message 2 ends the wait.
            submitting = true;

            connectionDialogEnabled = false;
            showLoadingWithTitle(getResources().getString(R.string.act_lan_setting_hint));
            MqttManager.getInstance().publish("/SetGuestInfo", object0.toString().getBytes(), false);

            // 1: re-check the connection, 2: give up waiting and finish anyway
            activityHandler.sendEmptyMessageDelayed(1, 25000);
            activityHandler.sendEmptyMessageDelayed(2, 45000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(Stub e) {
        if (submitting && MqttManager.getInstance().isAnyConnected()) {
            connectionDialogEnabled = true;
            submitting = false;
            activityHandler.removeMessages(2);

            ToastUtils.showToast(this, getResources().getString(R.string.submit_success));
            dismissLoading();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage msg) {
        // Each reply removes its pending request and sets its flag; for example, if the list and
        // smart-connection replies arrive first, the guest reply is the one that hides the loading
        // view.
        if (msg.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetGuestInfo")) {
            pendingRequests.remove("/GetGuestInfo");

            this.guestInfoLoaded = true;
            if (this.wirelessListLoaded && this.smartConnLoaded) {
                loadingView.hide();
            }
            try {
                JSONObject object = new JSONObject(msg.getMessage());
                if (object.optInt("ErrorCode") == 0) {
                    JSONArray jsonArray = object.optJSONArray("Data");
                    // Only the first element of Data is read.
                    object = jsonArray.optJSONObject(0);

                    wirelessSwitch.setChecked(object.optInt("Enable") == 1);
                    ssidEdit.setText(object.optString("Ssid"));
                    encryptWay = object.optInt("EncryptionWay");
                    refreshEncryption();

                    passwordEdit.setText(object.optString("Password"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs after any reply on this topic, even one with a non-zero ErrorCode or unparsable
            // JSON, so Save appears even when the form stays unfilled.
            setupSaveValidation();
            titleView.setSaveVisible(View.VISIBLE);
        } else if (msg.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetWirelessInfoList")) {
            pendingRequests.remove("/GetWirelessInfoList");

            this.wirelessListLoaded = true;
            if (this.guestInfoLoaded && this.smartConnLoaded) {
                loadingView.hide();
            }

            try {
                JSONObject object = new JSONObject(msg.getMessage());
                if (object.optInt("ErrorCode") == 0) {
                    JSONArray jsonArray = object.optJSONArray("Data");
                    // The list is cleared only on a successful reply, so a failed reply keeps the
                    // previous entries.
                    existingSsids.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        object = jsonArray.optJSONObject(i);
                        if (object.optInt("Create") == 1) {
                            String ssid0 = object.optString("Ssid");
                            existingSsids.add(ssid0);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if(msg.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetSmartConn")) {
            pendingRequests.remove("/GetSmartConn");

            this.smartConnLoaded = true;
            if (this.guestInfoLoaded && this.wirelessListLoaded) {
                loadingView.hide();
            }
            try {
                JSONObject object = new JSONObject(msg.getMessage());
                if(object.optInt("ErrorCode") == 0) {
                    JSONObject jsonObject = object.optJSONObject("Data");
                    // Data is an object here, not an array as in the other two replies.
                    this.currentSmartSsid = jsonObject.optString("SSID");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void refreshEncryption() {
        // Ways other than 0, 2 and 3 leave the label as it was, while any way above 0 still shows
        // the password row.
        if (encryptWay == 0) {
            encryptTypeText.setText(getResources().getString(R.string.fra_app_wireless_choose0));
        } else if (encryptWay == 2) {
            encryptTypeText.setText(getResources().getString(R.string.fra_app_wireless_choose2));
        } else if (encryptWay == 3) {
            encryptTypeText.setText(getResources().getString(R.string.fra_app_wireless_choose3));
        }
        passwordLayout.setVisibility(encryptWay > 0 ? View.VISIBLE : View.GONE);

        // This is the same self-assignment as in the switch listener; it re-runs save validation,
        // which depends on encryptWay.
        CharSequence password = passwordEdit.getText();
        passwordEdit.setText(TextUtils.isEmpty(password) ? "" : password);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.activity_visitor_wayLy) {
            Intent intent = new Intent(VisitorActivity.this, BaseChooseItemActivity.class);
            // The chooser receives the current encryptWay as "index", and the "index" it returns
            // is converted back in onActivityResult.
            intent.putExtra("type", 0x114);
            intent.putExtra("index", encryptWay);
            startActivityForResult(intent, 17);

        } else if (v.getId() == R.id.activity_visitor_passLy) {
            passwordVisible = !passwordVisible;

            passImg.setVisibility(passwordVisible ? View.GONE : View.VISIBLE);
            passImgAlt.setVisibility(passwordVisible ? View.VISIBLE : View.GONE);

            passwordEdit.setDazooEllipsize(passwordVisible);
            passImg.requestFocus();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 17 && data != null) {
            // -1 marks a result without a choice and keeps the current way; otherwise index 0
            // stays 0 and hides the password row, and index 2 becomes 3.
            int index = data.getIntExtra("index", -1);
            if (index != -1) {
                // Chooser index 1 maps to encryption way 2, index 2 to way 3
                encryptWay = index > 0 ? index + 1 : index;
                refreshEncryption();
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_visitor;
    }

    static class ActivityHandler extends Handler {
        /**
         * A soft reference lets the activity be collected while messages are still queued;
         * handleMessage then does nothing.
         */
        SoftReference<VisitorActivity> activityRef;

        ActivityHandler(VisitorActivity activity) {
            this.activityRef = new SoftReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final VisitorActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (msg.what == 1) {
                // Message 1 only posts a Stub and leaves the connection check to Event(Stub).
                EventBus.getDefault().post(new Stub());
            } else if (msg.what == 2) {
                // Message 2 ends the wait without checking the connection and shows the same
                // success toast as Event(Stub).
                activity.submitting = false;
                activity.connectionDialogEnabled = true;
                ToastUtils.showToast(activity, activity.getResources().getString(R.string.submit_success));
                activity.dismissLoading();
            }
        }
    }
}
