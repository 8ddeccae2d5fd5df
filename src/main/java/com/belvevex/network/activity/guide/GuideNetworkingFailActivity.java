/*
 * Shows a network-check failure screen whose message comes from the "tag" intent extra, finding
 * its views through findViewCached. The close and next controls both finish the activity, the
 * update control opens GuideUpdateActivity and then finishes, and the hint control opens a notice
 * dialog through openFailDialog. Either dialog that is still showing is dismissed in onDestroy.
 */
package com.belvevex.network.activity.guide;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.dialog.NoticeDialog;
import com.belvevex.network.dialog.OperateDialog;
import com.taotronics.router.R;

import java.util.HashMap;

/**
 * 向导页-联网失败提示
 */

public final class GuideNetworkingFailActivity extends BaseActivity {
    /**
     * Maps Integer view ids to views; it is created on the first findViewCached call and kept for
     * the activity's life.
     */
    private HashMap viewCache;

    private NoticeDialog failDialog;
    private OperateDialog operateDialog;

    /**
     * Static entry that forwards to the private showFailDialog; the hint control's click calls it.
     */
    public static final void openFailDialog(GuideNetworkingFailActivity activity) {
        activity.showFailDialog();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.pager_guide_networking_fail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.connectionDialogEnabled = false;
        this.initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.failDialog != null) {
            if (this.failDialog.isShowing()) {
                this.failDialog.dismiss();
            }
        }

        if (this.operateDialog != null) {
            if (this.operateDialog.isShowing()) {
                this.operateDialog.dismiss();
            }
        }

    }

    public final void initViews() {
        ((FrameLayout) this.findViewCached(R.id.pager_guide_networking_fail_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                GuideNetworkingFailActivity.this.finish();
            }
        });
        // Null if the opener put no tag; each failure intent built in GuideNetworkingActivity
        // passes a reason string.
        String tag = this.getIntent().getStringExtra("tag");
        TextView contentView = (TextView) this.findViewCached(R.id.pager_guide_networking_fail_contentTv);
        contentView.setText(tag);
        ((TextView) this.findViewCached(R.id.pager_guide_networking_fail_updateTv)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Intent intent = new Intent(GuideNetworkingFailActivity.this, GuideUpdateActivity.class);
                GuideNetworkingFailActivity.this.startActivity(intent);
                GuideNetworkingFailActivity.this.finish();
            }
        });
        ((TextView) this.findViewCached(R.id.pager_guide_networking_fail_nextTv)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                GuideNetworkingFailActivity.this.finish();
            }
        });
        ((TextView) this.findViewCached(R.id.pager_guide_networking_fail_hintTv)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                GuideNetworkingFailActivity.openFailDialog(GuideNetworkingFailActivity.this);
            }
        });
    }

    private final void showFailDialog() {
        // Built once and reused; a second tap while it is showing does nothing.
        if (this.failDialog == null) {
            this.failDialog = new NoticeDialog(this);
        }

        if (!this.failDialog.isShowing()) {
            this.failDialog.show();
        }

    }

    public View findViewCached(int resId) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(Integer.valueOf(resId));
        // A null lookup result is stored too, but get returns null for it again, so that id is
        // looked up afresh on every call.
        if (view == null) {
            view = this.findViewById(resId);
            this.viewCache.put(Integer.valueOf(resId), view);
        }

        return view;
    }
}
