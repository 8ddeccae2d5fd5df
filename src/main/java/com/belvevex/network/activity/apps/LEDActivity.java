/*
 * Lists nodes with an on/off LED value fetched over MQTT and lets a tap toggle one node, then
 * confirms the change by reading the list back. A tap flips the value locally and publishes
 * SetNodeLed. When that submit succeeds, onSubmitSuccess sends a verifying GetLedList whose reply
 * is compared with the local value. Mismatches and timeouts resend the set a limited number of
 * times through the shared retryCount. finishVerify then either reports success or reverts the
 * local toggle and reports failure.
 */
package com.belvevex.network.activity.apps;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.adapter.list.LedAdapter;
import com.belvevex.network.entity.app.LedEntity;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.MeshStorage;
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

public class LEDActivity extends BaseActivity {

    private List<LedEntity> ledList = new ArrayList<>();
    private LedAdapter ledAdapter;
    private Gson gson = new Gson();
    /**
     * Index in ledList of the node being set; verification and every resend refer to it.
     */
    private int selectedPosition;
    /**
     * True while the expected GetLedList reply checks the last set rather than loading a fresh
     * list.
     */
    private boolean verifying;
    /**
     * Resends used for the current tap, shared by the mismatch and timeout paths; reset to 0 on
     * each tap and when verification fails.
     */
    private int retryCount;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_base_choose;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        titleView = (TitleView) findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.led_list));
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {

            @Override
            public void onLeftClicked() {
                finish();
            }
        });

        TextView textView = (TextView) findViewById(R.id.activity_base_choose_title);
        textView.setText(getResources().getString(R.string.led_list_title));

        loadingView = (LoadingView) findViewById(R.id.loading);

        ListView listView = (ListView) findViewById(R.id.activity_base_choose_listview);
        ledAdapter = new LedAdapter(this,ledList);
        listView.setAdapter(ledAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Ignores taps on rows the list does not hold.
                if (ledList.size() > 0 && position < ledList.size()) {
                    // The value is toggled before any reply, so the row shows the new state at
                    // once; finishVerify(false) flips it back.
                    if (ledList.get(position).getLed() == 0) {
                        ledList.get(position).setLed(1);
                    } else {
                        ledList.get(position).setLed(0);
                    }
                    ledAdapter.notifyDataSetChanged();
                    retryCount = 0;
                    setLed(position);
                }
            }
        });
        onLoadingFinished();
    }

    @Override
    protected void onLoadingFinished() {
        loadingView.show();
        requestLedList(false);
    }

    private void requestLedList(boolean checkup) {
        this.verifying = checkup;
        // get led list
        try {
            JSONObject getLedList = new JSONObject();
            JSONArray array = new JSONArray();
            JSONObject data = new JSONObject();
            // The Data array is an empty template of one list entry.
            data.put("NodeSn", "");
            data.put("NickName", "");
            data.put("Led", 0);
            array.put(data);
            getLedList.put("AppId", MeshStorage.getOrCreateUuid(this));
            getLedList.put("Timeout", 0);
            getLedList.put("ErrorCode", 0);
            getLedList.put("Data", array);
            startTimeout("/GetLedList");
            MqttManager.getInstance().publish("/GetLedList", getLedList.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the node's current local value, so a resend repeats the same toggled state rather than
     * toggling again.
     */
    private void setLed(int position) {
        selectedPosition = position;

        // set the led of the selected node
        try {
            JSONObject setLedList = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("NodeSn", ledList.get(position).getNodeSn());
            data.put("Led", ledList.get(position).getLed());
            setLedList.put("AppId", MeshStorage.getOrCreateUuid(this));
            setLedList.put("Timeout", 0);
            setLedList.put("ErrorCode", 0);
            setLedList.put("Timestamp", System.currentTimeMillis() / 1000);
            setLedList.put("Data", data);
            // Its success arrives in onSubmitSuccess with the same path.
            startSubmitWait("/SetNodeLed");
            MqttManager.getInstance().publish("/SetNodeLed", setLedList.toString().getBytes(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onTimeout(String action) {
        // A verifying GetLedList that times out resends the set once: retryCount 0 resends and
        // becomes 1, and the next timeout fails the verification.
        if ("/GetLedList".equals(action)) {
            if (verifying) {
                if (retryCount < 1) {
                    setLed(selectedPosition);
                    retryCount++;
                } else {
                    verifying = false;
                    retryCount = 0;

                    finishVerify(false);
                }
            } else {
                // A timeout of the initial list load is left to the base class.
                super.onTimeout(action);
            }
        } else {
            super.onTimeout(action);
        }
    }

    @Override
    protected void onSubmitSuccess(String action) {
        // The base success report is held back here; finishVerify sends it only after the
        // read-back agrees.
        if ("/SetNodeLed".equals(action)) {
            // start a request and verify the setting is applied successfully
            requestLedList(true);
        } else {
            super.onSubmitSuccess(action);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage msg) {
        if (msg.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetLedList")) {
            pendingRequests.remove("/GetLedList");
            // The spinner is hidden for verifying replies too, and a non-zero ErrorCode during
            // verification leaves verifying set.
            loadingView.hide();
            JSONObject json;
            try {
                json = new JSONObject(msg.getMessage());
                // On a non-zero ErrorCode the list is untouched.
                if (json.optInt("ErrorCode") == 0) {
                    JSONArray array = json.optJSONArray("Data");

                    // is verifying, compare whether the data matches the selected data
                    if (verifying) {
                        // Only the entry whose NodeSn matches the selected node is compared, and
                        // the loop stops after it.
                        int i = 0;
                        for (; i < array.length(); i++) {
                            LedEntity entity = gson.fromJson(array.optString(i),LedEntity.class);
                            if (entity.getNodeSn().equals(ledList.get(selectedPosition).getNodeSn())) {
                                if (entity.getLed() == ledList.get(selectedPosition).getLed()) {
                                    verifying = false;
                                    finishVerify(true);
                                } else {
                                    // A mismatch resends up to twice: with retryCount 0 or 1 the
                                    // set goes out again, and at 2 verification fails, so a tap
                                    // sends at most three sets when no timeouts occur.
                                    if (retryCount < 2) {
                                        setLed(selectedPosition);
                                        retryCount++;
                                    } else {
                                        verifying = false;
                                        retryCount = 0;

                                        finishVerify(false);
                                    }
                                }
                                break;
                            }
                        }
                    } else {
                        // Outside verification, the reply replaces the whole list, with each entry
                        // parsed by Gson.
                        ledList.clear();
                        int i = 0;
                        for (;i<array.length();i++) {
                            LedEntity entity = gson.fromJson(array.optString(i),LedEntity.class);
                            ledList.add(entity);
                        }
                        ledAdapter.notifyDataSetChanged();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    protected void finishVerify(boolean success) {
        if (success) {
            // Calling through super keeps the report from re-entering this class's
            // onSubmitSuccess, which would start another verification.
            super.onSubmitSuccess("/SetNodeLed");
        } else {
            // revert the locally toggled state
            int val = ledList.get(selectedPosition).getLed();
            ledList.get(selectedPosition).setLed(val == 0 ? 1 : 0);
            ledAdapter.notifyDataSetChanged();

            super.onSubmitFailed("/SetNodeLed");
        }
    }
}
