/*
 * Shows and changes the backhaul bandwidth setting. Creation sends a get request over MQTT, and
 * the reply handled in Event sets bandwidth, updates the label and shows the save button disabled.
 * Picking a value in the shared chooser converts between chooser positions and bandwidth values,
 * and enables save on a change. Save publishes the current bandwidth in a set request.
 */
package com.belvevex.network.activity.apps;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.activity.BaseChooseItemActivity;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.view.LoadingView;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiAdvanceSettingActivity extends BaseActivity {

    /**
     * The current setting as the device reports it: 40, 80 or 0. The label shows 0 as automatic,
     * and any other value is shown as automatic too.
     */
    private int bandwidth;
    private TextView settingTextView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_wifi_advance_setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
        onLoadingFinished();
    }

    private void initViews() {
        //toolbarView
        titleView = (TitleView) findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.activity_wifi_advance_title));
        titleView.setLeftClickedListener(this::finish);
        titleView.setOnTextClickedListener(this::saveBandwidth);

        loadingView = (LoadingView) findViewById(R.id.loading);

        settingTextView = (TextView) findViewById(R.id.activity_wifi_advance_settingTv);
        findViewById(R.id.activity_wifi_advance_settingLy).setOnClickListener(this::openBandwidthChooser);
    }

    /**
     * Opens the chooser preselected on the current bandwidth's position; the result comes back
     * under request code 17.
     */
    private void openBandwidthChooser(View view) {
        Intent intent = new Intent(WifiAdvanceSettingActivity.this, BaseChooseItemActivity.class);
        intent.putExtra("type", 305);
        intent.putExtra("index", bandwidthToChooserIndex());
        startActivityForResult(intent, 17);
    }

    private void disableSaveButton() {
        titleView.setSaveEnable(false);
    }

    /**
     * Loads the current value right after creation: it publishes the get request, then starts the
     * base-class timeout keyed by its topic.
     */
    @Override
    protected void onLoadingFinished() {
        try {
            loadingView.show();
            JSONObject json = new JSONObject();
            JSONObject dataJo = new JSONObject();
            // Placeholder 0 for the field that the reply fills in.
            dataJo.put("BackhaulBw", 0);
            json.put("AppId", MeshStorage.getOrCreateUuid(WifiAdvanceSettingActivity.this));
            json.put("Timeout", 0);
            json.put("ErrorCode", 0);
            json.put("Data", dataJo);
            MqttManager.getInstance().publish("/GetBackhaulBandWidth", json.toString().getBytes(),true);

            startTimeout("/GetBackhaulBandWidth");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage message) {
        if (message.getTopic().equals(MeshStorage.getOrCreateUuid(WifiAdvanceSettingActivity.this) + "/GetBackhaulBandWidth")) {
            pendingRequests.remove("/GetBackhaulBandWidth");
            loadingView.hide();

            try {
                JSONObject response = new JSONObject(message.getMessage());
                if (response.optInt("ErrorCode") == 0) {
                    JSONObject data = response.optJSONObject("Data");
                    if (data != null) {
                        bandwidth = data.optInt("BackhaulBw");
                    }

                    refreshBandwidthText();
                } else {
                    loadingView.release();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            disableSaveButton();
            titleView.setSaveVisible(View.VISIBLE);
        }
    }

    /**
     * Sends whatever bandwidth currently holds, with a timestamp in seconds; the submit wait is
     * started before publishing.
     */
    private void saveBandwidth() {
        try {
            startSubmitWait("/SetBackhaulBandWidth");

            JSONObject json = new JSONObject();
            JSONObject dataJo = new JSONObject();
            dataJo.put("BackhaulBw", bandwidth);
            json.put("AppId", MeshStorage.getOrCreateUuid(WifiAdvanceSettingActivity.this));
            json.put("Timeout", 0);
            json.put("ErrorCode", 0);
            json.put("Timestamp", System.currentTimeMillis() / 1000);
            json.put("Data", dataJo);
            MqttManager.getInstance().publish("/SetBackhaulBandWidth", json.toString().getBytes(),false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 17) {
            if (data != null) {
                int value = data.getIntExtra("index", -1);
                if (value == -1)
                    return;
                value = chooserIndexToBandwidth(value);
                if (value != bandwidth) {
                    bandwidth = value;
                    refreshBandwidthText();
                    titleView.setSaveEnable(true);
                }
            }
        }
    }

    /**
     * Maps bandwidth to a chooser position: 40 gives 0, 80 gives 1, 0 gives 2, and anything else
     * gives 3.
     */
    private int bandwidthToChooserIndex() {
        if (bandwidth == 0)
            return 2;
        if (bandwidth == 80)
            return 1;
        if (bandwidth == 40)
            return 0;
        return 3;
    }

    /**
     * Any value other than 40 or 80 shows the automatic label with "(40M/80M)".
     */
    private void refreshBandwidthText() {
        if (bandwidth == 0)
            settingTextView.setText(getResources().getString(R.string.activity_wifi_advance_auto) + "(40M/80M)");
        else if (bandwidth == 80)
            settingTextView.setText("80M");
        else if (bandwidth == 40)
            settingTextView.setText("40M");
        else
            settingTextView.setText(getResources().getString(R.string.activity_wifi_advance_auto) + "(40M/80M)");
    }

    /**
     * The inverse of bandwidthToChooserIndex for positions 0 to 2. Any other position, including
     * 3, maps to 0, so an unknown value such as 160 comes back from the chooser as 0.
     */
    private int chooserIndexToBandwidth(int value) {
        if (value == 0)
            return 40;
        if (value == 1)
            return 80;
        if (value == 2)
            return 0;
        return 0;
    }
}
