/*
 * Persists mesh, device and history data in the private "config" SharedPreferences file. Most
 * lists are plain strings of items joined by "$", stored under keys prefixed with
 * MeshApplication.currentSsidText, so each list is scoped to that value; items are found and
 * removed by substring replacement. The in-memory MeshApplication.meshes list is serialised with
 * Gson for the node list. Stored mesh entries are JSON objects merged by meshId, with device
 * serials deduplicated. saveNodeList with exit set commits synchronously, then closes every
 * activity and ends the process.
 */
package com.belvevex.network.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.entity.MeshEntity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeshStorage {

    /**********系统存储**********/

    public static void saveConfig(Context context, String key, String value) {
        // An empty key or a null value writes nothing; an empty string value is still stored.
        if(TextUtils.isEmpty(key) || value == null) return;
        if(context == null) return;
        context.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getConfig(Context context, String key) {
        // Returns "" both for a blank key and for a key that was never stored, and callers treat
        // "" as no data.
        if(TextUtils.isEmpty(key)) return "";
        if(context == null) return "";
        return context.getSharedPreferences("config", Context.MODE_PRIVATE).getString(key, "");
    }

    public static String getOrCreateUuid(Context context) {
        if(context == null) return "";
        String uuid = null;
        // The id is generated once and reused on later launches until the preferences are cleared.
        uuid = context.getSharedPreferences("config", Context.MODE_PRIVATE).getString("uuid", null);
        if (!TextUtils.isEmpty(uuid)) {
            return uuid;
        }
        uuid = UUID.randomUUID().toString();
        // apply writes asynchronously, but later reads in this process already see the new id.
        context.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("uuid", uuid).apply();
        return uuid;
    }

    public static void saveNodeList(Context context, boolean exit) {
        if(MeshApplication.meshes.size() >= 0) {
            String nodeList = new com.google.gson.Gson().toJson(MeshApplication.meshes);
            if(exit) {
                // commit is synchronous, which matters because the process ends right after.
                // exitApp and System.exit run only if the write succeeded; otherwise the app keeps
                // running.
                boolean success = context.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                        .putString("last_mesh", MeshApplication.getCurrentMeshJson())
                        .putString("node_list", nodeList).commit();
                if(success) {
                    ActivityStack.exitApp();
                    System.exit(0);
                }
            } else {
                context.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                        .putString("node_list", nodeList).apply();
            }
        }
    }

    public static List<MeshEntity> loadNodeList(Context context) {
        com.google.gson.Gson parser =new com.google.gson.Gson();
        Type type = new com.google.gson.reflect.TypeToken<List<MeshEntity>>(){}.getType();
        String json = getConfig(context, "node_list");
        // No stored list gives a new empty list rather than null.
        if(TextUtils.isEmpty(json)) return new ArrayList<>();
        return parser.fromJson(json, type);
    }

    /**********配网流程**********/

    public static void mergeMesh(Context context, String meshStatus, boolean sta) {
        if(TextUtils.isEmpty(meshStatus)) return;
        // The stored value holds JSON objects joined by "$", such as
        // {"meshId":"a",...}${"meshId":"b",...}.
        String meshList = getConfig(context, MeshApplication.currentSsidText + "mesh_list");
        if(!TextUtils.isEmpty(meshList)) {
            try {
                String target = "";
                JSONObject meshObj = new JSONObject(meshStatus);
                JSONObject targetObj = null;
                // If no meshId matches, target stays "" and the new status is appended rather than
                // merged.
                String[] meshArray = meshList.split("\\$");
                for(String object : meshArray) {
                    targetObj = new JSONObject(object);
                    if(targetObj.optString("meshId").equals(meshObj.optString("meshId"))) {
                        target = object;
                        break;
                    }
                }
                if(!TextUtils.isEmpty(target) && targetObj != null) {
                    JSONObject mergedObj = new JSONObject();
                    try {
                        mergedObj.put("meshId", targetObj.optString("meshId"));
                        // The merged entry keeps only meshId, ssid, mode and deviceSns. ssid and
                        // mode are copied only when the stored entry has a non-empty ssid, and the
                        // incoming status contributes only its devices.
                        if(!TextUtils.isEmpty(targetObj.optString("ssid"))) {
                            mergedObj.put("ssid", targetObj.optString("ssid"));
                            mergedObj.put("mode", targetObj.optInt("mode"));
                        }
                        JSONArray deviceSns = new JSONArray();
                        // Stored devices come first, then incoming ones whose serial is new, so
                        // stored A,B plus incoming B,C gives A,B,C.
                        Set<String> existSns = new HashSet<>();
                        JSONArray list1 = targetObj.optJSONArray("deviceSns");
                        for(int i=0; i<list1.length(); i++) {
                            JSONObject sn = list1.optJSONObject(i);
                            if(existSns.contains(sn.optString("deviceSn"))) continue;
                            existSns.add(sn.optString("deviceSn"));
                            deviceSns.put(sn);
                        }
                        JSONArray list2 = meshObj.optJSONArray("deviceSns");
                        for(int i=0; i<list2.length(); i++) {
                            JSONObject sn = list2.optJSONObject(i);
                            if(existSns.contains(sn.optString("deviceSn"))) continue;
                            existSns.add(sn.optString("deviceSn"));
                            deviceSns.put(sn);
                        }
                        mergedObj.put("deviceSns", deviceSns);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The swap matches the stored entry's exact text, and every occurrence of that
                    // text is replaced.
                    meshList = meshList.replace(target, mergedObj.toString());
                } else {
                    meshList = meshList + "$" + meshStatus;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // With no stored list, the status alone becomes the whole list.
            meshList = meshStatus;
        }
        // This runs even when parsing fails, in which case the previous list is written back
        // unchanged.
        saveConfig(context, MeshApplication.currentSsidText + "mesh_list", meshList);
    }

    /**
     * Only an entry with a non-empty ssid gets the new mode; an unknown meshId or an empty list
     * changes nothing.
     */
    public static void updateMeshMode(Context context, String meshId, int meshMode) {
        String meshList = getConfig(context, MeshApplication.currentSsidText + "mesh_list");
        if(!TextUtils.isEmpty(meshList)) {
            try {
                String target = "";
                JSONObject targetObj = null;
                String[] meshArray = meshList.split("\\$");
                for(String object : meshArray) {
                    targetObj = new JSONObject(object);
                    if(targetObj.optString("meshId").equals(meshId)) {
                        target = object;
                        break;
                    }
                }
                if(!TextUtils.isEmpty(target) && targetObj != null) {
                    try {
                        if(!TextUtils.isEmpty(targetObj.optString("ssid"))) {
                            targetObj.put("mode", meshMode);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    meshList = meshList.replace(target, targetObj.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            saveConfig(context, MeshApplication.currentSsidText + "mesh_list", meshList);
        }
    }

    /**
     * Builds an entity with state 3 and the ssid, meshId and mode read from the JSON. Malformed
     * input yields an entity with none of these set, and a missing mode reads as 0.
     */
    public static MeshEntity parseMeshEntity(String meshStatus) {
        MeshEntity MeshEntity = new MeshEntity();

        try {
            JSONObject object = new JSONObject(meshStatus);
            MeshEntity.setState(3);
            MeshEntity.setSsid(object.optString("ssid"));
            MeshEntity.setMeshId(object.optString("meshId"));
            MeshEntity.setMode(object.optInt("mode"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return MeshEntity;
    }

    public static void removeMesh(Context context, String meshStatus) {
        if(TextUtils.isEmpty(meshStatus)) return;
        // The entry is dropped from MeshApplication first, then from the stored list.
        MeshEntity MeshEntity = parseMeshEntity(meshStatus);
        MeshApplication.removeMesh(MeshEntity);

        String meshList = getConfig(context, MeshApplication.currentSsidText + "mesh_list");
        // getConfig returns "" rather than null, so the list is always written back.
        if(meshList != null) {
            // The entry is removed together with its following "$"; a last entry is removed and
            // the trailing "$" stripped. For example, "A$B" minus "B" gives "A$" and then "A".
            if(meshList.contains(meshStatus + "$")) {
                meshList = meshList.replace(meshStatus + "$", "");
            } else if(meshList.contains(meshStatus)) {
                meshList = meshList.replace(meshStatus, "").replaceAll("\\$$", "");
            }
            saveConfig(context, MeshApplication.currentSsidText + "mesh_list", meshList);
        }
    }

    public static void deleteMeshById(Context context, String meshId) {
        if(TextUtils.isEmpty(meshId)) return;
        // Removes only the first in-memory mesh with this id.
        for(int index=0; index<MeshApplication.meshes.size(); index++) {
            if(meshId.equals(MeshApplication.meshes.get(index).getMeshId())) {
                MeshApplication.meshes.remove(index);
                break;
            }
        }

        String meshList = getConfig(context, MeshApplication.currentSsidText + "mesh_list");
        if(!TextUtils.isEmpty(meshList)) {
            for(String target : meshList.split("\\$")) {
                MeshEntity entity = parseMeshEntity(target);
                // Only the first stored entry with this id is removed and saved, by the same text
                // rule as removeMesh.
                if(meshId.equals(entity.getMeshId())) {
                    MeshApplication.removeMesh(entity);
                    if(meshList.contains(target + "$")) {
                        meshList = meshList.replace(target + "$", "");
                    } else if(meshList.contains(target)) {
                        meshList = meshList.replace(target, "").replaceAll("\\$$", "");
                    }
                    saveConfig(context, MeshApplication.currentSsidText + "mesh_list", meshList);
                    break;
                }
            }
        }
    }

    public static List<String> getMeshList(Context context) {
        String meshList = getConfig(context, MeshApplication.currentSsidText + "mesh_list");
        if (TextUtils.isEmpty(meshList)) return new ArrayList<>();
        // Arrays.asList returns a fixed-size list, so add or remove on it throws
        // UnsupportedOperationException.
        return Arrays.asList(meshList.split("\\$"));
    }

    public static void addRemovedMesh(Context context, String meshId) {
        JSONArray array = new JSONArray();
        // This list is a JSON array string under the "rem_mesh" key, not a "$"-joined one.
        String meshList = getConfig(context, MeshApplication.currentSsidText + "rem_mesh");
        if(!TextUtils.isEmpty(meshList)) {
            try {
                JSONArray tempArray = new JSONArray(meshList);
                for(int index=0; index<tempArray.length(); index++) {
                    array.put(tempArray.optString(index));
                }
            } catch (JSONException e) {
                // Unreadable stored text is discarded, so only the new id is saved.
                e.printStackTrace();
            }
        }
        // Duplicates are not checked, so adding the same id twice stores it twice.
        array.put(meshId);
        meshList = array.toString();
        saveConfig(context, MeshApplication.currentSsidText + "rem_mesh", meshList);
    }

    public static void removeRemovedMesh(Context context, String meshId) {
        String meshList = getConfig(context, MeshApplication.currentSsidText + "rem_mesh");
        if(!TextUtils.isEmpty(meshList) && meshList.contains(meshId)) {
            // Works on the raw stored text by substring replacement rather than by parsing the
            // array.
            meshList = meshList.replace(meshId, "");
            saveConfig(context, MeshApplication.currentSsidText + "rem_mesh", meshList);
        }
    }

    /**********浏览记录**********/

    public static void addHistory(Context context, String macAddr) {
        if(TextUtils.isEmpty(macAddr)) return;
        String history = getConfig(context, MeshApplication.currentSsidText + "history");
        if(!TextUtils.isEmpty(history)) {
            // No duplicate check: adding A, then B, then A stores "A$B$A".
            history = history + "$" + macAddr;
        } else {
            history = macAddr;
        }
        saveConfig(context, MeshApplication.currentSsidText + "history", history);
    }

    public static void removeHistory(Context context, String macAddr) {
        if(TextUtils.isEmpty(macAddr)) return;
        String history = getConfig(context, MeshApplication.currentSsidText + "history");
        if(history != null) {
            // Same removal rule as removeMesh: a following "$" goes with the address, and a
            // trailing "$" is stripped.
            if(history.contains(macAddr + "$")) {
                history = history.replace(macAddr + "$", "");
            } else if(history.contains(macAddr)) {
                history = history.replace(macAddr, "").replaceAll("\\$$", "");
            }
            saveConfig(context, MeshApplication.currentSsidText + "history", history);
        }
    }

    public static List<String> getHistory(Context context) {
        String history = getConfig(context, MeshApplication.currentSsidText + "history");
        // Returns null rather than an empty list when nothing is stored, unlike getMeshList.
        if (TextUtils.isEmpty(history)) return null;
        return Arrays.asList(history.split("\\$"));
    }

    /**********设备信息**********/

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }
}
