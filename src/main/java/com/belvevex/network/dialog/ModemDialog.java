package com.belvevex.network.dialog;

import android.app.Dialog;
import android.content.Context;

import com.taotronics.router.R;

/**
 * @Description : 光猫说明
 */
public class ModemDialog extends Dialog {

    /**
     * Opened from the modem guide page's hint text: what the modem is and how the router connects to it. The OK view, back and outside taps close it.
     */
    public ModemDialog(Context context) {
        super(context, R.style.DialogActivityTheme);
        setContentView(R.layout.dialog_modem);
        findViewById(R.id.dialog_modem_ok).setOnClickListener(v -> dismiss());
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }
}
