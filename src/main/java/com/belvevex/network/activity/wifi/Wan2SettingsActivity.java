/*
 * Lists the WAN2 static routes read from the router over MQTT and lets the user add or delete one
 * through Wan2AddStaticActivity. onCreate publishes /GetMWanStaticRouteInfo, and the reply,
 * delivered to Event on the main thread, is turned by Gson into staticList and shown through a
 * StaticRouteAdapter. Each add or delete changes staticList in onActivityResult and then publishes
 * the whole list with /SetMWanStaticRouteInfo. staticList, adapter and pos are the state shared by
 * the reply parser, the click listener and the result handler.
 */
package com.belvevex.network.activity.wifi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.adapter.device.StaticRouteAdapter;
import com.belvevex.network.entity.wifi.StaticEntity;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.view.LoadingView;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 静态路由 => 仅 WAN2 使用 */
@Deprecated
public class Wan2SettingsActivity extends BaseActivity {
    // ListView
    ListView listView;
    // 列表
    List<StaticEntity> staticList;
    // 适配器
    StaticRouteAdapter adapter;
    // 静态路由位置
    int pos = -1;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_wan_setting_static;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 初始化视图
        initViews();
        // 获取静态路由
        onLoadingFinished();
    }

    // 加载控件
    private void initViews() {
        titleView = (TitleView) findViewById(R.id.titleView);
        // 标题
        titleView.setTitle(getResources().getString(R.string.static_net_list));
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });
        // 添加
        titleView.setSaveText(getResources().getString(R.string.add));
        titleView.setSaveVisible(View.VISIBLE);
        titleView.setOnTextClickedListener(new TitleView.OnSaveClickListener() {
            @Override
            public void onSaveClicked() {
                // 正在加载
                if (loadingView != null && loadingView.isLoading()) {
                    return;
                }
                Intent intent = new Intent(Wan2SettingsActivity.this, Wan2AddStaticActivity.class);
                // Request code 17 marks an add; 34, used by list item clicks, marks a delete.
                startActivityForResult(intent, 17);
            }
        });
        // 刷新布局
        loadingView = (LoadingView) findViewById(R.id.loading);
        // 列表
        listView = (ListView) findViewById(R.id.activity_static_listview);
    }

    @Override
    protected void onLoadingFinished() {
        try {
            loadingView.show();
            // 参数
            JSONObject jsonObject = new JSONObject();
            // The request's Data holds one route object with an empty value for each key the reply
            // is read with.
            JSONArray data = new JSONArray();
            // 添加数据
            JSONObject object = new JSONObject();
            object.put("DstNet", "");
            object.put("NetMask", "");
            object.put("Interface", "");
            object.put("Gateway", "");
            data.put(object);
            // 拼接数据
            jsonObject.put("AppId", MeshStorage.getOrCreateUuid(this));
            jsonObject.put("Timeout", 0);
            jsonObject.put("ErrorCode", 0);
            jsonObject.put("Data", data);
            // 发送请求
            MqttManager.getInstance().publish(
                    "/GetMWanStaticRouteInfo", jsonObject.toString().getBytes(), true);
            // The timeout is armed after publishing; Event removes the matching pendingRequests
            // entry when the reply topic arrives.
            startTimeout("/GetMWanStaticRouteInfo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage mqttMessage) {
        // 静态路由 => WAN2 特有
        if (mqttMessage.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetMWanStaticRouteInfo")) {
            pendingRequests.remove("/GetMWanStaticRouteInfo");
            loadingView.hide();
            parseStaticRoutes(mqttMessage.getMessage());
        }
    }

    private void parseStaticRoutes(String payload) {
        try {
            JSONObject object = new JSONObject(payload);
            int code = object.optInt("ErrorCode");
            // A nonzero ErrorCode leaves staticList and adapter as they were, which on the first
            // load means both stay null.
            if (code == 0) {
                JSONArray data = object.optJSONArray("Data");
                Gson jsonParser = new Gson();
                // Each successful reply builds a fresh list and adapter and registers the click
                // listener again.
                staticList = new ArrayList<>();
                // 解析列表对象
                for (int i = 0; i < data.length(); i++) {
                    StaticEntity entity = jsonParser.fromJson(
                            data.optJSONObject(i).toString(), StaticEntity.class);
                    staticList.add(entity);
                }
                // 生成适配器
                adapter = new StaticRouteAdapter(this, staticList);
                listView.setAdapter(adapter);
                // 监听
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // pos remembers the clicked row, so a delete result from the editor can
                        // remove that index from staticList.
                        pos = position;
                        // 跳转/传值
                        Intent intent = new Intent(Wan2SettingsActivity.this,
                                Wan2AddStaticActivity.class);
                        intent.putExtra("index", staticList.get(position));
                        startActivityForResult(intent, 34);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 保存静态路由
    private void saveStaticRoutes() {
        try {
            // startSubmitWait is given the set topic before publishing.
            startSubmitWait("/SetMWanStaticRouteInfo");
            JSONObject jsonObject = new JSONObject();
            JSONArray routes = new JSONArray();
            // The whole current list is sent each time, not only the changed entry, and Interface
            // is written as wan2 for every route, whatever the entity holds.
            for (StaticEntity static_rec : staticList) {
                JSONObject object = new JSONObject();
                object.put("DstNet", static_rec.getDstNet());
                object.put("NetMask", static_rec.getNetMask());
                object.put("Interface", "wan2");
                object.put("Gateway", static_rec.getGateway());
                routes.put(object);
            }
            // 拼接数据
            jsonObject.put("AppId", MeshStorage.getOrCreateUuid(this));
            jsonObject.put("Timeout", 0);
            jsonObject.put("ErrorCode", 0);
            jsonObject.put("Data", routes);
            // The timestamp is in whole seconds.
            jsonObject.put("Timestamp", System.currentTimeMillis() / 1000);
            // 发送请求
            MqttManager.getInstance().publish(
                    "/SetMWanStaticRouteInfo", jsonObject.toString().getBytes(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is null when the editor was left by its back arrow or the system back key, because
        // only its save button sets a result intent; in that case nothing changes.
        if (requestCode == 17 && data != null) {
            if (staticList == null || adapter == null) {
                // 列表尚未加载，重新获取
                onLoadingFinished();
                return;
            }
            StaticEntity entity = (StaticEntity) data.getSerializableExtra("index");
            // A result without the extra still triggers a save of the unchanged list.
            if (entity != null) {
                staticList.add(entity);
                adapter.notifyDataSetChanged();
            }
            // 保存静态路由
            saveStaticRoutes();
        } else if (requestCode == 34 && data != null) {
            // 删除
            staticList.remove(pos);
            // The row at pos, set by the last item click, has just been removed; notifying the
            // adapter redraws the list before the save.
            adapter.notifyDataSetChanged();
            // 保存静态路由
            saveStaticRoutes();
        }
    }
}
