package com.belvevex.network.dialog;

import android.app.Dialog;
import android.content.Context;

import com.taotronics.router.R;

/**
 * @Description : 指示灯闪烁提示
 */
public class BlinkDialog extends Dialog {

    /**
     * Shown while the blink request is sent: tells the user the chosen device now blinks its light. The OK view, back and outside taps close it.
     */
    public BlinkDialog(Context context) {
        super(context, R.style.DialogActivityTheme);
        setContentView(R.layout.dialog_blink);
        findViewById(R.id.dialog_blink_ok).setOnClickListener(v -> dismiss());
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }
}
