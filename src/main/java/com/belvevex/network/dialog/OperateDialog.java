/*
 * Shows a two-button confirmation dialog with a title; either button dismisses it and then reports
 * the choice to an optional listener as false for cancel or true for ensure. Setters change the
 * title and button texts, and the ensure button's visibility and colour. Back or an outside tap
 * cancels without calling the listener.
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
public class OperateDialog extends Dialog {

    private TextView titleText, cancelText, ensureText;
    private OnOperateListener listener;

    public OperateDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_operate);

        titleText = findViewById(R.id.dialog_operate_title);
        cancelText = findViewById(R.id.dialog_operate_cancel);
        ensureText = findViewById(R.id.dialog_operate_ensure);

        // Dismisses first, then calls the listener, so the callback can safely show another
        // dialog.
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null)
                    listener.onOperateClicked(false);
            }
        });
        ensureText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null)
                    listener.onOperateClicked(true);
            }
        });

        setCancelable(true);
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        if (window != null)
            window.setBackgroundDrawable(new ColorDrawable(0x000000));
    }

    /**
     * This String overload writes into the layout's title view; null or empty keeps the layout's
     * default text.
     */
    public void setTitle(String title) {
        if (!TextUtils.isEmpty(title))
            titleText.setText(title);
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
     * Expects a View visibility constant such as View.GONE, which leaves only the cancel button.
     */
    public void setEnsureVisibility(int visibility) {
        ensureText.setVisibility(visibility);
    }

    /**
     * Takes a colour int, not a resource id.
     */
    public void setEnsureTextColor(int color) {
        ensureText.setTextColor(color);
    }

    /**
     * Replaces any earlier listener; null means button clicks only dismiss.
     */
    public void setOperateListener(OnOperateListener listener) {
        this.listener = listener;
    }

    public interface OnOperateListener {
        void onOperateClicked(boolean ensure);
    }
}
