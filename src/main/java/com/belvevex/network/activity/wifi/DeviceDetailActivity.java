/*
 * Shows live details for one network client, identified by the MAC in the launching intent,
 * starting from a device entity passed in that intent and refreshing it over MQTT. On start it
 * binds that entity, requests the detail through a handler message, and requests the group list.
 * Replies reach the EventBus subscriber, which rebinds the device when the MAC matches and records
 * whether the blacklist group still has room. Each detail reply queues the next request 2 s later,
 * and the loading view hides only once both replies have arrived. Taps open nickname editing,
 * group change or a blacklist confirmation.
 */
package com.belvevex.network.activity.wifi;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.activity.apps.ParentManageCreateActivity;
import com.belvevex.network.dialog.OperateDialog;
import com.belvevex.network.entity.app.DeviceEntity;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.FormatUtils;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.view.LoadingView;
import com.belvevex.network.vendor.DeviceIconHelper;
import com.taotronics.router.R;

import java.lang.ref.SoftReference;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备详情
 */

public class DeviceDetailActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_detail;
    }

    /**
     * Returns true to the base class hook; initViews itself lays the content out behind a
     * transparent status bar on API 21 and up.
     */
    @Override
    protected boolean shouldSkipFitsSystemWindows() {
        return true;
    }

    /**
     * Set from the device's display name on the first bind and replaced by a new nickname; its
     * text is also passed to the group screen.
     */
    TextView titleText;
    // 连接方式
    TextView linkWayText;
    ImageView deviceIcon;
    // 上行速率
    TextView upRateText;
    // 上行格式
    TextView upUnitText;
    // 下行速率
    TextView downRateText;
    // 下行格式
    TextView downUnitText;
    // 主机名称
    TextView hostText;
    // 设备备注
    TextView noteText;
    // 所屬組
    View groupLayout;
    /**
     * Shows the group name, the no-group text when the name is empty, or the visitor text when the
     * group type is 2.
     */
    TextView groupText;
    /**
     * The position, SSID and IP rows are hidden while the device is offline; the SSID row is also
     * hidden for client type 0.
     */
    View posLayout;
    TextView posText;
    View ssidLayout;
    TextView ssidText;
    View ipLayout;
    TextView ipText;
    TextView macText;
    /**
     * Switches between the offline-time and online-time labels, paired with the matching timestamp
     * in timeText.
     */
    TextView timeLabel;
    TextView timeText;
    /**
     * Visible only for client types 1, 2 and 5.
     */
    TextView blacklistText;

    /**
     * Set in onResume and cleared in onPause; while false, requestDeviceDetail re-queues itself
     * every 2 s instead of publishing.
     */
    private boolean resumed;
    /**
     * Cleared in onDestroy after its queued messages are removed.
     */
    private ActivityHandler uiHandler;
    /**
     * Sent in every request and compared with the MAC in detail replies, so replies for other
     * devices are ignored.
     */
    String mac;
    /**
     * Keeps onLoadingFinished from showing the loading view more than once.
     */
    private boolean loadingShown = false;
    /**
     * True until the first detail reply; only requests sent before that arm the timeout.
     */
    private boolean needDetailFetch = true;
    /**
     * May be null when the intent carries no entity; bindDevice then leaves every view as laid out
     * until a reply arrives.
     */
    DeviceEntity device;
    /**
     * Starts true and turns false once the group list shows the blacklist group holding 64 or more
     * devices.
     */
    boolean canBlacklist = true;
    /**
     * The loading view is hidden by whichever of the two replies arrives second, since each checks
     * the other flag.
     */
    private boolean groupListLoaded;
    private boolean detailLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The MAC comes from extra "index" and the entity from extra "tag".
        mac = getIntent().getStringExtra("index");
        device = (DeviceEntity) getIntent().getSerializableExtra("tag");
        // The handler keeps only a soft reference to the activity and drops messages once that
        // reference is cleared.
        uiHandler = new ActivityHandler(this);
        initViews();
        // Starts the first bind and both requests directly from onCreate.
        onLoadingFinished();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    private void initViews() {
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // loadingView is a field of the base class.
        loadingView = (LoadingView) findViewById(R.id.loading);

        titleText = (TextView) findViewById(R.id.activity_device_detail_titleTv);
        linkWayText = (TextView) findViewById(R.id.activity_device_detail_inWayTv);
        deviceIcon = (ImageView) findViewById(R.id.activity_device_detail_img);
        upRateText = (TextView) findViewById(R.id.activity_device_detail_upTv);
        upUnitText = (TextView) findViewById(R.id.activity_device_detail_upFormatTv);
        downRateText = (TextView) findViewById(R.id.activity_device_detail_downTv);
        downUnitText = (TextView) findViewById(R.id.activity_device_detail_downFormatTv);
        hostText = (TextView) findViewById(R.id.activity_device_detail_hostTv);
        noteText = (TextView) findViewById(R.id.activity_device_detail_noteTv);
        groupLayout = findViewById(R.id.activity_device_detail_groupLy);
        groupText = (TextView) findViewById(R.id.activity_device_detail_groupTv);
        posLayout = findViewById(R.id.activity_device_detail_posLy);
        posText = (TextView) findViewById(R.id.activity_device_detail_posTv);
        ssidLayout = findViewById(R.id.activity_device_detail_ssidLy);
        ssidText = (TextView) findViewById(R.id.activity_device_detail_ssidTv);
        ipLayout = findViewById(R.id.activity_device_detail_ipLy);
        ipText = (TextView) findViewById(R.id.activity_device_detail_ipTv);
        macText = (TextView) findViewById(R.id.activity_device_detail_macTv);
        timeLabel = (TextView) findViewById(R.id.activity_device_detail_timeTag);
        timeText = (TextView) findViewById(R.id.activity_device_detail_timeTv);
        // All four listeners route to onClick, which dispatches on the view id.
        findViewById(R.id.activity_device_detail_closeLy).setOnClickListener(this);
        groupLayout.setOnClickListener(this);
        findViewById(R.id.activity_device_detail_noteLy).setOnClickListener(this);
        blacklistText = (TextView) findViewById(R.id.activity_device_detail_blackTv);
        blacklistText.setOnClickListener(this);
    }

    @Override
    protected void onLoadingFinished() {
        if (!loadingShown) {
            loadingView.show();
            loadingShown = true;
        }
        // Passing true sets title and note from the intent entity; later replies bind with false
        // so an edited title and note are kept.
        bindDevice(true);
        // Message 1 makes the handler call requestDeviceDetail, which starts the polling loop.
        uiHandler.sendEmptyMessage(1);
        requestDeviceGroups();
    }

    /**
     * 请求组列表（判断黑名单上限用）
     */
    private void requestDeviceGroups() {
        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray groupArray = new JSONArray();
            JSONObject groupObj = new JSONObject();
            // The body carries a single group with empty id and name, type 0 and one empty device
            // object; the reply's Data array is read in Event.
            groupObj.put("GroupId", "");
            groupObj.put("GroupName", "");
            groupObj.put("GroupType", 0);
            JSONArray emptyDevices = new JSONArray();
            emptyDevices.put(new JSONObject());
            groupObj.put("Devices", emptyDevices);
            groupArray.put(groupObj);
            jsonObject.put("AppId", MeshStorage.getOrCreateUuid(this));
            jsonObject.put("Timeout", 0);
            jsonObject.put("ErrorCode", 0);
            jsonObject.put("Data", groupArray);
            MqttManager.getInstance().publishRemote("/GetDevListGroup", jsonObject.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (uiHandler != null) {
            // Removing queued messages stops the 2 s detail polling.
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
        }
    }

    /**
     * 请求详情
     */
    private void requestDeviceDetail() {
        // When paused, nothing is published; the same message is queued again in 2 s so polling
        // resumes after onResume.
        if (!resumed) {
            uiHandler.sendEmptyMessageDelayed(1, 2000);
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject deviceObject = new JSONObject();
            deviceObject.put("Mac", mac);
            jsonObject.put("AppId", MeshStorage.getOrCreateUuid(this));
            jsonObject.put("Timeout", 0);
            jsonObject.put("ErrorCode", 0);
            jsonObject.put("Data", deviceObject);
            // Only the first request, before any reply, gets a timeout; later polls publish
            // without one.
            if (needDetailFetch) // 加载详情时超时处理
                startTimeout("/GetDevDetail");
            MqttManager.getInstance().publishRemote("/GetDevDetail", jsonObject.toString().getBytes(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void bindDevice(boolean ui) {
        if (null == device) {
            return;
        }
        // 是否在线
        posLayout.setVisibility((device.getAliveOnline() == 0) ? View.GONE : View.VISIBLE);
        ssidLayout.setVisibility((device.getAliveOnline() == 0) ? View.GONE : View.VISIBLE);
        ipLayout.setVisibility((device.getAliveOnline() == 0) ? View.GONE : View.VISIBLE);

        if (device.getAliveOnline() == 0) {
            // 离线
            linkWayText.setText(getResources().getString(R.string.offline));
            // 速度清0
            upRateText.setText("0");
            upUnitText.setText("KB/S");
            downRateText.setText("0");
            downUnitText.setText("KB/S");
        } else {
            // 连接方式
            if (device.getClientType() == 0) {
                linkWayText.setText(getResources().getString(R.string.link_way3));
            } else if (device.getClientType() == 1) {
                linkWayText.setText(getResources().getString(R.string.link_way2));
            } else if (device.getClientType() == 2) {
                linkWayText.setText(getResources().getString(R.string.link_way1));
            } else if (device.getClientType() == 3) {
                linkWayText.setText(getResources().getString(R.string.link_way2));
            } else if (device.getClientType() == 4) {
                linkWayText.setText(getResources().getString(R.string.link_way1));
            } else if (device.getClientType() == 5) {
                linkWayText.setText(getResources().getString(R.string.link_way2));
            }
            // 上下传速度
            upRateText.setText(FormatUtils.formatSpeedValue(device.getUpRate()));
            upUnitText.setText(FormatUtils.getSpeedUnit(device.getUpRate()));
            downRateText.setText(FormatUtils.formatSpeedValue(device.getDownRate()));
            downUnitText.setText(FormatUtils.getSpeedUnit(device.getDownRate()));
        }
        // 图标及名称
        deviceIcon.setBackgroundResource(DeviceIconHelper.getInstance().getDeviceIcon(device.getMac(), device.getSystemType(),FormatUtils.getDecodedHostName(device)));
        hostText.setText(FormatUtils.getDecodedHostName(device));
        // Only the first bind writes title and note, so a nickname set here is not overwritten by
        // later polls.
        if (ui) {
            titleText.setText(FormatUtils.getDeviceDisplayName(device));
            noteText.setText(device.getNickName());
        }
        // 組
        if (device.getGroupType() != 2) {
            if (TextUtils.isEmpty(device.getGroupName())) {
                groupText.setText(getResources().getString(R.string.no_group));
            } else {
                groupText.setText(device.getGroupName());
            }
        } else
            groupText.setText(getResources().getString(R.string.fra_app_visitor));
        // 上线AP
        if (TextUtils.isEmpty(device.getMeshNodeName()))
            posText.setText(device.getSn());
        else
            posText.setText(device.getMeshNodeName());
        // These three views are filled even when their rows are hidden.
        ssidText.setText(device.getSSID());
        ipText.setText(device.getIp());
        macText.setText(device.getMac());

        // Offline devices show their update time with the alternate formatter; online devices show
        // their connection time.
        if (device.getAliveOnline() == 0) {
            // 离线时间
            timeLabel.setText(getResources().getString(R.string.offline_time));
            // 格式化时间
            timeText.setText(FormatUtils.formatTimestampAlt(device.getUpdateTime(), true));
        } else {
            timeLabel.setText(getResources().getString(R.string.online_time));
            // 格式化时间
            timeText.setText(FormatUtils.formatTimestamp(device.getConnTime(), true));
        }

        // 连接类型 0 不展示 SSID
        if (device.getClientType() == 0) {
            // Runs after the online/offline visibility above, so client type 0 hides the SSID row
            // even when online.
            ssidLayout.setVisibility(View.GONE);
        }
        // Blacklisting is offered only for client types 1, 2 and 5; every other type hides the
        // button.
        if (device.getClientType() == 1 || device.getClientType() == 2 || device.getClientType() == 5) {
            blacklistText.setVisibility(View.VISIBLE);
        } else {
            blacklistText.setVisibility(View.GONE);
        }
    }

    /**
     * 请求添加黑名单
     */
    private void requestAddBlacklist() {
        try {
            showLoading();
            JSONObject jsonObject = new JSONObject();
            JSONObject deviceObject = new JSONObject();
            deviceObject.put("Mac", mac);
            jsonObject.put("AppId", MeshStorage.getOrCreateUuid(this));
            jsonObject.put("Timeout", 0);
            jsonObject.put("ErrorCode", 0);
            // The timestamp is in whole seconds, so 12345678 ms becomes 12345.
            jsonObject.put("Timestamp", (System.currentTimeMillis()/1000));
            jsonObject.put("Data", deviceObject);
            // The same topic string is what onSubmitSuccess compares against to close the screen.
            startSubmitWait("/AddDevBlacklist");
            MqttManager.getInstance().publish("/AddDevBlacklist", jsonObject.toString().getBytes(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 修改昵称
     * @param name 名称
     */
    private void updateNickname(String name) {
        // Both views change before publishing, so the screen shows the new name whether or not the
        // request succeeds.
        noteText.setText(name);
        titleText.setText(name);
        try {
            showLoading();
            JSONObject jsonObject = new JSONObject();
            JSONObject deviceObject = new JSONObject();
            deviceObject.put("Mac", mac);
            deviceObject.put("Name", name);
            jsonObject.put("AppId", MeshStorage.getOrCreateUuid(this));
            jsonObject.put("Timeout", 0);
            jsonObject.put("ErrorCode", 0);
            jsonObject.put("Timestamp", (System.currentTimeMillis()/1000));
            jsonObject.put("Data", deviceObject);
            startSubmitWait("/SetDevNickName");
            MqttManager.getInstance().publish("/SetDevNickName", jsonObject.toString().getBytes(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage message) {
        // Reply topics are the app id followed by the request topic.
        if (message.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetDevDetail")) {
            // Clears the pending entry for this topic so the timeout armed in requestDeviceDetail
            // no longer applies.
            pendingRequests.remove("/GetDevDetail");
            detailLoaded = true;
            needDetailFetch = false;
            if (groupListLoaded)
                loadingView.hide();
            // The next poll is queued 2 s after every detail reply, whatever its error code;
            // polling continues only while replies keep arriving.
            uiHandler.sendEmptyMessageDelayed(1, 2000);
            try {
                JSONObject jsonObject = new JSONObject(message.getMessage());
                // A nonzero ErrorCode releases the loading view and leaves the current device
                // bound.
                if (jsonObject.optInt("ErrorCode") == 0) {
                    Gson jsonParser = new Gson();
                    DeviceEntity deviceMode = jsonParser.fromJson(
                            jsonObject.optJSONObject("Data").toString(), DeviceEntity.class);
                    // A reply whose MAC differs from this screen's device is parsed but discarded.
                    if (mac.equals(deviceMode.getMac())) {
                        this.device = deviceMode;
                        // Rebinds with ui false so title and note keep their current text.
                        bindDevice(false);
                    }
                } else {
                    loadingView.release();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (message.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetDevListGroup")) {
            groupListLoaded = true;
            if (detailLoaded)
                loadingView.hide();
            try {
                JSONObject jsonObject = new JSONObject(message.getMessage());
                JSONArray dataArray = jsonObject.optJSONArray("Data");
                // Without a Data array the method returns and canBlacklist keeps its value.
                if (dataArray == null) return;
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject object = dataArray.optJSONObject(i);
                    // Only the first group with type 1 is checked; the loop stops there.
                    if (object.optInt("GroupType") == 1) { // 黑名单组
                        JSONArray deviceArray = object.optJSONArray("Devices");
                        if (deviceArray != null) {
                            // With 63 devices canBlacklist becomes true, with 64 it becomes false;
                            // a group without a Devices array leaves it unchanged.
                            canBlacklist = deviceArray.length() < 64;
                        }
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.activity_device_detail_closeLy) {
            finish();
        } else if (v.getId() == R.id.activity_device_detail_noteLy) {
            Intent intent = new Intent(this, ParentManageCreateActivity.class);
            // The note editor gets 4 in "index" and the current note in "tag" when non-empty;
            // request code 17 is handled in onActivityResult.
            intent.putExtra("index", 4);
            if (!TextUtils.isEmpty(noteText.getText())) {
                intent.putExtra("tag", noteText.getText().toString());
            }
            startActivityForResult(intent, 17);
        } else if (v.getId() == R.id.activity_device_detail_groupLy) {
            // Visitors (group type 2) and an unbound device cannot open the group screen.
            if (null != device && device.getGroupType() != 2) {
                Intent intent = new Intent(this, DeviceUpdateGroupActivity.class);
                intent.putExtra("mac", mac);
                intent.putExtra("index", device.getGroupId());
                intent.putExtra("tag", titleText.getText());
                startActivityForResult(intent, 0x22);
            }
        } else if (v.getId() == R.id.activity_device_detail_blackTv) {
            // When the blacklist group is full, an info dialog with only a cancel button labeled
            // ensure replaces the confirmation.
            if (canBlacklist) {
                OperateDialog dialog = new OperateDialog(this);
                dialog.setTitle(getResources().getString(R.string.blacklist));
                dialog.setEnsureText(getResources().getString(R.string.ensure));
                dialog.setOperateListener(new OperateDialog.OnOperateListener() {
                    @Override
                    public void onOperateClicked(boolean okay) {
                        if (okay) {
                            requestAddBlacklist();
                        }
                    }
                });
                dialog.show();
            } else {
                OperateDialog dialog = new OperateDialog(this);
                dialog.setTitle(getResources().getString(R.string.blacklist_info));
                dialog.setEnsureVisibility(View.GONE);
                dialog.setCancelText(getResources().getString(R.string.ensure));
                dialog.show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The new name comes back in extra "index"; an empty name or one equal to the current note
        // is ignored.
        if (requestCode == 17) {
            if (data != null) {
                String name = data.getStringExtra("index");
                if (!TextUtils.isEmpty(name)) {
                    if (!name.equals(noteText.getText().toString())) {
                        noteText.setText(name);
                        updateNickname(name);
                    }
                }
            }
        }
    }

    @Override
    protected void onSubmitSuccess(String topic) {
        super.onSubmitSuccess(topic);
        if ("/AddDevBlacklist".equals(topic)) {
            finish();
        }
    }

    /**
     * Runs requestDeviceDetail on the main thread for message 1, the only code it handles.
     */
    static class ActivityHandler extends Handler {

        SoftReference<DeviceDetailActivity> mActivity;

        ActivityHandler(DeviceDetailActivity activity) {
            mActivity = new SoftReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DeviceDetailActivity activity;
            // Messages arriving after the activity has been reclaimed are dropped.
            if (null == (activity = mActivity.get())) return;
            switch (msg.what) {
                case 1:
                    activity.requestDeviceDetail();
                    break;
            }
        }
    }
}
