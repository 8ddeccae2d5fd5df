/*
 * Shows the result of a QR-code login scan, choosing success or failure visuals from the integer
 * "index" intent extra that onCreate stores in type. setupViews must run after that read, because
 * both its branch and the button's click listener depend on type. Every view lookup goes through
 * findCachedView, which remembers findViewById results in a lazily created map. A click on the
 * action button starts a new scan only when type is 1.
 */
package com.belvevex.network.activity.drawer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.util.HashMap;

/**
 * 扫码结果
 */
public final class ScanQrcodeResultActivity extends BaseActivity {
    /**
     * Created on the first findCachedView call; maps view ids (boxed to Integer) to the view found
     * for them.
     */
    private HashMap findViewCache;

    /**
     * 扫码结果
     */
    private int type;

    /**
     * Static accessor that the anonymous click listener uses to read type at click time.
     */
    public static final int getType(ScanQrcodeResultActivity activity) {
        return activity.type;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_scan_result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.connectionDialogEnabled = false;
        // A missing extra gives -1, which matches neither case in setupViews, so the title, image
        // and text keep their layout defaults and the button click does nothing.
        this.type = this.getIntent().getIntExtra("index", -1);
        this.setupViews();
    }

    public final void setupViews() {
        ((TitleView)this.findCachedView(R.id.titleView1)).setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public final void onLeftClicked() {
                ScanQrcodeResultActivity.this.finish();
            }
        });
        // Case 0 is the success screen and case 1 the failure screen; any other value skips both.
        switch(this.type) {
            case 0:
                ((TitleView)this.findCachedView(R.id.titleView1)).setTitle(this.getResources().getString(R.string.act_scan_qrcode_title));
                ((ImageView)this.findCachedView(R.id.activity_scan_result_img)).setBackgroundResource(R.drawable.success);
                TextView successText = (TextView)this.findCachedView(R.id.activity_scan_result_tv);
                successText.setText(this.getResources().getString(R.string.act_scan_result_login_success));
                TextView successButton = (TextView)this.findCachedView(R.id.activity_scan_result_btn);
                // 8 is View.GONE, so the success screen offers no action button.
                successButton.setVisibility(8);
                break;
            case 1:
                ((TitleView)this.findCachedView(R.id.titleView1)).setTitle(this.getResources().getString(R.string.act_scan_qrcode_title));
                ((ImageView)this.findCachedView(R.id.activity_scan_result_img)).setBackgroundResource(R.drawable.error);
                TextView failText = (TextView)this.findCachedView(R.id.activity_scan_result_tv);
                failText.setText(this.getResources().getString(R.string.act_scan_result_login_fail));
                TextView failButton = (TextView)this.findCachedView(R.id.activity_scan_result_btn);
                // 0 is View.VISIBLE; the next lookup returns the same cached view, so failButton
                // and rescanButton are one button, relabeled here for rescanning.
                failButton.setVisibility(0);
                TextView rescanButton = (TextView)this.findCachedView(R.id.activity_scan_result_btn);
                rescanButton.setText(this.getResources().getString(R.string.act_scan_result_login_reScan));
        }

        ((TextView)this.findCachedView(R.id.activity_scan_result_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // Only type 1 reacts, starting ScanActivity with index 1 and then finishing this
                // screen so back does not return to the old result.
                switch(ScanQrcodeResultActivity.getType(ScanQrcodeResultActivity.this)) {
                    case 1:
                        Intent intent = new Intent(ScanQrcodeResultActivity.this, ScanActivity.class);
                        intent.putExtra("index", 1);
                        ScanQrcodeResultActivity.this.startActivity(intent);
                        ScanQrcodeResultActivity.this.finish();
                }
            }
        });
    }

    /**
     * The first call for an id runs findViewById and stores the result; later calls return the
     * stored view. A null result is stored as null, so the next call looks it up again.
     */
    public View findCachedView(int viewId) {
        if (this.findViewCache == null) {
            findViewCache = new HashMap();
        }

        View view = (View)findViewCache.get(viewId);
        if (view == null) {
            view = this.findViewById(viewId);
            findViewCache.put(viewId, view);
        }

        return view;
    }
}
