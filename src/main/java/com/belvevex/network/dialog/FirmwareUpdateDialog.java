package com.belvevex.network.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.taotronics.router.R;

/**
 * @Description : 固件升级提示弹窗，倒计时文字由调用方刷新
 */
public class FirmwareUpdateDialog extends Dialog {

    private Context context;
    private TextView versionText;
    private TextView hintText;
    private TextView timeText;
    private OnUpdateClickListener updateClickListener;

    /**
     * Update reports true and later reports false; both close it. Back and outside taps do
     * nothing, so only a choice or the caller's countdown closes it.
     */
    public FirmwareUpdateDialog(Context context) {
        super(context, R.style.DialogActivityTheme);
        this.context = context;
        setContentView(R.layout.dialog_firmware_update);
        versionText = findViewById(R.id.dialog_firmware_update_version);
        hintText = findViewById(R.id.dialog_firmware_update_hint);
        timeText = findViewById(R.id.dialog_firmware_update_time);
        findViewById(R.id.dialog_firmware_update_ensure).setOnClickListener(v -> onChosen(true));
        findViewById(R.id.dialog_firmware_update_cancel).setOnClickListener(v -> onChosen(false));
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    private void onChosen(boolean confirmed) {
        dismiss();
        if (updateClickListener != null) {
            updateClickListener.onUpdateClicked(confirmed);
        }
    }

    public void setVersion(String version) {
        versionText.setText(String.format(context.getResources().getString(R.string.views_update_version), version));
    }

    /**
     * @param hint the change log
     */
    public void setHint(String hint) {
        hintText.setText(hint);
    }

    /**
     * @param time the countdown text, already formatted
     */
    public void setTime(String time) {
        timeText.setText(time);
    }

    public void setOnUpdateClickListener(OnUpdateClickListener listener) {
        updateClickListener = listener;
    }

    public interface OnUpdateClickListener {
        void onUpdateClicked(boolean confirmed);
    }
}
