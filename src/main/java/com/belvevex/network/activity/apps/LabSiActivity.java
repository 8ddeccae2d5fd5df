/*
 * Shows and edits the router's advanced wireless settings over MQTT, and links to related settings
 * pages. onCreate binds the views, then onLoadingFinished publishes a request to
 * /GetAdvancedWireless. The reply arrives through the EventBus handler Event, which fills three
 * switches and three number fields and binds save-button validation once. Pressing save sends the
 * current values to /SetAdvancedWireless. Toggling a switch rewrites the first field's text so the
 * validation runs again.
 */
package com.belvevex.network.activity.apps;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function3;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.jakewharton.rxbinding2.widget.RxTextView;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.view.IOSSwitchButton;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 高级设定
 */
public class LabSiActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Broadcast and multicast numbers; each must be 0 to 1000 before save is enabled.
     */
    private EditText staRxBroadcastEdit, apTxBroadcastEdit, multicastEdit;
    /**
     * Disable2G maps to checked when 1, while Priority5G and MultiToUnicaEnable map to checked
     * when 0; saveSettings applies the same mapping in reverse.
     */
    private IOSSwitchButton disable2GSwitch, priority5GSwitch, multiToUnicastSwitch;

    /**
     * Set on the first reply so that the text-change subscription is created only once, however
     * many replies arrive.
     */
    private boolean saveStateBound;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_lab_si;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
        onLoadingFinished();
    }

    private void initViews() {
        titleView = findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.activity_lab_si_title));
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
        staRxBroadcastEdit = findViewById(R.id.activity_lab_si_staEv);
        apTxBroadcastEdit = findViewById(R.id.activity_lab_si_apEv);
        multicastEdit = findViewById(R.id.activity_lab_si_unEv);
        disable2GSwitch = findViewById(R.id.activity_lab_si_closeSwitch);
        priority5GSwitch = findViewById(R.id.activity_lab_si_firstSwitch);
        multiToUnicastSwitch = findViewById(R.id.activity_lab_si_changeSwitch);

        findViewById(R.id.activity_lab_si_fastnat).setOnClickListener(this);
        findViewById(R.id.activity_lab_si_bridge).setOnClickListener(this);
        findViewById(R.id.activity_lab_si_port).setVisibility(View.GONE);
        findViewById(R.id.activity_lab_si_port).setOnClickListener(this);
        findViewById(R.id.activity_lab_si_guest).setVisibility(View.GONE);
        findViewById(R.id.activity_lab_si_guest).setOnClickListener(this);
        findViewById(R.id.activity_lab_si_mesh).setOnClickListener(this);
        findViewById(R.id.activity_lab_si_channel).setOnClickListener(this);
        findViewById(R.id.activity_lab_si_pwr).setOnClickListener(this);
        findViewById(R.id.activity_lab_si_power).setOnClickListener(this);
    }

    @Override
    protected void onLoadingFinished() {
        // Data carries zero placeholders for every field; the reply fills in the real values.
        loadingView.show();
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("Disable2G", 0);
            data.put("Priority5G", 0);
            data.put("MultiToUnicaEnable", 0);
            data.put("StaRxBroadcast", 0);
            data.put("ApTxBroadcast", 0);
            data.put("Multicast", 0);

            jsonObject.put("AppId", MeshStorage.getOrCreateUuid(LabSiActivity.this));
            jsonObject.put("Timeout", 0);
            jsonObject.put("ErrorCode", 0);
            jsonObject.put("Data", data);

            // Registers the request as pending before publishing; Event removes the same key when
            // the matching reply arrives.
            startTimeout("/GetAdvancedWireless");
            MqttManager.getInstance().publish("/GetAdvancedWireless", jsonObject.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage message) {
        // Replies come back on the request topic prefixed with this app's UUID, so other MQTT
        // traffic is ignored.
        if (message.getTopic().equals(MeshStorage.getOrCreateUuid(LabSiActivity.this) + "/GetAdvancedWireless")) {
            pendingRequests.remove("/GetAdvancedWireless");
            loadingView.hide();
            try {
                JSONObject jsonObject = new JSONObject(message.getMessage());
                if (jsonObject.optInt("ErrorCode") == 0) {
                    JSONObject data = jsonObject.optJSONObject("Data");
                    // Values are set before the listeners are attached so that filling the form
                    // does not trigger onCheckedChanged.
                    disable2GSwitch.setChecked(data.optInt("Disable2G") == 1);
                    priority5GSwitch.setChecked(data.optInt("Priority5G") == 0);
                    multiToUnicastSwitch.setChecked(data.optInt("MultiToUnicaEnable") == 0);
                    staRxBroadcastEdit.setText("" + data.optInt("StaRxBroadcast"));
                    apTxBroadcastEdit.setText("" + data.optInt("ApTxBroadcast"));
                    multicastEdit.setText("" + data.optInt("Multicast"));
                    disable2GSwitch.setOnCheckedChangeListener(this);
                    priority5GSwitch.setOnCheckedChangeListener(this);
                    multiToUnicastSwitch.setOnCheckedChangeListener(this);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Runs for any matching reply, even one with a nonzero ErrorCode or unparseable JSON,
            // so save still becomes visible.
            updateSaveState();
            titleView.setSaveVisible(View.VISIBLE);
        }
    }

    /**
     * The first call subscribes to changes in all three fields; later calls only disable save
     * until the next edit or toggle.
     */
    private void updateSaveState() {
        if (saveStateBound) {
            titleView.setSaveEnable(false);
            return;
        }
        saveStateBound = true;

        // Enable saving only when all three values are numbers between 0 and 1000
        Observable.combineLatest(
                RxTextView.textChanges(staRxBroadcastEdit),
                RxTextView.textChanges(apTxBroadcastEdit),
                RxTextView.textChanges(multicastEdit),
                new Function3() {
                    @Override
                    public Object apply(Object hostCharSequence, Object portCharSequence, Object macCharSequence) {
                        boolean result = false;
                        if (TextUtils.isEmpty(staRxBroadcastEdit.getText())
                                || TextUtils.isEmpty(apTxBroadcastEdit.getText())
                                || TextUtils.isEmpty(multicastEdit.getText())) {
                            return false;
                        }

                        String staText = staRxBroadcastEdit.getText().toString();
                        String apText = apTxBroadcastEdit.getText().toString();
                        String multicastText = multicastEdit.getText().toString();
                        // Rejecting more than four characters keeps parseInt within int range. For
                        // example "00500" is refused here, while "1001" passes this check and then
                        // fails the range check.
                        if (staText.length() > 4 || apText.length() > 4 || multicastText.length() > 4) {
                            return false;
                        }
                        int staV, apV, multicastV;
                        try {
                            staV = Integer.parseInt(staText);
                            apV = Integer.parseInt(apText);
                            multicastV = Integer.parseInt(multicastText);
                        } catch (NumberFormatException e) {
                            return false;
                        }

                        // Negative input such as "-1" parses but is rejected here; "1000" is the
                        // largest value accepted.
                        if (staV >= 0 && staV <= 1000
                                && apV >= 0 && apV <= 1000
                                && multicastV >= 0 && multicastV <= 1000) {
                            result = true;
                        }
                        return result;
                    }
                })
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        boolean v = (boolean) o;
                        titleView.setSaveEnable(v);
                    }
                })
                .isDisposed();
        // Overrides the value emitted on subscribe, so save stays disabled until the user edits a
        // field or toggles a switch.
        titleView.setSaveEnable(false);
    }

    /**
     * Parses the numbers from the fields that updateSaveState validates before it enables save.
     */
    private void saveSettings() {
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("Disable2G", disable2GSwitch.isChecked() ? 1 : 0);
            // Inverts the switches back to the device's encoding: a checked Priority5G or
            // MultiToUnicaEnable switch is sent as 0.
            data.put("Priority5G", priority5GSwitch.isChecked() ? 0 : 1);
            data.put("MultiToUnicaEnable", multiToUnicastSwitch.isChecked() ? 0 : 1);
            data.put("StaRxBroadcast", Integer.parseInt(staRxBroadcastEdit.getText().toString()));
            data.put("ApTxBroadcast", Integer.parseInt(apTxBroadcastEdit.getText().toString()));
            data.put("Multicast", Integer.parseInt(multicastEdit.getText().toString()));

            jsonObject.put("AppId", MeshStorage.getOrCreateUuid(LabSiActivity.this));
            jsonObject.put("Timeout", 0);
            jsonObject.put("ErrorCode", 0);
            // Timestamp is in whole seconds since the epoch.
            jsonObject.put("Timestamp", System.currentTimeMillis() / 1000);
            jsonObject.put("Data", data);

            // Waits on the set topic; no handler for its reply appears in this class.
            startSubmitWait("/SetAdvancedWireless");
            MqttManager.getInstance().publish("/SetAdvancedWireless", jsonObject.toString().getBytes(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_lab_si_fastnat:
                startPage(FastNATActivity.class);
                break;
            case R.id.activity_lab_si_bridge:
                startPage(BridgeStaticIPActivity.class);
                break;
            case R.id.activity_lab_si_port:
                startPage(PortSettingActivity.class);
                break;
            case R.id.activity_lab_si_guest:
                startPage(GuestLimitActivity.class);
                break;
            case R.id.activity_lab_si_mesh:
                startPage(MeshActivity.class);
                break;
            case R.id.activity_lab_si_channel:
                // All three channel-related rows open ChannelActivity, each with a different
                // "index" extra: 0 for channel, 2 for pwr and 1 for power.
                openChannelPage(0);
                break;
            case R.id.activity_lab_si_pwr:
                openChannelPage(2);
                break;
            case R.id.activity_lab_si_power:
                openChannelPage(1);
                break;
        }
    }

    private void startPage(Class<? extends BaseActivity> cls) {
        Intent intent = new Intent(LabSiActivity.this, cls);
        startActivity(intent);
    }

    private void openChannelPage(int index) {
        Intent intent = new Intent(LabSiActivity.this, ChannelActivity.class);
        intent.putExtra("index", index);
        startActivity(intent);
    }

    /**
     * Shared by all three switches after the first reply attaches them.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Re-set the text so the save button state is re-evaluated
        CharSequence staV = staRxBroadcastEdit.getText();
        // setText makes textChanges emit, which reruns the combineLatest validation and enables
        // save if the numbers are valid.
        staRxBroadcastEdit.setText(TextUtils.isEmpty(staV) ? "" : staV);
    }
}
