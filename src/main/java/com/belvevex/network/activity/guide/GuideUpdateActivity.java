/*
 * Runs the setup-wizard step where the user picks how the router reaches the outside network, and
 * sends that choice to the device over Bluetooth. With a starting mode of 0 it first requests the
 * current WAN settings, fills the form from the reply and then lays out the fields; any other mode
 * lays out the form at once. Submitting sends SetWizardWan; for bridge modes 3 and 4 while
 * BluetoothManager2.scanning is set, a successful reply is followed by SetWizardBrIpInfo. Replies
 * arrive through the EventBus method Event, and each request arms a five-second UpdateHandler
 * check on its response flag.
 */
package com.belvevex.network.activity.guide;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function7;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jakewharton.rxbinding2.widget.RxTextView;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.activity.BaseChooseItemActivity;
import com.belvevex.network.bluetooth.BluetoothManager2;
import com.belvevex.network.bluetooth.BluetoothProtocol;
import com.belvevex.network.dialog.OperateDialog;
import com.belvevex.network.event.ResultMessage;
import com.belvevex.network.util.ActivityStack;
import com.belvevex.network.util.FormatUtils;
import com.belvevex.network.util.LogUtils;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.util.NetValidator;
import com.belvevex.network.view.LoadingView;
import com.taotronics.router.R;

import java.lang.ref.SoftReference;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置外网上网方式
 */
public class GuideUpdateActivity extends BaseActivity {

    private TextView wayText; // 上网方式
    /**
     * Row containers that updateModeViews shows or hides as a group for each mode; hiding a row
     * does not clear the text of its EditText.
     */
    private View ipLayout, subnetLayout, gatewayLayout, userLayout, passLayout,
            serviceLayout, serverLayout, firstDnsLayout, secondDnsLayout;
    private TextView firstDnsText;
    /**
     * Input fields read by validation and by the submit methods; serviceEdit and serverEdit are
     * optional PPPoE fields and feed neither the validation stream nor the focus listener.
     */
    private EditText ipEdit, subnetEdit, gatewayEdit, userEdit, passEdit,
            serviceEdit, serverEdit, firstDnsEdit, secondDnsEdit;
    private TextView nextText; // 下一步

    // 上网方式的值对应：0、自动获取IP地址 1、静态IP地址 2、拨号上网 3、中继-自动获取IP 4、中继-静态IP
    private int wanMode; // 网络上网方式

    /**
     * Response flags: each is set to false just before its request is written, set to true when
     * Event sees the matching command, and read by UpdateHandler five seconds later to decide
     * whether to report a Bluetooth error.
     */
    private boolean wanResponded, bridgeResponded;
    private boolean wanInfoReceived; // 是否收到外网信息
    /**
     * Null after onDestroy; it posts the delayed timeout checks for all three requests.
     */
    private UpdateHandler timeoutHandler; // 超时

    private OperateDialog loadingDialog3;
    /**
     * Ensures the first-resume load runs only once, so coming back from the mode chooser or from
     * another screen does not fetch the WAN info again.
     */
    private boolean initialized = false;

    @Override
    protected int getLayoutId() {
        return R.layout.pager_guide_wan_setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        connectionDialogEnabled = false;

        // The starting mode comes from the "index" extra; a missing extra gives 0, which is the
        // mode that triggers the WAN-info fetch in onLoadingFinished.
        wanMode = getIntent().getIntExtra("index", 0);

        initViews();

        // Must be created here, before the first onResume, because onLoadingFinished uses the
        // handler to arm the timeout check.
        timeoutHandler = new UpdateHandler(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Guarded by the flag so only the first onResume starts the load.
        if (!initialized) {
            initialized = true;
            onLoadingFinished();
        }
    }

    @Override
    protected void onLoadingFinished() {
        // A preselected non-automatic mode needs no device data; for mode 0 the form is filled
        // from the device's current WAN settings before it is shown.
        if (wanMode != 0) { // 非自动获取IP时直接刷新界面
            updateModeViews();
        } else { // 自动获取IP时先获取外网信息
            loadingView.show();

            try {
                // The command is the path without its leading slash, so the written line has the
                // form GetMWanInfo,{json} followed by a newline; the Data element is a template
                // listing every WAN field with an empty or zero value.
                String url = "/GetMWanInfo";
                String command = url.substring(1);

                JSONObject firstObject = new JSONObject();
                JSONArray dataArray = new JSONArray();
                JSONObject object = new JSONObject();
                object.put("WanProto", 0);
                object.put("WanIp", "");
                object.put("WanMask", "");
                object.put("WanGateway", "");
                object.put("ManualDns", 0);
                object.put("WanDns", "");
                object.put("WanDnsbak", "");
                object.put("PppoeUser", "");
                object.put("PppoePass", "");
                object.put("PppoeServiceName", "");
                object.put("PppoeACName", "");
                dataArray.put(object);

                // AppId comes from MeshStorage.getOrCreateUuid, the same call that both submit
                // methods use.
                firstObject.put("AppId", MeshStorage.getOrCreateUuid(this));
                firstObject.put("Timeout", 0);
                firstObject.put("ErrorCode", 0);
                firstObject.put("Data", dataArray);

                String messageObject = firstObject.toString();
                String resultStr = command + "," + messageObject + "\n";
                // Clearing the flag and any pending message 3 before writing means a check left
                // from an earlier attempt cannot fire against this request.
                wanInfoReceived = false;
                timeoutHandler.removeMessages(3);
                // Recording the path lets Event resend this request when a reply carries ErrorCode
                // 2 but names no known command.
                BluetoothManager2.lastMessage = url;
                BluetoothManager2.getInstance().write(resultStr.getBytes());

                // After five seconds UpdateHandler shows a Bluetooth error if wanInfoReceived is
                // still false.
                timeoutHandler.sendEmptyMessageDelayed(3, 5000L); // 延迟5秒超时检测
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removing every pending message stops a timeout check from firing after the screen is
        // gone; nulling the field drops the activity's link to the handler.
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }

        if (loadingDialog3 != null && loadingDialog3.isShowing()) {
            loadingDialog3.dismiss();
        }
    }

    private void initViews() {
        wayText = (TextView) findViewById(R.id.pager_guide_wan_wayTv);
        ipLayout = findViewById(R.id.pager_guide_wan_ipLy);
        ipEdit = (EditText) findViewById(R.id.pager_guide_wan_ipEv);
        subnetLayout = findViewById(R.id.pager_guide_wan_subLy);
        subnetEdit = (EditText) findViewById(R.id.pager_guide_wan_subEv);
        gatewayLayout = findViewById(R.id.pager_guide_wan_gateLy);
        gatewayEdit = (EditText) findViewById(R.id.pager_guide_wan_gateEv);
        userLayout = findViewById(R.id.pager_guide_wan_userLy);
        userEdit = (EditText) findViewById(R.id.pager_guide_wan_userEv);
        passLayout = findViewById(R.id.pager_guide_wan_passLy);
        passEdit = (EditText) findViewById(R.id.pager_guide_wan_passEv);
        serviceLayout = findViewById(R.id.pager_guide_wan_serviceLy);
        serviceEdit = (EditText) findViewById(R.id.pager_guide_wan_serviceEv);
        serverLayout = findViewById(R.id.pager_guide_wan_serverLy);
        serverEdit = (EditText) findViewById(R.id.pager_guide_wan_serverEv);
        firstDnsLayout = findViewById(R.id.pager_guide_wan_firstLy);
        firstDnsText = (TextView) findViewById(R.id.pager_guide_wan_firstTv);
        firstDnsEdit = (EditText) findViewById(R.id.pager_guide_wan_firstEv);
        secondDnsLayout = findViewById(R.id.pager_guide_wan_secondLy);
        secondDnsEdit = (EditText) findViewById(R.id.pager_guide_wan_secondEv);

        // Marks a field on losing focus; the two optional PPPoE fields get no listener.
        ipEdit.setOnFocusChangeListener(focusListener);
        subnetEdit.setOnFocusChangeListener(focusListener);
        gatewayEdit.setOnFocusChangeListener(focusListener);
        userEdit.setOnFocusChangeListener(focusListener);
        passEdit.setOnFocusChangeListener(focusListener);
        firstDnsEdit.setOnFocusChangeListener(focusListener);
        secondDnsEdit.setOnFocusChangeListener(focusListener);

        loadingView = (LoadingView) findViewById(R.id.loading);

        findViewById(R.id.pager_guide_wan_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.pager_guide_wan_wayLy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GuideUpdateActivity.this, BaseChooseItemActivity.class);
                // The chooser receives the type code, the current mode and two extra flags: "hour"
                // carries BluetoothManager2.scanning and "minute" carries the prefix check on
                // BluetoothManager2.lastError.
                intent.putExtra("type", 279);
                intent.putExtra("index", wanMode);
                intent.putExtra("hour", BluetoothManager2.scanning);
                intent.putExtra("minute", FormatUtils.hasSupportedPrefix(BluetoothManager2.lastError));
                // Request code 0x11 is the only one onActivityResult acts on.
                startActivityForResult(intent, 0x11);
            }
        });
        nextText = (TextView) findViewById(R.id.pager_guide_wan_nextTv);
        nextText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitWanSettings();
            }
        });
        findViewById(R.id.pager_guide_wan_cancelTv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // 根据输入的IP自动填写子网掩码
        ipEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(ipEdit.getText())) {
                    if (NetValidator.isIpAddress(ipEdit.getText().toString()) && ipEdit.getText().toString().startsWith("192.168")) {
                        subnetEdit.setText("255.255.255.0");
                    }
                    if (NetValidator.isIpAddress(ipEdit.getText().toString()) && ipEdit.getText().toString().startsWith("172")) {
                        subnetEdit.setText("255.255.0.0");
                    }
                    if (NetValidator.isIpAddress(ipEdit.getText().toString()) && ipEdit.getText().toString().startsWith("10")) {
                        subnetEdit.setText("255.0.0.0");
                    }
                }
            }
        });
        // RxBinding's textChanges emits each field's current text on subscribe, so combineLatest
        // produces one result immediately and then another after every edit to any of the seven
        // fields; each result is the form-validity flag that drives the Next button.
        Observable.combineLatest(RxTextView.textChanges(ipEdit), RxTextView.textChanges(subnetEdit),
                RxTextView.textChanges(gatewayEdit), RxTextView.textChanges(userEdit), RxTextView.textChanges(passEdit),
                RxTextView.textChanges(firstDnsEdit), RxTextView.textChanges(secondDnsEdit),
                new Function7<CharSequence, CharSequence, CharSequence, CharSequence, CharSequence, CharSequence, CharSequence, Object>() {
                    @Override
                    public Object apply(CharSequence ip, CharSequence mask, CharSequence gateway, CharSequence user,
                                    CharSequence pass, CharSequence dnsFirst, CharSequence dnsOther) {
                        // Checks here only restore the normal background once a field becomes
                        // valid; the error background is applied only by focusListener when a
                        // field loses focus.
                        if (NetValidator.isUsableHost(ipEdit.getText().toString(), subnetEdit.getText().toString())) {
                            ipEdit.setBackgroundResource(R.drawable.shape_edit_normal);
                        }
                        if (NetValidator.isNetmask(subnetEdit.getText().toString())) {
                            subnetEdit.setBackgroundResource(R.drawable.shape_edit_normal);
                        }
                        if (NetValidator.isHostInNetwork(ipEdit.getText().toString(), subnetEdit.getText().toString(),
                                gatewayEdit.getText().toString())) {
                            gatewayEdit.setBackgroundResource(R.drawable.shape_edit_normal);
                        }
                        if (!TextUtils.isEmpty(userEdit.getText())) {
                            userEdit.setBackgroundResource(R.drawable.shape_edit_normal);
                        }
                        if (!TextUtils.isEmpty(passEdit.getText())) {
                            passEdit.setBackgroundResource(R.drawable.shape_edit_normal);
                        }
                        if (NetValidator.isSelectableHost(ipEdit.getText().toString(), subnetEdit.getText().toString(),
                                firstDnsEdit.getText().toString())) {
                            firstDnsEdit.setBackgroundResource(R.drawable.shape_edit_normal);
                        }
                        // An empty second DNS counts as valid because that field is optional.
                        if (!TextUtils.isEmpty(secondDnsEdit.getText())) {
                            if (NetValidator.isSelectableHost(ipEdit.getText().toString(), subnetEdit.getText().toString(),
                                    secondDnsEdit.getText().toString())) {
                                secondDnsEdit.setBackgroundResource(R.drawable.shape_edit_normal);
                            }
                        } else {
                            secondDnsEdit.setBackgroundResource(R.drawable.shape_edit_normal);
                        }
                        // The result depends on wanMode as well as the fields, so a mode change
                        // alone never reaches this stream; updateModeViews recomputes the button
                        // for that case.
                        return isFormValid();
                    }
                }).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                // The value is always the Boolean returned by isFormValid, so the cast cannot
                // fail.
                if ((boolean) o) {
                    nextText.setEnabled(true);
                    nextText.setTextColor(Color.WHITE);
                    nextText.setBackground(ContextCompat.getDrawable(GuideUpdateActivity.this, R.drawable.shape_wireless_save_tt));
                } else {
                    nextText.setEnabled(false);
                    nextText.setTextColor(Color.parseColor("#B2B2B2"));
                    nextText.setBackground(ContextCompat.getDrawable(GuideUpdateActivity.this, R.drawable.shape_send_disable));
                }
            }
        }).isDisposed();
    }

    /**
     * Validates the field that just lost focus and switches it between the normal and the error
     * background; gaining focus changes nothing.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                if (v.getId() == R.id.pager_guide_wan_ipEv) {
                    if (NetValidator.isUsableHost(ipEdit.getText().toString(), subnetEdit.getText().toString())) {
                        ipEdit.setBackgroundResource(R.drawable.shape_edit_normal);
                    } else {
                        ipEdit.setBackgroundResource(R.drawable.shape_edit_focused);
                    }
                } else if (v.getId() == R.id.pager_guide_wan_subEv) {
                    if (NetValidator.isNetmask(subnetEdit.getText().toString())) {
                        subnetEdit.setBackgroundResource(R.drawable.shape_edit_normal);
                    } else {
                        subnetEdit.setBackgroundResource(R.drawable.shape_edit_focused);
                    }
                } else if (v.getId() == R.id.pager_guide_wan_gateEv) {
                    if (NetValidator.isHostInNetwork(ipEdit.getText().toString(), subnetEdit.getText().toString(),
                            gatewayEdit.getText().toString())) {
                        gatewayEdit.setBackgroundResource(R.drawable.shape_edit_normal);
                    } else {
                        gatewayEdit.setBackgroundResource(R.drawable.shape_edit_focused);
                    }
                } else if (v.getId() == R.id.pager_guide_wan_userEv) {
                    if (!TextUtils.isEmpty(userEdit.getText())) {
                        userEdit.setBackgroundResource(R.drawable.shape_edit_normal);
                    } else {
                        userEdit.setBackgroundResource(R.drawable.shape_edit_focused);
                    }
                } else if (v.getId() == R.id.pager_guide_wan_passEv) {
                    if (!TextUtils.isEmpty(passEdit.getText())) {
                        passEdit.setBackgroundResource(R.drawable.shape_edit_normal);
                    } else {
                        passEdit.setBackgroundResource(R.drawable.shape_edit_focused);
                    }
                } else if (v.getId() == R.id.pager_guide_wan_firstEv) {
                    if (NetValidator.isSelectableHost(ipEdit.getText().toString(), subnetEdit.getText().toString(),
                            firstDnsEdit.getText().toString())) {
                        firstDnsEdit.setBackgroundResource(R.drawable.shape_edit_normal);
                    } else {
                        firstDnsEdit.setBackgroundResource(R.drawable.shape_edit_focused);
                    }
                } else if (v.getId() == R.id.pager_guide_wan_secondEv) {
                    // As in the text stream, an empty second DNS is shown as valid.
                    if (!TextUtils.isEmpty(secondDnsEdit.getText())) {
                        if (NetValidator.isSelectableHost(ipEdit.getText().toString(), subnetEdit.getText().toString(),
                                secondDnsEdit.getText().toString())) {
                            secondDnsEdit.setBackgroundResource(R.drawable.shape_edit_normal);
                        } else {
                            secondDnsEdit.setBackgroundResource(R.drawable.shape_edit_focused);
                        }
                    } else {
                        secondDnsEdit.setBackgroundResource(R.drawable.shape_edit_normal);
                    }
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results without data, or with an index of -1 or no index, leave the mode unchanged.
        if (requestCode == 0x11 && data != null) {
            int index = data.getIntExtra("index", -1);
            if (index == -1) return;

            // When the node's lastError lacks a supported prefix the chooser offers only the
            // bridge modes, so its index is shifted into the 3 to 4 range: index 0 becomes mode 3
            // and index 1 becomes mode 4.
            if (!FormatUtils.hasSupportedPrefix(BluetoothManager2.lastError)) {
                index = index + 3;
            }

            wanMode = index;

            // Relays out the form and recomputes the Next button for the new mode.
            updateModeViews();
        }
    }

    private boolean isFormValid() {
        // Only the fields visible in each mode are checked, so text left in hidden fields by the
        // WAN-info reply does not block the button.
        if (wanMode == 1) { // 静态
            if (!NetValidator.isUsableHost(ipEdit.getText().toString(), subnetEdit.getText().toString())) {
                return false;
            }
            if (!NetValidator.isNetmask(subnetEdit.getText().toString())) {
                return false;
            }
            if (!NetValidator.isHostInNetwork(ipEdit.getText().toString(), subnetEdit.getText().toString(),
                    gatewayEdit.getText().toString())) {
                return false;
            }
            if (!NetValidator.isSelectableHost(ipEdit.getText().toString(), subnetEdit.getText().toString(),
                    firstDnsEdit.getText().toString())) {
                return false;
            }
            // The second DNS is optional in static mode and is checked only when something is
            // typed.
            if (!TextUtils.isEmpty(secondDnsEdit.getText())) {
                if (!NetValidator.isSelectableHost(ipEdit.getText().toString(), subnetEdit.getText().toString(),
                        secondDnsEdit.getText().toString())) {
                    return false;
                }
            }
        } else if (wanMode == 2) { // 拨号
            if (TextUtils.isEmpty(userEdit.getText())) {
                return false;
            }
            if (TextUtils.isEmpty(passEdit.getText())) {
                return false;
            }
        } else if (wanMode == 4) { // 中继静态
            if (!NetValidator.isUsableHost(ipEdit.getText().toString(), subnetEdit.getText().toString())) {
                return false;
            }
            if (!NetValidator.isNetmask(subnetEdit.getText().toString())) {
                return false;
            }
            if (!NetValidator.isHostInNetwork(ipEdit.getText().toString(), subnetEdit.getText().toString(),
                    gatewayEdit.getText().toString())) {
                return false;
            }
            if (!NetValidator.isSelectableHost(ipEdit.getText().toString(), subnetEdit.getText().toString(),
                    firstDnsEdit.getText().toString())) {
                return false;
            }
        }
        // Modes 0 and 3, and any value outside 0 to 4, need no input and always pass.
        return true;
    }

    private void updateModeViews() {
        // Hides the loading view shown by onLoadingFinished, which is why the WAN-info reply path
        // ends here.
        loadingView.hide();

        if (wanMode == 0) { // DHCP
            wayText.setText(getResources().getString(R.string.dhcp));
            ipLayout.setVisibility(View.GONE);
            subnetLayout.setVisibility(View.GONE);
            gatewayLayout.setVisibility(View.GONE);
            userLayout.setVisibility(View.GONE);
            passLayout.setVisibility(View.GONE);
            serviceLayout.setVisibility(View.GONE);
            serverLayout.setVisibility(View.GONE);
            firstDnsLayout.setVisibility(View.GONE);
            secondDnsLayout.setVisibility(View.GONE);
        } else if (wanMode == 1) { // 静态
            wayText.setText(getResources().getString(R.string.static_ip));
            ipLayout.setVisibility(View.VISIBLE);
            subnetLayout.setVisibility(View.VISIBLE);
            gatewayLayout.setVisibility(View.VISIBLE);
            userLayout.setVisibility(View.GONE);
            passLayout.setVisibility(View.GONE);
            serviceLayout.setVisibility(View.GONE);
            serverLayout.setVisibility(View.GONE);
            firstDnsLayout.setVisibility(View.VISIBLE);
            firstDnsText.setText(getResources().getString(R.string.first_dns));
            secondDnsLayout.setVisibility(View.VISIBLE);
        } else if (wanMode == 2) { // 拨号
            wayText.setText(getResources().getString(R.string.ppoe));
            ipLayout.setVisibility(View.GONE);
            subnetLayout.setVisibility(View.GONE);
            gatewayLayout.setVisibility(View.GONE);
            userLayout.setVisibility(View.VISIBLE);
            passLayout.setVisibility(View.VISIBLE);
            // The two PPPoE extra rows are shown only when FormatUtils.isFeatureDisabledAd returns
            // false.
            serviceLayout.setVisibility(FormatUtils.isFeatureDisabledAd(this) ? View.GONE : View.VISIBLE);
            serverLayout.setVisibility(FormatUtils.isFeatureDisabledAd(this) ? View.GONE : View.VISIBLE);
            firstDnsLayout.setVisibility(View.GONE);
            secondDnsLayout.setVisibility(View.GONE);
        } else if (wanMode == 3) { // 中继
            // Mode 3 gets a different label depending on BluetoothManager2.scanning, the same flag
            // that decides whether a bridge request follows the WAN submit.
            if (BluetoothManager2.scanning) {
                wayText.setText(getResources().getString(R.string.bridge_atuo));
            } else {
                wayText.setText(getResources().getString(R.string.bridge_mode));
            }
            ipLayout.setVisibility(View.GONE);
            subnetLayout.setVisibility(View.GONE);
            gatewayLayout.setVisibility(View.GONE);
            userLayout.setVisibility(View.GONE);
            passLayout.setVisibility(View.GONE);
            serviceLayout.setVisibility(View.GONE);
            serverLayout.setVisibility(View.GONE);
            firstDnsLayout.setVisibility(View.GONE);
            secondDnsLayout.setVisibility(View.GONE);
        } else if (wanMode == 4) { // 中继静态
            wayText.setText(getResources().getString(R.string.bridge_static));
            ipLayout.setVisibility(View.VISIBLE);
            subnetLayout.setVisibility(View.VISIBLE);
            gatewayLayout.setVisibility(View.VISIBLE);
            userLayout.setVisibility(View.GONE);
            passLayout.setVisibility(View.GONE);
            serviceLayout.setVisibility(View.GONE);
            serverLayout.setVisibility(View.GONE);
            firstDnsLayout.setVisibility(View.VISIBLE);
            firstDnsText.setText(getResources().getString(R.string.dns_server));
            secondDnsLayout.setVisibility(View.GONE);
        }

        // Needed here because the Rx stream reruns only on text changes, while validity also
        // depends on wanMode.
        if (isFormValid()) {
            nextText.setEnabled(true);
            nextText.setTextColor(Color.WHITE);
            nextText.setBackground(ContextCompat.getDrawable(GuideUpdateActivity.this, R.drawable.shape_wireless_save_tt));
        } else {
            nextText.setEnabled(false);
            nextText.setTextColor(Color.parseColor("#B2B2B2"));
            nextText.setBackground(ContextCompat.getDrawable(GuideUpdateActivity.this, R.drawable.shape_send_disable));
        }
    }

    /**
     * 提交外网设置
     */
    private void submitWanSettings() {
        // Sends the chosen mode as one line of the form SetWizardWan,{json} plus a newline; the
        // reply is handled in Event.
        showLoading();

        try {
            StringBuilder builder = new StringBuilder();
            String url = "/SetWizardWan";
            String command = url.substring(1);
            builder.append(command);
            builder.append(",");

            // Request Data Begin
            JSONArray dataArray = new JSONArray();
            JSONObject dataObject = new JSONObject();
            // WanProto and ManualDns map the mode: 0 gives 0/0, 1 gives 1/1 with addresses, 2
            // gives 2/0 with PPPoE credentials, 3 gives 3/0, and 4 gives 3/1 without addresses,
            // since mode 4's addresses go in the later bridge request.
            if (wanMode == 0) { // 自动获取IP
                dataObject.put("WanProto", 0);
                dataObject.put("ManualDns", 0);
            } else if (wanMode == 1) { // 静态
                dataObject.put("WanProto", 1);
                dataObject.put("ManualDns", 1);
                dataObject.put("WanIp", ipEdit.getText().toString());
                dataObject.put("WanMask", subnetEdit.getText().toString());
                dataObject.put("WanGateway", gatewayEdit.getText().toString());
                dataObject.put("WanDns", firstDnsEdit.getText().toString());
                // An empty second DNS is sent as an empty string rather than left out.
                if (!TextUtils.isEmpty(secondDnsEdit.getText()))
                    dataObject.put("WanDnsbak", secondDnsEdit.getText().toString());
                else dataObject.put("WanDnsbak", "");
            } else if (wanMode == 2) { // 拨号
                dataObject.put("WanProto", 2);
                dataObject.put("ManualDns", 0);
                dataObject.put("PppoeUser", userEdit.getText().toString());
                dataObject.put("PppoePass", passEdit.getText().toString());
                // Empty optional PPPoE fields are sent as empty strings, so both keys are always
                // present in mode 2.
                dataObject.put("PppoeServiceName",
                        TextUtils.isEmpty(serviceEdit.getText()) ? "" : serviceEdit.getText().toString());
                dataObject.put("PppoeACName",
                        TextUtils.isEmpty(serverEdit.getText()) ? "" : serverEdit.getText().toString());
            } else if (wanMode == 3) { // 自动获取的中继
                dataObject.put("WanProto", 3);
                dataObject.put("ManualDns", 0);
            } else if (wanMode == 4) { // 静态的中继
                dataObject.put("WanProto", 3);
                dataObject.put("ManualDns", 1);
            }
            dataArray.put(dataObject);
            // A second Data element carrying WanDisabled 1 is appended in every mode.
            JSONObject model = new JSONObject();
            model.put("WanDisabled", 1);
            dataArray.put(model);

            JSONObject firstObject = new JSONObject();
            firstObject.put("AppId", MeshStorage.getOrCreateUuid(this));
            firstObject.put("Timeout", 0);
            firstObject.put("ErrorCode", 0);
            // The timestamp is in whole seconds since the epoch.
            firstObject.put("Timestamp", System.currentTimeMillis() / 1000);
            firstObject.put("Data", dataArray);
            // Request Data End

            builder.append(firstObject.toString());
            builder.append("\n");

            // 数据中可能含有拨号密码，只记录命令
            LogUtils.error("bluetooth form data:" + command);
            // Resets the flag and any pending message 1 before writing, so only a reply to this
            // request can satisfy the five-second check.
            wanResponded = false;
            timeoutHandler.removeMessages(1);
            BluetoothManager2.lastMessage = url;
            BluetoothManager2.getInstance().write(builder.toString().getBytes());

            timeoutHandler.sendEmptyMessageDelayed(1, 5000L); // 延迟5秒超时检测
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 提交中继设置
     */
    private void submitBridgeSettings(int brState, String ip, String mask, String gateway, String dns) {
        try {
            StringBuilder builder = new StringBuilder();
            String url = "/SetWizardBrIpInfo";
            String command = url.substring(1);
            builder.append(command);
            builder.append(",");

            // Request Data Begin
            JSONObject firstObject = new JSONObject();
            JSONArray dataArray = new JSONArray();
            JSONObject dataObject = new JSONObject();
            dataObject.put("BrState", brState);
            dataObject.put("NodeSn", BluetoothManager2.lastError); // 要设置中继的节点SN
            // brState 0 (automatic) sends only the state and node SN; any other value adds the
            // four address fields.
            if (brState != 0) {
                dataObject.put("IpAddr", ip); // IP地址
                dataObject.put("NetMask", mask); // 子网掩码
                dataObject.put("Gateway", gateway); // 网关
                dataObject.put("Dns", dns); // DNS服务器
            }
            dataArray.put(dataObject);

            firstObject.put("AppId", MeshStorage.getOrCreateUuid(this));
            firstObject.put("Timeout", 0);
            firstObject.put("ErrorCode", 0);
            firstObject.put("Timestamp", System.currentTimeMillis() / 1000);
            firstObject.put("Data", dataArray);
            // Request Data End

            builder.append(firstObject.toString());
            builder.append("\n");

            LogUtils.error("bluetooth form data:" + builder.toString());
            bridgeResponded = false;
            // Uses message 5 for its timeout, which UpdateHandler checks against bridgeResponded.
            timeoutHandler.removeMessages(5);
            BluetoothManager2.lastMessage = url;
            BluetoothManager2.getInstance().write(builder.toString().getBytes());

            timeoutHandler.sendEmptyMessageDelayed(5, 5000L); // 延迟5秒超时检测
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(ResultMessage event) {
        // Replies are broadcast to every subscriber, so only the activity on top of the stack,
        // compared by simple class name, reacts.
        if (!ActivityStack.getTopActivityName().equals(this.getClass().getSimpleName())) return;

        // Only events of type 22 are handled; the command name found in the message picks the
        // branch.
        if (event.type == 22) {
            if (BluetoothProtocol.containsCommand(event.message, "/SetWizardWan")) {
                wanResponded = true;
                try {
                    JSONObject result = BluetoothProtocol.parseMessage(event.message);
                    if (result != null && result.optInt("ErrorCode") == 0) {
                        // A bridge mode while scanning needs the second request: for example mode
                        // 4 resends the IP, mask, gateway and first DNS with brState 1, while mode
                        // 3 sends brState 0 with empty strings. Every other success moves on to
                        // GuideNetworkingActivity.
                        if (BluetoothManager2.scanning && wanMode >= 3) { // 中继模式
                            if (wanMode == 3) { // 自动获取IP地址
                                submitBridgeSettings(0, "", "", "", "");
                            } else { // 静态IP地址
                                submitBridgeSettings(1, ipEdit.getText().toString(), subnetEdit.getText().toString(),
                                        gatewayEdit.getText().toString(), firstDnsEdit.getText().toString());
                            }
                        } else { // 路由模式
                            startActivity(new Intent(this, GuideNetworkingActivity.class));
                            finish();
                        }
                    } else if (result != null && result.optInt("ErrorCode") == 2) { // 重新发送
                        submitWanSettings();
                    } else {
                        // Any other error code, or a reply that cannot be parsed, ends in the
                        // shared Bluetooth error display.
                        ActivityStack.showBluetoothError();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ActivityStack.showBluetoothError();
                }
            } else if (BluetoothProtocol.containsCommand(event.message, "/GetMWanInfo")) {
                wanInfoReceived = true;
                try {
                    JSONObject result = BluetoothProtocol.parseMessage(event.message);
                    if (result != null && result.optInt("ErrorCode") == 0) {
                        // The device's settings are read from the first element of Data.
                        JSONObject dataObject = result.optJSONArray("Data").optJSONObject(0);
                        wanMode = dataObject.optInt("WanProto");

                        // A node whose lastError lacks a supported prefix can only use the bridge
                        // modes, so routing modes 0 to 2 are replaced by 3.
                        if (!FormatUtils.hasSupportedPrefix(BluetoothManager2.lastError) && wanMode < 3) {
                            wanMode = 3;
                        }

                        // The IP is set before the mask, so the mask that the IP watcher fills in
                        // is then replaced by the device's own WanMask; each setText also reruns
                        // the validity stream.
                        ipEdit.setText(dataObject.optString("WanIp"));
                        subnetEdit.setText(dataObject.optString("WanMask"));
                        gatewayEdit.setText(dataObject.optString("WanGateway"));
                        firstDnsEdit.setText(dataObject.optString("WanDns"));
                        secondDnsEdit.setText(dataObject.optString("WanDnsbak"));
                        userEdit.setText(dataObject.optString("PppoeUser"));
                        passEdit.setText(dataObject.optString("PppoePass"));
                        serviceEdit.setText(dataObject.optString("PppoeServiceName"));
                        serverEdit.setText(dataObject.optString("PppoeACName"));
                        // Shows the rows for the mode just read and hides the loading view.
                        updateModeViews();
                    } else if (result != null && result.optInt("ErrorCode") == 2) { // 重新发送
                        // ErrorCode 2 resends the WAN-info request through the same method, which
                        // also rearms its timeout.
                        onLoadingFinished();
                    } else {
                        ActivityStack.showBluetoothError();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ActivityStack.showBluetoothError();
                }
            } else if (BluetoothProtocol.containsCommand(event.message, "/SetWizardBrIpInfo")) {
                bridgeResponded = true;
                try {
                    JSONObject result = BluetoothProtocol.parseMessage(event.message);
                    if (result != null && result.optInt("ErrorCode") == 0) {
                        // The bridge request succeeded, so the wizard moves to
                        // GuideNetworkingActivity and this screen closes.
                        startActivity(new Intent(this, GuideNetworkingActivity.class));
                        finish();
                    } else if (result != null && result.optInt("ErrorCode") == 2) { // 重新发送
                        if (wanMode == 3) { // 自动获取IP地址
                            submitBridgeSettings(0, "", "", "", "");
                        } else { // 静态IP地址
                            submitBridgeSettings(1, ipEdit.getText().toString(), subnetEdit.getText().toString(),
                                    gatewayEdit.getText().toString(), firstDnsEdit.getText().toString());
                        }
                    } else {
                        ActivityStack.showBluetoothError();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ActivityStack.showBluetoothError();
                }
            } else if (event.message.contains("\"ErrorCode\":2")) {
                if ("/GetMWanInfo".equals(BluetoothManager2.lastMessage)) {
                    onLoadingFinished();
                } else if ("/SetWizardWan".equals(BluetoothManager2.lastMessage)) {
                    submitWanSettings();
                } else if ("/SetWizardBrIpInfo".equals(BluetoothManager2.lastMessage)) {
                    if (wanMode == 3) { // 自动获取IP地址
                        submitBridgeSettings(0, "", "", "", "");
                    } else { // 静态IP地址
                        submitBridgeSettings(1, ipEdit.getText().toString(), subnetEdit.getText().toString(),
                                gatewayEdit.getText().toString(), firstDnsEdit.getText().toString());
                    }
                }
            }
        }
    }

    /**
     * Runs the five-second timeout checks; message codes 1, 3 and 5 are posted by the WAN submit,
     * the WAN-info request and the bridge submit, and each shows a Bluetooth error if its response
     * flag is still false.
     */
    static class UpdateHandler extends Handler {

        /**
         * A SoftReference does not keep the activity reachable on its own, so a pending check does
         * not hold it in memory.
         */
        SoftReference<GuideUpdateActivity> activityRef;

        UpdateHandler(GuideUpdateActivity activity) {
            activityRef = new SoftReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // A cleared reference skips the check entirely.
            GuideUpdateActivity activity = activityRef.get();
            if (activity != null) {
                if (msg.what == 1) { // 提交外网设置
                    if (!activity.wanResponded) {
                        ActivityStack.showBluetoothError();
                    }
                } else if (msg.what == 3) { // 获取外网信息
                    if (!activity.wanInfoReceived) {
                        ActivityStack.showBluetoothError();
                    }
                } else if (msg.what == 4) {
                    if (!activity.bridgeResponded) {
                        ActivityStack.showBluetoothError();
                    }
                } else if (msg.what == 5) { // 提交中继设置
                    if (!activity.bridgeResponded) {
                        ActivityStack.showBluetoothError();
                    }
                }
            }
        }
    }
}
