/*
 * Shows past speed test results. On creation it requests the history over MQTT, and the reply is
 * flattened into one list of NodeEntity rows that the adapter draws by type. Each history entry
 * becomes a time row (type 0), a header row (type 1) and one data row per recorded node (type 2).
 * Entries are walked from the end of the reply's Data array to its start, so the last entry
 * received is shown first.
 */
package com.belvevex.network.activity.apps;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.adapter.list.SpeedHistoryAdapter;
import com.belvevex.network.entity.wifi.NodeEntity;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeedTestHistoryActivity extends BaseActivity {

    /**
     * Mixed list of time, header and data rows shared with the adapter. It is cleared and refilled
     * on each successful reply that carries Data.
     */
    private List<NodeEntity> recordList = new ArrayList<>();
    private SpeedHistoryAdapter historyAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_base_choose;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        onLoadingFinished();
    }

    private void initViews() {
        titleView = (TitleView) findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.act_speed_test_history_title));
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });
        //选项标题
        findViewById(R.id.activity_base_choose_title).setVisibility(View.GONE);

        ListView lv_data = (ListView) findViewById(R.id.activity_base_choose_listview);
        historyAdapter = new SpeedHistoryAdapter(this, recordList);
        lv_data.setAdapter(historyAdapter);
    }

    @Override
    protected void onLoadingFinished() {
        try {
            JSONObject request = new JSONObject();
            JSONArray data = new JSONArray();
            JSONObject jsonItem = new JSONObject();
            // The request's Data is a template of the expected shape: a timestamp and a record
            // array of NodeSn, Ping, Speed and NickName. Only the reply's Data is read.
            jsonItem.put("timestamp", 0);
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonItem2 = new JSONObject();
            jsonItem2.put("NodeSn", "");
            jsonItem2.put("Ping", 0);
            jsonItem2.put("Speed", "");
            jsonItem2.put("NickName", 0);
            jsonArray.put(jsonItem2);
            jsonItem.put("record", jsonArray);
            data.put(jsonItem);
            request.put("AppId", MeshStorage.getOrCreateUuid(this));
            request.put("Timeout", 0);
            request.put("ErrorCode", 0);
            request.put("Data", data);
            startTimeout("/GetMeshNetSpeedList");
            MqttManager.getInstance().publish("/GetMeshNetSpeedList", request.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage message) {
        String topic = message.getTopic();
        if (topic.equals(MeshStorage.getOrCreateUuid(this) + "/GetMeshNetSpeedList")) {
            // Clears the pending entry that startTimeout registered in onLoadingFinished, whatever
            // the error code.
            pendingRequests.remove("/GetMeshNetSpeedList");
            try {
                JSONObject response = new JSONObject(message.getMessage());
                int errorCode = response.optInt("ErrorCode");
                if (errorCode == 0) {
                    Gson gson = new Gson();
                    // The TypeToken captures List<NodeEntity> so Gson can build a typed list from
                    // each entry's record array.
                    Type type = new com.google.gson.reflect.TypeToken<List<NodeEntity>>() {
                    }.getType();
                    JSONArray data = response.optJSONArray("Data");
                    if (data != null) {
                        recordList.clear();
                        JSONObject jsonItem;
                        NodeEntity entity;
                        List<NodeEntity> list;
                        // Example: Data [e0 with 3 records, e1 with 1 record] yields time(e1),
                        // header, 1 data row, then time(e0), header, 3 data rows, 8 rows in all.
                        for (int i = data.length() - 1; i >= 0; i--) {
                            jsonItem = data.optJSONObject(i);
                            long timestamp = jsonItem.optLong("timestamp");
                            //时间
                            entity = new NodeEntity();
                            // Time rows carry only the timestamp; header rows carry no data at
                            // all.
                            entity.setTimestamp(timestamp);
                            entity.setType(0);
                            recordList.add(entity);
                            //标题
                            entity = new NodeEntity();
                            entity.setType(1);
                            recordList.add(entity);
                            //数据
                            list = gson.fromJson(jsonItem.optString("record"), type);
                            for (int j = 0; j < list.size(); j++) {
                                // Parsed records are retyped as 2 so the adapter draws them as
                                // data rows.
                                list.get(j).setType(2);
                                recordList.add(list.get(j));
                            }
                        }
                        historyAdapter.notifyDataSetChanged();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }
}
