/*
 * Shows the router's device whitelist and lets the user turn it on or off, add entries and delete
 * them, all over MQTT. On creation it publishes a get request, and the reply arriving through the
 * EventBus handler fills the list, sets the switch and only then attaches the switch listener. A
 * single action button acts as Add or Delete depending on its current text, which the title's
 * Edit/Cancel toggle switches. Add opens a picker screen whose result is merged locally. Whenever
 * the whitelist is enabled, this phone's own MAC is pushed to the list if it is missing.
 */
package com.belvevex.network.activity.apps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.adapter.list.WhiteListAdapter;
import com.belvevex.network.entity.app.WhiteEntity;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.LogUtils;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.util.NetworkUtils;
import com.belvevex.network.view.IOSSwitchButton;
import com.belvevex.network.view.LoadingView;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State is shared between the UI callbacks, the MQTT reply handler and the delayed handler
 * messages, all on the main thread.
 */
public class WhiteListActivity extends BaseActivity {
    private SwipeMenuRecyclerView whiteListView;
    private TextView actionButton;
    private WhiteListAdapter adapter;
    /**
     * Cleared in onDestroy, so any pending delayed enable-state send is dropped when the screen
     * closes.
     */
    private WhiteListHandler handler;
    private String phoneMac;
    private IOSSwitchButton enableSwitch;
    /**
     * Stays false until the first get reply arrives, and addPhoneMac does nothing before then.
     */
    private boolean dataLoaded;
    /**
     * Upper bound on whitelist entries: once the adapter holds 260 items, the Add button is
     * hidden.
     */
    private final int maxCount = 260;
    private final int minCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new WhiteListHandler(this);
        initViews();

        // Starts the first fetch directly rather than waiting for a loading callback.
        onLoadingFinished();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != handler) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The phone's MAC is looked up only while it is still empty, so later resumes reuse the
        // first non-empty value.
        if (TextUtils.isEmpty(phoneMac)) {
            phoneMac = NetworkUtils.getWlanMacAddress();
            LogUtils.error("phoneMac:" + phoneMac);
        }
    }

    private void initViews() {
        titleView = (TitleView) findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.activity_white_list_title));
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });
        titleView.setSaveText(getResources().getString(R.string.activity_white_list_edit));
        titleView.setOnTextClickedListener(new TitleView.OnSaveClickListener() {
            @Override
            public void onSaveClicked() {
                // The mode is read back from the title button's text: while it shows Edit, a tap
                // enters delete mode, and otherwise it returns to normal mode.
                if (getResources().getString(R.string.activity_white_list_edit)
                        .equals(titleView.getSaveText())) {
                    titleView.setSaveText(getResources().getString(R.string.dazoo_cancel));
                    actionButton.setText(getResources().getString(R.string.delete));
                    enableSwitch.setVisibility(View.GONE);
                    adapter.setEditMode(true);
                    actionButton.setVisibility(View.VISIBLE);
                } else {
                    titleView.setSaveText(getResources().getString(R.string.activity_white_list_edit));
                    actionButton.setText(getResources().getString(R.string.activity_white_list_add));
                    enableSwitch.setVisibility(View.VISIBLE);
                    adapter.setEditMode(false);
                    // Leaving edit mode brings Add back only while the list is below maxCount,
                    // e.g. 259 items shows it and 260 hides it.
                    actionButton.setVisibility(adapter.getItemCount() < maxCount ? View.VISIBLE : View.GONE);
                }
            }
        });
        loadingView = (LoadingView) findViewById(R.id.loading);
        enableSwitch = (IOSSwitchButton) findViewById(R.id.activity_white_list_switch);

        whiteListView = (SwipeMenuRecyclerView) findViewById(R.id.activity_white_list_recycler);
        whiteListView.setLayoutManager(new LinearLayoutManager(this));

        actionButton = (TextView) findViewById(R.id.activity_white_list_save);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's meaning comes from its label, so the label set by the edit toggle
                // and by onSubmitSuccess decides whether a tap adds or deletes.
                if (getResources().getString(R.string.activity_white_list_add).equals(actionButton.getText().toString())) {
                    Intent intent = new Intent(WhiteListActivity.this, WhiteListAddActivity.class);
                    // Passes the MACs already listed so the picker screen can know which devices
                    // are present.
                    intent.putStringArrayListExtra("index", adapter.getMacList());
                    startActivityForResult(intent, 17);
                } else if (getResources().getString(R.string.delete).equals(actionButton.getText().toString())) {
                    if (adapter.hasSelection()) {
                        // Deleting with nothing selected sends no request and changes nothing.
                        sendDeleteRequest();
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 17 must match the one used in startActivityForResult, and a cancelled
        // result or missing data is ignored.
        if (requestCode == 17 && resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<WhiteEntity> list = data.getParcelableArrayListExtra("index");
            if (list != null && adapter != null) {
                LogUtils.error("" + list.size());
                adapter.addEntities(list);
                // New entries are merged locally only, and no server refresh is made here.
                titleView.setSaveVisible(adapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
                actionButton.setVisibility(adapter.getItemCount() < maxCount ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    protected void onLoadingFinished() {
        loadingView.show();
        try {
            JSONObject object = new JSONObject();
            JSONObject data = new JSONObject();
            // The get request carries the same shape as the reply, with Enable 0 and an empty
            // device list as placeholders.
            data.put("Enable", 0);
            JSONArray array = new JSONArray();
            data.put("WhiteDevList", array);
            object.put("AppId", MeshStorage.getOrCreateUuid(this));
            object.put("Timeout", 0);
            object.put("ErrorCode", 0);
            object.put("Data", data);
            // The 20 second timeout is registered before publishing, and the reply handler removes
            // the topic from pendingRequests when the answer arrives.
            startTimeoutDelayed("/GetDevWhiteListInfo", 20 * 1000);
            MqttManager.getInstance().publishRemote("/GetDevWhiteListInfo", object.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onSwitchChanged() {
        startSubmitWait("/SetDevWhiteListInfo");
        // A second publish is needed only when the whitelist is being turned on and this phone's
        // MAC is known.
        boolean needEmptyTips = enableSwitch.isChecked() && !TextUtils.isEmpty(phoneMac);
        if (needEmptyTips) {
            // Add this phone's MAC first, then send the enable state a second later
            addPhoneMac();
            // The enable state waits 1000 ms so that the add request for the phone's MAC goes out
            // before the enable request, even when addPhoneMac skips because the MAC is already
            // listed.
            handler.sendEmptyMessageDelayed(WhiteListHandler.SEND_ENABLE_STATE, 1000);
        } else {
            handler.sendEmptyMessage(WhiteListHandler.SEND_ENABLE_STATE);
        }
    }

    private void sendEnableState() {
        try {
            JSONObject object = new JSONObject();
            JSONObject data = new JSONObject();
            // The switch's current position is sent as 1 or 0, and Timestamp is Unix time in
            // seconds.
            data.put("Enable", enableSwitch.isChecked() ? 1 : 0);
            object.put("AppId", MeshStorage.getOrCreateUuid(this));
            object.put("Timeout", 0);
            object.put("ErrorCode", 0);
            object.put("Data", data);
            object.put("Timestamp", System.currentTimeMillis() / 1000);
            MqttManager.getInstance().publish("/SetDevWhiteListInfo", object.toString().getBytes(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage message) {
        // Replies arrive on a topic prefixed with this app's UUID, and all other topics are
        // ignored.
        if (message.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetDevWhiteListInfo")) {
            pendingRequests.remove("/GetDevWhiteListInfo");
            dataLoaded = true;
            loadingView.hide();
            try {
                JSONObject object = new JSONObject(message.getMessage());
                if (object.optInt("ErrorCode") == 0) {
                    JSONObject data = object.optJSONObject("Data");
                    List<WhiteEntity> list = new ArrayList<>();
                    if (null != data) {
                        // The switch is set before its listener is attached below, so on the first
                        // reply filling in the server state does not publish a set request back.
                        enableSwitch.setChecked(1 == data.optInt("Enable"));
                        JSONArray array = data.optJSONArray("WhiteDevList");
                        if (null != array) {
                            Gson parser = new Gson();
                            list.clear();
                            for (int i = 0; i < array.length(); i++) {
                                // Each array element is read back as a JSON string and parsed by
                                // Gson into a WhiteEntity.
                                list.add(parser.fromJson(array.optString(i), WhiteEntity.class));
                            }
                        }
                    }
                    // The list is sorted through WhiteEntity's own ordering before display, and a
                    // missing Data or device list gives an empty, hidden-Edit screen.
                    Collections.sort(list);
                    titleView.setSaveVisible(list.size() > 0 ? View.VISIBLE : View.GONE);
                    // A new adapter replaces the old one on every successful reply, so edit mode
                    // and selections from before are not carried over.
                    adapter = new WhiteListAdapter(this, list);
                    whiteListView.setAdapter(adapter);
                    actionButton.setVisibility(list.size() < maxCount ? View.VISIBLE : View.GONE);
                    LogUtils.error("" + list.size());
                    adapter.notifyDataSetChanged();

                    enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            onSwitchChanged();
                        }
                    });
                } else {
                    loadingView.release();
                }

                // Runs after each reply, error code or not, so that an enabled whitelist missing
                // this phone gets its MAC added.
                addPhoneMac();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void sendDeleteRequest() {
        try {
            JSONObject object = new JSONObject();
            JSONObject data = new JSONObject();
            // The selected entries are taken out of the adapter before the server has answered,
            // and the returned value becomes the device list in the request.
            data.put("WhiteDevList", adapter.removeSelected());
            object.put("AppId", MeshStorage.getOrCreateUuid(this));
            object.put("Timeout", 0);
            object.put("ErrorCode", 0);
            object.put("Data", data);
            object.put("Timestamp", System.currentTimeMillis() / 1000);
            startSubmitWait("/DelDevWhitelist");
            MqttManager.getInstance().publish("/DelDevWhitelist", object.toString().getBytes(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void addPhoneMac() {
        // Before the first reply the switch and adapter do not yet reflect the router, so nothing
        // is sent.
        if (!dataLoaded) {
            return;
        }
        // Skips when the whitelist is off, the MAC is unknown, or the MAC is already listed, which
        // keeps repeated calls from adding it twice.
        if (!enableSwitch.isChecked() || TextUtils.isEmpty(phoneMac) || adapter.containsMac(phoneMac)) {
            return;
        }
        try {
            JSONObject object = new JSONObject();
            JSONObject data = new JSONObject();
            JSONArray array = new JSONArray();
            JSONObject mac = new JSONObject();
            mac.put("Mac", phoneMac);
            array.put(mac);
            data.put("WhiteDevList", array);
            object.put("AppId", MeshStorage.getOrCreateUuid(this));
            object.put("Timeout", 0);
            object.put("ErrorCode", 0);
            object.put("Data", data);
            object.put("Timestamp", System.currentTimeMillis() / 1000);
            MqttManager.getInstance().publish("/AddDevWhitelist", object.toString().getBytes(), false);
            // The MAC is added locally right after publishing, with no submit wait, so the list
            // does not wait for confirmation.
            adapter.addMac(phoneMac);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSubmitSuccess(String request) {
        super.onSubmitSuccess(request);
        // Only set and delete confirmations reset the screen to normal mode, restoring Edit, Add,
        // the switch and the visibility rules used elsewhere.
        if ("/SetDevWhiteListInfo".equals(request) || "/DelDevWhitelist".equals(request)) {
            titleView.setSaveText(getResources().getString(R.string.activity_white_list_edit));
            actionButton.setText(getResources().getString(R.string.activity_white_list_add));
            adapter.setEditMode(false);
            enableSwitch.setVisibility(View.VISIBLE);
            titleView.setSaveEnable(true);
            titleView.setSaveVisible(adapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
            actionButton.setVisibility(adapter.getItemCount() < maxCount ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_white_list;
    }

    /**
     * Runs the delayed enable-state send and reloads on the main thread, holding the activity only
     * through a SoftReference.
     */
    static class WhiteListHandler extends Handler {
        static final int SEND_ENABLE_STATE = 1;
        static final int LOAD_DATA = 2;

        SoftReference<WhiteListActivity> activityRef;

        WhiteListHandler(WhiteListActivity activity) {
            super();
            activityRef = new SoftReference<WhiteListActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The activity may already have been collected, in which case the message is dropped.
            WhiteListActivity activity = activityRef.get();
            if (null == activity) {
                return;
            }

            if (msg.what == SEND_ENABLE_STATE) {
                activity.sendEnableState();
            } else if (msg.what == LOAD_DATA) {
                // A LOAD_DATA message reruns the same get request that onCreate makes.
                activity.onLoadingFinished();
            }
        }
    }
}
