/*
 * Keeps an ordered list of live BaseActivity instances, newest at the end, plus a count of started
 * ones. Helpers walk that list from the top down and finish screens until they reach a named one.
 * Activities must call addActivity/removeActivity and start/stop in matched pairs, or the list and
 * the foreground test drift. Screens are recognised by simple class name, so renaming an activity
 * class changes where a walk stops. Some walks branch on FormatUtils.isSupportedModel, and
 * returnToHome also drops the Bluetooth link and clears the logged-in flag first.
 */
package com.belvevex.network.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belvevex.network.NetworkListActivity;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.bluetooth.BluetoothManager2;
import com.belvevex.network.net.MqttManager;
import com.taotronics.router.R;

import java.util.ArrayList;
import java.util.List;

public class ActivityStack {

    /**
     * Insertion order is kept, so the last element is treated as the top of the stack.
     */
    private static List<BaseActivity> activities = new ArrayList<>();
    /**
     * Rises on start and falls on stop, so any value above zero means at least one screen is
     * started.
     */
    private static int startedCount = 0;

    public static void addActivity(BaseActivity activity) {
        activities.add(activity);
    }

    public static void removeActivity(BaseActivity activity) {
        // Only drops the reference; it does not finish the activity.
        activities.remove(activity);
    }

    public static void start() {
        startedCount++;
    }

    public static void stop() {
        startedCount--;
    }

    public static String getTopActivityName() {
        if (activities.size() > 0) {
            return activities.get(activities.size() - 1).getClass().getSimpleName();
        }
        // An empty string means no activity is registered.
        return "";
    }

    public static boolean isMainOrAddNetShowing() {
        if (!isAppInForeground()){
            return false;
        }
        // The scan covers the whole stack, so the result is true if either screen is anywhere in
        // it, not only on top.
        for (int i = activities.size() -1; i >= 0; i--) {
            String topActivityName = activities.get(i).getClass().getSimpleName();
            if (topActivityName.equals("MainActivity")
                    || topActivityName.equals("AddNetActivity")) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAppInForeground() {
        return startedCount > 0;
    }

    public static int getStartedCount() {
        return startedCount;
    }

    /**
     * True while the phone's active network is a connected Wi-Fi one.
     */
    public static boolean isWifiConnected() {
        ConnectivityManager manager = (ConnectivityManager) MeshApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * 退出app
     */
    public static void exitApp() {
        // Finishes every registered activity from the top down, then tears down the local MQTT
        // connection and server.
        for(int i=activities.size()-1;i>=0;i--){
            activities.get(i).finish();
        }
        MqttManager.getInstance().disconnectLocal(true);
        MqttManager.getInstance().releaseServer();
    }

    public static synchronized void backToNetworkList() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            String name = activities.get(i).getClass().getSimpleName();
            if (!name.equals("NetworkListActivity")) {
                // Index 0 means the walk reached the bottom without meeting the network list. A
                // NetworkListActivity is therefore started from the bottom activity before that
                // activity finishes, so the app still has a screen.
                if (i == 0) {
                    Intent intent = new Intent(activities.get(i), NetworkListActivity.class);
                    activities.get(i).startActivity(intent);
                }
                activities.get(i).finish();
            } else {
                break;
            }
        }
    }

    public static synchronized void finishToNetworkList() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            String name = activities.get(i).getClass().getSimpleName();
            // On supported models a NetworkManageActivity also stops the walk and stays open. On
            // other models only the network list does.
            if(FormatUtils.isSupportedModel()) {
                if (name.equals("NetworkManageActivity") || name.equals("NetworkListActivity")) {
                    break;
                } else {
                    activities.get(i).finish();
                }
            }else {
                if (name.equals("NetworkListActivity")) {
                    break;
                } else {
                    activities.get(i).finish();
                }
            }
        }
    }

    public static synchronized void finishReportActivities(int reportType){
        // Type 0 finishes screens down to and including ReportInputActivity, and type 1 down to
        // and including ReportSceneActivity. Both stop early at NetworkListActivity, which is
        // never finished, and any other type does nothing.
        if (reportType==0) {
            for (int i = activities.size() - 1; i >= 0; i--) {
                String name = activities.get(i).getClass().getSimpleName();
                if (name.equals("NetworkListActivity")) {
                    break;
                } else {
                    activities.get(i).finish();
                    if(name.equals("ReportInputActivity")){
                        break;
                    }
                }
            }
        }else if(reportType==1) {
            for (int i = activities.size() - 1; i >= 0; i--) {
                String name = activities.get(i).getClass().getSimpleName();
                if (name.equals("NetworkListActivity")) {
                    break;
                } else {
                    activities.get(i).finish();
                    if(name.equals("ReportSceneActivity")){
                        break;
                    }
                }
            }
        }
    }

    public static synchronized void returnToHome() {
        // These run before either branch, so the Bluetooth link and the login flag are cleared on
        // every model.
        BluetoothManager2.getInstance().disconnect();
        MeshApplication.loggedIn = false;

        if(!FormatUtils.isSupportedModel()) {
            //逐个关闭页面直到网络列表页；关闭欢迎页后停止；到达栈底时重新打开网络列表页
            for (int i = activities.size() - 1; i >= 0; i--) {
                String name = activities.get(i).getClass().getSimpleName();
                if (name.equals("NetworkListActivity")) {
                    break;
                } else {
                    if (i == 0) {
                        Intent intent = new Intent(activities.get(i), NetworkListActivity.class);
                        activities.get(i).startActivity(intent);
                    }
                    activities.get(i).finish();
                    if(name.equals("GuideWelcomeActivity")){
                        break;
                    }
                }
            }
        }else{
            // Supported models use the plain walk, with no stop at the guide welcome screen.
            backToNetworkList();
        }
    }

    public static synchronized void finishGuideNetworking() {
        // The loop never breaks, so every GuideNetworkingActivity in the stack is finished.
        for (int i = activities.size() - 1; i >= 0; i--) {
            String name = activities.get(i).getClass().getSimpleName();
            if (name.equals("GuideNetworkingActivity")) {
                activities.get(i).finish();
            }
        }
    }

    public static synchronized void doNothing() {
    }

    public static synchronized void showBluetoothError() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            String name = activities.get(i).getClass().getSimpleName();
            // Screens above the first GuideWelcomeActivity are finished, then the Bluetooth error
            // toast is shown on it. If no such screen exists, every activity is finished and no
            // toast appears.
            if (name.equals("GuideWelcomeActivity")) {
                ToastUtils.showToast(activities.get(i), activities.get(i).getResources().getString(R.string.error_bluetooth));
                break;
            } else {
                activities.get(i).finish();
            }
        }
    }

    public static synchronized void finishUntilGuideWelcome() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            String name = activities.get(i).getClass().getSimpleName();
            // This is the same walk as showBluetoothError without the toast, and the welcome
            // screen itself stays open.
            if (name.equals("GuideWelcomeActivity")) {
                break;
            }
            activities.get(i).finish();
        }
    }
}
