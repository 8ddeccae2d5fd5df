/*
 * Lets the user edit one wireless entry passed in by the caller, then returns the edited entry as
 * the activity result. The caller supplies the entry to edit under "index", a reference entry
 * under "tag" and a title prefix under "nickname". onCreate binds the views, fills them from the
 * edited entry and then starts validation. Text changes in the SSID and password fields drive a
 * combined check that enables or disables Save. Saving compares the form with the reference entry
 * to set the configuration status, then sends the entry back under "index".
 */
package com.belvevex.network.activity.wifi;

import io.reactivex.Observable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jakewharton.rxbinding2.widget.RxTextView;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.activity.BaseChooseItemActivity;
import com.belvevex.network.entity.app.WirelessEntity;
import com.belvevex.network.util.NetValidator;
import com.belvevex.network.view.IOSSwitchButton;
import com.belvevex.network.view.LastInputEditText;
import com.belvevex.network.view.LoadingView;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

public class NodeVisitorActivity extends BaseActivity implements View.OnClickListener {
    LastInputEditText passEt;
    /**
     * Flipped by each tap on the password row. False shows passImgView and hides passImgOffView,
     * true does the reverse, and the same flag goes to setDazooEllipsize on the password field.
     */
    boolean passVisible;
    TextView       statusTv;
    IOSSwitchButton enableSwitch;
    View            passLayout;
    LastInputEditText ssidEt;
    TextView         encryptTv;
    ImageView        passImgView;
    ImageView        passImgOffView;
    /**
     * Encryption code as picked on this screen (0, 2 and 3 get labels in updateEncryptText). It is
     * kept apart from currentEntity and only written into it by saveConfig; validation and
     * getConfStatus read this copy.
     */
    private int encrypt;
    /**
     * Entry being edited. The restore action replaces it with the reference entry, and saveConfig
     * returns it to the caller.
     */
    private WirelessEntity             currentEntity;
    /**
     * Reference entry that getConfStatus and the restore action use to tell whether the form
     * differs.
     */
    private WirelessEntity             originalEntity;
    TextView          restoreTv;
    View            contentLayout;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_node_visitor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        // Fills the form before setupValidation, so the cursor moves to the end of the loaded
        // texts and the first combined emission sees them.
        onLoadingFinished();
        setupValidation();
    }

    private void initViews() {
        Bundle bundle = getIntent().getExtras();
        // The edited and reference entries come from the extras under "index" and "tag";
        // saveConfig sends the edited entry back under the same "index" key.
        currentEntity = (WirelessEntity) bundle.getSerializable("index");
        originalEntity = (WirelessEntity) bundle.getSerializable("tag");
        titleView = (TitleView) findViewById(R.id.titleView);
        String name = bundle.getString("nickname");
        titleView.setTitle(name + "-" + getResources().getString(R.string.app_tag1_s4));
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
                saveConfig();
            }
        });

        loadingView = (LoadingView) findViewById(R.id.loading);
        statusTv = (TextView) findViewById(R.id.activity_node_visitor_status);
        enableSwitch = (IOSSwitchButton) findViewById(R.id.activity_node_visitor_switch);
        contentLayout = findViewById(R.id.activity_node_visitor_Layout);
        ssidEt = (LastInputEditText) findViewById(R.id.activity_node_visitor_ssidEv);
        encryptTv = (TextView) findViewById(R.id.activity_node_visitor_wayTv);
        passLayout = findViewById(R.id.activity_node_visitor_passView);
        passEt = (LastInputEditText) findViewById(R.id.activity_node_visitor_passEv);
        passImgView = (ImageView) findViewById(R.id.activity_node_visitor_passImg);
        passImgOffView = (ImageView) findViewById(R.id.activity_node_visitor_passImg1);
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                contentLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                // Writing the current text back into the password field fires a text change. That
                // makes the combined check in setupValidation run again, so the Save state follows
                // the switch, which is not one of the observed streams.
                CharSequence charSequence = passEt.getText();
                passEt.setText(TextUtils.isEmpty(charSequence) ? "" : charSequence);
            }
        });
        findViewById(R.id.activity_node_visitor_wayLy).setOnClickListener(this);
        findViewById(R.id.activity_node_visitor_passLy).setOnClickListener(this);
        restoreTv = (TextView) findViewById(R.id.activity_node_visitor_restore);
        restoreTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Binds the reference entry as the current one and refills the form through
                // onLoadingFinished. That call also hides this link unless the reference entry's
                // status is 1.
                currentEntity = originalEntity;
                onLoadingFinished();
            }
        });
        // Shown only when the passed entry has configuration status 1.
        restoreTv.setVisibility(currentEntity.getConfStatus() == 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onLoadingFinished() {
        // Status 0 selects the act_node_wireless_status2 text and every other value the status1
        // text; disable 0 turns the switch on.
        statusTv.setText(currentEntity.getConfStatus() == 0 ? getResources().getString(R.string.act_node_wireless_status2) : getResources().getString(R.string.act_node_wireless_status1));
        enableSwitch.setChecked(currentEntity.getDisable() == 0);
        ssidEt.setText(currentEntity.getSsid());
        // The entry's encryption is copied into the local field first, because updateEncryptText
        // reads only the field.
        this.encrypt = currentEntity.getEncrypt();
        updateEncryptText();
        passEt.setText(currentEntity.getPassword());
        restoreTv.setVisibility(currentEntity.getConfStatus() == 1 ? View.VISIBLE : View.GONE);
    }

    private void setupValidation() {
        if (!TextUtils.isEmpty(ssidEt.getText())) {
            ssidEt.setSelection(ssidEt.getText().length());
        }
        if (!TextUtils.isEmpty(passEt.getText())) {
            passEt.setSelection(passEt.getText().length());
        }
        // combineLatest waits until both fields have emitted once. RxTextView emits the current
        // text on subscribe, so the check runs immediately with the loaded values and again on
        // every later edit of either field.
        Observable.combineLatest(RxTextView.textChanges(ssidEt), RxTextView.textChanges(passEt), new BiFunction() {

            @Override
            public Object apply(Object charSequence, Object charSequence2) {
                // With the switch off any input passes. With it on, an empty SSID fails, and for
                // any encryption other than 0 so does a password that NetValidator.isLongEnough
                // rejects.
                if (enableSwitch.isChecked()) {
                    if (TextUtils.isEmpty(ssidEt.getText())) {
                        return false;
                    }
                    if (encrypt != 0) {
                        if (!NetValidator.isLongEnough(passEt.getText().toString())) {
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
        // Runs after the initial synchronous emission, so Save starts disabled until a text edit
        // or a re-emitted password text runs the check again.
        titleView.setSaveEnable(false);
    }

    private void saveConfig() {
        // Status is computed before the entry is changed, since getConfStatus compares the form
        // widgets with the reference entry.
        currentEntity.setConfStatus(getConfStatus());
        currentEntity.setDisable(enableSwitch.isChecked() ? 0 : 1);
        // With the switch off only the status and disable flag are written, so SSID, encryption
        // and password keep their previous values. The password is written only when encryption is
        // above 0.
        if (enableSwitch.isChecked()) {
            currentEntity.setSsid(ssidEt.getText().toString());
            currentEntity.setEncrypt(encrypt);
            if (currentEntity.getEncrypt() > 0) {
                currentEntity.setPassword(passEt.getText().toString());
            }
        }
        Intent intent = new Intent();
        intent.putExtra("index", currentEntity);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Returns 0 when the form matches the reference entry and 1 otherwise. Example: reference
     * disable 0, SSID "Lab", encrypt 2, password "abcd1234". With the switch on and the same three
     * values the result is 0, while changing only the password gives 1. A switch state that
     * differs from the reference's disable flag gives 1 directly.
     */
    private int getConfStatus() {
        int disable = enableSwitch.isChecked() ? 0 : 1;
        if (disable == originalEntity.getDisable()) {
            if (disable == 1) {
                return 0; // 原来就是禁用,然后又禁用
            } else {
                // original:open ,update from open
                if (ssidEt.getText().toString().equals(originalEntity.getSsid()) && encrypt == originalEntity.getEncrypt()) {
                    if (encrypt > 0) {
                        // original:use password
                        if (passEt.getText().toString().equals(originalEntity.getPassword())) {
                            return 0;
                        }
                    } else {
                        return 0;
                    }
                }
            }
        }
        return 1;
    }

    /**
     * Codes other than 0, 2 and 3 leave the label unchanged. The password row shows for any code
     * above 0, and rewriting the password text re-runs validation now that encrypt has changed.
     */
    private void updateEncryptText() {
        if (encrypt == 0) {
            encryptTv.setText(getResources().getString(R.string.fra_app_wireless_choose0));
        } else if (encrypt == 2) {
            encryptTv.setText(getResources().getString(R.string.fra_app_wireless_choose2));
        } else if (encrypt == 3) {
            encryptTv.setText(getResources().getString(R.string.fra_app_wireless_choose3));
        }
        passLayout.setVisibility(encrypt > 0 ? View.VISIBLE : View.GONE);
        CharSequence charSequence = passEt.getText();
        passEt.setText(TextUtils.isEmpty(charSequence) ? "" : charSequence);
    }

    @Override
    public void onClick(View v) {
        // Opens the chooser with type 276 and the current code; its reply arrives in
        // onActivityResult under request code 17.
        if (v.getId() == R.id.activity_node_visitor_wayLy) {
            Intent intent = new Intent(this, BaseChooseItemActivity.class);
            intent.putExtra("type", 276);
            intent.putExtra("index", encrypt);
            startActivityForResult(intent, 17);
        } else if (v.getId() == R.id.activity_node_visitor_passLy) {
            passVisible = !passVisible;
            passImgView.setVisibility(passVisible ? View.GONE : View.VISIBLE);
            passImgOffView.setVisibility(passVisible ? View.VISIBLE : View.GONE);
            passEt.setDazooEllipsize(passVisible);
            passImgView.requestFocus();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 17) { // 连接方式
            if (data != null) {
                int checked = data.getIntExtra("index", -1);
                if (checked != -1) {
                    // A non-zero chooser index is shifted up by one: 1 becomes 2 and 2 becomes 3,
                    // while 0 stays 0. An index of -1, or a missing extra, leaves the choice
                    // unchanged.
                    encrypt = checked > 0 ? (checked + 1) : checked;
                    updateEncryptText();
                }
            }
        }
    }
}
