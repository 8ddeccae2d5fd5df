/*
 * Shows a confirmation dialog with a title, a message body and two buttons; cancel reports false
 * and ensure reports true to an optional listener after dismissing. The title, content and button
 * texts can each be set, and empty strings are ignored so the layout defaults remain. Back or an
 * outside tap cancels without calling the listener.
 */
package com.belvevex.network.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.taotronics.router.R;

/**
 * @Description : 操作选择弹窗
 */
public class OperateTitleDialog extends Dialog {

    private TextView titleText, contentText, cancelText, ensureText;
    private OnOperateTitleListener listener;

    public OperateTitleDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_operate_title);

        titleText = findViewById(R.id.dialog_operate_title);
        contentText = findViewById(R.id.dialog_operate_content);
        cancelText = findViewById(R.id.dialog_operate_cancel);
        ensureText = findViewById(R.id.dialog_operate_ensure);

        // Both buttons dismiss before the listener runs, so a callback that calls getContent still
        // reads the text.
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null)
                    listener.onOperate(false);
            }
        });
        ensureText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null)
                    listener.onOperate(true);
            }
        });

        setCancelable(true);
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        if (window != null)
            window.setBackgroundDrawable(new ColorDrawable(0x000000));
    }

    /**
     * Null or empty keeps the layout's default title.
     */
    public void setTitle(String title) {
        if (!TextUtils.isEmpty(title))
            titleText.setText(title);
    }

    /**
     * Null or empty leaves whatever content is already shown, so it cannot be used to clear the
     * text.
     */
    public void setContent(String content) {
        if (!TextUtils.isEmpty(content))
            contentText.setText(content);
    }

    /**
     * Returns the shown text, which may be the layout default if setContent was never given a
     * non-empty value.
     */
    public String getContent() {
        return contentText.getText().toString();
    }

    public void setCancelText(String cancel) {
        if (!TextUtils.isEmpty(cancel))
            cancelText.setText(cancel);
    }

    public void setEnsureText(String ensure) {
        if (!TextUtils.isEmpty(ensure))
            ensureText.setText(ensure);
    }

    /**
     * Takes a View visibility constant; View.GONE leaves only the cancel button.
     */
    public void setEnsureVisibility(int visibility) {
        ensureText.setVisibility(visibility);
    }

    /**
     * Takes Gravity flags, for example Gravity.CENTER.
     */
    public void setContentGravity(int gravity) {
        contentText.setGravity(gravity);
    }

    public void setOperateListener(OnOperateTitleListener listener) {
        this.listener = listener;
    }

    public interface OnOperateTitleListener {
        void onOperate(boolean ensure);
    }
}
