/*
 * Edits one bridge node's IP mode and static settings and returns the result to the caller, with
 * no network call of its own. The entity arrives in the launching intent; BrState 0 shows the
 * automatic choice and hides the static fields, while 1 shows the fields for address, mask,
 * gateway and DNS. updateSaveState validates those fields as they change, and saveBridgeInfo
 * copies them into the entity and returns it with RESULT_OK under "index".
 */
package com.belvevex.network.activity.apps;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function4;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.entity.app.BridgeStaticIPEntity;
import com.belvevex.network.util.NetValidator;
import com.belvevex.network.view.LoadingView;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

public class BridgeStaticIPActivity1 extends BaseActivity {

    /**
     * The node being edited; the two option rows change its BrState directly, and the save check
     * and saveBridgeInfo both read the mode from it.
     */
    private BridgeStaticIPEntity entity;

    private View autoImg, staticImg, staticView;

    private EditText ipEdit, subnetEdit, gatewayEdit, dnsEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before initViews because the subtitle and every field are filled from it.
        entity = getIntent().getParcelableExtra("index");
        initViews();
        onLoadingFinished();
    }

    private void initViews() {
        titleView = (TitleView) findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.activity_lab_si_bridge_title));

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
                saveBridgeInfo();
            }
        });

        TextView textView = (TextView) findViewById(R.id.activity_lab_si_bridge_sub);
        String nodeName = entity.getNickName();
        if (TextUtils.isEmpty(nodeName)) {
            nodeName = entity.getNodeSn();
        }
        textView.setText(nodeName + getResources().getString(R.string.activity_lab_si_bridge_sub));

        loadingView = (LoadingView) findViewById(R.id.loading);

        // These click handlers use autoImg, staticImg and staticView, which are looked up a few
        // lines below; clicks can only arrive after initViews has assigned them.
        findViewById(R.id.activity_lab_si_bridge_autoLy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int brState = entity.getBrState();
                if (brState != 0) {
                    entity.setBrState(0);
                    autoImg.setVisibility(View.VISIBLE);
                    staticImg.setVisibility(View.GONE);
                    staticView.setVisibility(View.GONE);
                    CharSequence text = ipEdit.getText();
                    // Writing ipEdit's own text back fires a text change, so the save check in
                    // updateSaveState re-runs with the new BrState, which is not itself one of the
                    // observed sources.
                    ipEdit.setText(TextUtils.isEmpty(text) ? "" : text);
                }
            }
        });
        autoImg = findViewById(R.id.activity_lab_si_bridge_autoImg);

        findViewById(R.id.activity_lab_si_bridge_staticLy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int brState = entity.getBrState();
                if (brState != 1) {
                    entity.setBrState(1);
                    autoImg.setVisibility(View.GONE);
                    staticImg.setVisibility(View.VISIBLE);
                    staticView.setVisibility(View.VISIBLE);
                    CharSequence text = ipEdit.getText();
                    // Same re-check trigger as the automatic row, now with BrState 1.
                    ipEdit.setText(TextUtils.isEmpty(text) ? "" : text);
                }
            }
        });
        staticImg = findViewById(R.id.activity_lab_si_bridge_staticImg);
        staticView = findViewById(R.id.activity_lab_si_bridge_staticView);

        ipEdit = (EditText) findViewById(R.id.activity_lab_si_bridge_ipEv);
        subnetEdit = (EditText) findViewById(R.id.activity_lab_si_bridge_subEv);
        gatewayEdit = (EditText) findViewById(R.id.activity_lab_si_bridge_gateEv);
        dnsEdit = (EditText) findViewById(R.id.activity_lab_si_bridge_firstEv);
        // A BrState other than 0 or 1 leaves both check images and the static fields hidden.
        int bstate = entity.getBrState();
        autoImg.setVisibility(bstate == 0 ? View.VISIBLE : View.GONE);
        staticImg.setVisibility(bstate == 1 ? View.VISIBLE : View.GONE);
        staticView.setVisibility(bstate == 1 ? View.VISIBLE : View.GONE);
        ipEdit.setText(entity.getIpAddr());
        subnetEdit.setText(entity.getNetMask());
        gatewayEdit.setText(entity.getGateway());
        dnsEdit.setText(entity.getDns());

        // Called last so all four fields already hold the entity's values when the text-change
        // streams subscribe.
        updateSaveState();
    }

    private void updateSaveState() {
        Observable.combineLatest(
                com.jakewharton.rxbinding2.widget.RxTextView.textChanges(ipEdit),
                com.jakewharton.rxbinding2.widget.RxTextView.textChanges(subnetEdit),
                com.jakewharton.rxbinding2.widget.RxTextView.textChanges(gatewayEdit),
                com.jakewharton.rxbinding2.widget.RxTextView.textChanges(dnsEdit),
                new Function4<CharSequence, CharSequence, CharSequence, CharSequence, Object>() {
                    @Override
                    public Object apply(CharSequence ip, CharSequence subnet, CharSequence gateway, CharSequence dns) {
                        int brState = entity.getBrState();
                        boolean value = false;
                        // In automatic mode the fields are ignored and save is allowed; any other
                        // BrState runs the static checks.
                        if (brState == 0) {
                            value = true;
                        } else {
                            // A static setup is valid only when address, mask, gateway and DNS all check out
                            boolean b1 = NetValidator.isUsableHost(ipEdit.getText().toString(), subnetEdit.getText().toString());
                            // Each check folds in the one before, so b4 is true only when all four
                            // pass; the mask field feeds every check and the address feeds three
                            // of them.
                            boolean b2 = NetValidator.isNetmask(subnetEdit.getText().toString()) && b1;
                            boolean b3 = NetValidator.isHostInNetwork(ipEdit.getText().toString(), subnetEdit.getText().toString(), gatewayEdit.getText().toString()) && b2;
                            boolean b4 = NetValidator.isSelectableHost(ipEdit.getText().toString(), subnetEdit.getText().toString(), dnsEdit.getText().toString()) && b3;
                            value = b4;
                        }
                        return value;
                    }
                })
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object value) {
                        boolean b = (boolean) value;
                        titleView.setSaveEnable(b);
                    }
                }).isDisposed();

        // textChanges emits the current texts on subscribe, so the check fires at once; this later
        // call keeps save disabled until a field is edited or the mode is changed.
        titleView.setSaveEnable(false);
    }

    private void saveBridgeInfo() {
        int brState = entity.getBrState();
        // In automatic mode the typed text is not copied, so the entity goes back with the
        // addresses it arrived with.
        if (brState != 0) {
            entity.setIpAddr(ipEdit.getText().toString());
            entity.setGateway(gatewayEdit.getText().toString());
            entity.setNetMask(subnetEdit.getText().toString());
            entity.setDns(dnsEdit.getText().toString());
        }
        Intent intent = new Intent();
        // Returned under the same "index" key the list screen reads; that screen accepts it only
        // if the NodeSn still matches the row that was opened.
        intent.putExtra("index", entity);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_lab_si_bridge;
    }
}
