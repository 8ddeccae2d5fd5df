/*
 * Shows a centred, non-cancellable dialog with one text line, so the caller must dismiss it when
 * submission ends.
 */
package com.belvevex.network.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.widget.TextView;

import com.taotronics.router.R;

/**
 * @Description : 提交弹窗
 */
public class SubmitDialog extends Dialog {

    private TextView textView;

    public SubmitDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_submit);
        textView = findViewById(R.id.dialog_submit_text);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        if (window != null)
            window.setGravity(Gravity.CENTER);
    }

    /**
     * A String argument selects this overload, which updates the body text view; null or empty
     * keeps the layout default.
     */
    public void setTitle(String title) {
        if (!TextUtils.isEmpty(title))
            textView.setText(title);
    }
}
