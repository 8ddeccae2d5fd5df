/*
 * Lets the user type a node serial number by hand. Once it passes
 * NetValidator.isValidSerialNumber, it opens GuidePosActivity at index 1 with the serial number as
 * the "tag" extra and closes itself. An RxBinding text-change stream switches the submit button
 * between grey for empty input and blue otherwise. The close control only hides the input panel.
 */
package com.belvevex.network.activity.drawer;

import io.reactivex.functions.Consumer;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.activity.guide.GuidePosActivity;
import com.belvevex.network.util.NetValidator;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

/**
 * 手动添加节点
 */
@Deprecated
public class AddNetByHandActivity extends BaseActivity
{
    // 按钮
    private TextView funcButton;
    private View inputLayout;
    private EditText snInput;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // 关闭链接提示框
        connectionDialogEnabled = false;

        initViews();
    }

    // 初始化控件
    private void initViews()
    {
        titleView = (TitleView) findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.input_sn_hand));
        titleView.setLeftClickedListener(new TitleView.LeftClickListener()
        {
            @Override
            public void onLeftClicked()
            {
                finish();
            }
        });

        inputLayout = findViewById(R.id.activity_add_net_hand_Ly);

        // 初始化文本框
        snInput = (EditText) findViewById(R.id.activity_add_net_hand_snEv);

        // 初始化按钮
        funcButton = (TextView) findViewById(R.id.activity_add_net_hand_func);
        funcButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 提交SN
                AddNetByHandActivity.this.submitSn();
            }
        });

        // 背景
        findViewById(R.id.activity_add_net_hand_Ly).setOnClickListener(new View.OnClickListener()
        {
            // An empty listener makes the panel take taps, so they do not reach the views behind
            // it.
            @Override
            public void onClick(View v)
            {
            }
        });

        // 关闭
        findViewById(R.id.activity_add_net_hand_close).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Closing hides the input panel but keeps the activity open; the title's back
                // arrow is what finishes it.
                inputLayout.setVisibility(View.GONE);
            }
        });

        // 监听SNInput输入
        com.jakewharton.rxbinding2.widget.RxTextView.textChanges(snInput).subscribe(new Consumer()
        {
            @Override
            public void accept(Object value)
            {
                // textChanges emits the current text as soon as it is subscribed, so the button
                // starts in the colour that matches the field.
                updateButtonStyle((CharSequence) value);
            }

            public void updateButtonStyle(CharSequence charSequence)
            {
                if (TextUtils.isEmpty(charSequence))
                {
                    funcButton.setTextColor(Color.parseColor("#A4A9AC"));
                    funcButton.setBackgroundColor(Color.parseColor("#E9EDF0"));
                } else
                {
                    funcButton.setTextColor(Color.parseColor("#FFFFFF"));
                    funcButton.setBackgroundColor(Color.parseColor("#FF1988E7"));
                }
            }
        }).isDisposed();
    }

    /**
     * Empty or invalid input returns with no message; only a valid serial number navigates.
     */
    private void submitSn()
    {
        // 判断内容
        if (TextUtils.isEmpty(snInput.getText()))
        {
            return;
        }

        // 验证合法性
        if (!NetValidator.isValidSerialNumber(snInput.getText().toString()))
        {
            return;
        }

        // 跳转到摆放位置页面
        Intent intent = new Intent(AddNetByHandActivity.this, GuidePosActivity.class);
        // GuidePosActivity gets index 1 and the typed text under "tag"; this screen then finishes,
        // so back does not return to it.
        intent.putExtra("index", 1);
        intent.putExtra("tag", snInput.getText().toString());
        startActivity(intent);
        finish();
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_add_net_hand;
    }
}
