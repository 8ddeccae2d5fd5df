package com.belvevex.network.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.taotronics.router.R;

/**
 * @Description : App新版本提示弹窗
 */
public class UpdateDialog extends Dialog {

    private Context context;
    private TextView versionText;
    private TextView logText;
    private View closeView;
    private boolean forced;
    private OnUpdateClickListener updateClickListener;

    /**
     * Update reports false and close reports true to the listener. In forced mode the close view
     * is hidden, back does nothing and update leaves the dialog open.
     */
    public UpdateDialog(Context context) {
        super(context, R.style.DialogActivityTheme);
        this.context = context;
        setContentView(R.layout.dialog_update);
        versionText = findViewById(R.id.dialog_update_version);
        logText = findViewById(R.id.dialog_update_log);
        closeView = findViewById(R.id.dialog_update_close);
        findViewById(R.id.dialog_update_update).setOnClickListener(v -> {
            if (!forced) {
                dismiss();
            }
            if (updateClickListener != null) {
                updateClickListener.onUpdateClicked(false);
            }
        });
        closeView.setOnClickListener(v -> {
            dismiss();
            if (updateClickListener != null) {
                updateClickListener.onUpdateClicked(true);
            }
        });
        setCanceledOnTouchOutside(false);
    }

    public void setVersion(String version) {
        versionText.setText(String.format(context.getResources().getString(R.string.views_update_version), version));
    }

    public void setUpdateLog(String log) {
        logText.setText(log);
    }

    /**
     * @param mode the server's "enable" flag: 1 is a forced update, anything else optional
     */
    public void setMode(int mode) {
        forced = mode == 1;
        closeView.setVisibility(forced ? View.GONE : View.VISIBLE);
        setCancelable(!forced);
    }

    public void setOnUpdateClickListener(OnUpdateClickListener listener) {
        updateClickListener = listener;
    }

    public interface OnUpdateClickListener {
        /**
         * @param isClose true when the close view was tapped, false for update
         */
        void onUpdateClicked(boolean isClose);
    }
}
