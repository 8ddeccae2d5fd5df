package com.belvevex.network.settings;

import static com.belvevex.network.settings.Settings2Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvevex.network.AppSession;
import com.belvevex.network.MainActivity;
import com.belvevex.network.activity.apps.SystemUpdateActivity;
import com.belvevex.network.activity.apps.SystemUpdateDetailActivity;
import com.belvevex.network.activity.apps.SystemUpdateResultActivity;
import com.belvevex.network.activity.wifi.NetStatusActivity;
import com.belvevex.network.dialog.LoadingProgressDialog;
import com.taotronics.router.R;

import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import host.HostRunner;

/** Settings tab, part 2: network statistics (G33) and the firmware update of all nodes (G35). */
@RunWith(HostRunner.class)
public abstract class Settings2SystemJobs {
    public void g33TheOwnerReadsClientCountsPerNodeAndPerSsid() throws Exception {
        try (AppSession app = AppSession.start("g33")) {
            MainActivity main = settingsTab(app);
            NetStatusActivity status = tile(app, main, R.id.fra_app_grid2, R.string.tab_net1, NetStatusActivity.class);
            app.click(status, R.id.fra_net_status_ap);
            // The router counts its online clients: 5 over the nodes (the printer is offline), 4 over
            // the SSIDs (the TV is wired).
            TextView perNode = status.findViewById(R.id.pager_net_status_ap_device_total);
            assertTrue(app.host.runUntil(() -> perNode.getText().toString().equals(status.getString(R.string.fra_ap_device_text, "5")), 10_000));

            app.click(status, R.id.fra_net_status_wireless);
            TextView perSsid = status.findViewById(R.id.pager_net_status_wireless_ssidTotal);
            assertTrue(app.host.runUntil(() -> perSsid.getText().toString().equals(status.getString(R.string.fra_ap_device_text, "4")), 10_000));
        }
    }
    public void g35TheOwnerReadsTheChangeLogAndUpdatesBothNodes() throws Exception {
        try (AppSession app = AppSession.start("g35")) {
            MainActivity main = settingsTab(app);
            SystemUpdateActivity update = tile(app, main, R.id.fra_app_grid3, R.string.app_tag5_s2, SystemUpdateActivity.class);
            ListView nodes = update.findViewById(R.id.activity_system_update_list);
            // Two nodes and the footer with the update button.
            assertTrue(app.host.runUntil(() -> nodes.getAdapter().getCount() == 3, 10_000));

            nodes.performItemClick(null, 0, 0);
            SystemUpdateDetailActivity detail = app.await(SystemUpdateDetailActivity.class, 10_000);
            assertEquals("1.3.0", ((TextView) detail.findViewById(R.id.activity_system_update_detail_version)).getText().toString());
            assertEquals("Faster roaming between nodes.",
                    ((TextView) detail.findViewById(R.id.activity_system_update_detail_info)).getText().toString());
            detail.onBackPressed();
            app.await(SystemUpdateActivity.class, 10_000);

            update.findViewById(R.id.activity_system_update_tv).performClick();
            // The dialog's left button is the one that starts the update.
            dialogButton(app, R.id.dialog_operate_cancel);
            // The router took the plan: its progress, polled every second, shows.
            assertTrue(app.host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof LoadingProgressDialog
                    && ShadowDialog.getLatestDialog().isShowing(), 10_000));

            // Both nodes come back with the new firmware: the result counts two updated, none failed.
            SystemUpdateResultActivity result = app.await(SystemUpdateResultActivity.class, 180_000);
            assertEquals(result.getString(R.string.dialog_update_result_success, 2),
                    ((TextView) result.findViewById(R.id.dialog_update_result_success)).getText().toString());
            assertEquals(View.GONE, result.findViewById(R.id.dialog_update_result_fail).getVisibility());
            app.click(result, R.id.dialog_update_result_ly);
            // Back on the list, read again from the router, each node runs 1.3.0.
            app.await(SystemUpdateActivity.class, 10_000);
            assertTrue(app.host.runUntil(() -> nodes.getChildCount() == 3 && Settings1App.showsText(nodes.getChildAt(0), "1.3.0")
                    && Settings1App.showsText(nodes.getChildAt(1), "1.3.0"), 10_000));
        }
    }
}
