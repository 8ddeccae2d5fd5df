/*
 * Non-cancellable message dialog whose layout is set in onCreate.
 */
package com.belvevex.network.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.taotronics.router.R;

/**
 * @Description : 展示消息的弹窗
 */
public class MessageDialog extends Dialog {

    public MessageDialog(Context context) {
        super(context, R.style.DialogActivityTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        setContentView(R.layout.activity_dialog_message);
    }

}
