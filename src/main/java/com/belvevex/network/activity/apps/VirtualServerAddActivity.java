/*
 * Lets the user create or edit one rule that maps an external port range to an internal port range
 * on a chosen device, then publishes it over MQTT as an add, update or delete. onCreate reads the
 * rule from the launching intent, where none means a new rule, fills the form, and wires an Rx
 * stream over the four port fields that relabels the preset row and gates the save button. Host,
 * protocol and preset choices come back through onActivityResult from picker screens and are
 * written into the shared entity. Meanwhile ip holds the device's current address, so the status
 * row can flag a rule whose stored address no longer matches. Tapping that flag resends the rule
 * with the current address and posts a delayed handler message that redraws the status; a
 * confirmed delete closes the screen once its submit succeeds.
 */
package com.belvevex.network.activity.apps;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function4;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jakewharton.rxbinding2.widget.RxTextView;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.activity.BaseChooseItemActivity;
import com.belvevex.network.dialog.OperateTitleDialog;
import com.belvevex.network.entity.app.DeviceEntity;
import com.belvevex.network.entity.app.VirtualServerEntitiy;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.util.FormatUtils;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.util.NetValidator;
import com.belvevex.network.view.LoadingView;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.lang.ref.SoftReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 虚拟服务器规则添加/编辑页面.
 * <p>
 * host 显示机器名; status 显示机器状态, 需判断规则配置的设备 IP 与当前解析到的 IP 是否相同.
 */
public class VirtualServerAddActivity extends BaseActivity implements View.OnClickListener {
    TextView tagText;
    /**
     * Status row, shown only for existing rules with a real MAC; invalidStatusLayout is the
     * tappable mismatch marker, and updatingStatusLayout replaces it while a resend is pending.
     */
    View statusLayout;
    TextView statusText;
    View invalidStatusLayout;
    View updatingStatusLayout;
    View updatingImage;
    TextView hostText;
    TextView protocolText;
    TextView paramText;
    /**
     * Port fields; all four must parse as integers for a save to be sent, and their text drives
     * both the preset label and the save state.
     */
    EditText outStartPortEdit;
    EditText outEndPortEdit;
    EditText inStartPortEdit;
    EditText inEndPortEdit;

    View deleteButton;

    /**
     * Rule being edited, or a blank one for a new rule; picker results and presets write straight
     * into it, and sendSaveRequest reads from it.
     */
    VirtualServerEntitiy entity;
    /**
     * Current address of the rule's device, from the "tag" extra or the host picker; when empty,
     * the save gate skips the address match.
     */
    String ip = "";
    /**
     * Preset picked in the parameter chooser, where 0 to 3 select the four presets and -1 means
     * none picked.
     */
    private int paramType = -1;

    private OperateTitleDialog deleteDialog;
    private ActivityHandler activityHandler;
    /**
     * Chooses the Add topic and a fresh Index on save; set once in onLoadingFinished from whether
     * a rule came in with the intent.
     */
    private boolean isNewRule;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_virtual_server_add;
    }

    /**
     * onLoadingFinished is called directly after the views are bound because it reads the intent
     * and fills those views; the handler is created before any status tap can post to it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        onLoadingFinished();
        activityHandler = new ActivityHandler(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing the dialog and dropping all queued messages (null token) keeps the dialog
        // window and delayed refreshStatus calls from outliving the screen.
        if (deleteDialog != null && deleteDialog.isShowing()){
            deleteDialog.dismiss();
        }
        if (activityHandler != null) {
            activityHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Binds views and listeners and must run before onLoadingFinished writes into them. The
     * title's save action sends an add or a set depending on isNewRule, never the address-update
     * variant.
     */
    private void initViews() {
        titleView = (TitleView) findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.app_tag4_s6));
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });

        titleView.setOnTextClickedListener(new TitleView.OnSaveClickListener() {
            @Override
            public void onSaveClicked() {
                sendSaveRequest(isNewRule, false);
            }
        });

        tagText = (TextView) findViewById(R.id.activity_virtual_add_tagTv);
        loadingView = (LoadingView) findViewById(R.id.loading);
        statusLayout = findViewById(R.id.activity_virtual_add_statusLy);
        statusText = (TextView) findViewById(R.id.activity_virtual_add_statusTv);
        invalidStatusLayout = findViewById(R.id.activity_virtual_add_status_invalid);
        invalidStatusLayout.setOnClickListener(this);
        updatingStatusLayout = findViewById(R.id.activity_virtual_add_status_updating);
        updatingImage = findViewById(R.id.activity_virtual_add_status_updatingImg);
        findViewById(R.id.activity_virtual_add_hostLy).setOnClickListener(this);
        hostText = (TextView) findViewById(R.id.activity_virtual_add_hostTv);
        findViewById(R.id.activity_virtual_add_ruleLy).setOnClickListener(this);
        protocolText = (TextView) findViewById(R.id.activity_virtual_add_ruleTv);
        findViewById(R.id.activity_virtual_add_paramLy).setOnClickListener(this);
        paramText = (TextView) findViewById(R.id.activity_virtual_add_paramTv);
        outStartPortEdit = (EditText) findViewById(R.id.activity_virtual_add_outEv);
        outEndPortEdit = (EditText) findViewById(R.id.activity_virtual_add_outEv1);
        inStartPortEdit = (EditText) findViewById(R.id.activity_virtual_add_inEv);
        inEndPortEdit = (EditText) findViewById(R.id.activity_virtual_add_inEv1);

        deleteButton = findViewById(R.id.activity_virtual_add_delete);
        deleteButton.setOnClickListener(this);
    }

    @SuppressWarnings("unchecked")
    private void updateSaveState() {
        // RxTextView emits each field's current text on subscription, so the combiner first runs
        // once all four fields have emitted and then on every edit. Its arguments are the latest
        // texts in the order passed: outStart, outEnd, inStart, inEnd.
        Observable.combineLatest(RxTextView.textChanges(outStartPortEdit), RxTextView.textChanges(outEndPortEdit), RxTextView.textChanges(inStartPortEdit), RxTextView.textChanges(inEndPortEdit), new Function4<CharSequence, CharSequence, CharSequence, CharSequence, Object>() {
            @Override
            public Object apply(CharSequence pOut1, CharSequence pIn2, CharSequence pOut3, CharSequence pIn4) {
                // A preset label appears only when all four fields hold the same preset port. For
                // example, 80/80/80/80 reads as http, while 80/80/80/81 falls through to the
                // custom label because no field is empty.
                if ("23".equals(outStartPortEdit.getText().toString()) && "23".equals(outEndPortEdit.getText().toString()) && "23".equals(inStartPortEdit.getText().toString()) && "23".equals(inEndPortEdit.getText().toString())) {
                    paramText.setText(getResources().getString(R.string.telent));
                } else if ("53".equals(outStartPortEdit.getText().toString()) && "53".equals(outEndPortEdit.getText().toString()) && "53".equals(inStartPortEdit.getText().toString()) && "53".equals(inEndPortEdit.getText().toString())) {
                    paramText.setText(getResources().getString(R.string.dns));
                } else if ("80".equals(outStartPortEdit.getText().toString()) && "80".equals(outEndPortEdit.getText().toString()) && "80".equals(inStartPortEdit.getText().toString()) && "80".equals(inEndPortEdit.getText().toString())) {
                    paramText.setText(getResources().getString(R.string.http));
                } else if ("21".equals(outStartPortEdit.getText().toString()) && "21".equals(outEndPortEdit.getText().toString()) && "21".equals(inStartPortEdit.getText().toString()) && "21".equals(inEndPortEdit.getText().toString())) {
                    paramText.setText(getResources().getString(R.string.ftp));
                } else if (!TextUtils.isEmpty(pOut1) && !TextUtils.isEmpty(pIn2) && !TextUtils.isEmpty(pOut3) && !TextUtils.isEmpty(pIn4)){
                    paramText.setText(getResources().getString(R.string.design_by_self));
                } else {
                    paramText.setText(getResources().getString(R.string.select_params));
                }
                boolean device = false;
                if (TextUtils.isEmpty(ip) || ip.equals(entity.getDeviceIpaddr())) {
                    device = !TextUtils.isEmpty(entity.getDeviceIpaddr()) && NetValidator.isEqualSizedPortRange(outStartPortEdit.getText().toString(), outEndPortEdit.getText().toString(), inStartPortEdit.getText().toString(), inEndPortEdit.getText().toString());
                }
                return device;
            }
        }).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object pO) throws Exception {
                boolean val = (boolean)pO;
                titleView.setSaveEnable(val);
            }
        }).isDisposed();
        // Runs after subscribing, so it overrides the state computed from the initial emission
        // until the next text change makes the combiner emit again.
        titleView.setSaveEnable(false);
    }

    @Override
    protected void onLoadingFinished() {
        // The rule arrives under the "index" extra and the device's current address under "tag"; a
        // missing rule means a new one is being added.
        entity = (VirtualServerEntitiy) getIntent().getSerializableExtra("index");
        ip = getIntent().getStringExtra("tag");
        loadingView.setVisibility(View.GONE);
        if (entity == null) {
            isNewRule = true;
            entity = new VirtualServerEntitiy();
            tagText.setText(getResources().getString(R.string.virtual_server_adding));
            statusLayout.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        } else {
            isNewRule = false;
            tagText.setText(getResources().getString(R.string.virtual_server_setting));
            refreshStatus();
            showHostName();
            showProtocol();
            // The ports are filled before updateSaveState subscribes, so the stream's first
            // emission already sees the stored values.
            inStartPortEdit.setText(entity.getInternalStartPort() + "");
            inEndPortEdit.setText(entity.getInternalEndPort() + "");
            outStartPortEdit.setText(entity.getExternalStartPort() + "");
            outEndPortEdit.setText(entity.getExternalEndPort() + "");
            // An empty or all-zero MAC hides the status row, and refreshStatus then does nothing.
            if (TextUtils.isEmpty(entity.getDeviceMacaddr()) || "00:00:00:00:00:00".equals(entity.getDeviceMacaddr())) {
                statusLayout.setVisibility(View.GONE);
            } else {
                statusLayout.setVisibility(View.VISIBLE);
            }
            deleteButton.setVisibility(View.VISIBLE);
        }
        updateSaveState();
        titleView.setSaveVisible(View.VISIBLE);
    }

    /**
     * Compares the rule's stored device address with ip. A mismatch shows the status2 text in one
     * color along with the tappable mismatch marker; a match shows status1 in another color and
     * hides both markers. Both branches hide the updating marker, which ends a resend started in
     * onClick. The method returns early while the status row is hidden.
     */
    private void refreshStatus() {
        if (statusLayout.getVisibility() != View.VISIBLE) {
            return;
        }
        if (!entity.getDeviceIpaddr().equals(ip)) {
            statusText.setText(getResources().getString(R.string.act_virtual_add_status2));
            statusText.setTextColor(Color.parseColor("#FF3B30"));
            invalidStatusLayout.setVisibility(View.VISIBLE);
            updatingStatusLayout.setVisibility(View.GONE);
        } else {
            statusText.setText(getResources().getString(R.string.act_virtual_add_status1));
            statusText.setTextColor(Color.parseColor("#EB6100"));
            invalidStatusLayout.setVisibility(View.GONE);
            updatingStatusLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The display name falls back from nickname to host name to MAC, so a device with no names
     * shows its MAC.
     */
    private void showHostName() {
        if (!TextUtils.isEmpty(entity.getDeviceNickName())) {
            hostText.setText(entity.getDeviceNickName());
        } else if (!TextUtils.isEmpty(entity.getDeviceHostName())) {
            hostText.setText(entity.getDeviceHostName());
        } else {
            hostText.setText(entity.getDeviceMacaddr());
        }
    }

    /**
     * Maps protocol codes 0, 1 and 2 to the TCP/UDP, TCP and UDP labels; any other code leaves the
     * previous text in place.
     */
    private void showProtocol() {
        if (entity.getProtocol() == 0) {
            protocolText.setText(getResources().getString(R.string.tcp_udp));
        } else if (entity.getProtocol() == 1) {
            protocolText.setText(getResources().getString(R.string.tcp));
        } else if (entity.getProtocol() == 2) {
            protocolText.setText(getResources().getString(R.string.udp));
        }
    }

    /**
     * Fills all four port fields and the protocol from the chosen preset. The setText calls also
     * fire the port stream, whose combiner arrives at the same label. For example, paramType 1
     * writes 53 to every field and sets protocol 0; any value outside 0 to 3 only resets the
     * label.
     */
    private void applyPresetParams() {
        if (paramType == 0) {
            paramText.setText(getResources().getString(R.string.telent));
            inStartPortEdit.setText("23");
            inEndPortEdit.setText("23");
            outStartPortEdit.setText("23");
            outEndPortEdit.setText("23");
            entity.setProtocol(1);
            protocolText.setText(getResources().getString(R.string.tcp));
        } else if (paramType == 1) {
            paramText.setText(getResources().getString(R.string.dns));
            inStartPortEdit.setText("53");
            inEndPortEdit.setText("53");
            outStartPortEdit.setText("53");
            outEndPortEdit.setText("53");
            entity.setProtocol(0);
            protocolText.setText(getResources().getString(R.string.tcp_udp));
        } else if (paramType == 2) {
            paramText.setText(getResources().getString(R.string.http));
            inStartPortEdit.setText("80");
            inEndPortEdit.setText("80");
            outStartPortEdit.setText("80");
            outEndPortEdit.setText("80");
            entity.setProtocol(1);
            protocolText.setText(getResources().getString(R.string.tcp));
        } else if (paramType == 3) {
            paramText.setText(getResources().getString(R.string.ftp));
            inStartPortEdit.setText("21");
            inEndPortEdit.setText("21");
            outStartPortEdit.setText("21");
            outEndPortEdit.setText("21");
            entity.setProtocol(1);
            protocolText.setText(getResources().getString(R.string.tcp));
        } else {
            paramText.setText(getResources().getString(R.string.select_params));
        }
    }

    /**
     * Each request code matches one picker started in onClick: 17 is the host picker, 34 the
     * protocol chooser and 51 the preset chooser. A result without data is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 17 && data != null) {
            DeviceEntity deviceEntity = (DeviceEntity) data.getSerializableExtra("index");
            if (deviceEntity != null) {
                // The picked device's IP becomes both ip and the stored address, so refreshStatus
                // then reports a match.
                ip = deviceEntity.getIp();
                entity.setDeviceNickName(deviceEntity.getNickName());
                entity.setDeviceHostName(FormatUtils.getDecodedHostName(deviceEntity));
                entity.setDeviceMacaddr(deviceEntity.getMac());
                entity.setDeviceIpaddr(deviceEntity.getIp());
                entity.setDeviceSystemType(deviceEntity.getSystemType());
                refreshStatus();
                showHostName();
                // Setting the field to its own text fires a text change, so the save gate is
                // recomputed; the combiner reads entity and ip, which are not stream inputs.
                CharSequence text = outStartPortEdit.getText();
                outStartPortEdit.setText(TextUtils.isEmpty(text) ? "" : text);
            }
        } else if (requestCode == 34 && data != null) {
            // -1 is the fallback when the chooser returns no index, and it leaves the rule
            // untouched.
            int pos = data.getIntExtra("index", -1);
            if (pos != -1) {
                entity.setProtocol(pos);
                showProtocol();
                CharSequence text = outStartPortEdit.getText();
                outStartPortEdit.setText(TextUtils.isEmpty(text) ? "" : text);
            }
        } else if (requestCode == 51 && data != null) {
            int pos = data.getIntExtra("index", -1);
            if (pos != -1) {
                paramType = pos;
                applyPresetParams();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // On a mismatch tap, the updating marker is shown and the status is redrawn through the
        // handler a second later. With an empty ip there is nothing to resend, so message 1 only
        // redraws. Otherwise the stored address is replaced by ip, the rule is resent as a set
        // carrying that address, and message 2 then redraws it as a match.
        if (v.getId() == R.id.activity_virtual_add_status_invalid) {
            invalidStatusLayout.setVisibility(View.GONE);
            updatingStatusLayout.setVisibility(View.VISIBLE);
            statusText.setText(getResources().getString(R.string.act_virtual_add_status3));
            statusText.setTextColor(Color.parseColor("#888888"));

            if (TextUtils.isEmpty(ip)) {
                activityHandler.sendEmptyMessageDelayed(1, 1000);
            } else {
                entity.setDeviceIpaddr(ip);
                activityHandler.sendEmptyMessageDelayed(2, 1000);
                sendSaveRequest(false, true);
            }
        } else if (v.getId() == R.id.activity_virtual_add_hostLy) {
            // The host picker receives the current MAC, address and host name under "mac", "index"
            // and "nickname"; the "nickname" key carries the host name.
            Intent intent = new Intent(this, VirtualServerSelectHostActivity.class);
            intent.putExtra("mac", entity.getDeviceMacaddr());
            intent.putExtra("index", entity.getDeviceIpaddr());
            intent.putExtra("nickname", entity.getDeviceHostName());
            startActivityForResult(intent, 17);
        } else if (v.getId() == R.id.activity_virtual_add_ruleLy) {
            Intent intent = new Intent(this, BaseChooseItemActivity.class);
            intent.putExtra("index", entity.getProtocol());
            // Type 256 selects the chooser's protocol list, and the current protocol is passed
            // under "index".
            intent.putExtra("type", 256);
            startActivityForResult(intent, 34);
        } else if (v.getId() == R.id.activity_virtual_add_paramLy) {
            Intent intent = new Intent(this, BaseChooseItemActivity.class);
            // Type 257 selects the preset list; no current value is passed.
            intent.putExtra("type", 257);
            startActivityForResult(intent, 51);
        } else if (v.getId() == R.id.activity_virtual_add_delete){
            showDeleteDialog();
        }
    }

    /**
     * Builds one rule as a single-element Data array and publishes it over MQTT. If any of the four
     * port fields does not hold an integer, nothing is sent. When update is true,
     * the rule is always sent to /SetVirServerList, even if isAdd is false for an existing rule.
     */
    private void sendSaveRequest(boolean isAdd, boolean update) {
        try {
            JSONObject root = new JSONObject();
            JSONArray array = new JSONArray();
            JSONObject object = new JSONObject();
            // A new rule gets its Index from the current time in whole seconds as a string, so
            // 5000 ms gives "5"; an existing rule keeps its own.
            if (isAdd) {
                object.put("Index", "" + System.currentTimeMillis() / 1000);
            } else {
                object.put("Index", entity.getIndex());
            }
            object.put("DeviceSystemType", entity.getDeviceSystemType());
            object.put("DeviceNickName", entity.getDeviceNickName());
            object.put("DeviceHostName", entity.getDeviceHostName());
            object.put("DeviceMacaddr", entity.getDeviceMacaddr());
            // update sends ip instead of the stored address; onClick sets both to the same value
            // before calling.
            if (update) {
                object.put("DeviceIpaddr", ip);
            } else {
                object.put("DeviceIpaddr", entity.getDeviceIpaddr());
            }
            object.put("Protocol", entity.getProtocol());
            // Parsing happens before any publish, so a non-integer field throws
            // NumberFormatException and startSubmitWait is skipped as well.
            object.put("ExternalStartPort", Integer.parseInt(outStartPortEdit.getText().toString()));
            object.put("ExternalEndPort", Integer.parseInt(outEndPortEdit.getText().toString()));
            object.put("InternalStartPort", Integer.parseInt(inStartPortEdit.getText().toString()));
            object.put("InternalEndPort", Integer.parseInt(inEndPortEdit.getText().toString()));
            array.put(object);
            // These envelope fields around the Data array are the same as in sendDeleteRequest.
            root.put("AppId", MeshStorage.getOrCreateUuid(this));
            root.put("Timeout", 0);
            root.put("ErrorCode", 0);
            root.put("Timestamp", System.currentTimeMillis() / 1000);
            root.put("Data", array);
            // The topic depends on isAdd alone. startSubmitWait is given the same topic string
            // that onSubmitSuccess compares against.
            if (isAdd) {
                startSubmitWait("/AddVirServerList");
                MqttManager.getInstance().publish("/AddVirServerList", root.toString().getBytes(), false);
            } else {
                startSubmitWait("/SetVirServerList");
                MqttManager.getInstance().publish("/SetVirServerList", root.toString().getBytes(), false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes by Index alone, inside the same envelope as a save; it is called only from the
     * dialog's confirm path, with the entity's Index.
     */
    private void sendDeleteRequest(String index) {
        try {
            JSONObject root = new JSONObject();
            JSONArray array = new JSONArray();
            JSONObject object = new JSONObject();
            object.put("Index",index);
            array.put(object);
            root.put("AppId", MeshStorage.getOrCreateUuid(this));
            root.put("Timeout", 0);
            root.put("ErrorCode", 0);
            root.put("Timestamp", System.currentTimeMillis() / 1000);
            root.put("Data", array);
            startSubmitWait("/DelVirServerList");
            MqttManager.getInstance().publish("/DelVirServerList", root.toString().getBytes(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a delete success closes the screen here; add and set results leave it open.
     */
    @Override
    protected void onSubmitSuccess(String pReceivedAddress) {
        super.onSubmitSuccess(pReceivedAddress);
        if ("/DelVirServerList".equals(pReceivedAddress)){
            finish();
        }
    }

    /**
     * The dialog is built once and reused. Its content, which names the host currently shown, and
     * its listener are refreshed on each show; cancel sends nothing.
     */
    private void showDeleteDialog (){
        if (deleteDialog == null){
            deleteDialog =new OperateTitleDialog(this);
            deleteDialog.setCancelText(getResources().getString(R.string.dazoo_cancel));
            deleteDialog.setEnsureText(getResources().getString(R.string.ensure));
            deleteDialog.setTitle(getResources().getString(R.string.act_virtual_del_title));
        }
        String contentString=String.format(getResources().getString(R.string.act_virtual_del_content),hostText.getText().toString());
        deleteDialog.setContent(contentString);
        deleteDialog.setOperateListener(new OperateTitleDialog.OnOperateTitleListener() {
            @Override
            public void onOperate(boolean isEnsure) {
                if (isEnsure){
                    sendDeleteRequest(entity.getIndex());
                }
            }
        });
        deleteDialog.show();
    }

    /**
     * Delivers the delayed status redraws posted from onClick. The activity is held through a
     * SoftReference, so messages are dropped once it has been collected; messages 1 and 2 both
     * just call refreshStatus.
     */
    static class ActivityHandler extends Handler {

        SoftReference<VirtualServerAddActivity> activityRef;

        ActivityHandler(VirtualServerAddActivity pActivity) {
            activityRef = new SoftReference<>(pActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            final VirtualServerAddActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (msg.what == 1) {
                activity.refreshStatus();
            } else if (msg.what == 2) {
                activity.refreshStatus();
            }
        }
    }

}
