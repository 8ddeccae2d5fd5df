/*
 * Guide step that asks the user to power off the modem; it plays an animated GIF and leads on to
 * GuideNodeActivity. Views come through findCachedView, which memoizes findViewById by resource
 * id. The next button and one hint text both start GuideNodeActivity, passing 0 or 1 respectively
 * as the "index" extra. Two tip views share a GuideModemDialog, and a third view opens a
 * GuideCloseModemDialog. Both dialogs are created lazily, reused, and dismissed in onDestroy;
 * click listeners reach the private methods through static forwarders that take the activity.
 */
package com.belvevex.network.activity.guide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.dialog.GuideCloseModemDialog;
import com.belvevex.network.dialog.GuideModemDialog;
import com.belvevex.network.dialog.OperateDialog;
import com.taotronics.router.R;

import java.util.HashMap;

public final class GuideCloseModemActivity extends BaseActivity {
    private GuideModemDialog modemDialog;
    private OperateDialog operateDialog;
    private GuideCloseModemDialog modemCloseDialog;
    /**
     * Boxed resource id to View cache, created lazily by findCachedView.
     */
    private HashMap viewCache;

    /**
     * Static forwarders called from the click listeners; each passes straight through to the
     * private method on the given activity.
     */
    public static final void openModemCloseHint(GuideCloseModemActivity activity) {
        activity.showModemCloseDialog();
    }

    public static final void openNodeActivity(GuideCloseModemActivity activity, int i) {
        activity.startNodeActivity(i);
    }

    public static final void openModemDialog(GuideCloseModemActivity activity) {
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
        if (this.modemDialog != null) {
            GuideModemDialog guideModemDialog = this.modemDialog;
            if (guideModemDialog.isShowing()) {
                guideModemDialog.dismiss();
            }
        }
        if (this.operateDialog != null) {
            OperateDialog operateDialog = this.operateDialog;
            if (operateDialog.isShowing()) {
                operateDialog.dismiss();
            }
        }
        // Same null-and-showing check as the blocks above, written as one condition.
        if (this.modemCloseDialog != null && this.modemCloseDialog.isShowing()) {
            this.modemCloseDialog.dismiss();
        }
    }

    public final void initViews() {
        // Glide.with on the activity ties the load to this activity's lifecycle; asGif decodes the
        // drawable as an animated GIF. The resource id is boxed to use the load(Integer) overload,
        // and the target is the image view with id aa.
        Glide.with((FragmentActivity) this).asGif().load(Integer.valueOf(R.drawable.ic_guide_close_modem_img_gif))
                .into((ImageView) findCachedView(R.id.aa));
        ((FrameLayout) findCachedView(R.id.activity_guide_modem_close_close)).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View it) {
                finish();
            }
        });
        ((TextView) findCachedView(R.id.activity_guide_modem_close_hint1)).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View it) {
                GuideCloseModemActivity.openModemCloseHint(GuideCloseModemActivity.this);
            }
        });
        ((TextView) findCachedView(R.id.activity_guide_modem_close_next)).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View it) {
                // The primary next button passes 0 as the index.
                GuideCloseModemActivity.openNodeActivity(GuideCloseModemActivity.this, 0);
            }
        });
        ((TextView) findCachedView(R.id.activity_guide_modem_close_hint)).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View it) {
                // The hint text passes 1, so GuideNodeActivity is started with a different index
                // than from the next button.
                GuideCloseModemActivity.openNodeActivity(GuideCloseModemActivity.this, 1);
            }
        });
        findCachedView(R.id.activity_guide_modem_close_tip1).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View it) {
                // tip1 and tip both open the same modem dialog.
                GuideCloseModemActivity.openModemDialog(GuideCloseModemActivity.this);
            }
        });
        findCachedView(R.id.activity_guide_modem_close_tip).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View it) {
                GuideCloseModemActivity.openModemDialog(GuideCloseModemActivity.this);
            }
        });
    }

    /**
     * type travels as the int extra "index". This activity stays on the back stack, so backing out
     * of the node screen returns here.
     */
    private void startNodeActivity(int type) {
        Intent intent = new Intent(this, GuideNodeActivity.class);
        intent.putExtra("index", type);
        startActivity(intent);
    }

    private void showDialog() {
        // Created on first use; later calls reuse it and only call show when it is not already
        // visible.
        if (this.modemDialog == null) {
            this.modemDialog = new GuideModemDialog((Context) this);
        }
        GuideModemDialog guideModemDialog = this.modemDialog;
        if (!guideModemDialog.isShowing()) {
            guideModemDialog.show();
        }
    }

    private void showModemCloseDialog() {
        // Same lazy pattern as showDialog, for the modem-close dialog.
        if (this.modemCloseDialog == null) {
            this.modemCloseDialog = new GuideCloseModemDialog((Context) this);
        }
        GuideCloseModemDialog modemCloseDialog = this.modemCloseDialog;
        if (!modemCloseDialog.isShowing()) {
            modemCloseDialog.show();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_guide_modem_close;
    }

    /**
     * Cache-first lookup; a null from findViewById is stored but still counts as a miss, so that
     * id is searched again next time.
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
