/*
 * Shows a mesh network dashboard: a header with internet status, router and client counts and
 * three closable notices, above a list of online devices. While the fragment is visible, a Timer
 * ticks every 2 seconds and publishes MQTT requests for connection info, node rate info and
 * details of the devices now on screen, and it requests the full device list every 30 seconds.
 * Replies come back as MqttMessage events on the main thread and are routed by topic, each topic
 * being the stored app UUID followed by the request path. MessageHandler hides the loading view
 * when a timeout fires. Once the user closes a notice, the current mesh id goes into a shared set
 * that makes setViewVisible ignore every later visibility change for that mesh.
 */
package com.belvevex.network.fragment.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.activity.apps.SystemUpdateActivity;
import com.belvevex.network.activity.drawer.AddNetActivity;
import com.belvevex.network.activity.wifi.ClientListActivity;
import com.belvevex.network.activity.wifi.DeviceDetailActivity;
import com.belvevex.network.activity.wifi.NodeListActivity;
import com.belvevex.network.activity.wifi.SystemStatusActivity;
import com.belvevex.network.adapter.device.DeviceAdapter;
import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.event.ActiveState;
import com.belvevex.network.event.Reserved;
import com.belvevex.network.event.TypeHolder;
import com.belvevex.network.entity.app.DeviceEntity;
import com.belvevex.network.fragment.BaseFragment;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.net.MqttUtils;
import com.belvevex.network.util.LogUtils;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.view.LoadingView;
import com.taotronics.router.R;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BroadFragment1 extends BaseFragment implements View.OnClickListener {
    /**
     * Per-device details from the last successful /GetMulDevInfo reply, cleared and refilled on
     * each one and handed to the adapter as rate entities.
     */
    private List<DeviceEntity> multiDevices;
    private static final int MSG_UPDATE_LIST = 1;
    /**
     * Queued 5 seconds after each device list request and on first load; when it reaches
     * MessageHandler it hides the loading view.
     */
    private static final int MSG_TIME_OUT = 256;
    private static final int MSG_TIME_OUT_MUL = 257;
    private static final int MSG_REFRESH_MUL = 2;

    private LoadingView loadingView;
    // 内容视图
    private ListView deviceListView;
    private TextView titleView;
    private View notify1View;
    private TextView notify1Text;
    private View notify2View;
    private TextView notify2Text;
    private View notify3View;
    private ImageView statusIcon;
    private TextView statusText;
    private TextView routerCountView;
    private TextView clientCountView;
    // 设备适配器
    private DeviceAdapter deviceAdapter;
    // 设备列表
    private List<DeviceEntity> devices;
    // 定时器
    private Timer refreshTimer;

    // timer
    private int tickCounter = 0;
    /**
     * Set on the first enabled updatePolling call, so the loading view and its timeout appear only
     * once per fragment instance.
     */
    public boolean initialLoadDone = false;
    /**
     * True from onResume until onPause and while not hidden; TypeHolder events are ignored while
     * it is false.
     */
    private boolean isVisibleToUser;
    private MessageHandler handler;

    private View emptyView;
    /**
     * Taken from /GetLanInfoV3 replies; in relay mode it makes the add-network screen open with
     * index 1.
     */
    private boolean vlanEnabled;

    /**
     * Set by the first TypeHolder event that passes the visibility and connection checks; every
     * later TypeHolder event then returns at once.
     */
    private boolean refreshPending = false;
    /**
     * True when the last /GetNodeRateInfo reply had ErrorCode 322; it shows notice 3 and blocks
     * opening the status screen.
     */
    private boolean rateUnsupported = false;

    /**
     * Both lists exist before any view does; devices is the same instance handed to DeviceAdapter,
     * so clearing and refilling it and then calling notifyDataSetChanged updates the list.
     */
    public BroadFragment1() {
        devices = new ArrayList<>();
        multiDevices = new ArrayList<>();
    }

    // 处理消息Handler
    static class MessageHandler extends Handler {
        /**
         * A soft reference lets the fragment be reclaimed while messages are still queued;
         * handleMessage then drops the message.
         */
        SoftReference<BroadFragment1> fragmentRef;

        MessageHandler(BroadFragment1 fragment) {
            fragmentRef = new SoftReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final BroadFragment1 fragment = fragmentRef.get();
            if (null == fragment) {
                return;
            }
            switch (msg.what) {
                case MSG_TIME_OUT:
                    fragment.loadingView.hide();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler must exist before polling or any request starts, since every request queues
        // its timeout on it.
        handler = new MessageHandler(this);
        // Registered here and unregistered in onDestroy, so events keep arriving while paused; the
        // subscribers filter with isAdded or isVisibleToUser.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (refreshTimer != null) {
            // Stops polling and drops queued timeouts so nothing touches the views after
            // destruction.
            refreshTimer.cancel();
            refreshTimer = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fra_board_tt, container, false);
        initViews(view);
        return view;
    }

    // 显示隐藏
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing or hiding this fragment among the main tabs starts or stops polling.
        updatePolling(!hidden);
        isVisibleToUser = !hidden;
    }

    // 生命周期
    @Override
    public void onResume() {
        super.onResume();
        isVisibleToUser = true;
        // Polling resumes only when the main activity is on tab 0, so resuming on another tab
        // leaves the timer off.
        if (mainActivity != null && mainActivity.currentIndex == 0) {
            updatePolling(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isVisibleToUser = false;
        updatePolling(false);
    }

    /**
     * Builds a /GetDevListInfo request whose single group holds empty fields and one empty device
     * object as the query shape; status true also queues MSG_UPDATE_LIST 30 seconds later, and
     * every call queues MSG_TIME_OUT 5 seconds later.
     */
    private void requestDeviceList(boolean status) {
        if (status) {
            handler.sendEmptyMessageDelayed(MSG_UPDATE_LIST, 30000);
        }
        // request Device List info.
        try {
            JSONObject requestBodyObject = new JSONObject();
            JSONArray requestParamArray = new JSONArray();

            JSONObject groupObj = new JSONObject();
            groupObj.put("GroupId", "");
            groupObj.put("GroupName", "");
            groupObj.put("GroupType", 0);
            JSONArray devices = new JSONArray();
            devices.put(new JSONObject());
            groupObj.put("Devices", devices);

            requestParamArray.put(groupObj);

            // Replies arrive on a topic prefixed by this same UUID, which Event(MqttMessage)
            // compares against.
            requestBodyObject.put("AppId", MeshStorage.getOrCreateUuid(getActivity()));
            requestBodyObject.put("Timeout", 0);
            requestBodyObject.put("ErrorCode", 0);
            requestBodyObject.put("Data", requestParamArray);
            handler.sendEmptyMessageDelayed(MSG_TIME_OUT, 5000);
            MqttManager.getInstance().publishRemote("/GetDevListInfo", requestBodyObject.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for details only for the rows now on screen; positions come straight from the ListView,
     * header included, and the adapter turns them into MACs. With no MACs nothing is sent and
     * MSG_REFRESH_MUL is queued for 2 seconds later; otherwise MSG_TIME_OUT_MUL is queued for 5
     * seconds later and a reply removes it.
     */
    private void requestVisibleDeviceInfo() {
        int firstVisiblePos = deviceListView.getFirstVisiblePosition();
        int lastVisiblePos = deviceListView.getLastVisiblePosition();
        JSONArray visibleMacs = deviceAdapter.getMacsInRange(firstVisiblePos, lastVisiblePos);

        if (visibleMacs == null || visibleMacs.length() == 0) {
            handler.sendEmptyMessageDelayed(MSG_REFRESH_MUL, 2000);
            return;
        }

        LogUtils.warn("getDeviceFlow:" + visibleMacs.toString());
        try {
            JSONObject rootObject = new JSONObject();
            JSONObject dataObject = new JSONObject();
            dataObject.put("MacList", visibleMacs);

            rootObject.put("AppId", MeshStorage.getOrCreateUuid(getActivity()));
            rootObject.put("Timeout", 0);
            rootObject.put("ErrorCode", 0);
            rootObject.put("Data", dataObject);
            handler.sendEmptyMessageDelayed(MSG_TIME_OUT_MUL, 5000);
            MqttManager.getInstance().publishRemote("/GetMulDevInfo", rootObject.toString().getBytes(), true);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Refreshes the title with the current SSID on every call, then starts or stops the 2-second
     * poll.
     */
    private void updatePolling(boolean enable) {
        titleView.setText(MeshApplication.getCurrentSsid());
        if (enable) {
            if (!initialLoadDone) {
                initialLoadDone = true;
                loadingView.show();
                prepareLoad();
                handler.sendEmptyMessageDelayed(MSG_TIME_OUT, 5000);
            }
            // Resetting to 0 on every enable, even with a timer already running, makes the next
            // tick send a device list request.
            tickCounter = 0;
            // Only one timer runs at a time, so repeated enable calls do not stack schedules.
            if (refreshTimer == null) {
                refreshTimer = new Timer();
                refreshTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // This runs on the Timer's own thread, not the main thread. Every call in
                        // this block publishes from that background thread, except the visible
                        // devices request: it reads the list and its view, so it runs on the main
                        // thread, where the device list reply refills them.
                        requestConnectInfo();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                requestVisibleDeviceInfo();
                            }
                        });
                        // While MqttUtils.featureMask stays empty, an ActiveState(true) event is
                        // posted on every tick.
                        if (TextUtils.isEmpty(MqttUtils.featureMask))
                            EventBus.getDefault().post(new ActiveState(true));
                        // The counter grows by 2 per 2-second tick, so it tracks elapsed seconds:
                        // it reads 0 on the first tick, 30 on the sixteenth and 60 on the
                        // thirty-first, and each of these sends a list request, 30 seconds apart.
                        if (tickCounter % 30 == 0) {
                            requestDeviceList(true);
                        }
                        tickCounter += 2;
                    }
                }, 0, 2000);
            }
        } else {
            // A cancelled java.util.Timer cannot schedule again, so it is dropped and the next
            // enable builds a new one.
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
        }
    }
    private void prepareLoad() {
    }

    /**
     * Sends two requests in a row: /GetSysConnectInfo with zeroed fields naming the data wanted,
     * then /GetNodeRateInfo with one empty-name, zero-rate entry, both with Timeout 2. It runs on
     * the timer thread during polling and on the main thread from a TypeHolder event.
     */
    private void requestConnectInfo() {
        // request Device Connect info.
        try {
            JSONObject requestBodyObject = new JSONObject();
            JSONObject requestParamObject = new JSONObject();

            requestParamObject.put("Internet", 0);
            requestParamObject.put("OnlineNodeCount", 0);
            requestParamObject.put("TotalNodeCount", 0);
            requestParamObject.put("OnlineDev", 0);
            requestParamObject.put("OnlineGuestDev", 0);
            requestParamObject.put("NetworkQuality", 0);
            requestBodyObject.put("AppId", MeshStorage.getOrCreateUuid(getActivity()));
            requestBodyObject.put("Timeout", 2);
            requestBodyObject.put("ErrorCode", 0);
            requestBodyObject.put("Data", requestParamObject);
            MqttManager.getInstance().publishRemote("/GetSysConnectInfo", requestBodyObject.toString().getBytes(), true);

            // node rate info
            requestBodyObject = new JSONObject();
            JSONArray requestParamArray = new JSONArray();
            JSONObject rateObject = new JSONObject();
            rateObject.put("MeshNodeName", "");
            rateObject.put("Rate", 0);
            requestParamArray.put(rateObject);

            requestBodyObject.put("AppId", MeshStorage.getOrCreateUuid(getActivity()));
            requestBodyObject.put("Timeout", 2);
            requestBodyObject.put("ErrorCode", 0);
            requestBodyObject.put("Data", requestParamArray);
            MqttManager.getInstance().publishRemote("/GetNodeRateInfo", requestBodyObject.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 初始视图控件
    private void initViews(View view) {
        loadingView = view.findViewById(R.id.loading);
        view.findViewById(R.id.fra_board_add).setOnClickListener(this);
        titleView = view.findViewById(R.id.fra_board_title);
        // 设备列表
        deviceListView = view.findViewById(R.id.fra_board_tt_list);
        // 头部视图
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.fra_board_header, null);
        notify1View = headerView.findViewById(R.id.fra_board_notify1);
        notify1View.setOnClickListener(this);
        notify1Text = headerView.findViewById(R.id.fra_board_notifyTv1);
        notify2View = headerView.findViewById(R.id.fra_board_notify2);
        notify2View.setOnClickListener(this);
        notify2Text = headerView.findViewById(R.id.fra_board_notifyTv2);
        notify3View = headerView.findViewById(R.id.fra_board_notify3);
        notify3View.setOnClickListener(this);
        headerView.findViewById(R.id.fra_board_notifyClose1).setOnClickListener(this);
        headerView.findViewById(R.id.fra_board_notifyClose2).setOnClickListener(this);
        headerView.findViewById(R.id.fra_board_notifyClose3).setOnClickListener(this);
        headerView.findViewById(R.id.fra_board_header_statusLy).setOnClickListener(this);
        headerView.findViewById(R.id.fra_board_header_routerLy).setOnClickListener(this);
        headerView.findViewById(R.id.fra_board_header_clientLy).setOnClickListener(this);

        statusIcon = headerView.findViewById(R.id.fra_board_header_status_iv);
        statusText = headerView.findViewById(R.id.fra_board_header_status);
        routerCountView = headerView.findViewById(R.id.fra_board_header_router);
        clientCountView = headerView.findViewById(R.id.fra_board_header_client);
        emptyView = view.findViewById(R.id.fra_board_tt_empty);
        // add header view
        deviceListView.addHeaderView(headerView);
        // 设备适配器
        deviceAdapter = new DeviceAdapter(getActivity(), devices);
        deviceListView.setAdapter(deviceAdapter);
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the header view
                int pos = position - 1;
                if (pos >= 0 && pos < devices.size()) {
                    Intent i = new Intent(getActivity(), DeviceDetailActivity.class);
                    i.putExtra("index", devices.get(pos).getMac());
                    // The cast needs DeviceEntity to implement Serializable, or it throws
                    // ClassCastException at runtime.
                    i.putExtra("tag", (Serializable) devices.get(pos));
                    startActivity(i);
                }
            }
        });
    }

    // 触摸事件点击
    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.fra_board_notifyClose1:
            case R.id.fra_board_notifyClose2:
            case R.id.fra_board_notifyClose3:
                // Closing any notice hides all three directly and records the current mesh id,
                // after which setViewVisible ignores every later change for that mesh, so replies
                // cannot reopen them.
                notify1View.setVisibility(View.GONE);
                notify2View.setVisibility(View.GONE);
                notify3View.setVisibility(View.GONE);
                MeshApplication.meshIdSet.add(MeshApplication.getCurrentMeshId());
                break;
            case R.id.fra_board_notify1:
                final String status = getResources().getString(R.string.networking_fail);
                // Notice 1 navigates only when it shows the networking failure text, not when it
                // shows a network quality text; the status screen then opens with index 1.
                if (status.equals(notify1Text.getText().toString())) {
                    intent = new Intent(getActivity(), SystemStatusActivity.class);
                    intent.putExtra("index", 1);
                    startActivity(intent);
                }
                break;
            case R.id.fra_board_notify2:
                // Notice 2 is hidden before the update screen opens, unless notices are already
                // dismissed for this mesh.
                setViewVisible(notify2View, View.GONE);
                startActivity(new Intent(getActivity(), SystemUpdateActivity.class));
                break;
            case R.id.fra_board_add:
                intent = new Intent(getActivity(), AddNetActivity.class);
                // Index 1 is added only when relay mode and a VLAN setting are both on.
                if (MeshApplication.isRelayMode() && vlanEnabled) {
                    intent.putExtra("index", 1);
                }
                startActivity(intent);
                break;
            case R.id.fra_board_header_statusLy:
                // The status screen opens only while the last node rate reply was not ErrorCode
                // 322.
                if(!rateUnsupported){
                    openActivity(SystemStatusActivity.class);
                }
                break;
            case R.id.fra_board_header_routerLy:
                openActivity(NodeListActivity.class);
                break;
            case R.id.fra_board_header_clientLy:
                openActivity(ClientListActivity.class);
                break;
            default:
                break;
        }
    }

    // 页面跳转
    private void openActivity(Class<? extends BaseActivity> cls) {
        startActivity(new Intent(getActivity(), cls));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(Reserved reserved) {
        setViewVisible(notify2View, View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(TypeHolder holder) {
        if (refreshPending) {
            return;
        }

        if (!isVisibleToUser || !MqttManager.getInstance().isAnyConnected()) {
            return;
        }

        refreshPending = true;
        requestDeviceList(false);
        requestConnectInfo();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage message) {
        // Registration lasts from onCreate to onDestroy, so a detached fragment skips messages,
        // since getActivity and getResources need attachment.
        if (!isAdded()) {
            return;
        }

        if (message.getTopic().equals(MeshStorage.getOrCreateUuid(getActivity()) + "/GetSysConnectInfo")) {
            // system connect.
            loadingView.hide();
            try {
                JSONObject topObject = new JSONObject(message.getMessage());
                final int code = topObject.optInt("ErrorCode");
                if (code == 0) {
                    JSONObject resultObject = topObject.optJSONObject("Data");
                    if(null != resultObject) {
                        final int internetStatus = resultObject.optInt("Internet");
                        final int onlineNode = resultObject.optInt("OnlineNodeCount");
                        final int totalNode = resultObject.optInt("TotalNodeCount");
                        final int onlineDev = resultObject.optInt("OnlineDev");
                        final int onlineGuest = resultObject.optInt("OnlineGuestDev");
                        final int networkQuality = resultObject.optInt("NetworkQuality");

                        // Internet 0 shows the disconnected state and the networking failure
                        // notice; otherwise quality 2 or 3 shows its text in notice 1, and 0, 1 or
                        // any other value hides it.
                        if (internetStatus == 0) {
                            statusIcon.setBackgroundResource(R.drawable.fra_board_net_un);
                            statusText.setText(getResources().getString(R.string.act_system_status_disconnected));
                            setViewVisible(notify1View, View.VISIBLE);
                            notify1Text.setText(getResources().getString(R.string.networking_fail));
                        } else {
                            statusIcon.setBackgroundResource(R.drawable.fra_board_net);
                            statusText.setText(getResources().getString(R.string.act_system_status_error1));
                            if (networkQuality == 0) {
                                setViewVisible(notify1View, View.GONE);
                            } else if (networkQuality == 1) {
                                setViewVisible(notify1View, View.GONE);
                            } else if (networkQuality == 2) {
                                setViewVisible(notify1View, View.VISIBLE);
                                notify1Text.setText(getResources().getString(R.string.fra_board_quality2));
                            } else if (networkQuality == 3) {
                                setViewVisible(notify1View, View.VISIBLE);
                                notify1Text.setText(getResources().getString(R.string.fra_board_quality3));
                            }else{
                                setViewVisible(notify1View, View.GONE);
                            }

                        }

                        // All online shows one number, e.g. 3 of 3 reads "3"; 2 of 3 reads "2/3".
                        if (onlineNode == totalNode) {
                            routerCountView.setText("" + onlineNode);
                        } else {
                            routerCountView.setText(onlineNode + "/" + totalNode);
                        }
                        clientCountView.setText("" + onlineDev);
                        // 更新实际路由器数量
                        MeshApplication.retryCount = totalNode;

                        // abilityList is optional; when it has entries they are copied into an int
                        // array, with optInt giving 0 for non-numeric entries, and passed to
                        // mainActivity.handleCapabilities.
                        JSONArray abilityArray = resultObject.optJSONArray("abilityList");
                        if(null != abilityArray && abilityArray.length() > 0){
                            int[] abilities = new int[abilityArray.length()];
                            for(int i = 0; i < abilityArray.length(); i++){
                                abilities[i] = abilityArray.optInt(i);
                            }
                            mainActivity.handleCapabilities(abilities);
                        }
                    }

                } else if (code == 322) {
                    statusIcon.setBackgroundResource(R.drawable.fra_board_net_un);
                    statusText.setText(getResources().getString(R.string.act_system_status_disconnected));
                    JSONObject object = topObject.optJSONObject("Data");
                    final int totalNode = object.optInt("TotalNodeCount");
                    setViewVisible(notify1View, View.GONE);
                    routerCountView.setText("0/" + totalNode);
                    clientCountView.setText("0");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (message.getTopic().equals(MeshStorage.getOrCreateUuid(getActivity()) + "/GetDevListInfo")) {//收到设备列表
            loadingView.hide();
            Gson parser = new Gson();
            try {
                JSONObject topObject = new JSONObject(message.getMessage());
                final int code = topObject.optInt("ErrorCode");
                if (code == 0) {
                    // Only a reply with ErrorCode 0 replaces the list, so error replies leave the
                    // previous devices shown.
                    devices.clear();
                    JSONArray deviceArray = topObject.optJSONArray("Data");
                    if (deviceArray != null) {
                        for (int i = 0; i < deviceArray.length(); i++) {
                            JSONObject object = deviceArray.optJSONObject(i);
                            DeviceEntity entity = parser.fromJson(object.toString(), DeviceEntity.class);
                            // Only entries with aliveOnline 1 are kept; the empty view shows when
                            // none are left.
                            if (entity.getAliveOnline() == 1) {
                                devices.add(entity);
                            }
                        }
                    }
                    emptyView.setVisibility(devices.size() > 0 ? View.GONE : View.VISIBLE);
                    deviceAdapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if(message.getTopic().equals(MeshStorage.getOrCreateUuid(getActivity()) + "/GetMulDevInfo")){
            // Each reply clears the pending timeout and refresh messages and queues one new
            // refresh 2 seconds later, so at most one MSG_REFRESH_MUL is pending.
            handler.removeMessages(MSG_TIME_OUT_MUL);
            handler.removeMessages(MSG_REFRESH_MUL);
            handler.sendEmptyMessageDelayed(MSG_REFRESH_MUL, 2000);
            try {
                Gson parser = new Gson();
                JSONObject topObject = new JSONObject(message.getMessage());
                final int code = topObject.optInt("ErrorCode");
                JSONArray deviceArray = topObject.optJSONArray("Data");
                if (code == 0 && deviceArray != null) {
                    multiDevices.clear();
                    for (int i = 0; i < deviceArray.length(); i++) {
                        // Only the first entry's Refresh flag is read; a 1 triggers an immediate
                        // device list request with no 30-second follow-up.
                        if(i == 0) {
                            JSONObject jObject = deviceArray.optJSONObject(i);
                            if (1 == jObject.optInt("Refresh")) {
                                requestDeviceList(false);
                            }
                        }
                        // Every entry is parsed and kept, and the whole list is handed to the
                        // adapter as rate entities.
                        multiDevices.add(parser.fromJson(deviceArray.optString(i), DeviceEntity.class));
                    }

                    deviceAdapter.setRateEntities(multiDevices);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if (message.getTopic().equals(MeshStorage.getOrCreateUuid(getActivity()) + "/GetLanInfoV3")){
            try{
                JSONObject rootObject = new JSONObject(message.getMessage());
                int code = rootObject.optInt("ErrorCode");
                if(code == 0){
                    JSONArray resultArray = rootObject.optJSONArray("Data");
                    // With at least three entries, entry 2 supplies VlanEnable and entry 3
                    // supplies WlanVlanEnable; optJSONObject gives null for an entry that is
                    // missing or not an object, which counts as off. Fewer entries leave
                    // vlanEnabled unchanged, and a nonzero ErrorCode releases the loading view.
                    if(resultArray.length() >= 3) {
                        JSONObject objA = resultArray.optJSONObject(2);
                        boolean vlanA = objA != null && (resultArray.optJSONObject(2)).optInt("VlanEnable") == 1;
                        JSONObject objB = resultArray.optJSONObject(3);
                        boolean vlanB = objB != null && objB.optInt("WlanVlanEnable") == 1;
                        vlanEnabled = vlanA || vlanB;
                    }
                } else{
                    loadingView.release();
                }
            } catch (JSONException e){
                e.printStackTrace();
            }
        } else if(message.getTopic().equals(MeshStorage.getOrCreateUuid(getActivity()) + "/GetNodeRateInfo")){
            loadingView.hide();
            try {
                JSONObject rootObject = new JSONObject(message.getMessage());
                // Recomputed on every reply, so notice 3 and the status screen block follow the
                // latest ErrorCode.
                rateUnsupported = rootObject.optInt("ErrorCode") == 322;
                setViewVisible(notify3View, rateUnsupported ? View.VISIBLE : View.GONE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets visibility only while the current mesh id is absent from the dismissed set; the close
     * buttons in onClick set visibility directly instead.
     */
    private void setViewVisible(View view, int visibility) {
        if (MeshApplication.meshIdSet.contains(MeshApplication.getCurrentMeshId())) {
            return;
        }
        view.setVisibility(visibility);
    }

    /**
     * Null or empty messages are ignored; otherwise the text is always updated, but notice 2
     * becomes visible only if notices are not dismissed for the current mesh.
     */
    public void showNotify2Message(String message) {
        if (!TextUtils.isEmpty(message)) {
            setViewVisible(notify2View, View.VISIBLE);
            notify2Text.setText(message);
        }
    }
}
