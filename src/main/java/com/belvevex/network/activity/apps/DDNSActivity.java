/*
 * Shows and edits a router's DDNS settings over MQTT. onCreate builds the views and calls
 * onLoadingFinished, which publishes /GetDdnsInfo. Event handles the reply: it fills the switch,
 * server label and text fields, keeps the config in ddnsEntity and sends a first /GetDdnsStatus,
 * which onResume's timer then repeats every 5 seconds while ddnsEnabled is true. The loading view
 * hides once both the info and the status have arrived, or straight after the info when DDNS is
 * off. Save publishes /SetDdnsInfo built from the current fields, and the server list opens
 * BaseChooseItemActivity under request code 17.
 */
package com.belvevex.network.activity.apps;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function4;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.activity.BaseChooseItemActivity;
import com.belvevex.network.entity.app.DDNSEntity;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.net.MqttMessage;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.view.IOSSwitchButton;
import com.belvevex.network.view.LastInputEditText;
import com.belvevex.network.view.LoadingView;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DDNSActivity extends BaseActivity {

    private IOSSwitchButton enableSwitch;
    private View accountLayout;
    private TextView serverText;
    private EditText accountEdit;
    private LastInputEditText passEdit;
    private EditText hostEdit;
    private View statusLayout;
    private TextView statusText;

    private View passShownIcon;
    private View passHiddenIcon;
    /**
     * False means the password is masked; the icon row flips it.
     */
    private boolean passVisible;

    private Timer statusTimer; // 请求状态定时器
    private int serverIndex; // 当前服务器index
    /**
     * Gates requestStatus. It is set only when info loads, when a save succeeds and when a server
     * is chosen, not on each switch toggle.
     */
    private boolean ddnsEnabled = false; // DDNS开启
    /**
     * Loading hides only when both flags are true; each reply sets its own flag and then checks
     * the other.
     */
    private boolean infoLoaded; // 获取信息
    private boolean statusLoaded; // 获取状态
    /**
     * Set on the first updateSaveEnable call so the text watchers are subscribed only once.
     */
    private boolean saveEnableBound;

    /**
     * Null until a /GetDdnsInfo reply parses. saveConfig copies edits into it, so onActivityResult
     * compares a chosen server against the last saved values.
     */
    private DDNSEntity ddnsEntity; // DDNS类

    /**
     * Formats the status UpdateTime, which is read as seconds and multiplied by 1000 where it is
     * used.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());

    @Override
    protected int getLayoutId() {
        return R.layout.activity_ddns;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        onLoadingFinished();
    }

    /**
     * 初始化
     */
    private void initViews() {
        titleView = (TitleView) findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.activity_ddns_title));
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });
        titleView.setOnTextClickedListener(new TitleView.OnSaveClickListener() {
            @Override
            public void onSaveClicked() {
                saveConfig();
            }
        });

        loadingView = (LoadingView) findViewById(R.id.loading);

        enableSwitch = (IOSSwitchButton) findViewById(R.id.activity_ddns_switch);
        accountLayout = findViewById(R.id.account_ddns_ly);

        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { // 开启或关闭DDNS
                accountLayout.setVisibility(isChecked
                        ? View.VISIBLE
                        : View.GONE);
                // Setting the account text to itself fires its text watchers, so the Save check
                // re-runs with the new switch state even though no field changed. The switch
                // itself is not one of the observed sources.
                CharSequence text = accountEdit.getText();
                accountEdit.setText(TextUtils.isEmpty(text) ? "" : text);
            }
        });
        serverText = (TextView) findViewById(R.id.activity_ddns_server);
        accountEdit = (EditText) findViewById(R.id.activity_ddns_account);
        passEdit = (LastInputEditText) findViewById(R.id.activity_ddns_pass);
        hostEdit = (EditText) findViewById(R.id.activity_ddns_server1);
        passHiddenIcon = findViewById(R.id.activity_ddns_passImg);
        passShownIcon = findViewById(R.id.activity_ddns_passImg1);
        statusLayout = findViewById(R.id.activity_ddns_status_ly);
        statusText = (TextView) findViewById(R.id.activity_ddns_status_tv);

        findViewById(R.id.activity_ddns_serverLy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { // 选择服务器
                // Passes the current serverIndex under "index". The choice comes back to
                // onActivityResult under request code 17.
                Intent intent = new Intent(DDNSActivity.this, BaseChooseItemActivity.class);
                intent.putExtra("type", 291);
                intent.putExtra("index", serverIndex);
                startActivityForResult(intent, 17);
            }
        });

        findViewById(R.id.activity_ddns_passImgLy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { // 密文明文切换
                passVisible = !passVisible;
                passHiddenIcon.setVisibility(passVisible
                        ? View.GONE
                        : View.VISIBLE);
                passShownIcon.setVisibility(!passVisible
                        ? View.GONE
                        : View.VISIBLE);
                passEdit.setDazooEllipsize(passVisible);
                // Requests focus on the hidden-state icon after each toggle.
                passHiddenIcon.requestFocus();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores cancelled results, other request codes, missing data, a missing index (-1) and
        // picking the server already shown. Only a real change gets past these checks.
        if (resultCode != RESULT_OK)
            return;
        if (requestCode != 17)
            return;
        if (data == null)
            return;
        int index = data.getIntExtra("index", -1);
        if (index == -1)
            return;
        if (serverIndex == index)
            return;
        serverIndex = index;
        // Indexes 0 to 2 each map to a label; any other index keeps the previous label text.
        if (serverIndex == 0) { // DDNS服务器名称
            serverText.setText(getResources().getString(R.string.activity_ddns_select_server1));
        } else if (serverIndex == 1) {
            serverText.setText(getResources().getString(R.string.activity_ddns_select_server2));
        } else if (serverIndex == 2) {
            serverText.setText(getResources().getString(R.string.activity_ddns_select_server3));
        }
        // Going back to the stored server restores its saved values and re-enables polling. Any
        // other server starts with blank fields, and polling stops because requestStatus returns
        // while ddnsEnabled is false.
        if (ddnsEntity != null && serverIndex == ddnsEntity.getService()) { // 如果选择的是当前DDNS服务器
            ddnsEnabled = true; // 开启DDNS
            statusLayout.setVisibility(View.VISIBLE); // 显示状态
            accountEdit.setText(ddnsEntity.getUserName()); // 填充用户名
            passEdit.setText(ddnsEntity.getPassWord()); // 填充密码
            hostEdit.setText(ddnsEntity.getHostName()); // 填充域名
        } else { // 选择其他服务器
            ddnsEnabled = false; // 关闭DDNS
            statusLayout.setVisibility(View.GONE); // 隐藏状态
            accountEdit.setText(""); // 清除用户名
            passEdit.setText(""); // 清除密码
            hostEdit.setText(""); // 清除域名
        }
    }

    /**
     * The first call subscribes combineLatest to the four text views. Later calls, one per further
     * info reply, only disable Save while the first subscription keeps running.
     */
    private void updateSaveEnable() {
        if (saveEnableBound) {
            titleView.setSaveEnable(false);
            return;
        }
        saveEnableBound = true;

        Observable.combineLatest(
                RxTextView.textChanges(serverText),
                RxTextView.textChanges(accountEdit),
                RxTextView.textChanges(passEdit),
                RxTextView.textChanges(hostEdit),
                new Function4<CharSequence, CharSequence, CharSequence, CharSequence, Object>() {
                    @Override
                    public Object apply(CharSequence key1, CharSequence key2, CharSequence key3, CharSequence key4) {
                        // Reads the views directly; the emitted values only trigger the check.
                        // With the switch on, every field must be non-empty, so an empty host
                        // disables Save. With the switch off, Save is always allowed.
                        if (enableSwitch.isChecked()) {
                            return !TextUtils.isEmpty(serverText.getText())
                                    && !TextUtils.isEmpty(accountEdit.getText())
                                    && !TextUtils.isEmpty(passEdit.getText())
                                    && !TextUtils.isEmpty(hostEdit.getText());
                        }
                        return true;
                    }
                }
        ) .subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object aBoolean) {
                titleView.setSaveEnable((Boolean) aBoolean);
            }
        }) .isDisposed();
        // Runs after the subscription's first emission has already fired, so Save stays disabled
        // until the user edits a field.
        titleView.setSaveEnable(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cancels any earlier timer before creating a new one, so pollers never pile up across
        // resumes.
        if (statusTimer != null) {
            statusTimer.cancel();
            statusTimer = null;
        }
        statusTimer = new Timer();
        // First run has no delay, then it repeats every 5000 ms on the Timer's own thread. Passing
        // false means these polls never arm a timeout.
        statusTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                requestStatus(false);
            }
        }, 0, 5000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Polling stops while the screen is paused; onResume starts it again.
        if (statusTimer != null) {
            statusTimer.cancel();
            statusTimer = null;
        }
    }

    @Override
    protected void onLoadingFinished() {
        // Data holds one entry with zeroed and empty fields, in the same layout the reply uses.
        // startTimeout registers the topic before publishing, and Event removes it from
        // pendingRequests when the reply arrives.
        loadingView.show();
        try {
            JSONObject json = new JSONObject();
            JSONArray dataArray = new JSONArray();

            JSONObject object = new JSONObject();
            object.put("Enable", 0);
            object.put("Service", 0);
            object.put("UserName", "");
            object.put("PassWord", "");
            object.put("HostName", "");
            dataArray.put(object);

            json.put("AppId", MeshStorage.getOrCreateUuid(this));
            json.put("Timeout", 0);
            json.put("ErrorCode", 0);
            json.put("Data", dataArray);

            startTimeout("/GetDdnsInfo");
            MqttManager.getInstance().publish("/GetDdnsInfo", json.toString().getBytes(), true);
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

    /**
     * 请求DDNS状态
     */
    private void requestStatus(boolean timeout) {
        // Nothing is sent while DDNS is off. Only the first request after info loads passes true,
        // so only that one can reach onTimeout.
        if (!ddnsEnabled)
            return;
        try {
            JSONObject json = new JSONObject();
            JSONObject object = new JSONObject();
            object.put("Status", 0);
            object.put("UpdateTime", 0);
            json.put("AppId", MeshStorage.getOrCreateUuid(this));
            json.put("Timeout", 0);
            json.put("ErrorCode", 0);
            // Unlike the info request, Data here is a single object rather than an array.
            json.put("Data", object);

            if (timeout)
                startTimeout("/GetDdnsStatus");

            MqttManager.getInstance().publish("/GetDdnsStatus", json.toString().getBytes(), true);
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MqttMessage event) { // MQTT消息通知
        // Reply topics are compared with the app UUID, the same value sent as AppId, followed by
        // the request topic.
        if (event.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetDdnsInfo")) { // DDNS配置信息
            pendingRequests.remove("/GetDdnsInfo");
            infoLoaded = true;
            if (statusLoaded)
                loadingView.hide();
            try {
                JSONObject json = new JSONObject(event.getMessage());
                int errorCode = json.optInt("ErrorCode");
                // A non-zero ErrorCode leaves every field unchanged, but Save is still bound and
                // shown below.
                if (errorCode == 0) {
                    JSONArray array = json.optJSONArray("Data");
                    // Only the first element of Data is read.
                    JSONObject object = array.optJSONObject(0);
                    ddnsEntity = new Gson().fromJson(object.toString(), DDNSEntity.class);
                    enableSwitch.setChecked(ddnsEntity.getEnable() == 1); // 开启DDNS
                    serverIndex = ddnsEntity.getService();
                    if (ddnsEntity.getService() == 0) {
                        serverText.setText(getResources().getString(R.string.activity_ddns_select_server1));
                    } else if (ddnsEntity.getService() == 1) {
                        serverText.setText(getResources().getString(R.string.activity_ddns_select_server2));
                    } else if (ddnsEntity.getService() == 2) {
                        serverText.setText(getResources().getString(R.string.activity_ddns_select_server3));
                    }
                    accountEdit.setText(ddnsEntity.getUserName()); // 填充用户名
                    passEdit.setText(ddnsEntity.getPassWord()); // 填充密码
                    hostEdit.setText(ddnsEntity.getHostName()); // 填充域名
                    // ddnsEnabled follows the stored Enable flag. When it is off, requestStatus
                    // sends nothing and no status reply will come, so loading hides here.
                    ddnsEnabled = enableSwitch.isChecked();
                    requestStatus(true);
                    if (!ddnsEnabled)
                        loadingView.hide();
                }
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
            // Runs even when parsing failed or ErrorCode was non-zero.
            updateSaveEnable();
            titleView.setSaveVisible(View.VISIBLE);
        } else if (event.getTopic().equals(MeshStorage.getOrCreateUuid(this) + "/GetDdnsStatus")) { // DDNS状态信息
            try {
                // Set before parsing, so an error reply still counts toward hiding the loading
                // view.
                statusLoaded = true;
                if (infoLoaded)
                    loadingView.hide();
                JSONObject json = new JSONObject(event.getMessage());
                int errorCode = json.optInt("ErrorCode");
                if (errorCode == 0) {
                    JSONObject object = json.optJSONObject("Data");
                    int status = object.optInt("Status");
                    long time = object.optLong("UpdateTime");
                    // A negative status hides the status row. Status 0 shows the last update time
                    // and keeps the row only when that time is above 0. Statuses 1 and 2 show
                    // fixed texts, and other values keep the previous text.
                    statusLayout.setVisibility(status >= 0
                            ? View.VISIBLE
                            : View.GONE);
                    if (status == 0) {
                        statusLayout.setVisibility(time > 0
                                ? View.VISIBLE
                                : View.GONE);
                        String str = String.format(
                                getResources().getString(R.string.activity_ddns_status1),
                                dateFormat.format(new Date(1000L * time))
                        );
                        statusText.setText(str);
                    } else if (status == 1) {
                        statusText.setText(getResources().getString(R.string.activity_ddns_status2));
                    } else if (status == 2) {
                        statusText.setText(getResources().getString(R.string.activity_ddns_status3));
                    }
                }
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }
    }

    private void saveConfig() {
        try {
            JSONObject json = new JSONObject();
            JSONArray dataArray = new JSONArray();

            JSONObject object = new JSONObject();
            // When disabled, only Enable 0 is sent and the other keys are left out. When enabled,
            // the fields are sent and also mirrored into ddnsEntity.
            object.put("Enable", enableSwitch.isChecked() ? 1 : 0);
            if (enableSwitch.isChecked()) {
                object.put("Service", serverIndex);
                object.put("UserName", accountEdit.getText().toString());
                object.put("PassWord", passEdit.getText().toString());
                object.put("HostName", hostEdit.getText().toString());

                if (ddnsEntity != null) {
                    ddnsEntity.setService(serverIndex); // DDNS服务器
                    ddnsEntity.setUserName(accountEdit.getText().toString()); // 用户名
                    ddnsEntity.setPassWord(passEdit.getText().toString()); // 密码
                    ddnsEntity.setHostName(hostEdit.getText().toString()); // 域名
                }
            }
            dataArray.put(object);

            json.put("AppId", MeshStorage.getOrCreateUuid(this));
            json.put("Timeout", 0);
            json.put("ErrorCode", 0);
            // Timestamp is in seconds, from milliseconds divided by 1000.
            json.put("Timestamp", System.currentTimeMillis() / 1000);
            json.put("Data", dataArray);

            // startSubmitWait registers the topic, and onSubmitSuccess handles the confirmation.
            startSubmitWait("/SetDdnsInfo");
            MqttManager.getInstance().publish("/SetDdnsInfo", json.toString().getBytes(), false);
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

    @Override
    protected void onSubmitSuccess(String topic) {
        super.onSubmitSuccess(topic);
        // After a confirmed save, ddnsEnabled follows the switch. The status request sent next
        // arms no timeout and sends nothing if DDNS is now off.
        if ("/SetDdnsInfo".equals(topic)) {
            ddnsEnabled = enableSwitch.isChecked();
            requestStatus(false);
        }
    }

    @Override
    protected void onTimeout(String topic) {
        // A status timeout is not passed to the base class. It only counts as status loaded, so
        // loading can hide once the info is in; every other topic gets the base handling.
        if ("/GetDdnsStatus".equals(topic)) {
            statusLoaded = true;
            if (infoLoaded)
                loadingView.hide();
        } else {
            super.onTimeout(topic);
        }
    }
}
