/*
 * Shows an LED-check guide step and routes the user on to Bluetooth setup. Views are looked up
 * through findCachedView, which remembers findViewById results by resource id. Click listeners
 * reach the private dialog methods through two static forwarders that take the activity. The tip
 * and hint dialogs are built on first use, reused afterwards, and dismissed in onDestroy if still
 * showing. The "index" extra of the launching intent picks the next screen.
 */
package com.belvevex.network.activity.guide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.dialog.LedHintDialog;
import com.belvevex.network.dialog.OperateDialog;
import com.belvevex.network.dialog.TipDialog;
import com.taotronics.router.R;

import java.util.HashMap;

public final class GuideCheckLedActivity extends BaseActivity {
    private OperateDialog operateDialog;
    /**
     * Raw map from boxed resource id to View, created on the first findCachedView call and kept
     * for the activity's lifetime.
     */
    private HashMap viewCache;
    private LedHintDialog hintDialog;
    private TipDialog tipDialog;

    /**
     * Static entry points used by the click listeners; each only forwards to the matching private
     * show method on the given activity.
     */
    public static final void openTipDialog(GuideCheckLedActivity activity) {
        activity.showTipDialog();
    }

    public static final void openHintDialog(GuideCheckLedActivity activity) {
        activity.showDialog();
    }

    @Override
    protected void onCreate(Bundle onCreate) {
        super.onCreate(onCreate);
        this.connectionDialogEnabled = false;
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each dialog is dismissed only when it was created and is still showing, since the show
        // methods build them lazily.
        if (this.hintDialog != null) {
            LedHintDialog ledHintDialog = this.hintDialog;
            if (ledHintDialog.isShowing()) {
                ledHintDialog.dismiss();
            }
        }
        if (this.tipDialog != null) {
            TipDialog tipDialog = this.tipDialog;
            if (tipDialog.isShowing()) {
                tipDialog.dismiss();
            }
        }
        if (this.operateDialog != null) {
            OperateDialog operateDialog = this.operateDialog;
            if (operateDialog.isShowing()) {
                operateDialog.dismiss();
            }
        }
    }

    public final void initViews() {
        ((FrameLayout) findCachedView(R.id.activity_guide_hint_close)).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View it) {
                finish();
            }
        });
        // tip1 and tip are separate views that both open the same tip dialog.
        findCachedView(R.id.activity_guide_hint_tip1).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View it) {
                GuideCheckLedActivity.openTipDialog(GuideCheckLedActivity.this);
            }
        });
        findCachedView(R.id.activity_guide_hint_tip).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View it) {
                GuideCheckLedActivity.openTipDialog(GuideCheckLedActivity.this);
            }
        });
        ((TextView) findCachedView(R.id.activity_guide_hint_next)).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View it) {
                // Read at click time from the launching intent; a missing extra defaults to 0.
                // Example: index 1 skips straight to GuideBluetoothActivity, while 0 or any other
                // value goes through GuideBluetoothHintActivity first.
                int idx = getIntent().getIntExtra("index", 0);
                if (idx == 1) {
                    Intent intent = new Intent(GuideCheckLedActivity.this, GuideBluetoothActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(GuideCheckLedActivity.this, GuideBluetoothHintActivity.class);
                    startActivity(intent);
                }
            }
        });
        ((TextView) findCachedView(R.id.activity_guide_hint_hint)).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View it) {
                GuideCheckLedActivity.openHintDialog(GuideCheckLedActivity.this);
            }
        });
    }

    private void showDialog() {
        // Built once and reused; the isShowing check keeps a repeated tap from calling show on an
        // already visible dialog.
        if (this.hintDialog == null) {
            this.hintDialog = new LedHintDialog((Context) this);
        }
        LedHintDialog ledHintDialog = this.hintDialog;
        if (!ledHintDialog.isShowing()) {
            ledHintDialog.show();
        }
    }

    private void showTipDialog() {
        // Same lazy create-then-show-if-hidden pattern as showDialog, for the tip dialog.
        if (this.tipDialog == null) {
            this.tipDialog = new TipDialog((Context) this);
        }
        TipDialog tipDialog = this.tipDialog;
        if (!tipDialog.isShowing()) {
            tipDialog.show();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_guide_hint;
    }

    /**
     * Looks the id up in the cache first and falls back to findViewById, storing the result. A
     * null lookup is stored as well, but get returns null for it, so that id is searched again on
     * the next call.
     */
    public View findCachedView(int i) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(i));
        if (view == null) {
            view = findViewById(i);
            this.viewCache.put(Integer.valueOf(i), view);
        }
        return view;
    }
}
