/*
 * Shows the router's list of port-forwarding entries (protocol, external and internal port ranges,
 * target device MAC) and lets the user open, create or delete them. Each time the screen resumes,
 * two MQTT requests go out: one for the entry list and one for the device list. Replies come back
 * on topics prefixed with the app UUID and are handled on the main thread. The device list is only
 * kept to look up a device's IP by MAC when an entry is opened for editing. Deleting goes through
 * a swipe menu and a confirm dialog, then publishes a delete request; a reported success triggers
 * the same two-request refresh.
 */
package com.belvevex.network.activity.apps;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.Gson;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.adapter.list.VirtualServerAdapter;
import com.belvevex.network.dialog.OperateTitleDialog;
import com.belvevex.network.entity.app.DeviceEntity;
import com.belvevex.network.entity.app.VirtualServerEntitiy;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.view.LoadingView;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;
import com.yanzhenjie.recyclerview.swipe.SwipeItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenu;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualServerActivity extends BaseActivity {
    private SwipeMenuRecyclerView recyclerView;
    private VirtualServerAdapter adapter;
    /**
     * Shared by reference with the adapter, so it is cleared and refilled in place and followed by
     * notifyDataSetChanged rather than replaced.
     */
    private List<VirtualServerEntitiy> serverList = new ArrayList<>();
    /**
     * Filled from the device list reply and searched by MAC in getDeviceIpByMac; it stays empty
     * until that reply arrives.
     */
    private List<DeviceEntity> deviceList = new ArrayList<>();
    private View emptyView;
    private OperateTitleDialog confirmDialog;

    /**
     * Each flag is set by its own reply, and the loading view hides only once the second reply
     * sees the other flag already set, so both requests must have answered.
     */
    private boolean deviceListLoaded, serverLoaded;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_virtual_server;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadingView = (LoadingView) findViewById(R.id.loading);
        titleView = (TitleView) findViewById(R.id.titleView);
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });
        titleView.setTitle(getResources().getString(R.string.app_tag4_s6));
        // The title's save text acts as a create button; loadServerList hides it when the list is
        // empty or holds 32 or more entries.
        titleView.setSaveText(getResources().getString(R.string.create));
        titleView.setOnTextClickedListener(new TitleView.OnSaveClickListener() {
            @Override
            public void onSaveClicked() {
                Intent intent = new Intent(VirtualServerActivity.this, VirtualServerAddActivity.class);
                startActivity(intent);
            }
        });
        recyclerView = (SwipeMenuRecyclerView) findViewById(R.id.activity_virtual_recycler);
        SwipeMenuCreator menuCreator = new SwipeMenuCreator() {
            @Override
            public void onCreateMenu(SwipeMenu smLeftMenu, SwipeMenu smRightMenu, int position) {
                // The delete item is added only to the right-hand menu, which is why the click
                // listener reacts only to that menu's direction.
                SwipeMenuItem deleteItem = new SwipeMenuItem(VirtualServerActivity.this)
                        .setBackgroundColorResource(R.color.bottom_delete_text_color)
                        .setText(getResources().getString(R.string.delete)).setTextColor(-1)
                        .setWidth(getResources().getDimensionPixelOffset(R.dimen.layout_dimen_150))
                        .setHeight(getResources().getDimensionPixelOffset(R.dimen.layout_dimen_150));
                smRightMenu.addMenuItem(deleteItem);
            }
        };
        recyclerView.setSwipeMenuCreator(menuCreator);
        recyclerView.setSwipeMenuItemClickListener(menuItemClickListener);
        recyclerView.setSwipeItemClickListener(new SwipeItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                // Guards against a click arriving for a row that no longer exists after the list
                // was refreshed.
                if (serverList.size() > 0 && position < serverList.size()) {
                    Intent intent = new Intent(VirtualServerActivity.this, VirtualServerAddActivity.class);
                    intent.putExtra("index", (Serializable) serverList.get(position));
                    // Passes an empty string when the device list has not loaded yet or holds no
                    // matching MAC.
                    intent.putExtra("tag", getDeviceIpByMac(serverList.get(position).getDeviceMacaddr()));
                    startActivity(intent);
                }
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new VirtualServerAdapter(this, serverList);
        recyclerView.setAdapter(adapter);
        emptyView = findViewById(R.id.activity_virtual_empty);
        findViewById(R.id.activity_virtual_server_create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VirtualServerActivity.this, VirtualServerAddActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes on every resume, so returning from the add/edit screen reloads the list
        // without extra callbacks.
        onLoadingFinished();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (confirmDialog != null && confirmDialog.isShowing()) {
            // Dismissing here keeps a dialog that is still showing from outliving its window when
            // the activity goes away.
            confirmDialog.dismiss();
        }
    }

    @Override
    protected void onLoadingFinished() {
        try {
            loadingView.show();
            JSONObject rootObj = new JSONObject();
            JSONArray dataArray = new JSONArray();
            JSONObject itemObj = new JSONObject();
            // A template item with empty strings and zeros for every field; the same object is
            // reused as the payload of the device list request below.
            itemObj.put("Index", "");
            itemObj.put("DeviceSystemType", 0);
            itemObj.put("DeviceNickName", "");
            itemObj.put("DeviceHostName", "");
            itemObj.put("DeviceMacaddr", "");
            itemObj.put("DeviceIpaddr", "");
            itemObj.put("Protocol", 0);
            itemObj.put("ExternalStartPort", 0);
            itemObj.put("ExternalEndPort", 0);
            itemObj.put("InternalStartPort", 0);
            itemObj.put("InternalEndPort", 0);
            dataArray.put(itemObj);
            rootObj.put("AppId", MeshStorage.getOrCreateUuid(this));
            rootObj.put("Timeout", 0);
            rootObj.put("ErrorCode", 0);
            rootObj.put("Data", dataArray);

            // Arms the timeout before publishing so that a fast reply can clear it through
            // pendingRequests in Event.
            startTimeout("/GetVirServerList");
            MqttManager.getInstance().publish("/GetVirServerList", rootObj.toString().getBytes(), true);

            JSONObject deviceRoot = new JSONObject();
            JSONArray deviceArray = new JSONArray();
            deviceArray.put(itemObj);
            deviceRoot.put("AppId", MeshStorage.getOrCreateUuid(this));
            deviceRoot.put("Timeout", 0);
            deviceRoot.put("ErrorCode", 0);
            deviceRoot.put("Data", deviceArray);
            // The device list request gets a 20 000 ms timeout and goes through publishRemote,
            // unlike the entry list request.
            startTimeoutDelayed("/GetDevListInfo", 20 * 1000);
            MqttManager.getInstance().publishRemote("/GetDevListInfo", deviceRoot.toString().getBytes(), true);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage event) {
        // Reply topics are the request topic prefixed with this app's UUID, e.g.
        // "<uuid>/GetVirServerList".
        if (event.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetVirServerList")) {
            pendingRequests.remove("/GetVirServerList");
            serverLoaded = true;
            if (deviceListLoaded) {
                loadingView.hide();
            }
            loadServerList(event.getMessage());
        } else if (event.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetDevListInfo")) {
            pendingRequests.remove("/GetDevListInfo");
            deviceListLoaded = true;
            if (serverLoaded) {
                loadingView.hide();
            }
            Gson parser = new Gson();
            try {
                JSONObject rootObj = new JSONObject(event.getMessage());
                // A non-zero ErrorCode leaves the previous device list untouched; only a
                // successful reply clears and replaces it.
                if (rootObj.optInt("ErrorCode") == 0) {
                    deviceList.clear();
                    JSONArray dataArray = rootObj.optJSONArray("Data");
                    if (dataArray != null) {
                        for (int i = 0; i < dataArray.length(); i++) {
                            // Each element is re-serialised and mapped onto DeviceEntity by Gson.
                            // An element that is not an object yields null from optJSONObject and
                            // would throw here.
                            DeviceEntity deviceEntity = parser.fromJson(dataArray.optJSONObject(i).toString(), DeviceEntity.class);
                            deviceList.add(deviceEntity);
                        }
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    private void loadServerList(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            // On a non-zero ErrorCode nothing changes, so the previous rows and visibility stay as
            // they were.
            if (jsonObject.optInt("ErrorCode") == 0) { //成功
                JSONArray dataArray = jsonObject.optJSONArray("Data");
                // A missing Data array is treated as "no entries": the empty view shows and
                // creation through the title is hidden. The empty view offers its own create
                // button.
                if (dataArray == null) {
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    titleView.setSaveVisible(View.GONE);
                } else {
                    Gson parser = new Gson();
                    serverList.clear();
                    for (int i = 0; i < dataArray.length(); i++) {
                        VirtualServerEntitiy entitiy = parser.fromJson(dataArray.optJSONObject(i).toString(), VirtualServerEntitiy.class);
                        serverList.add(entitiy);
                    }
                    if (serverList.size() > 0) {
                        recyclerView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                        titleView.setSaveEnable(true);
                        // The title create button disappears at 32 entries, e.g. 31 entries keep
                        // it visible and 32 hide it; the empty-view button is not affected.
                        titleView.setSaveVisible(serverList.size() >= 32 ? View.GONE : View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        titleView.setSaveVisible(View.GONE);
                    }
                    // Required because serverList is the adapter's own backing list and was
                    // changed in place.
                    adapter.notifyDataSetChanged();
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Linear search comparing the given MAC with each device's getMac(). The first match wins, and
     * "" comes back when nothing matches. A null macaddr would throw.
     */
    private String getDeviceIpByMac(String macaddr) {
        for (int i = 0; i < deviceList.size(); i++) {
            if (macaddr.equals(deviceList.get(i).getMac())) {
                return deviceList.get(i).getIp();
            }
        }
        return "";
    }

    /**
     * Sends only the entry's Index. Unlike the list requests, it adds a Unix timestamp in seconds,
     * e.g. 1700000000123 ms becomes 1700000000.
     */
    private void deleteServer(String index) {
        try {
            JSONObject rootObj = new JSONObject();
            JSONArray dataArray = new JSONArray();

            JSONObject itemObj = new JSONObject();
            itemObj.put("Index", index);
            dataArray.put(itemObj);

            rootObj.put("AppId", MeshStorage.getOrCreateUuid(this));
            rootObj.put("Timeout", 0);
            rootObj.put("ErrorCode", 0);
            rootObj.put("Timestamp", System.currentTimeMillis() / 1000);
            rootObj.put("Data", dataArray);
            // Starts waiting for the submit result; onSubmitSuccess then receives this same topic
            // string.
            startSubmitWait("/DelVirServerList");
            // The last publish argument here is false, while both list requests pass true.
            MqttManager.getInstance().publish("/DelVirServerList", rootObj.toString().getBytes(), false);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onSubmitSuccess(String topic) {
        super.onSubmitSuccess(topic);
        // Only a successful delete triggers a refresh, which reissues both list requests.
        if ("/DelVirServerList".equals(topic)) {
            onLoadingFinished();
        }
    }

    /**
     * Handles taps on swipe menu items; the menu is closed before acting so the row does not stay
     * open behind the dialog.
     */
    private SwipeMenuItemClickListener menuItemClickListener = new SwipeMenuItemClickListener() {

        @Override
        public void onItemClick(SwipeMenuBridge menuBridge) { final int adapterPosition = menuBridge.getAdapterPosition();
            // 先关闭菜单
            menuBridge.closeMenu();

            // 左侧还是右侧菜单：
            int direction = menuBridge.getDirection();
            // -1 is the right-side menu direction in this swipe library, matching where the delete
            // item was added.
            if (direction == -1) {
                showDeleteConfirm(adapterPosition);
            }
        }
    };

    /**
     * The dialog is built once and reused; its text and listener are replaced on each call so they
     * refer to the row just swiped.
     */
    private void showDeleteConfirm(final int position) {
        if (confirmDialog == null) {
            confirmDialog = new OperateTitleDialog(VirtualServerActivity.this);
            confirmDialog.setCancelText(getResources().getString(R.string.dazoo_cancel));
            confirmDialog.setEnsureText(getResources().getString(R.string.ensure));
            confirmDialog.setTitle(getResources().getString(R.string.act_virtual_del_title));
        }
        // The entry is named by its nickname, else its host name, else its MAC. Example: with an
        // empty nickname and host name "pc1", "pc1" is used.
        String content = String.format(getResources().getString(R.string.act_virtual_del_content),
                !TextUtils.isEmpty(serverList.get(position).getDeviceNickName()) ? serverList.get(position).getDeviceNickName() :
                        (!TextUtils.isEmpty(serverList.get(position).getDeviceHostName()) ? serverList.get(position).getDeviceHostName() : serverList.get(position).getDeviceMacaddr()));
        confirmDialog.setContent(content);
        // The position is captured now, so deleteServer reads serverList at that position when the
        // user confirms.
        confirmDialog.setOperateListener(new OperateTitleDialog.OnOperateTitleListener() {
            @Override
            public void onOperate(boolean ok) {
                if (ok) {
                    deleteServer(serverList.get(position).getIndex());
                }
            }
        });
        confirmDialog.show();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Closes any open swipe menu when the user touches outside it, then lets normal handling
        // continue.
        recyclerView.smoothCloseMenu();
        return super.onTouchEvent(event);
    }
}
