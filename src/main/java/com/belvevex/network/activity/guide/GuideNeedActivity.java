/*
 * Guide screen that resets shared session flags and then offers close, or continue to
 * GuideCloseModemActivity. On create it sets MeshApplication.loggedIn to true and
 * BluetoothManager2.connected to false. GuideFinishActivity later reads connected to pick its next
 * screen, and it clears loggedIn.
 */
package com.belvevex.network.activity.guide;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.bluetooth.BluetoothManager2;
import com.belvevex.network.dialog.OperateDialog;
import com.taotronics.router.R;

import java.util.HashMap;

public final class GuideNeedActivity extends BaseActivity {
    private OperateDialog operateDialog;
    private HashMap viewCache;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_guide_need;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // These resets run before initViews, so any earlier connected value is discarded.
        // Something must set connected again before GuideFinishActivity will offer the restart
        // screen.
        MeshApplication.loggedIn = true;
        BluetoothManager2.connected = false;
        this.connectionDialogEnabled = false;
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.operateDialog != null) {
            OperateDialog operateDialog = this.operateDialog;
            if (operateDialog.isShowing()) {
                OperateDialog operateDialog2 = this.operateDialog;
                operateDialog2.dismiss();
            }
        }
    }

    public final void initViews() {
        ((FrameLayout) findViewCached(R.id.activity_guide_need_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                GuideNeedActivity.this.finish();
            }
        });
        ((TextView) findViewCached(R.id.activity_guide_need_next)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Continue keeps this screen on the stack, since finish is not called.
                GuideNeedActivity.this.startActivity(new Intent(GuideNeedActivity.this, (Class<?>) GuideCloseModemActivity.class));
            }
        });
    }

    // Looks a view up by id once and caches it for later calls.
    public View findViewCached(int i) {
        // The cache map is created on the first lookup, and views are keyed by their integer id.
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
