/*
 * Reads the firewall on/off state over MQTT and saves it as soon as the user flips the switch,
 * with no Save button. onCreate builds the views and publishes a GetFirewallInfo request. Event
 * sets the switch from the reply and only then attaches the change listener, which calls
 * saveSettings to publish SetFirewallInfo.
 */
package com.belvevex.network.activity.apps;

import android.os.Bundle;
import android.widget.CompoundButton;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.view.IOSSwitchButton;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;

public class FirewallActivity extends BaseActivity {

    /**
     * Mirrors Enable: 1 when checked, 0 otherwise.
     */
    private IOSSwitchButton enableSwitch;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_firewall;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        onLoadingFinished();
    }

    private void initViews() {
        titleView = (TitleView) findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.act_firewall_title));
        titleView.setLeftClickedListener(() -> finish());

        loadingView = findViewById(R.id.loading);
        enableSwitch = findViewById(R.id.activity_firewall_enable);
    }

    @Override
    protected void onLoadingFinished() {
        try {
            loadingView.show();
            // The request body repeats the reply's shape, with Enable set to 0.
            JSONObject req = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("Enable", 0);
            req.put("AppId", MeshStorage.getOrCreateUuid(this));
            req.put("Timeout", 0);
            req.put("ErrorCode", 0);
            req.put("Data", data);
            MqttManager.getInstance().publish("/GetFirewallInfo", req.toString().getBytes(), true);
            startTimeout("/GetFirewallInfo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage msg) {
        // Handles only replies addressed to this app's UUID plus /GetFirewallInfo.
        if (msg.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetFirewallInfo")) {
            pendingRequests.remove("/GetFirewallInfo");
            loadingView.hide();
            try {
                JSONObject root = new JSONObject(msg.getMessage());
                // A nonzero ErrorCode or missing Data leaves the switch unset and without a
                // listener, so toggles are not saved.
                if(root.optInt("ErrorCode") == 0) {
                    JSONObject data = root.optJSONObject("Data");
                    if(data != null) {
                        enableSwitch.setChecked(data.optInt("Enable") == 1);
                        // Listen only after the initial state is set, so loading does not trigger a save
                        enableSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onEnableChanged(buttonView, isChecked));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ignores its arguments and saves the switch's current state, so each toggle sends one
     * SetFirewallInfo.
     */
    private void onEnableChanged(CompoundButton btn, boolean checked) {
        saveSettings();
    }

    private void saveSettings() {
        try {
            // The submit wait starts before the request is built and is keyed by the set topic.
            startSubmitWait("/SetFirewallInfo");
            JSONObject req = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("Enable", enableSwitch.isChecked() ? 1 : 0);
            req.put("AppId", MeshStorage.getOrCreateUuid(this));
            req.put("Timeout", 0);
            req.put("ErrorCode", 0);
            // Timestamp is seconds since the epoch: currentTimeMillis divided by 1000.
            req.put("Timestamp", System.currentTimeMillis() / 1000);
            req.put("Data", data);
            MqttManager.getInstance().publish("/SetFirewallInfo", req.toString().getBytes(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
