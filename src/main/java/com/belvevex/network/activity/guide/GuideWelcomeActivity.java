/*
 * Opens the setup guide with a welcome screen that posts an Empty event and shows
 * GuideWelcomeDialog when created. On every resume it disconnects Bluetooth, so returning from
 * later guide steps drops any link. The start button moves to GuideNeedActivity, and the tip
 * button shows the dialog again. The close button and Back both ask for confirmation before
 * ActivityStack.returnToHome. IndexHolder events received on the main thread update pageIndex.
 */
package com.belvevex.network.activity.guide;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.bluetooth.BluetoothManager2;
import com.belvevex.network.dialog.GuideWelcomeDialog;
import com.belvevex.network.dialog.OperateDialog;
import com.belvevex.network.event.Empty;
import com.belvevex.network.event.IndexHolder;
import com.belvevex.network.util.ActivityStack;
import com.taotronics.router.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GuideWelcomeActivity extends BaseActivity implements View.OnClickListener {

    private GuideWelcomeDialog loadingDialog4;

    private OperateDialog confirmDialog;

    /**
     * Read from the "index" extra, defaulting to -1 when the extra is absent.
     */
    private int type;

    /**
     * Stays -1 until an IndexHolder event arrives.
     */
    private int pageIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectionDialogEnabled = false;

        type = getIntent().getIntExtra("index", -1);

        findViewById(R.id.activity_welcome_close).setOnClickListener(this);
        findViewById(R.id.activity_welcome_start).setOnClickListener(this);
        findViewById(R.id.activity_welcome_tip).setOnClickListener(this);

        // The event is posted before the welcome dialog is shown.
        EventBus.getDefault().post(new Empty());
        showLoadingDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BluetoothManager2.getInstance().disconnect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(confirmDialog != null && confirmDialog.isShowing()) confirmDialog.dismiss();
        if(loadingDialog4 != null && loadingDialog4.isShowing()) loadingDialog4.dismiss();
    }

    private void showLoadingDialog(){
        // Created once and reused, so tapping the tip button again only reshows the same dialog.
        if(loadingDialog4 == null) loadingDialog4 = new GuideWelcomeDialog(this);
        if(!loadingDialog4.isShowing()) {
            loadingDialog4.show();
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.activity_welcome_close){
            showExitDialog();
        }
        else if(v.getId() == R.id.activity_welcome_start){
            Intent intent = new Intent(this, GuideNeedActivity.class);
            startActivity(intent);
        }
        else if(v.getId() == R.id.activity_welcome_tip){
            showLoadingDialog();
        }
    }

    @Subscribe(threadMode= ThreadMode.MAIN)
    public void Event(IndexHolder holder){
        pageIndex = holder.index;
    }

    @Override
    public void onBackPressed() {
        // Back does not finish the screen directly; it goes through the same confirmation as the
        // close button.
        showExitDialog();
    }

    private void showExitDialog(){
        if(confirmDialog == null){
            confirmDialog = new OperateDialog(this);
            confirmDialog.setTitle(getResources().getString(R.string.dialog_guide_exit_info));
            confirmDialog.setEnsureText(getResources().getString(R.string.ensure));
            confirmDialog.setCancelText(getResources().getString(R.string.dazoo_cancel));
            confirmDialog.setOperateListener(new OperateDialog.OnOperateListener() {
                @Override
                public void onOperateClicked(boolean confirmOperate) {
                    // Only a confirmed answer leaves the guide; a false result does nothing here.
                    if(confirmOperate) ActivityStack.returnToHome();
                }
            });
        }
        if(confirmDialog != null && !confirmDialog.isShowing()) confirmDialog.show();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_welcome;
    }
}
