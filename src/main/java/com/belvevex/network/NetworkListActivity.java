/*
 * Hosts the list of mesh networks, a side drawer of navigation entries, and the background logic
 * that keeps local MQTT pointed at the right device. Startup calls reconnectSavedMeshes and, once
 * per process, an update check. Each onResume requests the node list and restarts the LAN
 * DeviceObserver if needed. Results come back as EventBus events on the main thread: the type-2
 * ApiEvent rebuilds MeshApplication.meshes, and handleMeshListResult then caches it, refreshes the
 * adapter and may auto-enter the last used mesh. Timestamps and the authRequested flag throttle
 * repeated clicks, refreshes, back presses and auth calls.
 */
package com.belvevex.network;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.activity.drawer.HelpActivity;
import com.belvevex.network.activity.drawer.IntegralActivity;
import com.belvevex.network.activity.drawer.IntegratorPermissionActivity;
import com.belvevex.network.activity.drawer.LoginActivity;
import com.belvevex.network.activity.drawer.NetworkManageActivity;
import com.belvevex.network.activity.drawer.NetworkSearchActivity;
import com.belvevex.network.activity.drawer.NetworkUpdateActivity;
import com.belvevex.network.activity.drawer.ScanActivity;
import com.belvevex.network.activity.drawer.UserAgreementActivity;
import com.belvevex.network.activity.guide.GuideWelcomeActivity;
import com.belvevex.network.activity.message.MessageListActivity;
import com.belvevex.network.adapter.NetworkRecyclerAdapter;
import com.belvevex.network.api.ApiClient;
import com.belvevex.network.api.ApiEvent;
import com.belvevex.network.api.ErrorCodes;
import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.bluetooth.BluetoothManager2;
import com.belvevex.network.discovery.DeviceObserver;
import com.belvevex.network.dialog.BottomSelectDialog;
import com.belvevex.network.dialog.OperateDialog;
import com.belvevex.network.dialog.UpdateDialog;
import com.belvevex.network.event.ConnectionState;
import com.belvevex.network.event.Empty;
import com.belvevex.network.event.EnabledFlag;
import com.belvevex.network.event.Marker;
import com.belvevex.network.event.Spare;
import com.belvevex.network.entity.MeshEntity;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.util.ActivityStack;
import com.belvevex.network.util.FormatUtils;
import com.belvevex.network.util.LogUtils;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.util.ToastUtils;
import com.belvevex.network.view.LoadingView;
import com.taotronics.router.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity listens for clicks itself; onClick maps each registered view id to a screen or
 * drawer action.
 */
public class NetworkListActivity extends BaseActivity implements View.OnClickListener {

    private RecyclerView recyclerView;
    private NetworkRecyclerAdapter meshAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View testView;
    private TextView testTextView;

    private TextView roleText;
    private TextView loginText;
    private TextView versionText;
    private TextView messageCountText;
    private View searchView;

    private View messageView;
    private View permissionView;
    private View integralView;

    /**
     * Public and not assigned outside initDrawerViews, so it is null until onCreate has run
     * initViews; the Empty handler checks for null before using it.
     */
    public DrawerLayout drawerLayout;

    /**
     * Created in startDeviceObserver, which onResume calls when this is null or interrupted. A
     * restart replaces the reference without stopping the old instance.
     */
    private DeviceObserver deviceObserver;

    /**
     * Acquired once on the first startDeviceObserver call and released in stopDeviceObserver. The
     * null check keeps a restarted observer from acquiring it again.
     */
    private WifiManager.MulticastLock multicastLock;

    /**
     * Counts how many times the current mesh was found on Wi-Fi while local MQTT was down. At 4
     * the next discovery forces a reconnect. The Marker event sets it straight to 4 so the next
     * discovery reconnects at once.
     */
    private int retryCount = 0;

    /**
     * Set once autoEnterLastMesh has run after a successful list load, so each activity instance
     * auto-enters a mesh at most once.
     */
    public boolean autoEnterDone;
    /**
     * -1 means back has not been pressed yet; onBackPressed uses it to require two presses within
     * 3 seconds.
     */
    private long lastBackPressTime = -1;
    private boolean checkedFlag = false;
    /**
     * Debounces mesh item clicks to one per 1000 ms. onResume also sets it when a current mesh
     * exists, so item clicks are ignored for a second after returning.
     */
    private long lastItemClickTime = -1;
    /**
     * Starts at -1, so the first reconnectSavedMeshes call always passes its 10-second throttle.
     */
    private long lastRefreshTime = -1;
    /**
     * Keeps auth from being sent again while one is pending. It is set before ApiClient.auth and
     * cleared only by a type-1 ApiEvent.
     */
    private boolean authRequested = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_network_list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared before the views are built and before any request is sent.
        connectionDialogEnabled = false;
        initViews();
        // Runs before the first node-list response arrives, so stored meshes are re-bound and
        // speed history is synced on launch. Later calls within 10 s are skipped.
        reconnectSavedMeshes();
        //check version
        if (FormatUtils.isSupportedModel() && !MeshApplication.networkReady) {
            // A static flag, so the update check (answered by the type-43 ApiEvent) runs once per
            // process even if this activity is created again. Models for which isSupportedModel is
            // false never check.
            MeshApplication.networkReady = true;
            String version = getVersionName();
            ApiClient.getInstance().getUpdateInfo(version);
        }
        // The answer arrives as a type-22 ApiEvent and sets the drawer's message badge.
        ApiClient.getInstance().getMessageCount();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops LAN discovery and releases the multicast lock so neither outlives the activity.
        stopDeviceObserver();
    }

    private void startDeviceObserver() {
        if (multicastLock == null) {
            // The application context is used so the Wi-Fi service is not tied to this activity
            // instance.
            WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context
                    .WIFI_SERVICE);
            multicastLock = manager.createMulticastLock("test wifi");
            multicastLock.acquire();
        }
        // The listener callbacks write into static MeshApplication state and drive MqttManager's
        // local connection. They do not touch views directly.
        deviceObserver = new DeviceObserver(this, new DeviceObserver.DeviceObserverListener() {
            @Override
            public void onDeviceFound(String meshId, String address) {
                LogUtils.warn("onDeviceMessageReceived:" + meshId);
                // A known mesh whose current address has changed is reconnected and its address
                // updated. A changed address for a known mesh that is not current is not stored in
                // this branch.
                if (MeshApplication.meshAddresses.containsKey(meshId)) {
                    //compare address,if not equal then reconnect mqtt
                    if (meshId.equals(MeshApplication.getCurrentMeshId()) && !address.equals
                            (MeshApplication.meshAddresses.get(meshId))) {
                        // Disconnects first so the local client is not left pointing at the old
                        // address.
                        MqttManager.getInstance().disconnectLocal(true);
                        MqttManager.getInstance().connectLocal(address);
                        MeshApplication.meshAddresses.put(meshId, address);
                    }
                } else {
                    //current mesh and not connected,then connect
                    if (meshId.equals(MeshApplication.getCurrentMeshId()) && !MqttManager
                            .getInstance().isLocalConnected()) {
                        // Connects only if the newly seen mesh is the current one and no local
                        // connection exists. Every newly seen mesh has its address recorded either
                        // way.
                        MqttManager.getInstance().connectLocal(address);
                    }
                    MeshApplication.meshAddresses.put(meshId, address);
                }

                //wifi connected,check local mqtt
                if (meshId.equals(MeshApplication.getCurrentMeshId()) && ActivityStack.isWifiConnected()) {
                    if (!MqttManager.getInstance().isLocalConnected()) {
                        LogUtils.warn("wifi connected but local mqtt disconnected,retry count:" + retryCount);
                        if (retryCount >= 4) {
                            retryCount = 0;
                            MqttManager.getInstance().disconnectLocal(true);
                            MqttManager.getInstance().connectLocal(address);
                        } else {
                            retryCount++;
                        }
                    } else {
                        retryCount = 0;
                    }
                }
            }

            @Override
            public void onAdminFlag(boolean hasNetwork) {
                LogUtils.warn("onDeviceNetMessageReceived:" + hasNetwork);
                // Stores the reported flag in MeshApplication.firstLaunch as given, with no other
                // handling here.
                MeshApplication.firstLaunch = hasNetwork;
            }

            @Override
            public void onExtraFlag(boolean isSupport) {
                LogUtils.warn("onDeviceSupportVlanReceived:" + isSupport);
                // Copies the reported flag into MeshApplication.meshChanging.
                MeshApplication.meshChanging = isSupport;
            }
        });
        // Observing begins only after the listener is attached, so no discovery is missed by a
        // null callback.
        deviceObserver.startObserving();
    }

    public void stopDeviceObserver() {
        if (deviceObserver != null) {
            deviceObserver.stopObserving();
        }
        if (multicastLock != null) {
            // Released without being set to null, so a later startDeviceObserver on this instance
            // skips acquiring it again.
            multicastLock.release();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Its reply is the type-2 ApiEvent, which rebuilds the mesh list. So every return to this
        // screen refreshes the list from the server.
        ApiClient.getInstance().getNodeList();
        List<String> networkList = MeshStorage.getMeshList(this);
        if (networkList != null) {
            // Rebuilt on every resume from storage. It holds only stored meshes that are not
            // already in MeshApplication and have a non-empty SSID. Blank stored entries are
            // skipped.
            MeshApplication.pendingMeshes.clear();
            for (int i = 0; i < networkList.size(); i++) {
                if (!TextUtils.isEmpty(networkList.get(i))) {
                    MeshEntity mesh = MeshStorage.parseMeshEntity(networkList.get(i));
                    if (!MeshApplication.hasMesh(mesh.getMeshId()) && !TextUtils
                            .isEmpty(mesh.getSsid())) {
                        MeshApplication.pendingMeshes.add(mesh);
                    }
                }
            }
        }
        if (!TextUtils.isEmpty(MeshApplication.currentSsidText)) {
            loginText.setText(MeshApplication.currentSsidText);
        }
        // Model checks are tested in order, so a device matching isModel100 gets that role even if
        // later checks would also match. Unknown models get an empty label.
        if (FormatUtils.isModel100()) {
            roleText.setText(getResources().getString(R.string.nav_role_dazoo));
        } else if (FormatUtils.isModel11()) {
            roleText.setText(getResources().getString(R.string.nav_role_si));
        } else if (FormatUtils.isSupportedModel()) {
            roleText.setText(getResources().getString(R.string.nav_role_install));
        } else {
            roleText.setText("");
        }

        // The permission and integral drawer entries are only reachable on isModel11 devices.
        permissionView.setVisibility(FormatUtils.isModel11() ? View.VISIBLE : View.GONE);
        integralView.setVisibility(FormatUtils.isModel11() ? View.VISIBLE : View.GONE);
        versionText.setText(getResources().getString(R.string.nav_version) + getVersionName());

        // Only when a mesh is already selected: the click debounce is armed and status update 5 is
        // scheduled. onStatusChanged handles code 5 by dropping the local MQTT connection.
        if (MeshApplication.currentMesh != null) {
            lastItemClickTime = System.currentTimeMillis();
            scheduleStatusUpdate(5);
        }
        testView.setVisibility(View.GONE);

        // Restarts discovery both on first resume and when the previous observer thread reports
        // itself interrupted.
        if (deviceObserver == null) {
            LogUtils.error("observer == null,now startObserver");
            startDeviceObserver();
        } else {
            if (deviceObserver.isInterrupted()) {
                startDeviceObserver();
                LogUtils.error("observer isInterrupted,now startObserver");
            }
        }
    }

    /**
     * With null, enters the first mesh in the adapter, and returns silently if the adapter has
     * none. Otherwise enters the given mesh. Either way a mesh with an empty id is not entered.
     * The chosen mesh becomes current before MainActivity starts.
     */
    private void enterMesh(MeshEntity lastMesh) {
        if (lastMesh == null) {
            MeshEntity mesh = meshAdapter.getEntity(0);
            if (mesh == null) {
                return;
            }
            if (!TextUtils.isEmpty(mesh.getMeshId())) {
                MeshApplication.setCurrentMesh(mesh, true);
                Intent intent = new Intent(NetworkListActivity.this, MainActivity.class);
                startActivity(intent);
            }
        } else if (!TextUtils.isEmpty(lastMesh.getMeshId())) {
            MeshApplication.setCurrentMesh(lastMesh, true);
            Intent intent;
            intent = new Intent(NetworkListActivity.this, MainActivity.class);
            startActivity(intent);
        }
    }

    private void initViews() {
        // Drawer views are bound first because onResume and the event handlers write to roleText,
        // loginText and similar views.
        initDrawerViews();
        loadingView = (LoadingView) findViewById(R.id.loading);
        findViewById(R.id.activity_network_scan).setOnClickListener(this);

        searchView = findViewById(R.id.activity_network_search);
        searchView.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.activity_network_recycler);
        meshAdapter = new NetworkRecyclerAdapter(this);
        meshAdapter.setOnItemClickListener(new NetworkRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(MeshEntity mesh) {
                // Example: two taps 400 ms apart; the second sees a difference under 1000 and
                // returns without opening anything.
                if (System.currentTimeMillis() - lastItemClickTime < 1000) {
                    return;
                }
                lastItemClickTime = System.currentTimeMillis();
                // Supported models open the management screen with the mesh in the "index" extra.
                // Other models go straight to MainActivity. Meshes without an id are ignored in
                // both branches.
                if (FormatUtils.isSupportedModel()) {
                    if (TextUtils.isEmpty(mesh.getMeshId())) {
                    } else {
                        MeshApplication.setCurrentMesh(mesh, true);
                        Intent intent = new Intent(NetworkListActivity.this, NetworkManageActivity
                                .class);
                        intent.putExtra("index", mesh);
                        startActivity(intent);
                    }
                } else {
                    if (!TextUtils.isEmpty(mesh.getMeshId())) {
                        MeshApplication.setCurrentMesh(mesh, true);
                        Intent intent = new Intent(NetworkListActivity.this, MainActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });
        meshAdapter.setOnEditClickListener(new NetworkRecyclerAdapter.OnEditClickListener() {
            @Override
            public void onEditClick(MeshEntity mesh) {
                // The edit screen receives 0 in "index" and the mesh itself in "tag".
                Intent intent1 = new Intent(NetworkListActivity.this, NetworkUpdateActivity
                        .class);
                intent1.putExtra("index", 0);
                intent1.putExtra("tag", mesh);
                startActivity(intent1);
            }
        });
        meshAdapter.setOnEmptyClickListener(new NetworkRecyclerAdapter.OnEmptyClickListener() {
            @Override
            public void onEmptyClick() {
                // The empty-list placeholder starts the setup guide with "index" 0, the same as
                // the drawer's add-network entry.
                Intent intent = new Intent(NetworkListActivity.this, GuideWelcomeActivity.class);
                intent.putExtra("index", 0);
                startActivity(intent);
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(meshAdapter);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.activity_network_swipe);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Throttled to once per 10 s, so a quick second pull skips re-binding. The
                // stored-removal replay and node-list request below still run every time.
                reconnectSavedMeshes();
                // The config key is the current SSID text with "rem_mesh" appended, so each login
                // reads its own stored value.
                String rem_mesh = MeshStorage.getConfig(NetworkListActivity.this, MeshApplication
                        .currentSsidText + "rem_mesh");
                ApiClient.getInstance().removeMesh("", rem_mesh, false);
                ApiClient.getInstance().getNodeList();
            }
        });

        testView = findViewById(R.id.drawer_test);
        testTextView = (TextView) findViewById(R.id.drawer_test_tv);

        // Hidden again when the type-2 list response arrives, whether or not it succeeded.
        loadingView.show();
    }

    /**
     * Returns an empty string when the package info cannot be read, so the version label and the
     * update request fall back to "".
     */
    private String getVersionName() {
        String versionName = "";
        PackageManager packageManager = this.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
            if (packageInfo != null) {
                versionName = packageInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    private void initDrawerViews() {
        findViewById(R.id.activity_network_index).setOnClickListener(this);

        messageView = findViewById(R.id.drawer_message);
        messageView.setOnClickListener(this);
        messageCountText = (TextView) findViewById(R.id.drawer_message_tv);

        roleText = (TextView) findViewById(R.id.drawer_role);
        loginText = (TextView) findViewById(R.id.drawer_login);
        loginText.setOnClickListener(this);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Locked closed, so swiping does nothing. The drawer opens only through the index button
        // and closes via back or an Empty event.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        findViewById(R.id.drawer_myNet).setOnClickListener(this);
        findViewById(R.id.drawer_addNet).setOnClickListener(this);

        permissionView = findViewById(R.id.drawer_permission);
        permissionView.setOnClickListener(this);
        integralView = findViewById(R.id.drawer_integral);
        integralView.setOnClickListener(this);
        findViewById(R.id.drawer_help).setOnClickListener(this);
        findViewById(R.id.drawer_about).setOnClickListener(this);
        findViewById(R.id.drawer_exit).setOnClickListener(this);

        versionText = (TextView) findViewById(R.id.drawer_version);
    }

    @Override
    public void onBackPressed() {
        // Gravity 3 is Gravity.LEFT, the edge the drawer is attached to. An open drawer consumes
        // the back press.
        if (drawerLayout.isDrawerOpen(3)) {
            drawerLayout.closeDrawer(3);
        } else {
            // The first press, or a press after more than 3000 ms, only shows the hint and
            // restarts the timer. A second press within 3000 ms schedules status update 3, which
            // onStatusChanged handles by saving the node list. Example: presses at t=0 and t=2500
            // ms trigger it; t=0 and t=3500 ms just show the hint again.
            if (lastBackPressTime == -1) {
                lastBackPressTime = System.currentTimeMillis();
                ToastUtils.showToast(this, getResources().getString(R.string.back_info));
            } else {
                long curTimeInMillis = System.currentTimeMillis();
                if (curTimeInMillis - lastBackPressTime < 3000) {
                    scheduleStatusUpdate(3);
                } else {
                    lastBackPressTime = curTimeInMillis;
                    ToastUtils.showToast(this, getResources().getString(R.string.back_info));
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 200 is handled. An empty grant array, which Android delivers when the
        // request is interrupted, is treated like a denial.
        if (requestCode == 200) {
            if (grantResults.length <= 0) {
                //no permission
                showLocationDialog(0);
            } else {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //permission granted
                    checkLocationService();
                } else {
                    //no permission
                    showLocationDialog(0);
                }
            }
        }
    }

    private void checkLocationService() {
        LocationManager locationManager = (LocationManager) getSystemService(Context
                .LOCATION_SERVICE);
        // The dialog appears only when both GPS and network location are off. Either provider
        // alone is enough.
        boolean ok_gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean ok_network = locationManager.isProviderEnabled(LocationManager
                .NETWORK_PROVIDER);
        if (!ok_gps && !ok_network) {
            showLocationDialog(1);
        }
    }

    /**
     * target 0 sends the user to this app's details settings page. Any other value opens system
     * location settings for result with request code 17. Nothing happens when the listener reports
     * isCancel true.
     */
    private void showLocationDialog(final int target) {
        OperateDialog dialog = new OperateDialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(getResources().getString(R.string.dialog_location_title1));
        dialog.setEnsureText(getResources().getString(R.string.dialog_location_back));
        dialog.setCancelText(getResources().getString(R.string.dialog_location_setting));
        dialog.setOperateListener(new OperateDialog.OnOperateListener() {
            @Override
            public void onOperateClicked(boolean isCancel) {
                if (!isCancel) {
                    if (target == 0) {
                        Intent intent = new Intent();
                        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent();
                        intent.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
                        startActivityForResult(intent, 17);
                    }
                }
            }
        });
        // The dialog is created fresh just above, so this check is always false here and show
        // always runs.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    @Override
    protected void onStatusChanged(int which) {
        super.onStatusChanged(which);
        // Codes 3, 4 and 5 are the values this activity passes to scheduleStatusUpdate on double
        // back, the exit dialog, and resume with a current mesh. Other codes only reach the base
        // class.
        if (which == 3) {
            MeshStorage.saveNodeList(this, true);
        } else if (which == 4) {
            ApiClient.getInstance().logout();
        } else if (which == 5) {
            MqttManager.getInstance().disconnectLocal(true);
        }
    }

    private void reconnectSavedMeshes() {
        //check every 10s
        if (System.currentTimeMillis() - lastRefreshTime > 10 * 1000) {
            lastRefreshTime = System.currentTimeMillis();
            List<String> networkList = MeshStorage.getMeshList(this);
            if (networkList != null) {
                for (int i = 0; i < networkList.size(); i++) {
                    if (!TextUtils.isEmpty(networkList.get(i))) {
                        // Each stored mesh string is passed as is with both flags false. Empty
                        // entries are skipped.
                        ApiClient.getInstance().bindDevices(networkList.get(i), false, false);
                    }
                }
            }
            List<String> speedList = MeshStorage.getHistory(this);
            if (speedList != null) {
                // Speed history is synced once per stored mesh id. Blank ids are skipped.
                for (String s : speedList) {
                    String meshId = s;
                    if (!TextUtils.isEmpty(meshId)) {
                        ApiClient.getInstance().syncSpeedHistory(meshId, false);
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(Empty event) {
        if (drawerLayout != null) {
            if (drawerLayout.isDrawerOpen(3)) {
                drawerLayout.closeDrawer(3);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(EnabledFlag event) {
        LogUtils.error("network is available,now checking cache...");
        // When network availability returns, stored meshes are re-bound, subject to the same
        // 10-second throttle.
        reconnectSavedMeshes();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(ApiEvent event) {
        // Type 2 carries the mesh list. The spinner and loading view are cleared first so a
        // failure still ends the busy state.
        if (event.type == 2) {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            loadingView.hide();
            if (event.status == 200) {
                // Auth is sent at most once until a type-1 event clears the flag, and never when
                // currentMode is 2.
                if (MeshApplication.currentMode != 2 && !authRequested) {
                    authRequested = true;
                    ApiClient.getInstance().auth();
                }
                try {
                    Gson gson = new Gson();
                    List<MeshEntity> meshList = new ArrayList<MeshEntity>();
                    // The response is a JSON array of mesh objects. Entries without an SSID take
                    // it from the mesh with the same id in the old MeshApplication.meshes. The old
                    // list is replaced only after the loop, so that lookup still sees the old
                    // data. A JSON error leaves the old list in place.
                    JSONArray jsonArray = new JSONArray(event.message);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String meshStr = jsonArray.optString(i);
                        MeshEntity mesh1 = gson.fromJson(meshStr, MeshEntity.class);
                        if (TextUtils.isEmpty(mesh1.getSsid())) {
                            String ssid = getSsidByMeshId(mesh1.getMeshId());
                            mesh1.setSsid(TextUtils.isEmpty(ssid) ? "" : ssid);
                        }
                        meshList.add(mesh1);
                    }
                    MeshApplication.meshes.clear();
                    MeshApplication.meshes = meshList;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // On a non-200 status, only codes that ErrorCodes.isRecoverable accepts open the
                // forced-logout dialog.
                if (ErrorCodes.isRecoverable(event.status)) {
                    showForceLogoutDialog();
                }
            }
            // Runs for success and failure alike, so the cache fallback and adapter refresh happen
            // even when parsing failed.
            handleMeshListResult(event.status == 200);
        } else if (event.type == 3) {
            // Logout results are acted on only if this activity is on top, so a logout while
            // another screen is in front is ignored here.
            if (!ActivityStack.getTopActivityName().equals(this.getClass().getSimpleName())) {
                return;
            }
            ToastUtils.showToast(this, getResources().getString(R.string.exit_login_success));
            // The activity stack is exited before the login screen opens, and the stored login
            // fields are cleared after.
            ActivityStack.exitApp();
            //back to login
            openActivity(LoginActivity.class);
            //clear login info
            MeshStorage.saveConfig(MeshApplication.getContext(), "domain", "");
            MeshStorage.saveConfig(MeshApplication.getContext(), "name", "");
            MeshStorage.saveConfig(MeshApplication.getContext(), "value", "");
            MeshStorage.saveConfig(MeshApplication.getContext(), "nick", "");
            MeshStorage.saveConfig(MeshApplication.getContext(), "user", "");
            MeshStorage.saveConfig(MeshApplication.getContext(), "role", "");
        } else if (event.type == 4) {
            if (event.status == 200) {
                // Removal results: storage changes only on 200, but the adapter is redrawn either
                // way.
                MeshStorage.removeMesh(this, event.message);
            }
            meshAdapter.notifyDataSetChanged();
        } else if (event.type == 31) {
            if (event.status == 200) {
                MeshStorage.removeHistory(this, event.message);
            }
        } else if (event.type == 43) {
            // The update dialog is shown only when this activity is on top.
            if (!ActivityStack.getTopActivityName().equals(this.getClass().getSimpleName())) {
                return;
            }
            if (event.status == 200) {
                try {
                    JSONObject result = new JSONObject(event.message);
                    int hasUpdate = result.optInt("enable");
                    String versionCode = result.optString("newVersion");
                    String versionInfo = result.optString("detail");
                    int hasNewVersion = result.optInt("upgrade");
                    final String url = result.optString("url");
                    // A dialog appears only when "upgrade" is 1. "enable" is passed to setMode.
                    // Confirming opens the "url" value with a VIEW intent.
                    if (hasNewVersion == 1) {
                        //show new version
                        UpdateDialog dialog = new UpdateDialog(this);
                        dialog.setVersion(versionCode);
                        dialog.setUpdateLog(versionInfo);
                        dialog.setMode(hasUpdate);
                        dialog.setOnUpdateClickListener(new UpdateDialog.OnUpdateClickListener() {
                            @Override
                            public void onUpdateClicked(boolean isClose) {
                                if (!isClose) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    intent.setData(Uri.parse(url));
                                    startActivity(intent);
                                }
                            }
                        });
                        dialog.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (event.type == 45) {
            if (event.status == 200) {
                // Clears the stored entry that the swipe-refresh removeMesh call replays, but only
                // on success.
                MeshStorage.removeRemovedMesh(this, event.message);
            }
        } else if (event.type == 1) {
            // Ends the pending-auth window so the next list load or network reconnect may call
            // auth again.
            authRequested = false;
        } else if (event.type == 22) {
            if (event.status == 200) {
                // The message is parsed as a decimal count. The badge is hidden at 0 and shown
                // with the number otherwise.
                int messageCount = Integer.parseInt(event.message);
                messageCountText.setVisibility(messageCount > 0 ? View.VISIBLE : View.GONE);
                messageCountText.setText(messageCount + "");
            }
        }
    }

    /**
     * Looks up the SSID in the current MeshApplication.meshes. Returns "" for an empty id or when
     * no mesh matches, and the first match wins.
     */
    private String getSsidByMeshId(String meshId) {
        if (TextUtils.isEmpty(meshId)) {
            return "";
        } else {
            for (MeshEntity mesh : MeshApplication.meshes) {
                if (meshId.equals(mesh.getMeshId())) {
                    return mesh.getSsid();
                }
            }
            return "";
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_network_index:
                if (!drawerLayout.isDrawerOpen(3)) {
                    drawerLayout.openDrawer(3);
                }
                break;
            case R.id.activity_network_scan:
                Intent intent = new Intent(this, ScanActivity.class);
                intent.putExtra("index", 1);
                startActivity(intent);
                break;
            case R.id.activity_network_search:
                openActivity(NetworkSearchActivity.class);
                break;
            case R.id.drawer_message:
                // The badge is hidden as soon as the message list opens, without waiting for a new
                // count.
                openActivity(MessageListActivity.class);
                messageCountText.setVisibility(View.GONE);
                break;
            case R.id.drawer_myNet:
                // Closes the drawer through the Empty handler, since the list is already this
                // screen.
                EventBus.getDefault().post(new Empty());
                break;
            case R.id.drawer_addNet:
                Intent intent1 = new Intent(this, GuideWelcomeActivity.class);
                intent1.putExtra("index", 0);
                startActivity(intent1);
                break;
            case R.id.drawer_permission:
                openActivity(IntegratorPermissionActivity.class);
                break;
            case R.id.drawer_integral:
                openActivity(IntegralActivity.class);
                break;
            case R.id.drawer_help:
                openActivity(HelpActivity.class);
                break;
            case R.id.drawer_about:
                openActivity(UserAgreementActivity.class);
                break;
            case R.id.drawer_exit:
                showDialog();
                break;
        }
    }

    private void showDialog() {
        // The drawer is closed before the bottom dialog shows.
        EventBus.getDefault().post(new Empty());
        BottomSelectDialog dialog = new BottomSelectDialog(this);
        dialog.setOnBottomSelectedListener(new BottomSelectDialog.OnBottomSelectedListener() {
            @Override
            public void onBottomSelected(boolean tag) {
                // The dialog's two choices map to status codes 4 and 3, which onStatusChanged
                // handles as logout and node-list save.
                if (tag) {
                    scheduleStatusUpdate(4);
                } else {
                    scheduleStatusUpdate(3);
                }
            }
        });
        dialog.setCameraTextColor(Color.parseColor("#FF3B30"));
        dialog.setCameraText(getResources().getString(R.string.nav_exit));
        dialog.setGalleryText(getResources().getString(R.string.exit_app));
        dialog.show();
    }

    private void openActivity(Class<? extends BaseActivity> clz) {
        startActivity(new Intent(this, clz));
    }

    private void handleMeshListResult(boolean isSuccess) {
        // The on-disk cache is used only when the request failed and nothing is in memory. A
        // failure with meshes already loaded keeps them.
        if (!isSuccess && MeshApplication.meshes.size() == 0) {
            List<MeshEntity> cachedMeshes = MeshStorage.loadNodeList(this);
            if (cachedMeshes != null) {
                MeshApplication.meshes.clear();
                MeshApplication.meshes = cachedMeshes;
            }
        }
        // Saved with false after every result, even when the cache was just loaded.
        MeshStorage.saveNodeList(this, false);
        if (!isSuccess) {
            // On failure, meshes in state 1 or 0 are set to 4. Other states are left alone.
            for (int i = 0; i < MeshApplication.meshes.size(); i++) {
                if (MeshApplication.meshes.get(i).getState() == 1 || MeshApplication
                        .meshes.get(i).getState() == 0) {
                    MeshApplication.meshes.get(i).setState(4);
                }
            }
        }
        meshAdapter.notifyDataSetChanged();
        // The search view is shown only when the list is taller than the screen, as computed by
        // shouldShowAddButton.
        searchView.setVisibility(shouldShowAddButton() ? View.VISIBLE : View.GONE);
        // Last step, so auto-entry sees the adapter already refreshed with the new list.
        autoEnterLastMesh(isSuccess);
    }

    /**
     * Estimates list height as item count times one fixed item height. Example: status bar 72 px,
     * header 255 px, item 450 px, screen 1920 px. With 3 items, 72+255+1350=1677, not greater, so
     * false. With 4 items, 2127, so true.
     */
    private boolean shouldShowAddButton() {

        // The status bar height is read from the system "android" dimen resource. If that resource
        // is missing, 0 is used.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = 0;
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        int actionBarHeight = getResources().getDimensionPixelOffset(R.dimen.layout_dimen_85);
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        int itemHeight = getResources().getDimensionPixelOffset(R.dimen.layout_dimen_150);
        int listHeight = itemHeight * meshAdapter.getItemCount();

        return statusBarHeight + actionBarHeight + listHeight > screenHeight;
    }

    public void autoEnterLastMesh(boolean isSuccess) {
        if (autoEnterDone) {
            return;
        }
        // A failed load returns before autoEnterDone is set, so the next successful load can still
        // auto-enter.
        if (!isSuccess) {
            return;
        }
        autoEnterDone = true;

        // Only models for which isSupportedModel is false auto-enter. An empty list sends them to
        // the setup guide instead.
        if (!FormatUtils.isSupportedModel()) {
            if (MeshApplication.meshes.size() == 0) {
                Intent intent = new Intent(this, GuideWelcomeActivity.class);
                intent.putExtra("index", 0);
                startActivity(intent);
            } else {
                String lastMesh = MeshStorage.getConfig(this, "last_mesh");
                LogUtils.error("lastMesh:" + lastMesh);
                if (TextUtils.isEmpty(lastMesh)) {
                    enterMesh((MeshEntity) null);
                } else {
                    // The stored "last_mesh" JSON is matched by mesh id against the adapter. If
                    // none matches, lastMesh1 stays null and enterMesh falls back to the first
                    // entry.
                    MeshEntity mesh = new Gson().fromJson(lastMesh, MeshEntity.class);
                    MeshEntity lastMesh1 = null;
                    for (int i = 0; i < meshAdapter.getItemCount(); i++) {
                        if (mesh != null) {
                            if (mesh.getMeshId().equals(meshAdapter.getEntity(i).getMeshId())) {
                                lastMesh1 = meshAdapter.getEntity(i);
                                break;
                            }
                        }
                    }
                    enterMesh(lastMesh1);
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(Spare event) {
        // Smart-config is sent on a Spare event only while BluetoothManager2 reports a connection.
        if (BluetoothManager2.connected) {
            sendSmartConfig();
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(ConnectionState event) {
        // Disconnect events are ignored. On reconnect auth is re-sent under the same authRequested
        // and currentMode checks as the list-load path.
        if (event.isConnected) {
            if (MeshApplication.currentMode != 2 && !authRequested) {
                LogUtils.error("NetWorkChangeEvent comes,now re auth...");
                authRequested = true;
                ApiClient.getInstance().auth();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(Marker event) {
        // Forces the watchdog in onDeviceFound to reconnect on the next discovery of the current
        // mesh while local MQTT is down.
        retryCount = 4;
    }

    /**
     * Builds a command whose Data holds Enable 1, EncryptionWay 3, an SSID made of
     * BluetoothManager2.lastResponse plus "-2.4G", and BluetoothManager2.pendingCommand as the
     * password. It is published to "/SetSmartConn" with flag false. A JSON error sends nothing.
     */
    void sendSmartConfig() {
        try {
            JSONObject cmd2 = new JSONObject();
            JSONObject param = new JSONObject();
            param.put("Enable", 1);
            param.put("SSID", BluetoothManager2.lastResponse + "-2.4G");
            param.put("EncryptionWay", 3);
            param.put("Password", BluetoothManager2.pendingCommand);
            cmd2.put("AppId", MeshStorage.getOrCreateUuid(this));
            cmd2.put("Timeout", 0);
            cmd2.put("ErrorCode", 0);
            // The timestamp is in whole seconds, not milliseconds.
            cmd2.put("Timestamp", System.currentTimeMillis() / 1000);
            cmd2.put("Data", param);
            MqttManager.getInstance().publish("/SetSmartConn", cmd2.toString().getBytes(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
