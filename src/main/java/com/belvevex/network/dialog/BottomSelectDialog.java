/*
 * A bottom sheet with two choices and a cancel view. The constructor inflates the layout, sends
 * both choice taps through onSelected and pins the window to the bottom at full width. The text
 * and colour setters restyle the choices after construction. Whichever listener is set when a
 * choice is tapped hears which one was picked.
 */
package com.belvevex.network.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.taotronics.router.R;

/**
 * @Description : 底部二选一弹窗，默认是"拍照"/"从相册选择"，调用方可改文字和第一项颜色
 */
public class BottomSelectDialog extends Dialog {

    private TextView cameraText;
    private TextView galleryText;
    private OnBottomSelectedListener selectedListener;

    /**
     * The first choice reports true, the second false; either one closes the dialog. Cancel,
     * back and outside taps close it without a report.
     */
    public BottomSelectDialog(Context context) {
        super(context, R.style.BottomDialog);
        setContentView(R.layout.dialog_bottom_select);
        cameraText = findViewById(R.id.dialog_bottom_select_camera);
        galleryText = findViewById(R.id.dialog_bottom_select_gallery);
        cameraText.setOnClickListener(v -> onSelected(true));
        galleryText.setOnClickListener(v -> onSelected(false));
        findViewById(R.id.dialog_bottom_select_cancel).setOnClickListener(v -> dismiss());
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        // getWindow can return null, so the gravity and width are only applied when a window
        // exists.
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams wl = window.getAttributes();
            // Only the width is forced to span the screen; the height stays as the layout and
            // style give it.
            wl.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(wl);
        }
    }

    private void onSelected(boolean first) {
        // Dismisses before notifying, so the dialog is closed whatever the listener does; with no
        // listener a tap only closes it.
        dismiss();
        if (selectedListener != null) {
            selectedListener.onBottomSelected(first);
        }
    }

    /**
     * Replaces only the label of the first choice; a tap on it still reports true.
     */
    public void setCameraText(String text) {
        cameraText.setText(text);
    }

    public void setGalleryText(String text) {
        galleryText.setText(text);
    }

    /**
     * Takes a resolved ARGB colour int, not a colour resource id.
     */
    public void setCameraTextColor(int color) {
        cameraText.setTextColor(color);
    }

    /**
     * A later call replaces the earlier listener; passing null turns reporting off.
     */
    public void setOnBottomSelectedListener(OnBottomSelectedListener listener) {
        selectedListener = listener;
    }

    public interface OnBottomSelectedListener {
        /**
         * @param first true for the first (camera) choice, false for the second (gallery)
         */
        void onBottomSelected(boolean first);
    }
}
