package com.belvevex.network.dialog;

import android.app.Dialog;
import android.content.Context;

import com.taotronics.router.R;

/**
 * @Description : 指示灯检查提示
 */
public class TipDialog extends Dialog {

    /**
     * Tip on the guide's light check page. The OK view, back and outside taps close it.
     */
    public TipDialog(Context context) {
        super(context, R.style.DialogActivityTheme);
        setContentView(R.layout.dialog_tip);
        findViewById(R.id.dialog_tip_ok).setOnClickListener(v -> dismiss());
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }
}
