/*
 * Lets the user edit one wireless entry, including SSID and client isolation switches and, in
 * relay mode, a VLAN setting, then returns the edited entry as the activity result. The caller
 * passes the edited entry under "index", a reference copy under "tag", a string list under "hour"
 * and a title prefix under "nickname". onCreate binds the views and calls onLoadingFinished, which
 * fills the form and subscribes the Save check to the SSID, password and VLAN id fields. Saving
 * derives a configuration status by comparing widgets with the reference entry, writes the form
 * into the entry and finishes.
 */
package com.belvevex.network.activity.wifi;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.jakewharton.rxbinding2.widget.RxTextView;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.activity.BaseChooseItemActivity;
import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.entity.app.WirelessEntity;
import com.belvevex.network.util.NetValidator;
import com.belvevex.network.view.IOSSwitchButton;
import com.belvevex.network.view.LastInputEditText;
import com.belvevex.network.view.LoadingView;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.util.ArrayList;

public class NodeWirelessActivity extends BaseActivity {
    private TextView               encryptTv;
    private View                      passImgView;
    private View                      passImgOffView;
    /**
     * Flipped by each tap on the password icon row. It chooses which of the two icon views shows
     * and is passed to setDazooEllipsize on the password field.
     */
    private boolean passVisible;
    private TextView               statusTv;
    private View                       vlanIdLayout;
    private EditText                   vlanIdEt;
    private View                       passLayout;
    private LastInputEditText        ssidEt;
    private LastInputEditText                  passEt;
    private IOSSwitchButton enableSwitch;
    private IOSSwitchButton        vlanSwitch;
    /**
     * Strings from the "hour" extra. Validation refuses any of them as the SSID unless it equals
     * the entry's own current SSID.
     */
    private ArrayList<String>      hourList;
    /**
     * Entry edited in place. The encryption chooser writes its code into it at once,
     * restoreOriginal copies reference values into it, and saveConfig writes the remaining fields
     * before returning it.
     */
    private WirelessEntity          currentEntity;
    private View                       vlanLayout;
    private TextView              restoreTv;
    /**
     * Reference entry read by getConfStatus and restoreOriginal; its fields are never written
     * here.
     */
    private WirelessEntity          originalEntity;
    private IOSSwitchButton   ssidSplitSwitch;
    private IOSSwitchButton clientSplitSwitch;
    private View                       contentLayout;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_node_wireless;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        onLoadingFinished();
    }

    private void initViews() {
        Bundle bundle = getIntent().getExtras();
        currentEntity = (WirelessEntity) bundle.getSerializable("index");
        originalEntity = (WirelessEntity) bundle.getSerializable("tag");
        hourList = bundle.getStringArrayList("hour");
        titleView = (TitleView) findViewById(R.id.titleView);
        String name = bundle.getString("nickname");
        titleView.setTitle(name + "-" + getResources().getString(R.string.app_tag1_s1));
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
        titleView.setSaveVisible(View.VISIBLE);

        loadingView = (LoadingView) findViewById(R.id.loading);
        statusTv = (TextView) findViewById(R.id.activity_node_wireless_status);
        enableSwitch = (IOSSwitchButton) findViewById(R.id.activity_node_wireless_enableSwitch);

        // Like the other switch listeners here, this rewrites the password text to re-run
        // validation, because switch states are read inside the check but are not observed
        // streams.
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                contentLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                CharSequence charSequence = passEt.getText();
                passEt.setText(TextUtils.isEmpty(charSequence) ? "" : charSequence);
            }
        });
        contentLayout = findViewById(R.id.activity_node_wireless_ly);
        passLayout = findViewById(R.id.activity_node_wireless_passLy);
        ssidEt = (LastInputEditText) findViewById(R.id.activity_node_wireless_ssid);
        encryptTv = (TextView) findViewById(R.id.activity_node_wireless_encode);
        passEt = (LastInputEditText) findViewById(R.id.activity_node_wireless_pass);
        passImgView = findViewById(R.id.activity_node_wireless_passImg);
        passImgOffView = findViewById(R.id.activity_node_wireless_passImg1);
        findViewById(R.id.activity_node_wireless_encodeLy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns when no entry was passed. Otherwise the chooser gets type 258 and the
                // entry's current encryption code, and replies to request code 17.
                if (currentEntity == null) {
                    return;
                }
                Intent intent = new Intent(NodeWirelessActivity.this, BaseChooseItemActivity.class);
                intent.putExtra("type", 258);
                intent.putExtra("index", currentEntity.getEncrypt());
                startActivityForResult(intent, 17);
            }
        });
        findViewById(R.id.activity_node_wireless_passImgLy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passVisible = !passVisible;
                passImgView.setVisibility(passVisible ? View.GONE : View.VISIBLE);
                passImgOffView.setVisibility(passVisible ? View.VISIBLE : View.GONE);
                passEt.setDazooEllipsize(passVisible);
                passImgView.requestFocus();
            }
        });
        vlanIdEt = (EditText) findViewById(R.id.activity_node_wireless_vlan);
        ssidSplitSwitch = (IOSSwitchButton) findViewById(R.id.activity_node_wireless_ssidSplitSwitch);
        ssidSplitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CharSequence charSequence = passEt.getText();
                passEt.setText(TextUtils.isEmpty(charSequence) ? "" : charSequence);
            }
        });
        clientSplitSwitch = (IOSSwitchButton) findViewById(R.id.activity_node_wireless_clientSplitSwitch);
        clientSplitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CharSequence charSequence = passEt.getText();
                passEt.setText(TextUtils.isEmpty(charSequence) ? "" : charSequence);
            }
        });
        vlanSwitch = (IOSSwitchButton) findViewById(R.id.activity_node_wireless_vlanSwitch);
        vlanLayout = findViewById(R.id.activity_node_wireless_vlanLy);
        vlanIdLayout = findViewById(R.id.activity_node_wireless_vlanidLy);
        vlanSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                vlanIdLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                CharSequence charSequence = passEt.getText();
                passEt.setText(TextUtils.isEmpty(charSequence) ? "" : charSequence);
            }

        });
        restoreTv = (TextView) findViewById(R.id.activity_node_wireless_restore);
        restoreTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restoreOriginal();
            }
        });

        // The restore link shows only for configuration status 1, and the VLAN section only when
        // MeshApplication reports relay mode.
        restoreTv.setVisibility(currentEntity.getConfStatus() == 1 ? View.VISIBLE : View.GONE);
        vlanLayout.setVisibility(MeshApplication.isRelayMode() ? View.VISIBLE : View.GONE);
    }

    private void restoreOriginal() {
        // The original values are copied into the edited entity, and the form is refilled from it.
        currentEntity.setConfStatus(originalEntity.getConfStatus());
        currentEntity.setDisable(originalEntity.getDisable());
        currentEntity.setSsid(originalEntity.getSsid());
        currentEntity.setEncrypt(originalEntity.getEncrypt());
        currentEntity.setPassword(originalEntity.getPassword());
        currentEntity.setSsidIsolate(originalEntity.getSsidIsolate());
        currentEntity.setStaIsolate(originalEntity.getStaIsolate());
        currentEntity.setVlanEnable(originalEntity.getVlanEnable());
        currentEntity.setVlanid(originalEntity.getVlanid());
        // Only bindEntity is called, not onLoadingFinished, so the existing validation
        // subscription is reused; the text changes made while rebinding re-run it.
        bindEntity();
        restoreTv.setVisibility(View.GONE);
    }

    private void setupValidation() {
        if (!TextUtils.isEmpty(ssidEt.getText())) {
            ssidEt.setSelection(ssidEt.getText().length());
        }
        if (!TextUtils.isEmpty(passEt.getText())) {
            passEt.setSelection(passEt.getText().length());
        }
        // combineLatest needs a first value from each of the three fields, which RxTextView
        // supplies on subscribe. The check therefore runs immediately and again on any edit of any
        // of them.
        Observable.combineLatest(RxTextView.textChanges(ssidEt), RxTextView.textChanges(passEt), RxTextView.textChanges(vlanIdEt), new Function3() {
            @Override
            public Object apply(Object charSequence, Object charSequence2, Object charSequence3) {
                // The checks apply only with the switch on. The SSID must be non-empty. For
                // non-zero encryption the password must be non-empty and accepted by
                // NetValidator.isLongEnough. With VLAN on, the id must be accepted by
                // NetValidator.isVlanId.
                if (enableSwitch.isChecked()) {
                    if (TextUtils.isEmpty(ssidEt.getText())) {
                        return false;
                    }
                    if (currentEntity.getEncrypt() != 0) {
                        if (TextUtils.isEmpty(passEt.getText())) {
                            return false;
                        }
                        if (!NetValidator.isLongEnough(passEt.getText().toString())) {
                            return false;
                        }
                    }
                    if (vlanSwitch.isChecked()) {
                        if (!NetValidator.isVlanId(vlanIdEt.getText().toString())) {
                            return false;
                        }
                    }
                    // An SSID found in hourList fails unless it equals the entry's current SSID.
                    // Example: with list ["Home", "Office"] and entry SSID "Office", typing
                    // "Office" passes and typing "Home" fails.
                    if (hourList.contains(ssidEt.getText().toString())) {
                        if (!ssidEt.getText().toString().equals(currentEntity.getSsid())) {
                            return false;
                        }
                    }
                }

                return true;
            }
        }).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object n) {
                titleView.setSaveEnable((boolean) n);
            }
        }).isDisposed();
        // Set after the initial emission, so Save stays disabled until the first later change.
        titleView.setSaveEnable(false);
    }

    @Override
    protected void onLoadingFinished() {
        // bindEntity must come before setupValidation, so the cursor moves to the end of the
        // loaded texts and the first emission reflects them.
        bindEntity();
        setupValidation();
    }

    /**
     * 绑定实体
     */
    private void bindEntity() {
        // Configuration status 0 shows the status2 text and any other value status1.
        statusTv.setText(currentEntity.getConfStatus() == 0 ? getResources().getString(R.string.act_node_wireless_status2) : getResources().getString(R.string.act_node_wireless_status1));
        enableSwitch.setChecked(currentEntity.getDisable() == 0);
        ssidEt.setText(currentEntity.getSsid());
        if (currentEntity.getEncrypt() == 0) {
            encryptTv.setText(getResources().getString(R.string.fra_app_wireless_choose0));
        } else if (currentEntity.getEncrypt() == 2) {
            encryptTv.setText(getResources().getString(R.string.fra_app_wireless_choose2));
        } else if (currentEntity.getEncrypt() == 3) {
            encryptTv.setText(getResources().getString(R.string.fra_app_wireless_choose3));
        }

        // An empty stored password leaves whatever the field already holds; after restoreOriginal
        // with an empty reference password, typed text stays.
        if (!TextUtils.isEmpty(currentEntity.getPassword())) {
            passEt.setText(currentEntity.getPassword());
        }
        passLayout.setVisibility(currentEntity.getEncrypt() != 0 ? View.VISIBLE : View.GONE);

        // Only ids 4 through 4094 are written into the field; -1 or any other value leaves the
        // field as it was.
        if (currentEntity.getVlanid() > 3 && currentEntity.getVlanid() < 4095) {
            vlanIdEt.setText(currentEntity.getVlanid() + "");
        }

        ssidSplitSwitch.setChecked(currentEntity.getSsidIsolate() == 1);
        clientSplitSwitch.setChecked(currentEntity.getStaIsolate() == 1);

        // Setting this switch fires its listener, which shows or hides the VLAN id row.
        vlanSwitch.setChecked(currentEntity.getVlanEnable() == 1);
    }

    private void saveConfig() {
        // Status is computed first, while the widgets are still compared against the reference
        // entry. The encryption code is already in currentEntity from the chooser.
        currentEntity.setConfStatus(getConfStatus());
        currentEntity.setDisable(enableSwitch.isChecked() ? 0 : 1);
        // With the switch off only the status and disable flag change. The password is stored only
        // for non-zero encryption.
        if (enableSwitch.isChecked()) {
            currentEntity.setSsid(ssidEt.getText().toString());
            if (currentEntity.getEncrypt() != 0) {
                currentEntity.setPassword(passEt.getText().toString());
            }
            currentEntity.setSsidIsolate(ssidSplitSwitch.isChecked() ? 1 : 0);
            currentEntity.setStaIsolate(clientSplitSwitch.isChecked() ? 1 : 0);
            // VLAN fields are written only in relay mode. An empty id field is stored as -1;
            // otherwise the text is parsed as an integer.
            if (MeshApplication.isRelayMode()) {
                currentEntity.setVlanEnable(vlanSwitch.isChecked() ? 1 : 0);
                if (TextUtils.isEmpty(vlanIdEt.getText())) {
                    currentEntity.setVlanid(-1);
                } else {
                    currentEntity.setVlanid(Integer.parseInt(vlanIdEt.getText().toString()));
                }
            }
        }
        Intent intent = new Intent();
        intent.putExtra("index", currentEntity);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Returns 0 when every compared widget matches the reference entry and 1 otherwise. For an
     * enabled reference it compares, in order: SSID and encryption code, the password when
     * encryption is above 0, both isolation switches, the VLAN switch and, with VLAN on, the VLAN
     * id. Example: reference enabled, encrypt 0, both isolation flags 0, VLAN 0; changing only the
     * client isolation switch gives 1.
     */
    private int getConfStatus() {
        int disable = enableSwitch.isChecked() ? 0 : 1;
        if (disable == originalEntity.getDisable()) {
            if (disable == 1) {
                return 0; // 原来就是禁用,然后又禁用
            } else {
                // original:open ,update from open
                if (ssidEt.getText().toString().equals(originalEntity.getSsid()) && currentEntity.getEncrypt() == originalEntity.getEncrypt()) {
                    if (currentEntity.getEncrypt() > 0) {
                        // original:use password
                        if (passEt.getText().toString().equals(originalEntity.getPassword())) {
                            // 分频
                            int ssidFenPin = ssidSplitSwitch.isChecked() ? 1 : 0;
                            int clientFenPin = clientSplitSwitch.isChecked() ? 1 : 0;
                            if (ssidFenPin == originalEntity.getSsidIsolate() && clientFenPin == originalEntity.getStaIsolate()) {
                                // vlan
                                int vlan = vlanSwitch.isChecked() ? 1 : 0;
                                if (vlan == originalEntity.getVlanEnable()) {
                                    if (vlan > 0) {
                                        // The id text is parsed and compared as a number, so
                                        // "0010" equals a stored id of 10.
                                        if (Integer.parseInt(vlanIdEt.getText().toString()) == originalEntity.getVlanid()) {
                                            return 0;
                                        }
                                    } else {
                                        return 0;
                                    }
                                }
                            }

                        }
                    } else {
                        // no password,only care about ssid not care password
                        // 分频
                        int ssidFenPin = ssidSplitSwitch.isChecked() ? 1 : 0;
                        int clientFenPin = clientSplitSwitch.isChecked() ? 1 : 0;
                        if (ssidFenPin == originalEntity.getSsidIsolate() && clientFenPin == originalEntity.getStaIsolate()) {
                            // vlan
                            int vlan = vlanSwitch.isChecked() ? 1 : 0;
                            if (vlan == originalEntity.getVlanEnable()) {
                                if (vlan > 0) {
                                    if (Integer.parseInt(vlanIdEt.getText().toString()) == originalEntity.getVlanid()) {
                                        return 0;
                                    }
                                } else {
                                    return 0;
                                }
                            }
                        }
                    }
                }
            }
        }
        return 1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request 17 is used; an index of -1 means nothing was chosen and
        // returns.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 17) { // 连接方式
                if (data != null) {
                    int checked = data.getIntExtra("index", -1);
                    if (checked == -1) {
                        return;
                    }
                    // Shifted as on the visitor screen: chooser index 1 becomes code 2, 2 becomes
                    // 3, and 0 stays 0. The code goes straight into currentEntity, then the label
                    // and password row are refreshed and the password text is rewritten to re-run
                    // validation.
                    checked = checked > 0 ? (checked + 1) : checked;
                    currentEntity.setEncrypt(checked);
                    if (currentEntity.getEncrypt() == 0) {
                        encryptTv.setText(getResources().getString(R.string.fra_app_wireless_choose0));
                    } else if (currentEntity.getEncrypt() == 2) {
                        encryptTv.setText(getResources().getString(R.string.fra_app_wireless_choose2));
                    } else if (currentEntity.getEncrypt() == 3) {
                        encryptTv.setText(getResources().getString(R.string.fra_app_wireless_choose3));
                    }
                    passLayout.setVisibility(currentEntity.getEncrypt() != 0 ? View.VISIBLE : View.GONE);
                    CharSequence charSequence = passEt.getText();
                    passEt.setText(TextUtils.isEmpty(charSequence) ? "" : charSequence);
                }
            }
        }
    }
}
