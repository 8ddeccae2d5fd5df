/*
 * Shows one editable row per node for one of three settings, picked by the int "index" extra: 0
 * for three channel values, 1 for one power value, 2 for three bandwidth values. On start it
 * publishes a Get request through MqttManager, and Event rebuilds the shared list from the reply
 * that arrives on the same path prefixed with the app id. A row click opens an editor for that
 * row, and onActivityResult copies the returned values into the row recorded in index and enables
 * Save. Save publishes every row to the matching Set path.
 */
package com.belvevex.network.activity.apps;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.activity.BaseChooseItemActivity;
import com.belvevex.network.adapter.list.ChannelAdapter;
import com.belvevex.network.entity.app.ChannelEntity;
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

public class ChannelActivity extends BaseActivity {
    /**
     * Mode read from the "index" extra, -1 when absent; 0, 1 and 2 each select the request path,
     * JSON field names, title and row editor, and any other value matches no branch.
     */
    private int type;
    private TextView titleTextView;
    private ListView listView;
    private ChannelAdapter adapter;
    /**
     * The same list instance is handed to the adapter, so clearing, adding or editing entries
     * followed by notifyDataSetChanged redraws the rows. Each entry keeps up to three values in
     * selection1 to selection3, and what they mean depends on type.
     */
    private List<ChannelEntity> list = new ArrayList<>();
    /**
     * Position of the last clicked row; onActivityResult applies the editor's result to this row,
     * so it must be set before an editor is started.
     */
    private int index;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "index" extra carries the mode here, not a row position.
        type = getIntent().getIntExtra("index", -1);
        initViews();
        // Called directly after initViews because the request needs loadingView, and the reply
        // handler needs the adapter and list, all of which initViews sets up.
        onLoadingFinished();
    }

    private void initViews() {
        titleView = (TitleView) findViewById(R.id.titleView);
        loadingView = (LoadingView) findViewById(R.id.loading);
        titleTextView = (TextView) findViewById(R.id.activity_base_choose_title);
        listView = (ListView) findViewById(R.id.activity_base_choose_listview);
        adapter = new ChannelAdapter(ChannelActivity.this, list, type);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Saved before launching so the result can be matched to this row later.
                index = i;
                if (type == 0) {
                    Intent intent = new Intent(ChannelActivity.this, ChannelActivity1.class);
                    // The whole entity is passed; ChannelActivity1 reads it with
                    // getSerializableExtra and returns an edited copy under the same "index" key,
                    // which onActivityResult compares field by field.
                    intent.putExtra("index", list.get(index));
                    startActivityForResult(intent, 0x11);
                } else if (type == 1) {
                    // Power edits go to the generic chooser with the current power in "index" and
                    // the row's display name in "tag"; the chooser's returned "index" is stored
                    // directly as the new power.
                    Intent intent = new Intent(ChannelActivity.this, BaseChooseItemActivity.class);
                    intent.putExtra("type", 0x127);
                    intent.putExtra("index", list.get(index).getSelection1());
                    intent.putExtra("tag", adapter.getDisplayName(index));
                    startActivityForResult(intent, 0x22);
                } else if (type == 2) {
                    Intent intent = new Intent(ChannelActivity.this, ChannelActivity2.class);
                    intent.putExtra("index", list.get(index));
                    startActivityForResult(intent, 0x33);
                }
            }
        });
        listView.setAdapter(adapter);

        // The same string is shown in the title bar and in the header text view.
        if (type == 0) {
            titleView.setTitle(getResources().getString(R.string.activity_lab_si_channel));
            titleTextView.setText(getResources().getString(R.string.activity_lab_si_channel));
        } else if (type == 1) {
            titleView.setTitle(getResources().getString(R.string.activity_lab_si_power));
            titleTextView.setText(getResources().getString(R.string.activity_lab_si_power));
        } else if (type == 2) {
            titleView.setTitle(getResources().getString(R.string.activity_lab_si_pwr));
            titleTextView.setText(getResources().getString(R.string.activity_lab_si_pwr));
        }

        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });
        // Save is shown but disabled once a reply arrives, and only an edit in onActivityResult
        // enables it.
        titleView.setOnTextClickedListener(new TitleView.OnSaveClickListener() {
            @Override
            public void onSaveClicked() {
                saveChannels();
            }
        });
    }

    @Override
    protected void onLoadingFinished() {
        // Each request carries one placeholder Data element with empty NodeSn and NickName and
        // zero values, plus the app id from MeshStorage and zero Timeout and ErrorCode.
        loadingView.show();
        try {
            if (type == 0) {
                JSONObject object = new JSONObject();
                JSONArray array = new JSONArray();
                JSONObject o = new JSONObject();
                o.put("NodeSn", "");
                o.put("NickName", "");
                o.put("Channel2G", 0);
                o.put("Channel5G1", 0);
                o.put("Channel5G2", 0);
                array.put(o);
                object.put("AppId", MeshStorage.getOrCreateUuid(ChannelActivity.this));
                object.put("Timeout", 0);
                object.put("ErrorCode", 0);
                object.put("Data", array);
                // The same path string is later removed from pendingRequests in Event when the
                // reply arrives, so it is registered before publishing.
                startTimeout("/GetAdvancedChannel");
                // Published on the bare path; the reply is matched in Event on the app id followed
                // by this path.
                MqttManager.getInstance().publish("/GetAdvancedChannel", object.toString().getBytes(), true);
            } else if (type == 1) {
                JSONObject object = new JSONObject();
                JSONArray array = new JSONArray();
                JSONObject o = new JSONObject();
                o.put("NodeSn", "");
                o.put("NickName", "");
                o.put("Power", 0);
                array.put(o);
                object.put("AppId", MeshStorage.getOrCreateUuid(ChannelActivity.this));
                object.put("Timeout", 0);
                object.put("ErrorCode", 0);
                object.put("Data", array);
                startTimeout("/GetAdvancedPower");
                MqttManager.getInstance().publish("/GetAdvancedPower", object.toString().getBytes(), true);
            } else if (type == 2) {
                JSONObject object = new JSONObject();
                JSONArray array = new JSONArray();
                JSONObject o = new JSONObject();
                o.put("NodeSn", "");
                o.put("NickName", "");
                o.put("Bw2G", 0);
                o.put("Bw5G1", 0);
                o.put("Bw5G2", 0);
                array.put(o);
                object.put("AppId", MeshStorage.getOrCreateUuid(ChannelActivity.this));
                object.put("Timeout", 0);
                object.put("ErrorCode", 0);
                object.put("Data", array);
                startTimeout("/GetAdvancedBandWidth");
                MqttManager.getInstance().publish("/GetAdvancedBandWidth", object.toString().getBytes(), true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * EventBus delivers every MqttMessage here on the main thread, so views can be updated
     * directly. Only replies whose topic matches the current mode are handled; a Get reply for
     * another mode returns before touching pendingRequests or the loading view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage event) {
        if (event.getTopic().equals(MeshStorage.getOrCreateUuid(ChannelActivity.this) + "/GetAdvancedChannel")) {
            if (type != 0) return;
            // The pending marker is cleared and loading hidden before parsing, so this happens
            // even when ErrorCode is nonzero or the body is not valid JSON.
            pendingRequests.remove("/GetAdvancedChannel");
            loadingView.hide();
            try {
                JSONObject object = new JSONObject(event.getMessage());
                int errorCode = object.optInt("ErrorCode");
                // optInt reads a missing ErrorCode as 0. Only ErrorCode 0 with a Data array
                // replaces the rows; otherwise the list keeps whatever it held before.
                if (errorCode == 0) {
                    JSONArray array = object.optJSONArray("Data");
                    if (array != null) {
                        // Clearing first means a repeated reply replaces the rows instead of
                        // appending duplicates.
                        list.clear();
                        for (int k = 0; k < array.length(); k++) {
                            ChannelEntity entity = new ChannelEntity();
                            JSONObject o = array.optJSONObject(k);
                            String NickName = o.optString("NickName");
                            String NodeSn = o.optString("NodeSn");
                            // optInt gives 0 for any missing value, so a node without a field
                            // shows that slot as 0.
                            int Channel2G = o.optInt("Channel2G");
                            int Channel5G1 = o.optInt("Channel5G1");
                            int Channel5G2 = o.optInt("Channel5G2");

                            entity.setNickName(NickName);
                            entity.setNodeSn(NodeSn);
                            entity.setSelection1(Channel2G);
                            entity.setSelection2(Channel5G1);
                            entity.setSelection3(Channel5G2);
                            list.add(entity);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Save appears disabled after every matching reply, whether or not it could be parsed.
            titleView.setSaveVisible(View.VISIBLE);
            titleView.setSaveEnable(false);
        } else if (event.getTopic().equals(MeshStorage.getOrCreateUuid(ChannelActivity.this) + "/GetAdvancedPower")) {
            if (type != 1) return;
            pendingRequests.remove("/GetAdvancedPower");
            loadingView.hide();
            try {
                JSONObject object = new JSONObject(event.getMessage());
                int errorCode = object.optInt("ErrorCode");
                if (errorCode == 0) {
                    JSONArray array = object.optJSONArray("Data");
                    if (array != null) {
                        list.clear();
                        for (int k = 0; k < array.length(); k++) {
                            ChannelEntity entity = new ChannelEntity();
                            JSONObject o = array.optJSONObject(k);
                            String NickName = o.optString("NickName");
                            String NodeSn = o.optString("NodeSn");
                            int Power = o.optInt("Power");

                            entity.setNickName(NickName);
                            entity.setNodeSn(NodeSn);
                            // Power lives only in selection1; saveChannels reads it back from the
                            // same slot for mode 1.
                            entity.setSelection1(Power);
                            list.add(entity);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            titleView.setSaveVisible(View.VISIBLE);
            titleView.setSaveEnable(false);
        } else if (event.getTopic().equals(MeshStorage.getOrCreateUuid(ChannelActivity.this) + "/GetAdvancedBandWidth")) {
            if (type != 2) return;
            pendingRequests.remove("/GetAdvancedBandWidth");
            loadingView.hide();
            try {
                JSONObject object = new JSONObject(event.getMessage());
                int errorCode = object.optInt("ErrorCode");
                if (errorCode == 0) {
                    JSONArray array = object.optJSONArray("Data");
                    if (array != null) {
                        list.clear();
                        for (int k = 0; k < array.length(); k++) {
                            ChannelEntity entity = new ChannelEntity();
                            JSONObject o = array.optJSONObject(k);
                            String NickName = o.optString("NickName");
                            String NodeSn = o.optString("NodeSn");
                            int Bw2G = o.optInt("Bw2G");
                            int Bw5G1 = o.optInt("Bw5G1");
                            int Bw5G2 = o.optInt("Bw5G2");

                            entity.setNickName(NickName);
                            entity.setNodeSn(NodeSn);
                            // Bandwidth uses the same three slots as the channel mode, in the
                            // order 2.4G, 5G1, 5G2, and saveChannels writes them back in that
                            // order.
                            entity.setSelection1(Bw2G);
                            entity.setSelection2(Bw5G1);
                            entity.setSelection3(Bw5G2);

                            list.add(entity);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            titleView.setSaveVisible(View.VISIBLE);
            titleView.setSaveEnable(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are applied, so a cancelled or backed-out editor leaves the row
        // unchanged. The request code tells which editor returned.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 0x11) {
                if (data != null) {
                    ChannelEntity entity = (ChannelEntity) data.getSerializableExtra("index");
                    if (entity != null) {
                        int selection1 = entity.getSelection1();
                        int selection2 = entity.getSelection2();
                        int selection3 = entity.getSelection3();
                        // Only a differing row is rewritten. Example: the row holds 6/36/149 and
                        // the editor returns 6/44/149, so all three slots are copied and the list
                        // is redrawn with 44.
                        if (selection1 != list.get(index).getSelection1() || selection2 != list.get(index).getSelection2() || selection3 != list.get(index).getSelection3()) {
                            //有修改
                            list.get(index).setSelection1(selection1);
                            list.get(index).setSelection2(selection2);
                            list.get(index).setSelection3(selection3);
                            adapter.notifyDataSetChanged();
                        }
                        titleView.setSaveEnable(true);
                    }
                }
            } else if (requestCode == 0x22) {
                if (data != null) {
                    // -1 means the chooser sent no value; otherwise it is the chosen power and is
                    // stored only when it differs from the row.
                    int idx = data.getIntExtra("index", -1);
                    if (idx != -1) {
                        if (idx != list.get(index).getSelection1()) {
                            //有修改
                            list.get(index).setSelection1(idx);
                            adapter.notifyDataSetChanged();
                            titleView.setSaveEnable(true);
                        }
                    }
                }
            } else if (requestCode == 0x33) {
                if (data != null) {
                    // Bandwidth edits come back from ChannelActivity2 as a whole entity, like
                    // channel edits, and are applied to the row in index.
                    ChannelEntity entity = (ChannelEntity) data.getSerializableExtra("index");
                    if (entity != null) {
                        int selection1 = entity.getSelection1();
                        int selection2 = entity.getSelection2();
                        int selection3 = entity.getSelection3();
                        if (selection1 != list.get(index).getSelection1() || selection2 != list.get(index).getSelection2() || selection3 != list.get(index).getSelection3()) {
                            //有修改
                            list.get(index).setSelection1(selection1);
                            list.get(index).setSelection2(selection2);
                            list.get(index).setSelection3(selection3);
                            adapter.notifyDataSetChanged();
                            titleView.setSaveEnable(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends every row, not only the edited ones, keyed by NodeSn and without NickName, to the Set
     * path for the current mode. Example: two rows in mode 1 produce a Data array of two objects,
     * each with NodeSn and Power. A JSON error is only printed.
     */
    private void saveChannels() {
        try {
            if (type == 0) {
                JSONObject object = new JSONObject();
                JSONArray array = new JSONArray();
                for (int i = 0; i < list.size(); i++) {
                    JSONObject o = new JSONObject();
                    o.put("NodeSn", list.get(i).getNodeSn());
                    o.put("Channel2G", list.get(i).getSelection1());
                    o.put("Channel5G1", list.get(i).getSelection2());
                    o.put("Channel5G2", list.get(i).getSelection3());
                    array.put(o);
                }
                object.put("AppId", MeshStorage.getOrCreateUuid(ChannelActivity.this));
                object.put("Timeout", 0);
                object.put("ErrorCode", 0);
                object.put("Data", array);
                // Whole seconds from the millisecond clock by integer division, e.g. 12345 ms
                // becomes 12.
                object.put("Timestamp", System.currentTimeMillis() / 1000);
                // The submit wait is registered with the Set path before publishing.
                startSubmitWait("/SetAdvancedChannel");
                MqttManager.getInstance().publish("/SetAdvancedChannel", object.toString().getBytes(), false);
            } else if (type == 1) {
                JSONObject object = new JSONObject();
                JSONArray array = new JSONArray();
                for (int i = 0; i < list.size(); i++) {
                    JSONObject o = new JSONObject();
                    o.put("NodeSn", list.get(i).getNodeSn());
                    o.put("Power", list.get(i).getSelection1());
                    array.put(o);
                }
                object.put("AppId", MeshStorage.getOrCreateUuid(ChannelActivity.this));
                object.put("Timeout", 0);
                object.put("ErrorCode", 0);
                object.put("Data", array);
                object.put("Timestamp", System.currentTimeMillis() / 1000);
                startSubmitWait("/SetAdvancedPower");
                MqttManager.getInstance().publish("/SetAdvancedPower", object.toString().getBytes(), false);
            } else if (type == 2) {
                JSONObject object = new JSONObject();
                JSONArray array = new JSONArray();
                for (int i = 0; i < list.size(); i++) {
                    JSONObject o = new JSONObject();
                    o.put("NodeSn", list.get(i).getNodeSn());
                    o.put("Bw2G", list.get(i).getSelection1());
                    o.put("Bw5G1", list.get(i).getSelection2());
                    o.put("Bw5G2", list.get(i).getSelection3());
                    array.put(o);
                }
                object.put("AppId", MeshStorage.getOrCreateUuid(ChannelActivity.this));
                object.put("Timeout", 0);
                object.put("ErrorCode", 0);
                object.put("Data", array);
                object.put("Timestamp", System.currentTimeMillis() / 1000);
                startSubmitWait("/SetAdvancedBandWidth");
                MqttManager.getInstance().publish("/SetAdvancedBandWidth", object.toString().getBytes(), false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getLayoutId() {
        // This layout supplies the activity_base_choose title and list views looked up in
        // initViews.
        return R.layout.activity_base_choose;
    }
}
