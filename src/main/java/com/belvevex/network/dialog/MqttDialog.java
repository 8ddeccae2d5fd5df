/*
 * Shows a warning dialog with one button that dismisses it and then notifies an optional listener.
 * showWirelessText fills the message from one of two string templates.
 */
package com.belvevex.network.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.taotronics.router.R;

/**
 * @Description : 警告弹窗
 */
public class MqttDialog extends Dialog {

    /**
     * content1Text is hidden or shown depending on the email flag in showWirelessText.
     */
    private TextView content1Text, wirelessText, btText;
    private OnBtClickListener listener;

    public MqttDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_mqtt);
        content1Text = findViewById(R.id.dialog_mqtt_content1);
        wirelessText = findViewById(R.id.dialog_mqtt_wireless);
        btText = findViewById(R.id.dialog_mqtt_bt);
        btText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs; back also cancels without
                // calling the listener.
                dismiss();
                if (listener != null)
                    listener.onBtClicked();
            }
        });

        setCancelable(true);
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        // A ColorDrawable of 0x000000 has zero alpha, so the window background is transparent and
        // only the layout's own background shows.
        if (window != null)
            window.setBackgroundDrawable(new ColorDrawable(0x000000));
    }

    /**
     * Null or empty wireless leaves the text unchanged. With email true, content1Text is hidden
     * and the content3 template is used; otherwise content1Text is shown and content2 is used. The
     * value is inserted through String.format.
     */
    public void showWirelessText(String wireless, boolean email) {
        if (!TextUtils.isEmpty(wireless)) {
            content1Text.setVisibility(email ? View.GONE : View.VISIBLE);
            String string = email ? getContext().getResources().getString(R.string.dialog_mqtt_content3) : getContext().getResources().getString(R.string.dialog_mqtt_content2);
            string = String.format(string, wireless);
            wirelessText.setText(string);
        }
    }

    public void setOnBtClickListener(OnBtClickListener listener) {
        this.listener = listener;
    }

    public interface OnBtClickListener {
        void onBtClicked();
    }
}
