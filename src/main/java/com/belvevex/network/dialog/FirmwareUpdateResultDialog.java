/*
 * Shows the outcome of a firmware update. Callers fill the picture, title and up to two info lines
 * through the setters before showing it. The OK view is the only way to close it: it dismisses the
 * dialog and then reports true to whichever listener was set last.
 */
package com.belvevex.network.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.taotronics.router.R;

/**
 * @Description : 固件升级结果弹窗
 */
public class FirmwareUpdateResultDialog extends Dialog {

    private ImageView resultImage;
    private TextView titleText;
    private TextView infoText;
    private TextView info1Text;
    /**
     * Both listener setters write this one field, so the last call wins.
     */
    private OnResultListener resultListener;

    /**
     * The OK view closes it and reports true. Back and outside taps do nothing.
     */
    public FirmwareUpdateResultDialog(Context context) {
        super(context, R.style.DialogActivityTheme);
        setContentView(R.layout.dialog_firmware_update_result);
        resultImage = findViewById(R.id.dialog_firmware_update_result_img);
        titleText = findViewById(R.id.dialog_firmware_update_result_title);
        infoText = findViewById(R.id.dialog_firmware_update_result_info);
        info1Text = findViewById(R.id.dialog_firmware_update_result_info1);
        // Always reports true; this dialog has no path that reports false.
        findViewById(R.id.dialog_firmware_update_result_ensure).setOnClickListener(v -> {
            dismiss();
            if (resultListener != null) {
                resultListener.onResult(true);
            }
        });
        // With cancel and outside taps off, the user has to acknowledge the result with OK.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    /**
     * @param drawableRes the success or failure picture
     */
    public void setResult(int drawableRes) {
        // Expects a drawable resource id.
        resultImage.setImageResource(drawableRes);
    }

    /**
     * Overloads Dialog.setTitle; a String argument picks this method, which fills the layout's
     * title view rather than the window title.
     */
    public void setTitle(String title) {
        titleText.setText(title);
    }

    public void setInfo(String info) {
        infoText.setText(info);
    }

    public void setInfo1(String info) {
        info1Text.setText(info);
    }

    /**
     * Shows or hides the second info line.
     */
    public void setInfoVisibility(int visibility) {
        // Takes View.VISIBLE, View.INVISIBLE or View.GONE; only the second info line is affected.
        info1Text.setVisibility(visibility);
    }

    public void setOnResultListener(OnResultListener listener) {
        resultListener = listener;
    }

    /**
     * Same callback as setOnResultListener; callers use either name.
     */
    public void setOnUpdateClickListener(OnResultListener listener) {
        resultListener = listener;
    }

    public interface OnResultListener {
        void onResult(boolean status);
    }
}
