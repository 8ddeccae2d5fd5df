/*
 * Confirm handler for the guide's exit dialog: one shared instance with no state returns to home
 * when the user confirms and ignores a cancel.
 */
package com.belvevex.network.activity.guide;

import com.belvevex.network.dialog.OperateDialog;
import com.belvevex.network.util.ActivityStack;

final class ExitConfirmListener implements OperateDialog.OnOperateListener {
    public static final ExitConfirmListener instance = new ExitConfirmListener();

    ExitConfirmListener() {
    }

    @Override
    public final void onOperateClicked(boolean z) {
        if (z) {
            ActivityStack.returnToHome();
        }
    }
}
