/*
 * Shows and edits the router's private cloud storage settings: the USB 3.0, Samba and
 * anonymous-access switches, disk and partition counts, and the Windows and Mac share addresses.
 * Requests go out over MqttManager, and replies come back through the EventBus handler Event,
 * keyed by topics prefixed with the app UUID. onCreate sends one storage query. While the screen
 * is resumed, a timer polls disk info and the visit address every two seconds. Three loaded flags
 * let the handler hide the loading view and set the address rows only after the matching replies
 * have arrived. Any switch change sends all three switch states back in one set request.
 */
package com.belvevex.network.activity.apps;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.dialog.OperateDialog;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.view.IOSSwitchButton;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivateCloudActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    //主布局
    View switchLayout, sambaLayout, sambaLayout1, userLayout, windowsLayout, macLayout;
    //开关按钮
    IOSSwitchButton usbSwitch, sambaSwitch, accessSwitch;
    //磁盘统计与访问地址
    TextView diskText, windowsText, macText;

    /**
     * Disk count from the last successful GetDiskInfo reply. It keeps its old value when a reply
     * has a nonzero ErrorCode or no Data array. It gates both the disk detail screen and the
     * address rows.
     */
    private int diskCount;
    /**
     * Last "Addr" from GetVisitAddress; while it is null or empty the Windows and Mac rows stay
     * hidden.
     */
    private String address;
    /**
     * Non-null only between onResume and onPause, so polling runs only while the screen is in the
     * foreground.
     */
    private Timer refreshTimer;
    /**
     * Each is set on the first reply of its kind and never reset. This lets Event tell whether the
     * other reply it depends on has already arrived.
     */
    private boolean loadedStorage, loadedDisk, loadedAddress;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_private_cloud;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        // Called directly so the storage query goes out as soon as the views are bound.
        onLoadingFinished();
    }

    private void initViews() {
        titleView = findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.app_tag3_s4));
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });
        loadingView = findViewById(R.id.loading);
        switchLayout = findViewById(R.id.activity_cloud_switchLy);
        findViewById(R.id.activity_cloud_switchView).setOnClickListener(this);
        usbSwitch = findViewById(R.id.activity_cloud_switch);
        sambaSwitch = findViewById(R.id.activity_cloud_sambaSwitch);
        sambaLayout = findViewById(R.id.activity_cloud_sambaLy);
        sambaLayout1 = findViewById(R.id.activity_cloud_sambaLy1);
        accessSwitch = findViewById(R.id.activity_cloud_accessSwitch);
        userLayout = findViewById(R.id.activity_cloud_userLy);
        diskText = findViewById(R.id.activity_cloud_diskTv);
        userLayout.setOnClickListener(this);
        findViewById(R.id.activity_cloud_shareLy).setOnClickListener(this);
        findViewById(R.id.activity_cloud_diskLy).setOnClickListener(this);
        windowsLayout = findViewById(R.id.activity_cloud_windowsLy);
        windowsText = findViewById(R.id.activity_cloud_windowsTv);
        macLayout = findViewById(R.id.activity_cloud_macLy);
        macText = findViewById(R.id.activity_cloud_macTv);
    }

    @Override
    protected void onLoadingFinished() {
        loadingView.show();
        try {
            JSONObject jsonObject = new JSONObject();
            // Query payload with every field zero; the reply carries the real values.
            JSONObject object = new JSONObject();
            object.put("Usb3En", 0);
            object.put("SambaEn", 0);
            object.put("Anonymous", 0);

            jsonObject.put("AppId", MeshStorage.getOrCreateUuid(this));
            jsonObject.put("Timeout", 0);
            jsonObject.put("ErrorCode", 0);
            jsonObject.put("Data", object);

            String topic = "/GetPrivateStorageV2";
            // The same topic string is passed to startTimeout before publishing, and Event removes
            // "/GetPrivateStorageV2" from pendingRequests when the reply comes.
            startTimeout(topic);
            MqttManager.getInstance().publish(topic, jsonObject.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cancels any timer still left, so a second onResume never leaves two timers polling.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        refreshTimer = new Timer();
        // Zero delay, then every 2000 ms. run executes on the Timer's own thread, and replies
        // reach the UI only through Event.
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                requestDiskInfo();
            }
        }, 0, 2000);
    }

    /**
     * Sends two requests per tick, GetDiskInfo with an empty array as Data and GetVisitAddress
     * with an empty object, sharing the same AppId envelope.
     */
    private void requestDiskInfo() {
        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray object = new JSONArray();
            String topic = "/GetDiskInfo";
            jsonObject.put("AppId", MeshStorage.getOrCreateUuid(this));
            jsonObject.put("Timeout", 0);
            jsonObject.put("ErrorCode", 0);
            jsonObject.put("Data", object);
            MqttManager.getInstance().publish(topic, jsonObject.toString().getBytes(), true);

            JSONObject jsonObject2 = new JSONObject();
            JSONObject object2 = new JSONObject();
            String topic2 = "/GetVisitAddress";
            jsonObject2.put("AppId", MeshStorage.getOrCreateUuid(this));
            jsonObject2.put("Timeout", 0);
            jsonObject2.put("ErrorCode", 0);
            jsonObject2.put("Data", object2);
            MqttManager.getInstance().publish(topic2, jsonObject2.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling while the screen is not visible; onResume creates a fresh timer.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * Sends all three switch states as 1 or 0. For example, USB on, Samba on and anonymous off
     * gives Usb3En 1, SambaEn 1, Anonymous 0.
     */
    private void saveStorageSettings() {
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject object = new JSONObject();
            object.put("Usb3En", usbSwitch.isChecked() ? 1 : 0);
            object.put("SambaEn", sambaSwitch.isChecked() ? 1 : 0);
            object.put("Anonymous", accessSwitch.isChecked() ? 1 : 0);

            jsonObject.put("AppId", MeshStorage.getOrCreateUuid(this));
            jsonObject.put("Timeout", 0);
            jsonObject.put("ErrorCode", 0);
            jsonObject.put("Data", object);
            // Seconds since the epoch, from integer division of the millisecond clock.
            jsonObject.put("Timestamp", System.currentTimeMillis() / 1000);

            String topic = "/SetPrivateStorageV2";
            // Passed the same topic before publishing, as startTimeout is for the query.
            startSubmitWait(topic);
            MqttManager.getInstance().publish(topic, jsonObject.toString().getBytes(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirming flips usbSwitch and saves; cancelling leaves it unchanged. usbSwitch never gets a
     * checked-change listener here, so the save has to be called explicitly.
     */
    private void showUsbWarningDialog() {
        OperateDialog dialog = new OperateDialog(this);
        dialog.setTitle(getResources().getString(R.string.usb30_hint));
        dialog.setCancelText(getResources().getString(R.string.fra_app_optimiza_dialog_cancel));
        dialog.setEnsureText(getResources().getString(R.string.fra_app_optimiza_dialog_ensure));
        dialog.setOperateListener(new OperateDialog.OnOperateListener() {
            @Override
            public void onOperateClicked(boolean cancel) {
                if (!cancel) {
                    usbSwitch.setChecked(!usbSwitch.isChecked());
                    saveStorageSettings();
                }
            }
        });
        dialog.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage message) {
        // Replies arrive on the request topic prefixed with this app's UUID.
        if (message.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetPrivateStorageV2")) {
            pendingRequests.remove("/GetPrivateStorageV2");
            loadedStorage = true;
            // The loading view is hidden by whichever of the storage and disk replies arrives
            // second.
            if (loadedDisk) {
                loadingView.hide();
            }
            try {
                JSONObject object = new JSONObject(message.getMessage());
                int errorCode = object.optInt("ErrorCode");
                if (errorCode == 0) {
                    JSONObject dataObj = object.optJSONObject("Data");
                    if (dataObj != null) {
                        usbSwitch.setChecked(dataObj.optInt("Usb3En") == 1);
                        boolean samba = dataObj.optInt("SambaEn") == 1;
                        sambaSwitch.setChecked(samba);
                        sambaLayout.setVisibility(samba ? View.VISIBLE : View.GONE);
                        sambaLayout1.setVisibility(samba ? View.VISIBLE : View.GONE);

                        boolean users = dataObj.optInt("Anonymous") == 1;
                        accessSwitch.setChecked(users);
                        // The user list row is shown only when anonymous access is off.
                        userLayout.setVisibility(!users ? View.VISIBLE : View.GONE);
                    }
                    // Listeners are attached after the setChecked calls, so filling the switches
                    // from the first reply does not fire onCheckedChanged and send a save back.
                    sambaSwitch.setOnCheckedChangeListener(this);
                    accessSwitch.setOnCheckedChangeListener(this);
                } else {
                    // On a nonzero ErrorCode, the loading view is released rather than hidden, and
                    // the switches keep their layout defaults.
                    loadingView.release();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (message.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetDiskInfo")) {//DiskInfo
            loadedDisk = true;
            if (loadedStorage) {
                loadingView.hide();
            }
            try {
                JSONObject object = new JSONObject(message.getMessage());
                // partitionCount starts at zero on every reply, so an error reply shows the old
                // diskCount with zero partitions.
                int partitionCount = 0;

                if (object.optInt("ErrorCode") == 0) {
                    JSONArray array = object.optJSONArray("Data");
                    if (array != null) {
                        // Example: Data with two disks whose "Partions" arrays hold 3 and 1
                        // entries gives diskCount 2 and partitionCount 4.
                        diskCount = array.length();
                        for (int i = 0; i < array.length(); i++) {
                            JSONArray partitions = array.optJSONObject(i).optJSONArray("Partions");
                            if (partitions != null) {
                                partitionCount += partitions.length();
                            }
                        }
                    }
                }

                // disk_detail is formatted with the disk count first and the partition count
                // second.
                String stateCode = String.format(getResources().getString(R.string.disk_detail), diskCount, partitionCount);
                diskText.setText(stateCode);
                // Visibility is set here only once an address reply has been seen. Otherwise the
                // address branch sets it when that reply arrives.
                if (loadedAddress) {
                    windowsLayout.setVisibility(diskCount > 0 && !TextUtils.isEmpty(address) ? View.VISIBLE : View.GONE);
                    macLayout.setVisibility(diskCount > 0 && !TextUtils.isEmpty(address) ? View.VISIBLE : View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (message.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetVisitAddress")) {
            loadedAddress = true;
            try {
                JSONObject object = new JSONObject(message.getMessage());
                if (object.optInt("ErrorCode") == 0) {
                    JSONObject dataObj = object.optJSONObject("Data");
                    if (dataObj != null) {
                        address = dataObj.optString("Addr");
                        if (!TextUtils.isEmpty(address)) {
                            windowsText.setText("\\\\" + address);
                            macText.setText("smb://" + address);
                        }
                    }
                }
                // Same rule as the disk branch, applied here when the disk reply came first.
                if (loadedDisk) {
                    windowsLayout.setVisibility(diskCount > 0 && !TextUtils.isEmpty(address) ? View.VISIBLE : View.GONE);
                    macLayout.setVisibility(diskCount > 0 && !TextUtils.isEmpty(address) ? View.VISIBLE : View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.activity_cloud_switchView) {
            showUsbWarningDialog();
        } else if (view.getId() == R.id.activity_cloud_userLy) {
            startActivity(new Intent(this, PrivateCloudUserListActivity.class));
        } else if (view.getId() == R.id.activity_cloud_shareLy) {
            startActivity(new Intent(this, PrivateCloudShareSettingActivity.class));
        } else if (view.getId() == R.id.activity_cloud_diskLy) {
            // With no disk counted, the status screen is not opened.
            if (diskCount == 0) {
                return;
            }
            startActivity(new Intent(this, PrivateCloudStatusActivity.class));
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        button.getId();

        // Checked means anonymous access, so the user list row is hidden.
        if (button.getId() == R.id.activity_cloud_accessSwitch) {//匿名访问
            userLayout.setVisibility(!isChecked ? View.VISIBLE : View.GONE);
        }
        if (button.getId() == R.id.activity_cloud_sambaSwitch) {//SMB服务
            sambaLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            sambaLayout1.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        }
        // Saves all three states whichever switch changed, including the current USB state.
        saveStorageSettings();
    }
}
