package com.belvevex.network.dialog;

import android.app.Dialog;
import android.content.Context;

import com.taotronics.router.R;

/**
 * @Description : PPPoE帮助
 */
public class HintDialog extends Dialog {

    /**
     * Help on the guide's PPPoE page. The OK view, back and outside taps close it.
     */
    public HintDialog(Context context) {
        super(context, R.style.DialogActivityTheme);
        setContentView(R.layout.dialog_hint);
        findViewById(R.id.dialog_hint_ok).setOnClickListener(v -> dismiss());
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }
}
