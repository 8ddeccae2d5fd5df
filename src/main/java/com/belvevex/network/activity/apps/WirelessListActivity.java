/*
 * Shows the router's wireless networks in a swipeable list and lets the user add, edit or delete
 * one, syncing every change over MQTT. onCreate builds the views and then calls onLoadingFinished,
 * which publishes three requests: guest info, the wireless list and smart-connect info. The
 * replies arrive through the EventBus handler Event(MqttMessage) on the main thread. That handler
 * fills wirelessList, which the adapter shares, and it stores the guest and smart-connect SSIDs.
 * After an add, edit or delete, one of the submit methods sends the whole list, and
 * ActivityHandler with Event(Stub) decides when the submit is reported as done.
 */
package com.belvevex.network.activity.apps;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.view.MotionEvent;
import android.view.View;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.adapter.list.WirelessAdapter;
import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.dialog.OperateTitleDialog;
import com.belvevex.network.entity.app.WirelessEntity;
import com.belvevex.network.event.Stub;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.util.ToastUtils;
import com.belvevex.network.view.LoadingView;
import com.taotronics.router.R;
import com.yanzhenjie.recyclerview.swipe.SwipeItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeItemLongClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenu;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WirelessListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Drives the wait after a submit with messages 1 and 2; onDestroy clears it, so neither
     * message fires after the screen is gone.
     */
    private ActivityHandler timeoutHandler;
    /**
     * Created on the first delete request and reused for every later one.
     */
    private OperateTitleDialog deleteDialog;

    private SwipeMenuRecyclerView recyclerView;
    private WirelessAdapter adapter;
    /**
     * The same list instance is handed to the adapter, so changing it and then calling
     * notifyDataSetChanged updates the rows; its order is also the order that gets submitted.
     */
    private List<WirelessEntity> wirelessList = new ArrayList<>();
    /**
     * Adapter position of the last tapped row, read back when request 17 returns; it is not mapped
     * through toRealIndex until then.
     */
    private int position;
    /**
     * One flag per startup request; the loading view hides only once all three are true, whatever
     * order the replies come in.
     */
    private boolean guestLoaded;
    private boolean wirelessLoaded;
    private boolean smartConnLoaded;
    /**
     * Filled from the guest and smart-connect replies and passed to adapter.collectSsids; the
     * result goes to the setting screen under "tag".
     */
    private String guestSsid = "";
    private String smartConnSsid = "";
    /**
     * True from sendWirelessList until Event(Stub) sees a live connection or message 2 gives up.
     */
    private boolean submitting = false;
    private View addView;

    private SwipeMenuItemClickListener menuItemClickListener = new SwipeMenuItemClickListener() {
        @Override
        public void onItemClick(SwipeMenuBridge bridge) { final int adapterPosition = bridge.getAdapterPosition();
            bridge.closeMenu(); // 关闭被点击的菜单。
            // -1: the right-side swipe menu
            if (bridge.getDirection() == -1) {
                showDeleteDialog(adapterPosition);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The handler must exist before any submit can schedule messages on it.
        timeoutHandler = new ActivityHandler(WirelessListActivity.this);
        initViews();
        // Called directly so the three startup requests go out as soon as the views exist.
        onLoadingFinished();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }
        if (timeoutHandler != null) {
            // Passing null removes every pending message, both the 25 s check and the 45 s
            // fallback.
            timeoutHandler.removeCallbacksAndMessages(null);
        }
    }

    private void initViews() {
        findViewById(R.id.activity_wireless_list_back).setOnClickListener(this);
        addView = findViewById(R.id.activity_wireless_list_add);
        addView.setOnClickListener(this);
        loadingView = (LoadingView) findViewById(R.id.loading);
        recyclerView = (SwipeMenuRecyclerView) findViewById(R.id.activity_wireless_list_recycler);
        recyclerView
                .setSwipeItemClickListener(new SwipeItemClickListener() {
                    @Override
                    public void onItemClick(View itemView, int position) {
                        // Kept for onActivityResult, because the edited entity comes back without
                        // its row.
                        WirelessListActivity.this.position = position;
                        Intent intent = new Intent(WirelessListActivity.this, WirelessSettingActivity.class);
                        intent.putExtra("index", adapter.getWirelessEntity(position));
                        intent.putExtra("tag", adapter.collectSsids(guestSsid, smartConnSsid));
                        // 17: edit an existing wireless network
                        startActivityForResult(intent, 17);
                    }
                });
        recyclerView.setSwipeItemLongClickListener(new SwipeItemLongClickListener() {
            @Override
            public void onItemLongClick(View itemView, int position) {
                // The hint appears only for rows after the first, which matches the rows that get
                // a swipe menu.
                if (position > 0) {
                    ToastUtils.showToast(WirelessListActivity.this, getResources().getString(R.string.delete_wireless_hint));
                }
            }
        });

        // 设置菜单创建器。
        SwipeMenuCreator mSwipeMenuCreator = new SwipeMenuCreator() {
            @Override
            public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu,
                                     int position) {
                // "position" is the row's view type, which WirelessAdapter sets to 1 for rows after
                // the first: the first row never gets a swipe menu, so the first network cannot be
                // deleted from this screen.
                if (position > 0) {
                    SwipeMenuItem swipeRightMenu = new SwipeMenuItem(WirelessListActivity.this);
                    swipeRightMenu.setBackgroundColorResource(R.color.bottom_delete_text_color)
                            .setText(getResources().getString(R.string.delete))
                            .setTextColor(Color.WHITE)
                            .setWidth(getResources().getDimensionPixelOffset(R.dimen.layout_dimen_150))
                            .setHeight(getResources().getDimensionPixelOffset(R.dimen.layout_dimen_150));
                    rightMenu.addMenuItem(swipeRightMenu);
                }
            }
        };
        recyclerView.setSwipeMenuCreator(mSwipeMenuCreator);
        recyclerView.setSwipeMenuItemClickListener(menuItemClickListener);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));// 布局管理器。
        // The adapter reads wirelessList directly, so no copy is made when replies arrive.
        adapter = new WirelessAdapter(this, wirelessList, 0);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onLoadingFinished() {
        // The loading view stays up until all three replies are in (see the loaded flags).
        loadingView.show();
        try {
            JSONObject guestInfoObj = new JSONObject();
            JSONArray guestInfoArr = new JSONArray();
            JSONObject guestInfoObj1 = new JSONObject();
            guestInfoObj1.put("Enable", 0);
            guestInfoObj1.put("Ssid", "");
            guestInfoObj1.put("EncryptionWay", 0);
            guestInfoObj1.put("Password", "");
            guestInfoObj1.put("VlanEnable", 0);
            guestInfoObj1.put("Vlanid", 0);
            guestInfoArr.put(guestInfoObj1);
            // Every request carries the same per-install id, and the reply topics are matched with
            // that id as a prefix.
            guestInfoObj.put("AppId", MeshStorage.getOrCreateUuid(this));
            guestInfoObj.put("Timeout", 0);
            guestInfoObj.put("ErrorCode", 0);
            guestInfoObj.put("Data", guestInfoArr);
            // Each timeout key must match the string removed from pendingRequests when the reply
            // arrives.
            startTimeout("/GetGuestInfo");
            // Requests pass true as the third argument, while the submit in sendWirelessList
            // passes false.
            MqttManager.getInstance().publish("/GetGuestInfo", guestInfoObj.toString().getBytes(), true);

            JSONObject obj = new JSONObject();
            JSONArray arr = new JSONArray();
            JSONObject obj1 = new JSONObject();
            obj1.put("Ssid", "");
            obj1.put("Encrypt", 0);
            obj1.put("Password", "");
            obj1.put("Vlanid", 0);
            obj1.put("VlanEnable", 0);
            obj1.put("SsidIsolate", 0);
            obj1.put("StaIsolate", 0);
            obj1.put("Index", 0);
            obj1.put("Create", 0);
            arr.put(obj1);
            obj.put("AppId", MeshStorage.getOrCreateUuid(this));
            obj.put("Timeout", 0);
            obj.put("ErrorCode", 0);
            obj.put("Data", arr);
            MqttManager.getInstance().publish("/GetWirelessInfoList", obj.toString().getBytes(), true);
            startTimeout("/GetWirelessInfoList");

            JSONObject smartConnObj = new JSONObject();
            JSONObject smartConnObj1 = new JSONObject();
            smartConnObj1.put("Enable", 0);
            smartConnObj1.put("SSID", "");
            smartConnObj1.put("EncryptionWay", 0);
            smartConnObj1.put("Password", "");
            smartConnObj.put("AppId", MeshStorage.getOrCreateUuid(this));
            smartConnObj.put("Timeout", 0);
            smartConnObj.put("ErrorCode", 0);
            // Unlike the other two requests, Data here is one object and not an array, so the
            // reply handler reads it with optJSONObject.
            smartConnObj.put("Data", smartConnObj1);
            startTimeout("/GetSmartConn");
            MqttManager.getInstance().publish("/GetSmartConn", smartConnObj.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage data) {
        if (data.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetWirelessInfoList")
                || data.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetWirelessInfoListV2")) {
            // Either list topic answers the list request, so both pending keys are cleared.
            pendingRequests.remove("/GetWirelessInfoList");
            pendingRequests.remove("/GetWirelessInfoListV2");
            wirelessLoaded = true;
            // Only the last of the three replies hides the loading view; the flag is set even when
            // ErrorCode is nonzero.
            if (guestLoaded && smartConnLoaded) {
                loadingView.hide();
            }
            try {
                JSONObject object = new JSONObject(data.getMessage());
                if (object.optInt("ErrorCode") == 0) {
                    com.google.gson.Gson parser = new com.google.gson.Gson();
                    JSONArray array = object.optJSONArray("Data");
                    // A reply replaces the whole list, so rows added or edited locally before it
                    // arrives are dropped.
                    wirelessList.clear();
                    for (int i = 0; i < array.length(); i++) {
                        WirelessEntity entity = parser.fromJson(array.optString(i), WirelessEntity.class);
                        wirelessList.add(entity);
                    }
                    // The current SSID comes from adapter row 0, so the list is assumed to hold at
                    // least one entry here.
                    MeshApplication.setCurrentSsid(adapter.getWirelessEntity(0).getSsid());
                    adapter.notifyDataSetChanged();
                    // With 3 or more rows the add button is hidden; with 2 rows it stays visible.
                    addView.setVisibility(adapter.getItemCount() >= 3 ? View.GONE : View.VISIBLE);
                } else {
                    // A nonzero ErrorCode leaves the list unchanged and releases the loading view.
                    loadingView.release();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (data.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetGuestInfo")) {
            pendingRequests.remove("/GetGuestInfo");
            guestLoaded = true;
            if (smartConnLoaded && wirelessLoaded) {
                loadingView.hide();
            }
            try {
                JSONObject object = new JSONObject(data.getMessage());
                if (object.optInt("ErrorCode") == 0) {
                    JSONArray data1 = object.optJSONArray("Data");
                    // Only the first guest entry is read for its SSID.
                    JSONObject dataObj = data1.optJSONObject(0);
                    guestSsid = dataObj.optString("Ssid");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (data.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetSmartConn")) {
            pendingRequests.remove("/GetSmartConn");
            smartConnLoaded = true;
            if (guestLoaded && wirelessLoaded) {
                loadingView.hide();
            }
            try {
                JSONObject object = new JSONObject(data.getMessage());
                if (object.optInt("ErrorCode") == 0) {
                    JSONObject dataObj = object.optJSONObject("Data");
                    // The smart-connect reply uses the key "SSID" in upper case, unlike the "Ssid"
                    // used elsewhere.
                    smartConnSsid = dataObj.optString("SSID");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the full list after an add; the edit and delete variants build the same payload and
     * apply the same guard.
     */
    private void submitWirelessListAfterAdd() {
        try {
            JSONObject obj = new JSONObject();
            JSONArray arr = new JSONArray();
            boolean canSubmit = false;
            for (int i = 0; i < wirelessList.size(); i++) {
                // canSubmit is true once at least one entry has Create 1; later entries are still
                // serialized.
                if (!canSubmit && wirelessList.get(i).getCreate() == 1) {
                    canSubmit = true;
                }
                JSONObject data = new JSONObject();
                data.put("Ssid", wirelessList.get(i).getSsid());
                data.put("Encrypt", wirelessList.get(i).getEncrypt());
                data.put("Password", wirelessList.get(i).getPassword());
                data.put("Vlanid", wirelessList.get(i).getVlanid());
                data.put("SsidIsolate", wirelessList.get(i).getSsidIsolate());
                data.put("StaIsolate", wirelessList.get(i).getStaIsolate());
                data.put("Index", wirelessList.get(i).getIndex());
                data.put("Create", wirelessList.get(i).getCreate());
                data.put("VlanEnable", wirelessList.get(i).getVlanEnable());
                arr.put(data);
            }
            // Example: 3 entries with Create 1, 0 and 0 pass. 3 entries all with Create 0, or only
            // 2 entries, show the error toast and close the screen without sending.
            if (!canSubmit || wirelessList.size() < 3) {
                ToastUtils.showToast(this, getResources().getString(R.string.error_net_http));
                finish();
                return;
            }
            obj.put("AppId", MeshStorage.getOrCreateUuid(this));
            obj.put("Timeout", 0);
            obj.put("ErrorCode", 0);
            // Seconds since the epoch, from integer division of the millisecond clock.
            obj.put("Timestamp", System.currentTimeMillis() / 1000);
            obj.put("Data", arr);
            sendWirelessList(obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the list after onActivityResult has replaced one entry. It has the same guard as the
     * add case, so an edit that leaves no entry with Create 1 closes the screen.
     */
    private void submitWirelessListAfterEdit() {
        try {
            JSONObject obj = new JSONObject();
            JSONArray arr = new JSONArray();
            boolean canSubmit = false;
            for (int i = 0; i < wirelessList.size(); i++) {
                if (!canSubmit && wirelessList.get(i).getCreate() == 1) {
                    canSubmit = true;
                }
                JSONObject data = new JSONObject();
                data.put("Ssid", wirelessList.get(i).getSsid());
                data.put("Encrypt", wirelessList.get(i).getEncrypt());
                data.put("Password", wirelessList.get(i).getPassword());
                data.put("Vlanid", wirelessList.get(i).getVlanid());
                data.put("SsidIsolate", wirelessList.get(i).getSsidIsolate());
                data.put("StaIsolate", wirelessList.get(i).getStaIsolate());
                data.put("Index", wirelessList.get(i).getIndex());
                data.put("Create", wirelessList.get(i).getCreate());
                data.put("VlanEnable", wirelessList.get(i).getVlanEnable());
                arr.put(data);
            }
            if (!canSubmit || wirelessList.size() < 3) {
                ToastUtils.showToast(this, getResources().getString(R.string.error_net_http));
                finish();
                return;
            }
            obj.put("AppId", MeshStorage.getOrCreateUuid(this));
            obj.put("Timeout", 0);
            obj.put("ErrorCode", 0);
            obj.put("Timestamp", System.currentTimeMillis() / 1000);
            obj.put("Data", arr);
            sendWirelessList(obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for confirmation before turning off the network at the given adapter position.
     */
    private void showDeleteDialog(final int position) {
        String content;
        // The SSID is read before the dialog is set up so it can be formatted into the
        // confirmation text.
        final String ssidSource = adapter.getWirelessEntity(position).getSsid();
        if (deleteDialog == null) {
            deleteDialog = new OperateTitleDialog(WirelessListActivity.this);
            deleteDialog.setCancelText(getResources().getString(R.string.dazoo_cancel));
            deleteDialog.setEnsureText(getResources().getString(R.string.ensure));
            deleteDialog.setTitle(getResources().getString(R.string.dialog_delete_wireless));
        }
        content = String.format(getResources().getString(R.string.dialog_delete_wireless_content), ssidSource);
        deleteDialog.setContent(content);
        // The listener is replaced on every call, so the reused dialog always acts on the row
        // passed in this time.
        deleteDialog.setOperateListener(new OperateTitleDialog.OnOperateTitleListener() {
            @Override
            public void onOperate(boolean ok) {
                if (ok) {
                    // Deleting does not remove the entry: it sets Create to 0 at the mapped list
                    // index, then submits the full list. With only one enabled entry left, that
                    // submit fails the guard and closes the screen.
                    wirelessList.get(adapter.toRealIndex(position)).setCreate(0);
                    submitWirelessListAfterDelete();
                    adapter.notifyDataSetChanged();
                    addView.setVisibility(adapter.getItemCount() >= 3 ? View.GONE : View.VISIBLE);
                }
            }
        });
        deleteDialog.show();
    }

    /**
     * Sends the list after a delete, with the same payload and guard as the add and edit variants.
     */
    private void submitWirelessListAfterDelete() {
        try {
            JSONObject obj = new JSONObject();
            JSONArray arr = new JSONArray();
            boolean canSubmit = false;
            for (int i = 0; i < wirelessList.size(); i++) {
                if (!canSubmit && wirelessList.get(i).getCreate() == 1) {
                    canSubmit = true;
                }
                JSONObject data = new JSONObject();
                data.put("Ssid", wirelessList.get(i).getSsid());
                data.put("Encrypt", wirelessList.get(i).getEncrypt());
                data.put("Password", wirelessList.get(i).getPassword());
                data.put("Vlanid", wirelessList.get(i).getVlanid());
                data.put("SsidIsolate", wirelessList.get(i).getSsidIsolate());
                data.put("StaIsolate", wirelessList.get(i).getStaIsolate());
                data.put("Index", wirelessList.get(i).getIndex());
                data.put("Create", wirelessList.get(i).getCreate());
                data.put("VlanEnable", wirelessList.get(i).getVlanEnable());
                arr.put(data);
            }
            if (!canSubmit || wirelessList.size() < 3) {
                ToastUtils.showToast(this, getResources().getString(R.string.error_net_http));
                finish();
                return;
            }
            obj.put("AppId", MeshStorage.getOrCreateUuid(this));
            obj.put("Timeout", 0);
            obj.put("ErrorCode", 0);
            obj.put("Timestamp", System.currentTimeMillis() / 1000);
            obj.put("Data", arr);
            sendWirelessList(obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the wait for the router to come back after a list change.
     */
    private void sendWirelessList(JSONObject obj) {
        // Event(Stub) acts only while this flag is set.
        submitting = true;
        // The connection dialog stays off until Event(Stub) confirms a live connection or message 2
        // gives up.
        connectionDialogEnabled = false;
        showLoadingWithTitle(getResources().getString(R.string.act_lan_setting_hint));
        // Sets are published with false as the third argument, unlike the startup requests.
        MqttManager.getInstance().publish("/SetWirelessInfoList", obj.toString().getBytes(), false);

        // 1: check the connection again, 2: give up waiting and report the submit as done
        timeoutHandler.sendEmptyMessageDelayed(1, 25000L);
        // Timeline: at 25 s, message 1 posts a Stub. If a connection is live then, Event(Stub)
        // reports success and cancels message 2. Otherwise message 2 at 45 s reports the submit as
        // done anyway.
        timeoutHandler.sendEmptyMessageDelayed(2, 45000L);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(Stub data) {
        // Any Stub posted while a submit is pending can end the wait, including one that arrives
        // before 25 s.
        if (submitting && MqttManager.getInstance().isAnyConnected()) {
            connectionDialogEnabled = true;
            submitting = false;
            // Cancels the fallback so success is not shown twice. A message 1 that is still
            // pending later finds submitting false and does nothing.
            timeoutHandler.removeMessages(2);
            ToastUtils.showToast(this, getResources().getString(R.string.submit_success));
            dismissLoading();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.activity_wireless_list_back) {
            finish();
        } else if (v.getId() == R.id.activity_wireless_list_add) {
            // Adding is blocked while the startup loading view is showing.
            if (loadingView != null && loadingView.isLoading()) {
                return;
            }
            Intent intent = new Intent(this, WirelessSettingActivity.class);
            intent.putExtra("tag", adapter.collectSsids(guestSsid, smartConnSsid));
            // 34: add a new wireless network
            startActivityForResult(intent, 34);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result of RESULT_OK changes the list.
        if (resultCode == RESULT_OK) {
            if (requestCode == 17) {
                if (data != null) {
                    WirelessEntity entity = (WirelessEntity) data.getSerializableExtra("index");
                    if (entity == null) {
                        return;
                    }
                    // The saved adapter position is mapped to the list index before the entry is
                    // replaced.
                    wirelessList.set(adapter.toRealIndex(position), entity);
                    submitWirelessListAfterEdit();
                    // The current SSID is refreshed from row 0 in case the first network was the
                    // one edited.
                    MeshApplication.setCurrentSsid(adapter.getWirelessEntity(0).getSsid());
                    adapter.notifyDataSetChanged();
                    addView.setVisibility(adapter.getItemCount() < 3 ? View.VISIBLE : View.GONE);
                }
            } else if (requestCode == 34) {
                if (data != null) {
                    WirelessEntity entity = (WirelessEntity) data.getSerializableExtra("index");
                    if (entity == null) {
                        return;
                    }
                    // When the new entity has Create 0, it takes over the first disabled slot.
                    // Example: [A(Create 1, Index 0), B(0, 1), C(0, 2)] with new E(0) gives [A, C,
                    // E(Create 1, Index 1)]. B is dropped and any later disabled entries are kept.
                    List<WirelessEntity> tempList = new ArrayList<>();
                    for (int i = 0; i < wirelessList.size(); i++) {
                        if (wirelessList.get(i).getCreate() == 0) {
                            if (entity.getCreate() == 0) {
                                entity.setCreate(1);
                                entity.setIndex(wirelessList.get(i).getIndex());
                            } else {
                                tempList.add(wirelessList.get(i));
                            }
                        } else {
                            tempList.add(wirelessList.get(i));
                        }
                    }
                    // The new entity always goes last, so the submitted order differs from the
                    // order before the add.
                    tempList.add(entity);
                    wirelessList.clear();
                    wirelessList.addAll(tempList);
                    submitWirelessListAfterAdd();
                    adapter.notifyDataSetChanged();
                    addView.setVisibility(adapter.getItemCount() < 3 ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch that reaches the activity closes an open swipe menu.
        recyclerView.smoothCloseMenu();
        return super.onTouchEvent(event);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_wireless_list;
    }

    /**
     * Holds the activity through a SoftReference, and each message ends early if it has been
     * cleared.
     */
    static class ActivityHandler extends Handler {
        SoftReference<WirelessListActivity> activityRef;

        ActivityHandler(WirelessListActivity activity) {
            activityRef = new SoftReference<WirelessListActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            WirelessListActivity activity = activityRef.get();
            if (activity == null)
                return;
            // Message 1 only posts a Stub, so the connection check happens in Event(Stub) on the
            // main thread.
            if (msg.what == 1) {
                EventBus.getDefault().post(new Stub());
            } else if (msg.what == 2) {
                // The fallback at 45 s ends the wait and shows the same success toast, whether or
                // not a connection came back.
                activity.submitting = false;
                activity.connectionDialogEnabled = true;
                ToastUtils.showToast(activity, activity.getResources().getString(R.string.submit_success));
                activity.dismissLoading();
            }
        }
    }
}
