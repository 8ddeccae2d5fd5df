/*
 * Shows and edits the router's UPnP and DMZ settings over MQTT. onCreate binds the views, then
 * onLoadingFinished publishes two requests, /GetUpnpDmz and /GetLanInfo. Event receives the
 * replies on UUID-prefixed topics: it fills the switches and host field from the first and stores
 * the LAN address and mask from the second. The loading view hides once both flags are set, in
 * either order. A text-change stream on the host field enables the save button by checking the
 * host against the stored LAN subnet, and saveSettings publishes the switch states to /SetUpnpDmz.
 */
package com.belvevex.network.activity.apps;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.util.NetValidator;
import com.belvevex.network.view.IOSSwitchButton;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import io.reactivex.functions.Consumer;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.jakewharton.rxbinding2.widget.RxTextView;

import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.MeshStorage;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UPnPActivity extends BaseActivity {
    IOSSwitchButton upnpSwitch;
    IOSSwitchButton dmzSwitch;
    View dmzLayout;
    EditText dmzHostEdit;

    /**
     * Each flag is set once its reply has been handled; the loading view hides only when the
     * second of the two arrives, so the reply order does not matter.
     */
    private boolean upnpDmzLoaded;
    private boolean lanInfoLoaded;
    /**
     * Guards updateSaveState so the host-field stream is subscribed only once, even if /GetUpnpDmz
     * replies more than once.
     */
    private boolean saveStateBound;
    /**
     * LAN address and mask from the /GetLanInfo reply; they stay null until it arrives, and the
     * DMZ host check compares against them.
     */
    private String lanIp;
    private String lanMask;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_upnp_dmz;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be bound before onLoadingFinished, since it shows loadingView and the replies
        // it triggers fill the switches.
        initViews();
        onLoadingFinished();
    }

    private void initViews() {
        titleView = findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.app_tag4_s5));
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
        upnpSwitch = findViewById(R.id.activity_upnp_switch);
        dmzSwitch = findViewById(R.id.activity_upnp_dmzSwitch);
        dmzLayout = findViewById(R.id.activity_upnp_dmzLy);
        dmzHostEdit = findViewById(R.id.activity_upnp_dmzEv);
        upnpSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Re-set the text so the save check runs again
                CharSequence text = dmzHostEdit.getText();
                dmzHostEdit.setText(TextUtils.isEmpty(text) ? "" : text);
            }
        });

        // Shows the host field only while DMZ is on, then re-sets the text as the UPnP listener
        // does, because the save check reads dmzSwitch but only runs on a text change.
        dmzSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dmzLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                CharSequence text = dmzHostEdit.getText();
                dmzHostEdit.setText(TextUtils.isEmpty(text) ? "" : text);
            }
        });
    }

    /**
     * Subscribes the save check to the host field on the first call only; later calls just disable
     * save until the next edit.
     */
    private void updateSaveState() {
        if (saveStateBound) {
            titleView.setSaveEnable(false);
            return;
        }
        saveStateBound = true;

        // textChanges emits the current text as soon as it is subscribed and again on each change,
        // so the check runs once immediately and after every setText, including those from the
        // switch listeners.
        RxTextView.textChanges(dmzHostEdit).subscribe(new Consumer<CharSequence>() {
            @Override
            public void accept(CharSequence charSequence) {
                // Save is allowed whenever DMZ is off; with DMZ on, the typed host must pass
                // NetValidator.isHostOfSubnet against lanIp and lanMask. Example: DMZ off with an
                // empty field still gives true.
                boolean saveEnable = (
                        !dmzSwitch.isChecked() ||
                                NetValidator.isHostOfSubnet(
                                        dmzHostEdit.getText().toString(),
                                        lanIp,
                                        lanMask));
                titleView.setSaveEnable(saveEnable);
            }
        }).isDisposed();


        // Runs after the subscription's immediate emission, so the button starts disabled until
        // the user edits the host or flips a switch.
        titleView.setSaveEnable(false);
    }

    @Override
    protected void onLoadingFinished() {
        try {
            loadingView.show();
            // The request body mirrors the reply shape: Data holds a UPnP object at index 0 and a
            // DMZ object at index 1, here with zero and empty placeholders.
            JSONObject jsonObject = new JSONObject();
            JSONArray dataArray = new JSONArray();
            JSONObject upnpObject = new JSONObject();
            upnpObject.put("UpnpEnabled", 0);
            dataArray.put(upnpObject);
            JSONObject dmzObject = new JSONObject();
            dmzObject.put("DmzEnabled", 0);
            dmzObject.put("HostIpaddr", "");
            dataArray.put(dmzObject);
            jsonObject.put("AppId", MeshStorage.getOrCreateUuid(this));
            jsonObject.put("Timeout", 0);
            jsonObject.put("ErrorCode", 0);
            jsonObject.put("Data", dataArray);
            startTimeout("/GetUpnpDmz");
            MqttManager.getInstance().publish(
                    "/GetUpnpDmz",
                    jsonObject.toString().getBytes(),
                    true);

            // Second request, for the LAN address; its Data has the LAN object first and an empty
            // object second.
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage event) {
        // Replies arrive on topics prefixed with this app's UUID, unlike the bare paths the
        // requests are published to.
        if (event.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetUpnpDmz")) {
            pendingRequests.remove("/GetUpnpDmz");
            applyUpnpResponse(event.getMessage());
            upnpDmzLoaded = true;
            if (lanInfoLoaded) {
                loadingView.hide();
            }
        } else if (event.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetLanInfo")) {
            pendingRequests.remove("/GetLanInfo");
            try {
                JSONObject jsonObject = new JSONObject(event.getMessage());
                int errorCode = jsonObject.optInt("ErrorCode");
                if (errorCode == 0) {
                    // Only Data[0] holds the LAN values; a non-zero ErrorCode leaves lanIp and
                    // lanMask null and releases the loading view instead.
                    jsonObject = jsonObject.optJSONArray("Data").optJSONObject(0);
                    lanIp = jsonObject.optString("LanIp");
                    lanMask = jsonObject.optString("LanMask");
                } else {
                    loadingView.release();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Set even after an error or a parse failure, so the loading view can still be hidden
            // once the other reply has come.
            lanInfoLoaded = true;
            if (upnpDmzLoaded) {
                loadingView.hide();
            }
        }
    }

    /**
     * Copies Data[0].UpnpEnabled and Data[1].DmzEnabled into the switches, where only the value 1
     * counts as on, and copies HostIpaddr into the field. Afterwards it binds the save check and
     * shows the save button, whatever the ErrorCode was.
     */
    private void applyUpnpResponse(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);

            int errorCode = jsonObject.optInt("ErrorCode");
            if (errorCode == 0) {
                JSONArray dataArray = jsonObject.optJSONArray("Data");
                JSONObject upnpObject = dataArray.optJSONObject(0);
                JSONObject dmzObject = dataArray.optJSONObject(1);

                upnpSwitch.setChecked(upnpObject.optInt("UpnpEnabled") == 1);
                boolean isDmzEnable = dmzObject.optInt("DmzEnabled") == 1;
                dmzSwitch.setChecked(isDmzEnable);
                dmzLayout.setVisibility(isDmzEnable ? View.VISIBLE : View.GONE);
                dmzHostEdit.setText(dmzObject.optString("HostIpaddr"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        updateSaveState();
        titleView.setSaveVisible(View.VISIBLE);
    }

    /**
     * Builds the set request from the current switches. HostIpaddr is sent only while DMZ is on,
     * and Timestamp is in seconds (milliseconds divided by 1000).
     */
    private void saveSettings() {
        try {
            showLoading();
            JSONObject jsonObject = new JSONObject();
            JSONArray dataArray = new JSONArray();
            JSONObject upnpObject = new JSONObject();
            upnpObject.put("UpnpEnabled", upnpSwitch.isChecked() ? 1 : 0);
            dataArray.put(upnpObject);
            JSONObject wanObject = new JSONObject();
            wanObject.put("DmzEnabled", dmzSwitch.isChecked() ? 1 : 0);
            if (dmzSwitch.isChecked()) {
                wanObject.put("HostIpaddr", dmzHostEdit.getText().toString());
            }
            dataArray.put(wanObject);
            jsonObject.put("AppId", MeshStorage.getOrCreateUuid(this));
            jsonObject.put("Timeout", 0);
            jsonObject.put("ErrorCode", 0);
            jsonObject.put("Timestamp", System.currentTimeMillis() / 1000);
            jsonObject.put("Data", dataArray);
            startSubmitWait("/SetUpnpDmz");
            MqttManager.getInstance().publish(
                    "/SetUpnpDmz",
                    jsonObject.toString().getBytes(),
                    false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
