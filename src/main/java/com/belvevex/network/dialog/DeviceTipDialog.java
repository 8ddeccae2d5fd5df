package com.belvevex.network.dialog;

import android.app.Dialog;
import android.content.Context;

import com.taotronics.router.R;

/**
 * @Description : 设备信息提示
 */
public class DeviceTipDialog extends Dialog {

    /**
     * Tip on the "device found" guide page about where the type and serial number are. The OK view, back and outside taps close it.
     */
    public DeviceTipDialog(Context context) {
        super(context, R.style.DialogActivityTheme);
        setContentView(R.layout.dialog_device_tip);
        findViewById(R.id.dialog_device_tip_ok).setOnClickListener(v -> dismiss());
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }
}
