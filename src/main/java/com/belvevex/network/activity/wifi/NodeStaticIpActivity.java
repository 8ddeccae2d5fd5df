/*
 * Edits how one node gets its bridge address, either automatic (BrState 0) or static (BrState 1)
 * with IP, netmask, gateway and DNS fields. The entity arrives in the "tag" extra, and the mode
 * rows and inputs update it, while updateSaveState enables Save only when the fields pass the
 * NetValidator checks. With index 0, Save returns the entity to the caller without any network
 * traffic; otherwise it publishes /SetAdvancedBrIpInfo and waits. The wait ends either when Event
 * sees a Stub while an MQTT connection is up or when ActivityHandler's 45-second message fires;
 * both paths show the same success toast and finish.
 */
package com.belvevex.network.activity.wifi;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function4;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.entity.app.BridgeStaticIPEntity;
import com.belvevex.network.event.Stub;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.util.MeshStorage;
import com.belvevex.network.util.NetValidator;
import com.belvevex.network.util.ToastUtils;
import com.belvevex.network.view.LoadingView;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描    述: 路由器桥接静态ip设置
 */

public class NodeStaticIpActivity extends BaseActivity {

    private View autoImage;
    private View staticImage;
    private View staticLayout;
    private EditText ipEdit;
    private EditText maskEdit;
    private EditText gateEdit;
    private EditText dnsEdit;

    /**
     * From the "index" extra, default 0: 0 means a local edit with a fixed title, and any other
     * value means submitting to the node, with the "hour" extra as the title.
     */
    private int index;
    /**
     * True only between publishing the change and the end of the wait, so Stub events arriving
     * before a submit are ignored.
     */
    private boolean submitting = false;
    /**
     * Node list from the "minute" extra; submitBridgeIp uses it only to find entries whose NodeSn
     * matches bridgeEntity.
     */
    private ArrayList<BridgeStaticIPEntity> nodeList;
    private BridgeStaticIPEntity bridgeEntity;
    private ActivityHandler handler;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_lab_si_bridge;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new ActivityHandler(this);

        index = getIntent().getIntExtra("index", 0);
        nodeList = getIntent().getParcelableArrayListExtra("minute");
        bridgeEntity = getIntent().getParcelableExtra("tag");

        initViews();
        onLoadingFinished();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending 25- and 45-second messages so neither runs after the activity is gone;
        // a null token removes every callback and message.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void initViews() {

        titleView = (TitleView) findViewById(R.id.titleView);
        ((TextView) findViewById(R.id.activity_lab_si_bridge_sub))
                .setText(getResources().getString(R.string.act_guide_pos_hint1));
        ((TextView) findViewById(R.id.activity_wan_setting_sub))
                .setText(getResources().getString(R.string.activity_lab_si_bridge_sub));
        if (index == 0) {
            titleView.setTitle(getResources().getString(R.string.act_guide_pos_hint1));
        } else {
            String name = getIntent().getStringExtra("hour");
            titleView.setTitle(name);
        }

        ((TextView) findViewById(R.id.activity_lab_si_bridge_gateHint))
                .setText(getResources().getString(R.string.net_gate));
        ((TextView) findViewById(R.id.activity_lab_si_bridge_dnsHint))
                .setText(getResources().getString(R.string.dns_server));

        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });
        titleView.setSaveVisible(View.VISIBLE);
        titleView.setOnTextClickedListener(new TitleView.OnSaveClickListener() {
            @Override
            public void onSaveClicked() {
                if (index == 0) {
                    saveLocally();
                } else {
                    submitBridgeIp();
                }
            }
        });

        loadingView = (LoadingView) findViewById(R.id.loading);

        findViewById(R.id.activity_lab_si_bridge_autoLy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bridgeEntity.getBrState() != 0) {
                    bridgeEntity.setBrState(0);
                    autoImage.setVisibility(View.VISIBLE);
                    staticImage.setVisibility(View.GONE);
                    staticLayout.setVisibility(View.GONE);
                    // Re-setting ipEdit to its own text fires a textChanges emission, so the save
                    // check re-runs with the new BrState even though no field changed.
                    CharSequence str = ipEdit.getText();
                    ipEdit.setText(TextUtils.isEmpty(str) ? "" : str);
                }
            }
        });
        autoImage = findViewById(R.id.activity_lab_si_bridge_autoImg);
        findViewById(R.id.activity_lab_si_bridge_staticLy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bridgeEntity.getBrState() != 1) {
                    bridgeEntity.setBrState(1);
                    autoImage.setVisibility(View.GONE);
                    staticImage.setVisibility(View.VISIBLE);
                    staticLayout.setVisibility(View.VISIBLE);
                    // Same re-trigger as in the auto handler, now validating the static fields.
                    CharSequence str = ipEdit.getText();
                    ipEdit.setText(TextUtils.isEmpty(str) ? "" : str);
                }
            }
        });
        staticImage = findViewById(R.id.activity_lab_si_bridge_staticImg);
        staticLayout = findViewById(R.id.activity_lab_si_bridge_staticView);
        ipEdit = (EditText) findViewById(R.id.activity_lab_si_bridge_ipEv);
        maskEdit = (EditText) findViewById(R.id.activity_lab_si_bridge_subEv);
        gateEdit = (EditText) findViewById(R.id.activity_lab_si_bridge_gateEv);
        dnsEdit = (EditText) findViewById(R.id.activity_lab_si_bridge_firstEv);

        // A missing "tag" extra falls back to a new entity; this runs during onCreate, before any
        // click can reach the listeners above that read bridgeEntity.
        if (bridgeEntity == null) {
            bridgeEntity = new BridgeStaticIPEntity();
        }
        // Only states 0 and 1 show a tick, and the static fields are visible only in state 1.
        autoImage.setVisibility(bridgeEntity.getBrState() == 0 ?
                View.VISIBLE : View.GONE);
        staticImage.setVisibility(bridgeEntity.getBrState() == 1 ?
                View.VISIBLE : View.GONE);
        staticLayout.setVisibility(bridgeEntity.getBrState() == 1 ?
                View.VISIBLE : View.GONE);

        ipEdit.setText(bridgeEntity.getIpAddr());
        maskEdit.setText(bridgeEntity.getNetMask());
        gateEdit.setText(bridgeEntity.getGateway());
        dnsEdit.setText(bridgeEntity.getDns());

        updateSaveState();
    }

    /**
     * combineLatest waits until each of the four text streams has emitted; RxTextView.textChanges
     * emits the current text on subscribe, so the check first runs during this call.
     */
    private void updateSaveState() {
        // 四个输入框任一变化时重新校验, 自动获取模式下始终可保存
        Observable.combineLatest(com.jakewharton.rxbinding2.widget.RxTextView.textChanges(ipEdit), com.jakewharton.rxbinding2.widget.RxTextView.textChanges(maskEdit),
                com.jakewharton.rxbinding2.widget.RxTextView.textChanges(gateEdit), com.jakewharton.rxbinding2.widget.RxTextView.textChanges(dnsEdit),
                new Function4<CharSequence, CharSequence, CharSequence, CharSequence, Object>() {
                    @Override
                    public Object apply(CharSequence ipText, CharSequence maskText,
                                    CharSequence gateText, CharSequence dnsText) {
                        // The check reads bridgeEntity's current state and the EditTexts directly
                        // rather than the lambda arguments, which carry the same text.
                        int brState = bridgeEntity.getBrState();
                        boolean valid = false;
                        if (brState == 0) {
                            valid = true;
                        } else {
                            // In static mode, isUsableHost, isNetmask, isHostInNetwork for the
                            // gateway and isSelectableHost for the DNS must all pass; for example,
                            // if isNetmask rejects the mask, Save stays disabled even when the DNS
                            // check passes.
                            boolean hostValid = NetValidator.isUsableHost(ipEdit.getText().toString(),
                                    maskEdit.getText().toString());
                            if (!NetValidator.isNetmask(maskEdit.getText().toString())) {
                                hostValid = false;
                            }
                            if (!NetValidator.isHostInNetwork(ipEdit.getText().toString(),
                                    maskEdit.getText().toString(), gateEdit.getText().toString())) {
                                hostValid = false;
                            }
                            if (NetValidator.isSelectableHost(ipEdit.getText().toString(),
                                    maskEdit.getText().toString(), dnsEdit.getText().toString())) {
                                valid = hostValid;
                            }
                        }
                        return valid;
                    }
                }).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object aBoolean) {
                titleView.setSaveEnable((Boolean) aBoolean);
            }
        }).isDisposed();

        // Runs after the synchronous first emission and overrides it, so Save starts disabled
        // until a text change, such as the one the mode handlers trigger.
        titleView.setSaveEnable(false);
    }

    private void saveLocally() {
        // In auto mode the address fields are not copied, so the entity keeps whatever values it
        // arrived with.
        if (bridgeEntity.getBrState() != 0) {
            bridgeEntity.setIpAddr(ipEdit.getText().toString());
            bridgeEntity.setGateway(gateEdit.getText().toString());
            bridgeEntity.setNetMask(maskEdit.getText().toString());
            bridgeEntity.setDns(dnsEdit.getText().toString());
        }
        Intent intent = new Intent();
        // The edited entity goes back to the caller under the "index" key.
        intent.putExtra("index", bridgeEntity);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void submitBridgeIp() {
        try {
            titleView.setSaveEnable(false);

            JSONObject object = new JSONObject();
            JSONArray dataArray = new JSONArray();

            // Only entries whose NodeSn equals bridgeEntity's are sent, one object per match: no
            // match yields an empty Data array, and two matching entries yield two identical
            // objects.
            for (int i = 0; i < nodeList.size(); i++) {
                if (bridgeEntity.getNodeSn().equals(nodeList.get(i).getNodeSn())) {
                    JSONObject dataObject = new JSONObject();
                    dataObject.put("BrState", bridgeEntity.getBrState());
                    dataObject.put("NodeSn", bridgeEntity.getNodeSn());

                    // Auto mode sends only BrState and NodeSn; the address keys are left out.
                    if (bridgeEntity.getBrState() != 0) {
                        dataObject.put("IpAddr", ipEdit.getText().toString());
                        dataObject.put("NetMask", maskEdit.getText().toString());
                        dataObject.put("Gateway", gateEdit.getText().toString());
                        dataObject.put("Dns", dnsEdit.getText().toString());
                    }
                    dataArray.put(dataObject);
                }
            }

            object.put("AppId", MeshStorage.getOrCreateUuid(this));
            object.put("Timeout", 0);
            object.put("ErrorCode", 0);
            object.put("Timestamp", System.currentTimeMillis() / 1000);
            object.put("Data", dataArray);

            // submitting lets the Stub handler end the wait, and connectionDialogEnabled stays
            // false until that handler sets it back.
            submitting = true;
            connectionDialogEnabled = false;
            showLoadingWithTitle(getResources().getString(R.string.act_lan_setting_hint));
            MqttManager.getInstance().publish("/SetAdvancedBrIpInfo", object.toString().getBytes(), false);
            // 1: 25秒后检查连接是否恢复; 2: 45秒后直接结束
            handler.sendEmptyMessageDelayed(1, 25 * 1000);
            // Message 1 only posts a Stub, so an early finish still depends on Event seeing a live
            // connection; message 2 finishes no matter what.
            handler.sendEmptyMessageDelayed(2, 45 * 1000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(Stub event) {
        // Any Stub event counts, whether posted by message 1 or elsewhere; it ends the wait only
        // while a submit is pending and isAnyConnected reports a connection.
        if (submitting && MqttManager.getInstance().isAnyConnected()) {
            connectionDialogEnabled = true;
            submitting = false;
            // Cancels the 45-second fallback so its success toast is not shown as well.
            handler.removeMessages(2);

            ToastUtils.showToast(NodeStaticIpActivity.this, getResources().getString(R.string.submit_success));
            dismissLoading();
            finish();
        }
    }

    /**
     * The handler is static and holds the activity only through a SoftReference, so queued delayed
     * messages do not keep a strong reference to the activity.
     */
    static class ActivityHandler extends Handler {
        SoftReference<NodeStaticIpActivity> activityRef;

        ActivityHandler(NodeStaticIpActivity activity) {
            activityRef = new SoftReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final NodeStaticIpActivity activity = activityRef.get();
            // The reference can be cleared under memory pressure once nothing else holds the
            // activity, and the message is then dropped.
            if (activity == null) {
                return;
            }
            // what 1 hands the decision to Event by posting a Stub; what 2 ends the wait
            // unconditionally with the same success toast, without checking the connection.
            if (msg.what == 1) {
                EventBus.getDefault().post(new Stub());
            } else if (msg.what == 2) {
                ToastUtils.showToast(activity, activity.getResources().getString(R.string.submit_success));
                activity.dismissLoading();
                activity.finish();
            }
        }
    }
}
