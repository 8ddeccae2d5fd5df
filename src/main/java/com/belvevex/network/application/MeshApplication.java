/*
 * On start, registers a connectivity receiver, configures the analytics SDK and initialises
 * sharing. It also serves as a static store for the selected mesh and the known meshes. The
 * getters return "", -1, 0 or false while no mesh is selected. setCurrentMesh switches the
 * selection, resets the session flags and may open a local connection. setCurrentMode writes a
 * mode to the current mesh and to its matching entries in meshes and pendingMeshes, and saves the
 * changes. getContext returns null until onCreate has run.
 */
package com.belvevex.network.application;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.belvevex.network.entity.MeshEntity;
import com.belvevex.network.entity.report.ReportEntity;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttUtils;
import com.belvevex.network.receiver.NetworkStateReceiver;
import com.belvevex.network.share.WeChatShare;
import com.belvevex.network.util.LogUtils;
import com.belvevex.network.util.MeshStorage;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MeshApplication extends MultiDexApplication {
    private static Context context;
    /**
     * getCurrentMode reads the mode from currentMesh, not from this field.
     */
    public static int currentMode = -1;
    public static MeshEntity currentMesh;
    public static ReportEntity currentReport;
    public static String currentSsidText;
    public static String currentMeshIdText;
    public static List<MeshEntity> meshes = new ArrayList<>();
    public static List<MeshEntity> pendingMeshes = new ArrayList<>();

    public static List<String> meshIds = new ArrayList<>();
    public static Set<String> meshIdSet = new HashSet<>();
    /**
     * Holds router addresses keyed by mesh id. setCurrentMesh reads it to start a local
     * connection, and getCurrentRouterAddress reads it as well.
     */
    public static Map<String, String> meshAddresses = new HashMap<>();
    public static Map<String, Long> meshLastSeen = new HashMap<>();

    public static boolean firstLaunch = true;

    public static boolean meshChanging = false;

    public static long lastUpdateTime = -1;

    public static boolean networkReady = false;

    public static boolean reconnecting = false;

    public static boolean loggedIn = false;

    public static int retryCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // The receiver is registered on the application, so it stays registered for the life of
        // the process.
        registerNetworkReceiver();
        initUmeng();
        WeChatShare.init(context);
    }

    private void initUmeng() {
        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, null);
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
        // Log output is turned off and encryption is turned on after init.
        UMConfigure.setLogEnabled(false);
        UMConfigure.setEncryptEnabled(true);
    }

    private void registerNetworkReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(new NetworkStateReceiver(), filter);
    }

    public static Context getContext() {
        return context;
    }

    public static void setCurrentMesh(final MeshEntity mesh, boolean isSave) {
        // A null mesh, or one with an empty id, is ignored entirely, and no flags are reset.
        if (mesh != null && !TextUtils.isEmpty(mesh.getMeshId())) {
            LogUtils.error("meshid changed:" + mesh.getMeshId());
            MqttUtils.featureMask = "";
            currentMesh = mesh;
            firstLaunch = true;
            meshChanging = false;
            reconnecting = false;
            // This runs after currentMesh is assigned, so the lookup uses the new mesh id. A local
            // connection starts only when an address is stored for it.
            String address = meshAddresses.get(getCurrentMeshId());
            if (!TextUtils.isEmpty(address)) {
                MqttManager.getInstance().connectLocal(address);
            }
            // When isSave is set, the new mesh is saved as JSON under the key "last_mesh".
            if (isSave) {
                MeshStorage.saveConfig(context, "last_mesh", getCurrentMeshJson());
            }
        }
    }

    /**
     * Only the first pending entry with the same id is removed, and the meshes list is left
     * unchanged.
     */
    public static void removeMesh(MeshEntity item) {
        if (item != null) {
            for (int i = 0; i < pendingMeshes.size(); i++) {
                if (pendingMeshes.get(i).getMeshId().equals(item.getMeshId())) {
                    pendingMeshes.remove(i);
                    return;
                }
            }
        }
    }

    public static String getCurrentMeshId() {
        if (currentMesh == null) {
            return "";
        }
        return currentMesh.getMeshId();
    }

    public static String getCurrentMeshJson() {
        if (currentMesh == null) {
            return "";
        }
        return new Gson().toJson(currentMesh);
    }

    public static String getCurrentMeshAlias() {
        if (currentMesh == null) {
            return "";
        }
        return currentMesh.getAlias();
    }

    public static void setCurrentSsid(String ssidName) {
        if (TextUtils.isEmpty(ssidName)) {
            return;
        }
        if (currentMesh == null) {
            return;
        }
        currentMesh.setSsid(ssidName);
    }

    public static String getCurrentSsid() {
        if (currentMesh == null) {
            return "";
        }
        return currentMesh.getSsid();
    }

    /**
     * A value outside 0 to 4 is ignored, so 5 changes nothing. The current mesh is updated even
     * when its id is empty. The meshes and pendingMeshes lists are updated only when the id is not
     * empty.
     */
    public static void setCurrentMode(int mode) {
        if (mode < 0 || mode > 4) {
            return;
        }
        if (currentMesh != null) {
            currentMesh.setMode(mode);
        }
        if (TextUtils.isEmpty(getCurrentMeshId())) {
            return;
        }
        boolean found = false;
        for (int i = 0; i < meshes.size(); i++) {
            if (getCurrentMeshId().equals(meshes.get(i).getMeshId())) {
                meshes.get(i).setMode(mode);
                found = true;
                break;
            }
        }
        // The node list is saved only when an entry in meshes matched. A matching pending entry is
        // saved separately through updateMeshMode.
        if (found) {
            MeshStorage.saveNodeList(context, false);
        }
        for (int i = 0; i < pendingMeshes.size(); i++) {
            if (getCurrentMeshId().equals(pendingMeshes.get(i).getMeshId())) {
                pendingMeshes.get(i).setMode(mode);
                MeshStorage.updateMeshMode(context, getCurrentMeshId(), mode);
                return;
            }
        }
    }

    public static int getCurrentMode() {
        if (currentMesh == null) {
            return -1;
        }
        return currentMesh.getMode();
    }

    /**
     * These are the same two modes for which HomePagerAdapter hides its first page.
     */
    public static boolean isRelayMode() {
        if (currentMesh == null) {
            return false;
        }
        return currentMesh.getMode() == 3 || currentMesh.getMode() == 4;
    }

    public static String getMasterUserId() {
        if (currentMesh == null) {
            return "";
        }
        // Both a null and an empty master user id are returned as "".
        String masterStr = currentMesh.getMasterUserId();
        if (TextUtils.isEmpty(masterStr)) {
            return "";
        } else {
            return masterStr;
        }
    }

    public static int getCurrentState() {
        if (currentMesh == null) {
            return 0;
        }
        return currentMesh.getState();
    }

    /**
     * A mesh with no stored address gives "" rather than null.
     */
    public static String getCurrentRouterAddress() {
        String address = meshAddresses.get(getCurrentMeshId());
        if (!TextUtils.isEmpty(address)) {
            return address;
        } else {
            return "";
        }
    }

    /**
     * Only the meshes list is searched, not pendingMeshes. An empty id gives false.
     */
    public static boolean hasMesh(String meshId) {
        if (TextUtils.isEmpty(meshId)) {
            return false;
        }
        for (int i = 0; i < meshes.size(); i++) {
            if (meshId.equals(meshes.get(i).getMeshId())) {
                return true;
            }
        }
        return false;
    }

}
