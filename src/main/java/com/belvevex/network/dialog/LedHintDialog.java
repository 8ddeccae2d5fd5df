package com.belvevex.network.dialog;

import android.app.Dialog;
import android.content.Context;

import com.taotronics.router.R;

/**
 * @Description : 指示灯说明
 */
public class LedHintDialog extends Dialog {

    /**
     * Explains what the router light shows during setup. The OK view, back and outside taps close it.
     */
    public LedHintDialog(Context context) {
        super(context, R.style.DialogActivityTheme);
        setContentView(R.layout.dialog_led_hint);
        findViewById(R.id.dialog_led_hint_ok).setOnClickListener(v -> dismiss());
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }
}
