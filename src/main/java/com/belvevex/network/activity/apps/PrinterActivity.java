/*
 * Reads the device's printer setting and lets the user switch it on or off over MQTT.
 * onLoadingFinished publishes /GetPrinter, and Event fills the device name and switch from the
 * reply; when a device is present, it attaches a listener that calls savePrinter. savePrinter
 * publishes /SetPrinter with the Port and Bidirectional values cached from the read. The
 * /SetPrinter reply either confirms with a toast or reverts the switch and reads the setting
 * again.
 */
package com.belvevex.network.activity.apps;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.util.ToastUtils;
import com.belvevex.network.view.IOSSwitchButton;
import com.belvevex.network.view.LoadingView;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class PrinterActivity extends BaseActivity{

    IOSSwitchButton printerSwitch;
    TextView deviceText;
    /**
     * Cached from the /GetPrinter reply and sent back unchanged in /SetPrinter, since this screen
     * offers no way to edit them.
     */
    private int port;
    private int bidirectional;

    @Override
    protected int getLayoutId() {

        return R.layout.activity_printer;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
        // Starts the read right after the views are bound.
        onLoadingFinished();
    }

    private void initViews() {
        titleView = (TitleView) findViewById(R.id.titleView);

        titleView.setTitle(getResources().getString(R.string.app_tag3_s5));

        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });

        loadingView = (LoadingView) findViewById(R.id.loading);

        printerSwitch = (IOSSwitchButton) findViewById(R.id.activity_printer_switch);
        deviceText = (TextView) findViewById(R.id.activity_printer_ev);
    }

    @Override
    protected void onLoadingFinished(){

        try {
            loadingView.show();

            JSONObject object = new JSONObject();
            // Placeholder Data in the same shape as the reply: Port, Enable, Device and
            // Bidirectional.
            JSONObject objects = new JSONObject();
            objects.put("Port", 0);
            objects.put("Enable", 0);
            objects.put("Device", "");
            objects.put("Bidirectional", 0);

            object.put("AppId",  MeshStorage.getOrCreateUuid(this));
            object.put("Timeout",  0);
            object.put("ErrorCode",  0);
            object.put("Data", objects);

            MqttManager.getInstance().publish("/GetPrinter", object.toString().getBytes(), true);

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage info) {

        if (info.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetPrinter")) {
            try {
                JSONObject object = new JSONObject(info.getMessage());
                if(object.optInt("ErrorCode") == 0){
                    // The loading view is hidden only on ErrorCode 0; any other code releases it
                    // instead.
                    loadingView.hide();
                    JSONObject dataObject = object.optJSONObject("Data");
                    // An empty or missing Device means no printer is shown: the switch is cleared
                    // and disabled and no listener is attached, so it cannot send /SetPrinter.
                    if(dataObject != null && !TextUtils.isEmpty(dataObject.optString("Device"))){
                        // Checked before the listener is attached, so restoring the state does not
                        // send a save.
                        printerSwitch.setChecked(dataObject.optInt("Enable") == 1);
                        printerSwitch.setEnabled(true);

                        printerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                savePrinter();
                            }
                        });

                        deviceText.setText(dataObject.optString("Device"));
                        port = dataObject.optInt("Port");
                        bidirectional = dataObject.optInt("Bidirectional");

                    } else {
                        printerSwitch.setChecked(false);
                        printerSwitch.setEnabled(false);

                        deviceText.setText(getResources().getString(R.string.no_printer));
                    }
                } else {
                        loadingView.release();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if(info.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/SetPrinter")){
            try {
                // Called for both outcomes, so the loading started in savePrinter ends on any
                // reply.
                dismissLoading();
                JSONObject object = new JSONObject(info.getMessage());
                if(object.optInt("ErrorCode") == 0){
                    ToastUtils.showToast(this, getResources().getString(R.string.submit_success));
                } else {
                    ToastUtils.showToast(this, "Setup failed");
                    // The write was not applied: revert the switch without sending /SetPrinter and
                    // reload the state, which attaches the listener again.
                    printerSwitch.setOnCheckedChangeListener(null);
                    printerSwitch.setChecked(!printerSwitch.isChecked());
                    onLoadingFinished();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    private void savePrinter() {

        try {
            showLoading();

            JSONObject object = new JSONObject();
            JSONObject object_objects = new JSONObject();
            object_objects.put("Port", port);

            // Enable follows the switch state at the moment of the toggle.
            object_objects.put("Enable",printerSwitch.isChecked() ? 1 : 0);
            // Device is sent only when enabling; a disable request leaves it out.
            if(printerSwitch.isChecked()){
                object_objects.put("Device", deviceText.getText().toString());
            }

            object_objects.put("Bidirectional", bidirectional);
            object.put("AppId",  MeshStorage.getOrCreateUuid(this));
            object.put("Timeout",  0);
            object.put("ErrorCode",  0);
            // Timestamp is in whole seconds since the epoch.
            object.put("Timestamp", System.currentTimeMillis()/1000);
            object.put("Data", object_objects);

            MqttManager.getInstance().publish("/SetPrinter", object.toString().getBytes(), false);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
