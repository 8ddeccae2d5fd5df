/*
 * Shows and edits the router's QoS settings over MQTT: an enable switch plus upload and download
 * bandwidth fields. onCreate requests the current values on /GetQosInfo, and the main-thread Event
 * handler fills the switch and fields from the reply, then sets up save-button validation through
 * updateSaveState. The bandwidth fields can also be filled from a preset picked in
 * BaseChooseItemActivity, which returns an index that getBandwidthText maps to text for each
 * field. Saving publishes the switch state and any valid bandwidths on /SetQosInfo.
 */
package com.belvevex.network.activity.apps;

import io.reactivex.Observable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.activity.BaseChooseItemActivity;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.util.NetValidator;
import com.belvevex.network.view.IOSSwitchButton;
import com.belvevex.network.view.LoadingView;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class AiQosActivity extends BaseActivity {

    private View autoLayout;
    private EditText upEdit, downEdit;
    private IOSSwitchButton autoSwitch;

    /**
     * Index of the last preset chosen in the picker, -1 until one is chosen; it is passed to the
     * picker as its "index" extra and compared with each returned index.
     */
    private int selectedIndex = -1;

    /**
     * Set on the first updateSaveState call so the text-change subscription is created only once,
     * even if several GetQosInfo replies arrive.
     */
    private boolean saveStateBound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        // The initial fetch starts right after the views exist, since the Event handler writes
        // into them.
        onLoadingFinished();
    }

    private void initViews() {
        titleView = (TitleView) findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.ai_tag1_s3));

        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });

        titleView.setOnTextClickedListener(new TitleView.OnSaveClickListener() {
            @Override
            public void onSaveClicked() {
                saveQosInfo();
            }
        });

        loadingView = (LoadingView) findViewById(R.id.loading);
        autoSwitch = findViewById(R.id.activity_net_auto_enable);
        autoLayout = findViewById(R.id.activity_net_auto_Ly);

        upEdit = findViewById(R.id.activity_net_auto_qosUpEv);
        downEdit = findViewById(R.id.activity_net_auto_qosDownEv);

        // Opens the shared choice list with request code 0x33, which onActivityResult matches, and
        // passes the current selectedIndex along.
        findViewById(R.id.activity_net_auto_qosChooseLy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AiQosActivity.this, BaseChooseItemActivity.class);
                intent.putExtra("type", 289);
                intent.putExtra("index", selectedIndex);
                startActivityForResult(intent, 0x33);
            }
        });
    }

    /**
     * Binds save-button enablement to both bandwidth fields; the first call subscribes, and each
     * later call only disables save and leaves the existing subscription in charge.
     */
    private void updateSaveState() {
        if (saveStateBound) {
            titleView.setSaveEnable(false);
            return;
        }
        saveStateBound = true;

        // combineLatest re-runs the check whenever either field changes; the switch is not one of
        // the sources, so the switch listener in Event rewrites downEdit's text to force a fresh
        // check.
        Observable.combineLatest(
                com.jakewharton.rxbinding2.widget.RxTextView.textChanges(upEdit),
                com.jakewharton.rxbinding2.widget.RxTextView.textChanges(downEdit),
                new BiFunction() {
                    @Override
                    public Object apply(Object o, Object o2) {
                        return check((CharSequence) o, (CharSequence) o2);
                    }

                    public Object check(CharSequence cs, CharSequence cs1) {
                        // With the switch off the fields are hidden and any text passes; with it
                        // on, both fields must pass isValidConnectionLimit for save to be enabled.
                        boolean isChecked = autoSwitch.isChecked();
                        if (isChecked) {
                            return NetValidator.isValidConnectionLimit(upEdit.getText().toString())
                                    && NetValidator.isValidConnectionLimit(downEdit.getText().toString());
                        }
                        return true;
                    }
                })
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object value) {
                        boolean b = (boolean) value;
                        titleView.setSaveEnable(b);
                    }
                }).isDisposed();

        // RxTextView.textChanges emits each field's current text on subscribe, so the combined
        // check fires at once; this call runs after that and keeps save disabled until the user
        // edits a field or toggles the switch.
        titleView.setSaveEnable(false);
    }

    @Override
    protected void onLoadingFinished() {
        try {
            loadingView.show();

            JSONObject object = new JSONObject();
            JSONObject data = new JSONObject();
            // The request has the same Data shape as the reply, with Enable and both bandwidths
            // set to 0.
            data.put("Enable", 0);
            data.put("UpBandwidth", 0);
            data.put("DownBandwidth", 0);

            // Event expects the reply on a topic prefixed with this same UUID.
            object.put("AppId", MeshStorage.getOrCreateUuid(this));
            object.put("Timeout", 0);
            object.put("ErrorCode", 0);
            object.put("Data", data);

            MqttManager.getInstance().publish("/GetQosInfo", object.toString().getBytes(), true);
            // The timeout is keyed by the same topic string that Event removes from
            // pendingRequests when the reply arrives.
            startTimeout("/GetQosInfo");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage message) {
        // Only the reply on this app's UUID-prefixed GetQosInfo topic is handled; other MQTT
        // messages posted on the bus fall through.
        if (message.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetQosInfo")) {
            pendingRequests.remove("/GetQosInfo");
            // The loading view is hidden before parsing, so it goes away on an error code or a
            // parse failure as well.
            loadingView.hide();
            try {
                JSONObject jo = new JSONObject(message.getMessage());
                int errorCode = jo.optInt("ErrorCode");
                if (errorCode == 0) {
                    JSONObject data = jo.optJSONObject("Data");
                    int enable = data.optInt("Enable");
                    // On the first reply no listener is attached yet, so restoring the switch does
                    // not run it; visibility is applied directly on the next line instead.
                    autoSwitch.setChecked(enable == 1);
                    autoLayout.setVisibility(autoSwitch.isChecked() ? View.VISIBLE : View.GONE);
                    autoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            autoLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                            CharSequence text = downEdit.getText();
                            // Writing the same text back to downEdit fires a text change, which
                            // makes the combineLatest check in updateSaveState re-evaluate with
                            // the new switch state.
                            downEdit.setText(TextUtils.isEmpty(text) ? "" : text);
                        }
                    });

                    int upBandwidth = data.optInt("UpBandwidth");
                    int downBandwidth = data.optInt("DownBandwidth");

                    // The numbers become text for the edit fields; a field missing from Data
                    // becomes 0 through optInt.
                    upEdit.setText(upBandwidth + "");
                    downEdit.setText(downBandwidth + "");

                } else {
                    // On a nonzero ErrorCode the fields keep whatever they held and the loading
                    // view is released.
                    loadingView.release();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached after success, an error code or a parse failure, so save validation is set
            // up and the save button shown in every case.
            updateSaveState();

            titleView.setSaveVisible(View.VISIBLE);
        }
    }

    private void saveQosInfo() {
        try {
            // The submit wait is keyed by the same topic that the payload is published on below.
            startSubmitWait("/SetQosInfo");

            JSONObject object = new JSONObject();
            JSONObject data = new JSONObject();

            data.put("Enable", autoSwitch.isChecked() ? 1 : 0);
            // A bandwidth that fails isValidConnectionLimit is left out of Data instead of being
            // sent; for example, with the switch off and an invalid up field, Data carries Enable
            // 0 and, if it is valid, only DownBandwidth.
            if (NetValidator.isValidConnectionLimit(upEdit.getText().toString())) {
                data.put("UpBandwidth", Integer.parseInt(upEdit.getText().toString()));
            }
            if (NetValidator.isValidConnectionLimit(downEdit.getText().toString())) {
                data.put("DownBandwidth", Integer.parseInt(downEdit.getText().toString()));
            }

            object.put("AppId", MeshStorage.getOrCreateUuid(this));
            object.put("Timeout", 0);
            object.put("ErrorCode", 0);
            // Timestamp is Unix time in seconds.
            object.put("Timestamp", System.currentTimeMillis() / 1000);
            object.put("Data", data);

            MqttManager.getInstance().publish("/SetQosInfo", object.toString().getBytes(), false);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the preset picker launched with 0x33 are handled.
        if (resultCode == RESULT_OK && requestCode == 0x33) {
            if (data != null) {
                int index = data.getIntExtra("index", -1);
                // -1 means no index came back; picking the current preset again is ignored, so
                // values typed by hand into the fields are not overwritten.
                if (index != -1 && index != selectedIndex) {
                    selectedIndex = index;
                    // Both fields are filled from the same index; for example, index 4 gives up
                    // "4" and down "100".
                    upEdit.setText(getBandwidthText(selectedIndex, true));
                    downEdit.setText(getBandwidthText(selectedIndex, false));
                }

            }

        }
    }

    // Maps a chosen preset index to its upload or download bandwidth value
    private String getBandwidthText(int index, boolean isUp) {
        // Indices 0 through 8 give different upload and download values, indices 9 through 27 give
        // one value for both directions, and any other index matches no case and returns this
        // starting value; for example, index 15 yields "20" for both fields.
        String results = "";
        switch (index) {
            case 0:
                results = isUp ? "1" : "10";
                break;
            case 1:
                results = isUp ? "1" : "20";
                break;
            case 2:
                results = isUp ? "1" : "30";
                break;
            case 3:
                results = isUp ? "2" : "50";
                break;
            case 4:
                results = isUp ? "4" : "100";
                break;
            case 5:
                results = isUp ? "8" : "200";
                break;
            case 6:
                results = isUp ? "12" : "300";
                break;
            case 7:
                results = isUp ? "20" : "500";
                break;
            case 8:
                results = isUp ? "100" : "1000";
                break;
            case 9:
                results = "4";
                break;
            case 10:
                results = "5";
                break;
            case 11:
                results = "6";
                break;
            case 12:
                results = "7";
                break;
            case 13:
                results = "8";
                break;
            case 14:
                results = "10";
                break;
            case 15:
                results = "20";
                break;
            case 16:
                results = "30";
                break;
            case 17:
                results = "40";
                break;
            case 18:
                results = "50";
                break;
            case 19:
                results = "60";
                break;
            case 20:
                results = "70";
                break;
            case 21:
                results = "80";
                break;
            case 22:
                results = "90";
                break;
            case 23:
                results = "100";
                break;
            case 24:
                results = "200";
                break;
            case 25:
                results = "300";
                break;
            case 26:
                results = "500";
                break;
            case 27:
                results = "1000";
                break;
        }
        return results;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_qos;
    }
}
