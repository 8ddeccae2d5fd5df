/*
 * Closing screen of the setup guide: it shows the configured network name and password, records
 * the new mesh as current and offers two ways on. initViews reads the "tag" and "hour" intent
 * extras and fills the labels. It then builds a MeshEntity from BluetoothManager2 fields, stores
 * it through MeshApplication.setCurrentMesh and posts a Blank event. Back presses go to a lazily
 * built exit dialog, and its confirm goes through ExitConfirmListener.
 */
package com.belvevex.network.activity.guide;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.activity.drawer.AddNetActivity;
import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.bluetooth.BluetoothManager2;
import com.belvevex.network.dialog.OperateDialog;
import com.belvevex.network.entity.MeshEntity;
import com.belvevex.network.event.Blank;
import com.belvevex.network.net.MqttUtils;
import com.belvevex.network.util.ActivityStack;
import com.taotronics.router.R;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;

public final class GuideFinishActivity extends BaseActivity {
    /**
     * Created on the first back press and reused afterwards; null until then.
     */
    private OperateDialog operateDialog;
    /**
     * Map from view id to view, created lazily by findViewCached.
     */
    private HashMap viewCache;

    @Override
    protected int getLayoutId() {
        return R.layout.pager_guide_finish;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Clears the connectionDialogEnabled flag inherited from BaseActivity before the views are
        // wired.
        this.connectionDialogEnabled = false;
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog that is still showing is dismissed here so its window does not outlive the
        // activity.
        if (this.operateDialog != null) {
            OperateDialog operateDialog = this.operateDialog;
            if (operateDialog.isShowing()) {
                OperateDialog operateDialog2 = this.operateDialog;
                operateDialog2.dismiss();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back never leaves this screen directly; the user has to confirm in the dialog.
        showExitDialog();
    }

    public final void showExitDialog() {
        // The dialog is configured only once, so later calls reshow the same instance with the
        // same title, buttons and listener.
        if (this.operateDialog == null) {
            this.operateDialog = new OperateDialog(this);
            OperateDialog operateDialog = this.operateDialog;
            operateDialog.setTitle(getResources().getString(R.string.dialog_guide_exit_info));
            OperateDialog operateDialog2 = this.operateDialog;
            operateDialog2.setEnsureText(getResources().getString(R.string.ensure));
            OperateDialog operateDialog3 = this.operateDialog;
            operateDialog3.setCancelText(getResources().getString(R.string.dazoo_cancel));
            OperateDialog operateDialog4 = this.operateDialog;
            operateDialog4.setOperateListener(ExitConfirmListener.instance);
        }
        OperateDialog operateDialog5 = this.operateDialog;
        // Guard so that repeated back presses do not call show on a dialog that is already on
        // screen.
        if (!operateDialog5.isShowing()) {
            OperateDialog operateDialog6 = this.operateDialog;
            operateDialog6.show();
        }
    }

    public final void initViews() {
        // "tag" fills the SSID line and is also saved as the mesh SSID, and "hour" fills the
        // password line. A missing extra appears as the text null after its label.
        String stringExtra = getIntent().getStringExtra("tag");
        String stringExtra2 = getIntent().getStringExtra("hour");
        TextView textView = (TextView) findViewCached(R.id.pager_guide_finish_wifiTv);
        textView.setText(getResources().getString(R.string.act_connect_wireless_ssid) + " " + stringExtra);
        TextView textView2 = (TextView) findViewCached(R.id.pager_guide_finish_passTv);
        textView2.setText(getResources().getString(R.string.act_connect_wireless_pass) + " " + stringExtra2);
        ((TextView) findViewCached(R.id.pager_guide_finish_nextTv)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                // The logged-in flag is cleared on both branches before the destination is chosen.
                MeshApplication.loggedIn = false;
                // With a live Bluetooth link the guide continues to the restart screen; without
                // one it unwinds to the network list.
                if (BluetoothManager2.connected) {
                    startActivity(new Intent(GuideFinishActivity.this, (Class<?>) GuideRestartActivity.class));
                } else {
                    ActivityStack.backToNetworkList();
                }
            }
        });
        ((TextView) findViewCached(R.id.pager_guide_finish_addTv)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                // The connected device name is copied into MqttUtils.featureMask only when it is
                // non-empty, so an empty or null name leaves the previous value in place.
                if (!TextUtils.isEmpty((CharSequence) BluetoothManager2.connectedName)) {
                    MqttUtils.featureMask = BluetoothManager2.connectedName;
                }
                startActivity(new Intent(GuideFinishActivity.this, (Class<?>) AddNetActivity.class));
            }
        });
        // A new entity is built and stored on every initViews call, which means on each onCreate,
        // so a recreated activity stores the mesh again.
        MeshEntity meshEntity = new MeshEntity();
        meshEntity.setMeshId(BluetoothManager2.currentAddress);
        meshEntity.setSsid(stringExtra);
        meshEntity.setMode(BluetoothManager2.wanProto);
        // State is set only when scanCount equals 3; any other count leaves the entity's default
        // state.
        if (BluetoothManager2.scanCount == 3) {
            meshEntity.setState(BluetoothManager2.scanCount);
        }
        meshEntity.setMasterUserId(MeshApplication.currentSsidText);
        MeshApplication.setCurrentMesh(meshEntity, true);
        // The Blank event is posted only after setCurrentMesh has returned.
        EventBus.getDefault().post(new Blank());
        // The update time is stored as epoch milliseconds.
        MeshApplication.lastUpdateTime = System.currentTimeMillis();
    }

    // Looks a view up by id once and caches it for later calls.
    public View findViewCached(int i) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(i));
        // A null result from findViewById is stored but still reads back as null, so an id that is
        // not in the layout is looked up again on each call.
        if (view == null) {
            View viewById = findViewById(i);
            this.viewCache.put(Integer.valueOf(i), viewById);
            return viewById;
        }
        return view;
    }
}
