/*
 * Shows a centred, fixed-size dialog with a wave-style progress view, a percentage label and an
 * info line that callers update while work runs. It cannot be cancelled by back or an outside tap,
 * so the caller must dismiss it.
 */
package com.belvevex.network.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.belvevex.network.view.WaveProgressView;
import com.taotronics.router.R;

/**
 * @Description : 带进度条的弹窗
 */
public class LoadingProgressDialog extends Dialog {

    private TextView processText, infoText;
    private WaveProgressView waveView;

    public LoadingProgressDialog(Context context) {
        super(context, R.style.BottomDialog);
        setContentView(R.layout.dialog_progress);

        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams params = window.getAttributes();
            // getDimension returns pixels as a float; the cast truncates any fraction.
            params.width = (int) context.getResources().getDimension(R.dimen.layout_dimen_660);
            params.height = (int) context.getResources().getDimension(R.dimen.layout_dimen_620);
            window.setAttributes(params);
        }

        processText = findViewById(R.id.dialog_progress_process);
        waveView = findViewById(R.id.dialog_progress_waveLoadingView);
        infoText = findViewById(R.id.dialog_progress_text);

        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    /**
     * Passes the value through without clamping; for example 45 sets the wave to 45 and the label
     * to "45%".
     */
    public void setProgress(int progress) {
        waveView.setProgressValue(progress);
        processText.setText(progress + "%");
    }

    public void setInfo(String info) {
        infoText.setText(info);
    }

    public String getInfo() {
        return infoText.getText().toString();
    }
}
