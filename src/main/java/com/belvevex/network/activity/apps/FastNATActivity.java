/*
 * Shows and edits the router's fast NAT settings over MQTT: an enable switch, an auto-filter
 * switch and a port list. onCreate builds the views and calls onLoadingFinished, which publishes a
 * GetFastNatInfo request. Event fills the controls from the reply, starts the text watcher and
 * shows Save. After that, any edit to the port list or a toggle of either switch enables Save, and
 * saveSettings publishes the current control values to SetFastNatInfo. filterWatched keeps the
 * watcher from being attached more than once across replies.
 */
package com.belvevex.network.activity.apps;

import io.reactivex.functions.Consumer;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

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

public class FastNATActivity extends BaseActivity {

    /**
     * Maps to FastnatEnable in both request and reply: checked means 1, unchecked means 0.
     */
    private IOSSwitchButton closeSwitch;
    private View            filterLayout;
    /**
     * Maps to AutoFilter, where checked means 1.
     */
    private IOSSwitchButton filterSwitch;
    private View            filterView;
    /**
     * Holds PortList as free text, which is sent as an empty string when blank.
     */
    private EditText        filterEdit;
    /**
     * Set once the textChanges subscription exists, so later replies do not add more subscribers.
     */
    private boolean         filterWatched;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_lab_si_fastnat;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        onLoadingFinished();
    }

    private void initViews() {
        titleView = (TitleView) findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.activity_lab_si_fastnat));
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
        closeSwitch = findViewById(R.id.activity_lab_si_fastnat_closeSwitch);
        filterLayout = findViewById(R.id.activity_lab_si_fastnat_ly);
        filterSwitch = findViewById(R.id.activity_lab_si_fastnat_filterSwitch);
        filterView = findViewById(R.id.activity_lab_si_fastnat_filterView);
        filterEdit = findViewById(R.id.activity_lab_si_fastnat_filterEv);

        // Setting the edit text to its own content makes the field emit a text change. Once
        // watchFilterInput has subscribed, that change enables Save; a toggle made before then
        // only changes the switch.
        closeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Editable editable = filterEdit.getText();
                filterEdit.setText(TextUtils.isEmpty(editable) ? "" : editable);
            }
        });
        // Uses the same re-set as closeSwitch, so toggling auto-filter also counts as an unsaved
        // change.
        filterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Editable editable = filterEdit.getText();
                filterEdit.setText(TextUtils.isEmpty(editable) ? "" : editable);
            }
        });
    }

    /**
     * Called from each GetFastNatInfo reply after the fields are filled, so on the first reply
     * filling them happens before this listener is attached.
     */
    private void watchFilterInput() {
        if (!filterWatched) {
            filterWatched = true;
            // RxTextView.textChanges emits the current text as soon as it is subscribed, which
            // turns Save on at once. The unconditional setSaveEnable(false) below runs afterwards
            // and turns it back off.
            com.jakewharton.rxbinding2.widget.RxTextView.textChanges(filterEdit).subscribe(new Consumer<CharSequence>() {
                @Override
                public void accept(CharSequence charSequence) {
                    titleView.setSaveEnable(true);
                }
            }).isDisposed();
        }

        // Save stays disabled until the port list is edited
        titleView.setSaveEnable(false);
    }

    @Override
    protected void onLoadingFinished() {
        loadingView.show();
        try {
            // The request carries a Data object with zeroed flags and an empty port list, in the
            // same shape as the reply.
            JSONObject message = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("FastnatEnable", 0);
            data.put("AutoFilter", 0);
            data.put("PortList", "");
            message.put("AppId", MeshStorage.getOrCreateUuid(this));
            message.put("Timeout", 0);
            message.put("ErrorCode", 0);
            message.put("Data", data);
            // The timeout is keyed by the same topic string that Event later removes from
            // pendingRequests.
            startTimeout("/GetFastNatInfo");
            MqttManager.getInstance().publish("/GetFastNatInfo", message.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage message) {
        // Replies arrive on this app's UUID followed by the request topic, so replies for other
        // app ids or other requests are ignored.
        if (message.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetFastNatInfo")) {
            pendingRequests.remove("/GetFastNatInfo");
            loadingView.hide();
            try {
                JSONObject root = new JSONObject(message.getMessage());
                if (root.optInt("ErrorCode") == 0) {
                    JSONObject data = root.optJSONObject("Data");
                    // Setting the switches here fires their listeners, which rewrite the port
                    // text. On later replies that enables Save, and watchFilterInput then disables
                    // it again.
                    closeSwitch.setChecked(data.optInt("FastnatEnable") == 1);
                    filterSwitch.setChecked(data.optInt("AutoFilter") == 1);
                    filterEdit.setText(data.optString("PortList"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs even when ErrorCode is nonzero or the payload fails to parse, so Save always
            // appears and starts out disabled.
            watchFilterInput();
            titleView.setSaveVisible(View.VISIBLE);
        }
    }

    private void saveSettings() {
        try {
            JSONObject message = new JSONObject();
            JSONObject data = new JSONObject();
            // Example: enable on, filter off and ports "80,443" give Data {FastnatEnable:1,
            // AutoFilter:0, PortList:"80,443"}.
            data.put("FastnatEnable", closeSwitch.isChecked() ? 1 : 0);
            data.put("AutoFilter", filterSwitch.isChecked() ? 1 : 0);
            if (TextUtils.isEmpty(filterEdit.getText())) {
                data.put("PortList", "");
            } else {
                data.put("PortList", filterEdit.getText().toString());
            }
            message.put("AppId", MeshStorage.getOrCreateUuid(this));
            message.put("Timeout", 0);
            message.put("ErrorCode", 0);
            // Timestamp is in whole seconds; for example, 12,345 ms becomes 12.
            message.put("Timestamp", System.currentTimeMillis() / 1000);
            message.put("Data", data);
            // The submit wait is started before publishing and is keyed by the set topic.
            startSubmitWait("/SetFastNatInfo");
            MqttManager.getInstance().publish("/SetFastNatInfo", message.toString().getBytes(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
