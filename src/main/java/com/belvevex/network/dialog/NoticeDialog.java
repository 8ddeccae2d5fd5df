package com.belvevex.network.dialog;

import android.app.Dialog;
import android.content.Context;

import com.taotronics.router.R;

/**
 * @Description : 联网失败原因
 */
public class NoticeDialog extends Dialog {

    /**
     * Explains why the network check failed. The OK view, back and outside taps close it.
     */
    public NoticeDialog(Context context) {
        super(context, R.style.DialogActivityTheme);
        setContentView(R.layout.dialog_notice);
        findViewById(R.id.dialog_notice_ok).setOnClickListener(v -> dismiss());
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }
}
