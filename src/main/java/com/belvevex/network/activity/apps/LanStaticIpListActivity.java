/*
 * Shows the router's LAN static IP bindings in a swipe-to-delete list and keeps that list in step
 * with the router over MQTT. On creation it builds the list with a two-row header, then publishes
 * a /GetLanStaticIpList request. The reply comes back through the event bus on the main thread and
 * replaces mDeviceList with the parsed entries. Adding goes through LanStaticIpListAddActivity
 * under request code 17, and the returned entity is inserted locally, then published to
 * /AddLanStaticIp. A right-swipe delete drops the row and publishes /DelLanStaticIp. Every change
 * to mDeviceList ends in sortAndRefresh, which puts bound entries first, then orders by IP.
 */
package com.belvevex.network.activity.apps;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;

import com.google.gson.Gson;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.adapter.list.StaticIpAdapter;
import com.belvevex.network.entity.app.LanAcEntity;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.util.NetValidator;
import com.taotronics.router.R;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanStaticIpListActivity extends BaseActivity{
    private SwipeMenuRecyclerView mRecyclerView;
    private final int MAX_LIST = 100;
    /**
     * The delete request is built from the entry's MAC before the row is removed, so the entry
     * must still be in mDeviceList at that point. The local list changes at once, without waiting
     * for the router's answer.
     */
    private SwipeMenuItemClickListener mMenuItemClickListener = new SwipeMenuItemClickListener(){
        @Override
        public void onItemClick(SwipeMenuBridge menuBridge) { final int position = menuBridge.getAdapterPosition();
            menuBridge.closeMenu(); // 关闭被点击的菜单。
            // 左侧还是右侧菜单：-1 为右侧
            if (menuBridge.getDirection() == -1) {
                LanAcEntity lanAcEntity = mDeviceList.get(position);
                String mac = lanAcEntity.getMac();
                deleteStaticIp(mac);
                mDeviceList.remove(position);
                sortAndRefresh();
            }
        }
    };
    /**
     * Created in initViews, so calling sortAndRefresh before initViews has run would dereference
     * null; onActivityResult checks for this.
     */
    private StaticIpAdapter deviceAdapter = null;

    /**
     * This single list is shared with the adapter and also handed to the add screen as the "tag"
     * extra. It is only changed in place with clear, add and remove, so the adapter keeps seeing
     * the same instance.
     */
    private ArrayList<LanAcEntity> mDeviceList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must run first, because the fetch reply handler uses loadingView and the
        // adapter that it sets up.
        initViews();
        onLoadingFinished();
    }

    private void initViews(){
        titleView = findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.activity_static_ip_title));
        titleView.setLeftClickedListener(this::finish);

        loadingView = findViewById(R.id.loading);

        //set RecyclerView
        mRecyclerView = findViewById(R.id.activity_static_ip_list_recycler);

        // The header's two rows open the same add screen, one in manual mode and one in
        // device-pick mode.
        View headerView = LayoutInflater.from(this).inflate(R.layout.activity_static_ip_list_header, null);
        headerView.findViewById(R.id.activity_static_ip_list_handLy).setOnClickListener(this::openHandAdd);
        headerView.findViewById(R.id.activity_static_ip_list_deviceLy).setOnClickListener(this::openDeviceAdd);
        mRecyclerView.addHeaderView(headerView);

        SwipeMenuCreator mSwipeMenuCreator = (leftMenu, rightMenu, position) -> {
            // Every row at a non-negative position gets the same single delete item, sized from
            // the 150 dimension in both width and height.
            if(position >= 0){
                // 添加右侧的，如果不添加，则右侧不会出现菜单。
                int width = getResources().getDimensionPixelOffset(R.dimen.layout_dimen_150);

                SwipeMenuItem deleteItem = new SwipeMenuItem(this)
                        .setBackgroundColorResource(R.color.bottom_delete_text_color) // 哪种状态的颜色。
                        .setText(getResources().getString(R.string.delete)) // 标题。
                        .setTextColor(Color.WHITE) // 文字颜色。
                        .setWidth(width) // 宽。
                        .setHeight(getResources().getDimensionPixelOffset(R.dimen.layout_dimen_150));                 // 高
                rightMenu.addMenuItem(deleteItem); // action。
            }
        };
        mRecyclerView.setSwipeMenuCreator(mSwipeMenuCreator);
        mRecyclerView.setSwipeMenuItemClickListener(mMenuItemClickListener);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        deviceAdapter = new StaticIpAdapter(0, this, mDeviceList);
        mRecyclerView.setAdapter(deviceAdapter);
    }

    /**
     * Both launchers use request code 17, so onActivityResult treats their results the same way.
     * They differ only in the "index" extra, which is 0 here and 1 in openDeviceAdd.
     */
    private void openHandAdd(View view){
        Intent intent = new Intent(this, LanStaticIpListAddActivity.class);
        intent.putExtra("index",0);
        intent.putExtra("tag",mDeviceList);
        startActivityForResult(intent,17);
    }

    private void openDeviceAdd(View view){
        Intent intent = new Intent(this, LanStaticIpListAddActivity.class);
        intent.putExtra("index",1);
        intent.putExtra("tag",mDeviceList);
        startActivityForResult(intent,17);
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_static_ip_list;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The new entry is shown and sorted before the add request goes out. Its binded flag stays
        // as the add screen returned it, so unless that screen set it, the entry sorts after every
        // bound one.
        if(requestCode == 17 && resultCode == RESULT_OK){
            if(data != null){
                LanAcEntity deviceAssign = data.getParcelableExtra("index");
                if(deviceAssign != null && deviceAdapter != null) {
                    mDeviceList.add(deviceAssign);
                    sortAndRefresh();
                    addStaticIp(deviceAssign.getIp(), deviceAssign.getMac(), deviceAssign.getHostName());
                }
            }
        }
    }

    @Override
    protected void onLoadingFinished() {
        loadingView.show();

        try {
            JSONObject window = new JSONObject();
            JSONArray array = new JSONArray();
            JSONObject windowStruct = new JSONObject();
            windowStruct.put("Ip","");
            windowStruct.put("HostName","");
            windowStruct.put("Mac","");
            array.put(windowStruct);
            window.put("AppId", MeshStorage.getOrCreateUuid(this));
            window.put("Timeout",0);
            window.put("ErrorCode",0);
            window.put("Data",array);

            startTimeout("/GetLanStaticIpList");
            MqttManager.getInstance().publish("/GetLanStaticIpList",window.toString().getBytes(),true);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage message){
        if(message.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetLanStaticIpList")){
            pendingRequests.remove("/GetLanStaticIpList");
            loadingView.hide();
            try {
                JSONObject json = new JSONObject(message.getMessage());
                // A non-zero ErrorCode releases the loading view and leaves the current list
                // untouched. A reply with no Data array also keeps the old list.
                if(json.optInt("ErrorCode") == 0){
                    Gson jsonParser = new Gson();
                    JSONArray array = json.optJSONArray("Data");
                    if(array != null){
                        mDeviceList.clear();
                        for(int i=0;i<array.length();i++) {
                            // Each array element is read as its JSON string and mapped with Gson.
                            // It is then marked binded, so every fetched entry falls in the bound
                            // group and is ordered only by IP.
                            LanAcEntity deviceAssign = jsonParser.fromJson(array.optString(i), LanAcEntity.class);
                            deviceAssign.setBinded(true);
                            mDeviceList.add(deviceAssign);
                        }
                        sortAndRefresh();
                    }
                }else {
                    loadingView.release();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sorts the whole list and then redraws everything, so it suits single additions, removals and
     * full reloads alike.
     */
    private void sortAndRefresh(){
        Collections.sort(mDeviceList, (o1, o2) -> compareEntries(o1, o2));
        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * The MAC is lowercased here, but deleteStaticIp sends it as stored. The Timestamp is in whole
     * seconds, the millisecond clock divided by 1000.
     */
    private void addStaticIp(String iIp,String iMac, String iHostName){
        try {
            JSONObject object = new JSONObject();
            JSONObject struct = new JSONObject();
            struct.put("Ip",iIp);
            struct.put("HostName",iHostName);
            struct.put("Mac",iMac.toLowerCase());
            object.put("AppId", MeshStorage.getOrCreateUuid(this));
            object.put("Timeout",0);
            object.put("ErrorCode",0);
            object.put("Data",struct);
            object.put("Timestamp",System.currentTimeMillis()/1000);
            // The submit wait is registered under the same topic key before publishing, so a fast
            // reply can find it.
            startSubmitWait("/AddLanStaticIp");
            MqttManager.getInstance().publish("/AddLanStaticIp",object.toString().getBytes(),false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void deleteStaticIp(String iMac){
        try {
            JSONObject object = new JSONObject();
            JSONObject struct = new JSONObject();
            struct.put("Mac",iMac);
            object.put("AppId", MeshStorage.getOrCreateUuid(this));
            object.put("Timeout",0);
            object.put("ErrorCode",0);
            object.put("Data",struct);
            object.put("Timestamp",System.currentTimeMillis()/1000);
            startSubmitWait("/DelLanStaticIp");
            MqttManager.getInstance().publish("/DelLanStaticIp",object.toString().getBytes(),false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 已绑定的排在前面，同组内按 IP 升序
    private int compareEntries(LanAcEntity o1,LanAcEntity o2){
        if(o1.isBinded()){
            if(o2.isBinded()){
                return compareIp(o1, o2);
            }else {
                return -1;
            }
        }else {
            if(o2.isBinded()){
                return 1;
            }else {
                return compareIp(o1, o2);
            }
        }
    }

    /**
     * The long difference is reduced to its sign instead of being cast to int, which could lose
     * the sign when the values are far apart. For example, a difference of 8 yields 1, -3 yields
     * -1, and equal IPs yield 0.
     */
    private int compareIp(LanAcEntity o1,LanAcEntity o2){
        long num = NetValidator.ipToLong(o1.getIp()) - NetValidator.ipToLong(o2.getIp());
        return num > 0 ? 1 : (num < 0 ? -1 : 0);
    }
}
