/*
 * Edits one wireless network entry (its SSID, encryption type and password) and hands it back to
 * the calling screen. onCreate reads the entry under "index" and the list of names already in use
 * under "tag", binds the views, then runs loadData. loadData fills the fields, or builds a default
 * entry when none was passed, and then calls updateSaveState. updateSaveState keeps the title
 * bar's save button enabled only while the input passes validation. Picking an encryption type
 * opens BaseChooseItemActivity for request code 17, and its result updates the entry's encryption.
 * Saving copies the text back into the same entry object and finishes with RESULT_OK.
 */
package com.belvevex.network.activity.apps;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function3;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jakewharton.rxbinding2.widget.RxTextView;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.activity.BaseChooseItemActivity;
import com.belvevex.network.entity.app.WirelessEntity;
import com.belvevex.network.util.NetValidator;
import com.belvevex.network.view.LastInputEditText;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.util.ArrayList;

public class WirelessSettingActivity extends BaseActivity {
    private View passLayout;       // 密码输入框布局
    private LastInputEditText ssidEdit;            // Ssid输入栏
    private TextView encodeView;
    private LastInputEditText passEdit;            // 密码输入栏
    private View passHideIcon;          // 密码不可见图标
    private View passShowIcon;          // 密码可见图标
    private boolean passVisible = false;         // 密码是否可见
    
    private EditText vlanEdit;        // VlanId输入框
    
    /**
     * SSIDs already in use, from the "tag" extra; contains is called on it without a null check,
     * so the caller must supply it.
     */
    private ArrayList<String> tags;
    /**
     * The entry being edited; loadData replaces it with defaults when absent, and it is changed in
     * place and returned whole on save.
     */
    private WirelessEntity wirelessEntity;
    
    
    @Override
    protected int getLayoutId() {
        return R.layout.activity_wireless_setting;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wirelessEntity = (WirelessEntity) getIntent().getSerializableExtra("index");
        tags = getIntent().getStringArrayListExtra("tag");
        initViews();
        // Called directly here so the fields are filled as soon as the views are bound.
        onLoadingFinished();
    }
    
    // 初始化视图
    private void initViews() {
        titleView = findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.app_tag1_s1));
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            
            @Override
            public void onLeftClicked() {
                finish();
            }
        });
        titleView.setOnTextClickedListener(new TitleView.OnSaveClickListener() {
            
            @Override
            public void onSaveClicked() {
                saveSettings();
            }
        });
        loadingView = findViewById(R.id.loading);
        passLayout = findViewById(R.id.activity_wireless_passLy);
        ssidEdit = findViewById(R.id.activity_wireless_ssid);
        encodeView = findViewById(R.id.activity_wireless_encode);
        passEdit = findViewById(R.id.activity_wireless_pass);
        passHideIcon = findViewById(R.id.activity_wireless_passImg);
        passShowIcon = findViewById(R.id.activity_wireless_passImg1);
        
        findViewById(R.id.activity_wireless_wayLy).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The picker needs the current encryption value, so there is nothing to send
                // without an entry.
                if (wirelessEntity == null) {
                    return;
                }
                Intent intent = new Intent(WirelessSettingActivity.this, BaseChooseItemActivity.class);
                // The current raw encryption value is sent as the preselected item; request code
                // 17 is the one onActivityResult accepts.
                intent.putExtra("type", 258);
                intent.putExtra("index", wirelessEntity.getEncrypt());
                startActivityForResult(intent, 17);
            }
        });
        
        // 密码显示图标
        findViewById(R.id.activity_wireless_passImgLy).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Shows exactly one of the two icons and passes the new visibility flag to the
                // password field.
                passVisible = !passVisible;
                passHideIcon.setVisibility(passVisible ? View.GONE : View.VISIBLE);
                passShowIcon.setVisibility(passVisible ? View.VISIBLE : View.GONE);
                passEdit.setDazooEllipsize(passVisible); // 设置密码可见
                // Moves focus from the password field onto the hide icon.
                passHideIcon.requestFocus();
            }
        });
        
        // VlanId编辑框
        vlanEdit = findViewById(R.id.activity_wireless_vlan);
    }
    
    /**
     * 更新保存状态
     */
    private void updateSaveState() {
        // Puts the cursor at the end of any prefilled SSID or password before the validation
        // stream is attached.
        titleView.setSaveVisible(View.VISIBLE);
        if (!TextUtils.isEmpty(ssidEdit.getText())) {
            ssidEdit.setSelection(ssidEdit.getText().length()); // 编辑框游标自动转至末尾
        }
        if (!TextUtils.isEmpty(passEdit.getText())) {
            passEdit.setSelection(passEdit.getText().length()); // 编辑框游标自动转至末尾
        }
        
        // 根据编辑框状态，自动更新保存按钮
        Observable.combineLatest(RxTextView.textChanges(ssidEdit),  // 编辑框状态
                RxTextView.textChanges(passEdit),
                RxTextView.textChanges(vlanEdit),
                new Function3<CharSequence, CharSequence, CharSequence, Object>() {// 合并操作变换...
                    @Override
                    public Object apply(CharSequence ssid, CharSequence pass, CharSequence vlanId) {
                        // Rules for enabling save: the SSID must not be empty, and while
                        // encryption is not 0 the password must be non-empty and pass
                        // NetValidator.isLongEnough.
                        if (TextUtils.isEmpty(ssidEdit.getText())) {
                            return false;
                        }
                        if (wirelessEntity.getEncrypt() != 0) {
                            if (TextUtils.isEmpty(passEdit.getText())) {
                                return false;
                            }
                            if (!NetValidator.isLongEnough(passEdit.getText().toString())) {
                                return false;
                            }
                        }
                        // A name already in tags is rejected unless it is this entry's own SSID;
                        // e.g. tags ["a","b"] with current SSID "a" allows "a" but rejects "b".
                        if (tags.contains(ssidEdit.getText().toString()) && !ssidEdit.getText().toString().equals(wirelessEntity.getSsid())) {
                            return false;
                        }
                        return true;
                    }
                }).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {// 监听编辑框并控制按钮状态
                // apply returns only Boolean values, so this cast cannot fail.
                boolean isLegal = (boolean) o;
                titleView.setSaveEnable(isLegal);
            }
        }).isDisposed();
        // textChanges emits the current text on subscription, so combineLatest has already
        // computed once; this call overrides that result, and save stays disabled until a watched
        // field emits again.
        titleView.setSaveEnable(false); // 保存按钮不可选状态
    }
    
    @Override
    protected void onLoadingFinished() {
        loadData();
    }
    
    private void loadData() {
        
        // New entry defaults: encryption 3 (labelled with choose3, password shown), VLAN off and
        // id -1.
        if (wirelessEntity == null) {
            wirelessEntity = new WirelessEntity();
            wirelessEntity.setStaIsolate(0);
            wirelessEntity.setSsidIsolate(1);
            wirelessEntity.setEncrypt(3);
            wirelessEntity.setVlanEnable(0);
            wirelessEntity.setVlanid(-1);
            encodeView.setText(getResources().getString(R.string.fra_app_wireless_choose3));
            passLayout.setVisibility(View.VISIBLE);
            ssidEdit.setText("");
        } else {
            ssidEdit.setText(wirelessEntity.getSsid());
            // Only encryption values 0, 2 and 3 have labels; any other value leaves the label text
            // as it is.
            if (wirelessEntity.getEncrypt() == 0) {
                encodeView.setText(getResources().getString(R.string.fra_app_wireless_choose0));
            } else if (wirelessEntity.getEncrypt() == 2) {
                encodeView.setText(getResources().getString(R.string.fra_app_wireless_choose2));
            } else if (wirelessEntity.getEncrypt() == 3) {
                encodeView.setText(getResources().getString(R.string.fra_app_wireless_choose3));
            }
            // An empty stored password leaves the field blank instead of writing an empty string
            // into it.
            if (!TextUtils.isEmpty(wirelessEntity.getPassword())) {
                passEdit.setText(wirelessEntity.getPassword());
            }
            passLayout.setVisibility(wirelessEntity.getEncrypt() == 0 ? View.GONE : View.VISIBLE);
        }
        
        updateSaveState(); // 更新保存状态
    }
    
    // 保存设置
    private void saveSettings() {
        
        // Encryption and the VLAN fields are not taken from the views here; they already sit on
        // the entry.
        wirelessEntity.setSsid(ssidEdit.getText().toString());
        // With encryption 0 the password is not overwritten, so the entry keeps whatever password
        // it already had.
        if (wirelessEntity.getEncrypt() != 0) {
            wirelessEntity.setPassword(passEdit.getText().toString());
        }
        
        
        Intent intent = new Intent();
        intent.putExtra("index", wirelessEntity);
        setResult(RESULT_OK, intent);
        finish();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 选中类型
        if (resultCode == RESULT_OK && requestCode == 17 && data != null) {
            // -1 means the picker returned no index.
            int index = data.getIntExtra("index", -1);
            if (index == -1) {
                return;
            }
            
            // Converts the picker position to an encryption value: 0 stays 0, 1 becomes 2, 2
            // becomes 3, so each result matches one of the labels below.
            if (index > 0) {
                index = index + 1;
            }
            
            wirelessEntity.setEncrypt(index);
            if (wirelessEntity.getEncrypt() == 0) {
                encodeView.setText(getResources().getString(R.string.fra_app_wireless_choose0));
            } else if (wirelessEntity.getEncrypt() == 2) {
                encodeView.setText(getResources().getString(R.string.fra_app_wireless_choose2));
            } else if (wirelessEntity.getEncrypt() == 3) {
                encodeView.setText(getResources().getString(R.string.fra_app_wireless_choose3));
            }
            passLayout.setVisibility(wirelessEntity.getEncrypt() == 0 ? View.GONE : View.VISIBLE);

            
            // 重新设置密码文本，触发保存状态的重新校验
            CharSequence text = passEdit.getText();
            // Encryption is not one of the observed streams; writing the password text back fires
            // textChanges so the save check reruns under the new rule.
            passEdit.setText(TextUtils.isEmpty(text) ? "" : text);
        }
    }
}
