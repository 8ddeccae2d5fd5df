/*
 * Shows the QR code layout in a dialog that back or an outside tap closes.
 */
package com.belvevex.network.dialog;

import android.app.Dialog;
import android.content.Context;

import com.taotronics.router.R;

/**
 * @Description : 显示二维码
 */
public class QrCodeDialog extends Dialog {

    public QrCodeDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_qrcode);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

}
