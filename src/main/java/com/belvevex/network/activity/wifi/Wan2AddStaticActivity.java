/*
 * Form for one WAN2 static route, working in two modes chosen by the Serializable extra "index".
 * Without an entry it collects destination, mask and gateway and returns them as a new
 * StaticEntity. With an entry it shows that route read-only, and its button returns a delete
 * result. Both results use RESULT_OK, and the caller tells them apart by request code.
 */
package com.belvevex.network.activity.wifi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.entity.wifi.StaticEntity;
import com.belvevex.network.util.NetValidator;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

/** 添加静态路由 */
@Deprecated
public class Wan2AddStaticActivity extends BaseActivity {
    // 数据
    EditText targetEdit;
    EditText subnetEdit;
    EditText gateEdit;
    TextView saveButton;
    // 外部参数
    StaticEntity entry;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_wan_setting_static_setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null selects add mode; a non-null StaticEntity selects view-and-delete mode.
        entry = (StaticEntity) getIntent().getSerializableExtra("index");
        // 初始化视图
        initViews();
    }

    // 加载控件
    private void initViews() {
        titleView = (TitleView) findViewById(R.id.titleView);
        // 标题
        titleView.setTitle(getResources().getString(R.string.static_net_setting));
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });
        // 目标IP
        targetEdit = (EditText) findViewById(R.id.activity_static_add_target);
        // 子网掩码
        subnetEdit = (EditText) findViewById(R.id.activity_static_add_sub);
        // 默认网关
        gateEdit = (EditText) findViewById(R.id.activity_static_add_gate);
        // 添加: 删除
        saveButton = (TextView) findViewById(R.id.activity_static_add_save);
        // The button's color and label follow the mode: add_static for a new route, delete_static
        // for an existing one.
        saveButton.setTextColor(entry == null ? getResources().getColor(R.color.bg_save) :
                getResources().getColor(R.color.bottom_delete_text_color));
        saveButton.setText(entry == null ? getResources().getString(R.string.add_static) :
                getResources().getString(R.string.delete_static));
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 添加 => 检测/返回
                if (entry == null) {
                    // Invalid input returns false with no message shown, so the page simply stays
                    // open.
                    if (checkInput()) {
                        StaticEntity entity = new StaticEntity();
                        entity.setDstNet(targetEdit.getText().toString());
                        entity.setGateway(gateEdit.getText().toString());
                        // Every route added here has its interface fixed to wan2.
                        entity.setInterface("wan2");
                        entity.setNetMask(subnetEdit.getText().toString());
                        Intent intent = new Intent();
                        intent.putExtra("index", entity);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                } else {
                    // 删除 => 返回
                    Intent intent = new Intent();
                    // The delete result carries no extra; the caller removes the row it remembered
                    // when it opened this page.
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        });
        // 参数
        if (entry != null) {
            targetEdit.setText(entry.getDstNet());
            subnetEdit.setText(entry.getNetMask());
            gateEdit.setText(entry.getGateway());
            // 禁止编辑
            targetEdit.setEnabled(false);
            subnetEdit.setEnabled(false);
            gateEdit.setEnabled(false);
        }
    }

    // 检测 => IP地址/子网掩码/默认网关
    private boolean checkInput() {
        // Empty checks run first, then format checks through NetValidator: destination and gateway
        // must be IP addresses, and the mask must be a netmask.
        if (TextUtils.isEmpty(targetEdit.getText())) {
            return false;
        }
        if (TextUtils.isEmpty(subnetEdit.getText())) {
            return false;
        }
        if (TextUtils.isEmpty(gateEdit.getText())) {
            return false;
        }
        if (!NetValidator.isIpAddress(targetEdit.getText().toString())) {
            return false;
        }
        if (!NetValidator.isNetmask(subnetEdit.getText().toString())) {
            return false;
        }
        if (!NetValidator.isIpAddress(gateEdit.getText().toString())) {
            return false;
        }
        return true;
    }
}
