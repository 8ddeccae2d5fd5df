/*
 * Setup-guide step about the modem, with two help dialogs and a next button. initViews wires five
 * views. Close finishes the activity, and both tip views open GuideModemDialog. The hint text
 * opens ModemDialog, and next starts GuideCheckLedActivity. Each dialog is created on first use,
 * reused after that and dismissed in onDestroy if it is still showing.
 */
package com.belvevex.network.activity.guide;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.dialog.GuideModemDialog;
import com.belvevex.network.dialog.ModemDialog;
import com.belvevex.network.dialog.OperateDialog;
import com.taotronics.router.R;

import java.util.HashMap;

public final class GuideModemActivity extends BaseActivity {
    private OperateDialog operateDialog;
    private HashMap viewCache;
    /**
     * ModemDialog opened from the hint text; null until it is first requested.
     */
    private ModemDialog dialog;
    /**
     * Tip dialog shared by both tip views; null until it is first requested.
     */
    private GuideModemDialog guideModemDialog;

    // Static entry points used by the click listeners.
    public static final void showGuideModemTip(GuideModemActivity activity) {
        activity.showGuideModemDialog();
    }

    public static final void showHintDialog(GuideModemActivity activity) {
        activity.showDialog();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_guide_modem;
    }

    /**
     * Creates the dialog lazily and shows it only if it is not already showing, so repeated taps
     * reuse one window instead of stacking copies.
     */
    private final void showDialog() {
        if (this.dialog == null) {
            this.dialog = new ModemDialog(this);
        }
        ModemDialog modemDialog = this.dialog;
        if (!modemDialog.isShowing()) {
            ModemDialog modemDialog2 = this.dialog;
            modemDialog2.show();
        }
    }

    /**
     * Uses the same create-once, show-if-hidden pattern as showDialog, applied to the tip dialog.
     */
    private final void showGuideModemDialog() {
        if (this.guideModemDialog == null) {
            this.guideModemDialog = new GuideModemDialog(this);
        }
        GuideModemDialog guideModemDialog = this.guideModemDialog;
        if (!guideModemDialog.isShowing()) {
            GuideModemDialog guideModemDialog2 = this.guideModemDialog;
            guideModemDialog2.show();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Clears the inherited connectionDialogEnabled flag before wiring views, as the other
        // guide screens do.
        this.connectionDialogEnabled = false;
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each dialog field is null-checked first because a dialog exists only if its view was
        // tapped before the activity ended.
        if (this.dialog != null) {
            ModemDialog modemDialog = this.dialog;
            if (modemDialog.isShowing()) {
                ModemDialog modemDialog2 = this.dialog;
                modemDialog2.dismiss();
            }
        }
        if (this.operateDialog != null) {
            OperateDialog operateDialog = this.operateDialog;
            if (operateDialog.isShowing()) {
                OperateDialog operateDialog2 = this.operateDialog;
                operateDialog2.dismiss();
            }
        }
        if (this.guideModemDialog != null) {
            GuideModemDialog guideModemDialog = this.guideModemDialog;
            if (guideModemDialog.isShowing()) {
                GuideModemDialog guideModemDialog2 = this.guideModemDialog;
                guideModemDialog2.dismiss();
            }
        }
    }

    public final void initViews() {
        ((FrameLayout) findViewCached(R.id.activity_guide_modem_close)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                GuideModemActivity.this.finish();
            }
        });
        // This view and the next one share the same action, so tapping either opens the single tip
        // dialog.
        findViewCached(R.id.activity_guide_modem_tip).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                GuideModemActivity.showGuideModemTip(GuideModemActivity.this);
            }
        });
        findViewCached(R.id.activity_guide_modem_tip1).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                GuideModemActivity.showGuideModemTip(GuideModemActivity.this);
            }
        });
        ((TextView) findViewCached(R.id.activity_guide_modem_next)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                // Next leaves this activity on the stack, since finish is not called.
                GuideModemActivity.this.startActivity(new Intent(GuideModemActivity.this, (Class<?>) GuideCheckLedActivity.class));
            }
        });
        ((TextView) findViewCached(R.id.activity_guide_modem_hint)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                GuideModemActivity.showHintDialog(GuideModemActivity.this);
            }
        });
    }

    // Looks a view up by id once and caches it for later calls.
    public View findViewCached(int i) {
        // Works the same way as the lookup cache in GuideFinishActivity. The map is built on the
        // first call and keyed by the boxed view id. A missing id yields null and is searched
        // again on the next call.
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(i));
        if (view == null) {
            View viewById = findViewById(i);
            this.viewCache.put(Integer.valueOf(i), viewById);
            return viewById;
        }
        return view;
    }
}
