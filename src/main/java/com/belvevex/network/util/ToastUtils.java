package com.belvevex.network.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts; call on the main thread.
 */
public class ToastUtils {

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
