/*
 * Lets the user pick a host for a virtual server rule, either from a device list fetched over MQTT
 * or by typing an IP and a name into the list header. onCreate reads the "mac" extra, builds the
 * views and calls onLoadingFinished, which publishes /GetDevListInfo with a 20-second timeout. The
 * reply arrives as an MqttMessage event, is parsed into deviceList and is bound to the list.
 * Tapping a row returns that DeviceEntity under "index", and Save returns a new entity built from
 * the two fields. Save validation is wired only after a reply with ErrorCode 0.
 */
package com.belvevex.network.activity.apps;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.adapter.list.DeviceListAdapter2;
import com.belvevex.network.entity.app.DeviceEntity;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.util.NetValidator;
import com.belvevex.network.view.LoadingView;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualServerSelectHostActivity extends BaseActivity {
    /**
     * Holds only devices from the last successful reply that have group type 3 or 4 and a
     * non-empty IP; it is cleared and refilled on each parse and read by the item click handler.
     */
    List<DeviceEntity> deviceList = new ArrayList<>();
    TextView chooseTitleView;
    LoadingView loadingView;
    ListView listView;
    private EditText ipEdit;
    private EditText nameEdit;
    /**
     * MAC of the host chosen earlier, handed to the adapter; empty or the all-zero MAC means the
     * earlier choice was a manual entry.
     */
    private String mac;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_base_choose;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mac = getIntent().getStringExtra("mac");

        initViews();
        onLoadingFinished();
    }

    private void initViews() {
        titleView = (TitleView) findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.select_host));
        titleView.setSaveText(getResources().getString(R.string.save));
        titleView.setOnTextClickedListener(() -> VirtualServerSelectHostActivity.this.submitHost());
        chooseTitleView = (TextView) findViewById(R.id.activity_base_choose_title);
        chooseTitleView.setText(this.getResources().getString(R.string.app_tag4_s6) + "-" + getResources().getString(R.string.select_device));
        chooseTitleView.setVisibility(View.GONE);
        loadingView = (LoadingView) findViewById(R.id.loading);
        listView = (ListView) findViewById(R.id.activity_base_choose_listview);
        // The manual entry fields live in a list header, so they scroll with the list and shift
        // every item position by one.
        View view = LayoutInflater.from(this).inflate(R.layout.activity_virtual_server_select_host_header, null);
        ipEdit = (EditText) view.findViewById(R.id.activity_virtual_select_host_ipEv);
        nameEdit = (EditText) view.findViewById(R.id.activity_virtual_select_host_nameEv);
        listView.addHeaderView(view);
        titleView.setLeftClickedListener(() -> VirtualServerSelectHostActivity.this.finish());

        // No device selected yet: prefill the manual entry fields
        if (TextUtils.isEmpty(mac) || "00:00:00:00:00:00".equals(mac)) {
            // The caller passes the earlier IP as "index" and the name as "nickname"; a missing
            // value becomes empty text.
            String index = getIntent().getStringExtra("index");
            String hostName = getIntent().getStringExtra("nickname");
            ipEdit.setText(TextUtils.isEmpty(index) ? "" : index);
            nameEdit.setText(TextUtils.isEmpty(hostName) ? "" : hostName);
        }
    }

    /**
     * Builds a host from the typed fields and tags it with the all-zero MAC, the same value
     * initViews treats as a manual entry when the screen opens again. It is reachable only through
     * Save, which setupSaveValidation keeps disabled until both fields are filled and the IP
     * passes NetValidator.
     */
    private void submitHost() {
        Intent data = new Intent();
        DeviceEntity entity = new DeviceEntity();
        entity.setIp(ipEdit.getText().toString());
        entity.setMac("00:00:00:00:00:00");
        entity.setHostName(nameEdit.getText().toString());
        data.putExtra("index", entity);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    protected void onLoadingFinished() {
        try {
            loadingView.show();
            JSONObject object = new JSONObject();
            JSONArray array = new JSONArray();
            object.put("AppId", MeshStorage.getOrCreateUuid(this));
            object.put("Timeout", 0);
            object.put("ErrorCode", 0);
            object.put("Data", array);
            // Event removes this same key from pendingRequests when the reply arrives.
            startTimeoutDelayed("/GetDevListInfo", 20000L);
            MqttManager.getInstance().publishRemote("/GetDevListInfo", object.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage msg) {
        // Replies come back on the topic prefixed with this app's UUID, the same value sent as
        // AppId; other topics are ignored.
        if (msg.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetDevListInfo")) {
            pendingRequests.remove("/GetDevListInfo");
            loadingView.hide();
            parseDeviceList(msg.getMessage());
        }
    }

    private void parseDeviceList(String rs) {
        Gson parse = new Gson();
        try {
            JSONObject object = new JSONObject(rs);
            // A missing ErrorCode reads as 0 through optInt and counts as success; any other code
            // releases the loading view and leaves the list and Save untouched.
            if (object.optInt("ErrorCode") == 0) {
                loadingView.hide();
                JSONArray array = object.optJSONArray("Data");
                if (array != null) {
                    deviceList.clear();
                    for (int i = 0; i < array.length(); i++) {
                        DeviceEntity entity = parse.fromJson(array.optJSONObject(i).toString(), DeviceEntity.class);
                        // For example, a reply of five devices in which two are type 3 with IPs
                        // gives a two-row list.
                        if (entity.getGroupType() == 3 || entity.getGroupType() == 4) {
                            if (!TextUtils.isEmpty(entity.getIp())) {
                                deviceList.add(entity);
                            }
                        }
                    }
                }
                DeviceListAdapter2 adapter = new DeviceListAdapter2(this, deviceList, mac);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // Position 0 is the header view
                        i = i - 1;
                        if (i >= 0 && i < deviceList.size()) {
                            Intent data = new Intent();
                            data.putExtra("index", deviceList.get(i));
                            setResult(Activity.RESULT_OK, data);
                            finish();
                        }
                    }
                });

                setupSaveValidation();
            } else {
                loadingView.release();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setupSaveValidation() {
        // combineLatest fires once both text streams have emitted and then on every edit of either
        // field; each result enables or disables Save.
        Observable.combineLatest(RxTextView.textChanges(ipEdit), RxTextView.textChanges(nameEdit), (charSequence2, charSequence3) -> VirtualServerSelectHostActivity.this.isValid(charSequence2, charSequence3))
                .subscribe(new Consumer() {
                    public void applySaveEnable(Boolean b) {
                        titleView.setSaveEnable(b);
                    }

                    @Override
                    public void accept(Object o) {
                        applySaveEnable((Boolean) o);
                    }
                }).isDisposed();
        titleView.setSaveVisible(View.VISIBLE);
        // RxTextView emits the current text on subscribe, so this false, set afterwards, keeps
        // Save off until the user edits a field.
        titleView.setSaveEnable(false);
    }

    /**
     * Reads the edit fields directly rather than the passed values, which carry the same text; the
     * result is true only when both fields are non-empty and NetValidator.isUsableHostIp accepts
     * the IP.
     */
    private Boolean isValid(CharSequence ipText, CharSequence nameText) {
        return !TextUtils.isEmpty(ipEdit.getText()) && !TextUtils.isEmpty(nameEdit.getText()) &&
                NetValidator.isUsableHostIp(ipEdit.getText().toString());
    }
}
