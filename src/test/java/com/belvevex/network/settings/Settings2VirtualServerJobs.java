/*
 * Drives the app's port-forwarding screens end to end against a router session and checks what the
 * router stores after each change. The rules helper opens the screen from the settings tab and
 * waits until the rule list has rows, so both scenarios start from a loaded list. G31 builds a new
 * rule: it picks a device on a host-choice screen, types external and internal port ranges, and
 * checks that Save stays off while the ranges differ in size or hold a non-digit. G32 opens the
 * first existing rule, changes its external ports and saves, then deletes it and expects the
 * router's list to be empty. The class is abstract and its methods carry no @Test, so per-scenario
 * subclasses run them.
 */
package com.belvevex.network.settings;

import static com.belvevex.network.settings.Settings2Steps.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvevex.network.AppSession;
import com.belvevex.network.MainActivity;
import com.belvevex.network.activity.apps.VirtualServerActivity;
import com.belvevex.network.activity.apps.VirtualServerAddActivity;
import com.belvevex.network.activity.apps.VirtualServerSelectHostActivity;
import com.taotronics.router.R;

import org.junit.runner.RunWith;

import host.HostRunner;

/** Settings tab, part 2: port forwarding, adding a rule (G31), editing and deleting one (G32). */
@RunWith(HostRunner.class)
public abstract class Settings2VirtualServerJobs {

    private static VirtualServerActivity rules(AppSession app) throws Exception {
        MainActivity main = settingsTab(app);
        VirtualServerActivity screen = tile(app, main, R.id.fra_app_grid2, R.string.app_tag4_s6, VirtualServerActivity.class);
        RecyclerView list = screen.findViewById(R.id.activity_virtual_recycler);
        // Both conditions must hold within 10 seconds: the adapter holds rules and the
        // RecyclerView has laid out at least one row view.
        assertTrue(app.host.runUntil(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0, 10_000));
        return screen;
    }
    public void g31TheOwnerForwardsAPortRangeToADeviceOnlyWithEqualSizedRanges() throws Exception {
        try (AppSession app = AppSession.start("g31")) {
            VirtualServerActivity screen = rules(app);
            app.click(screen, R.id.activity_virtual_server_create);
            VirtualServerAddActivity add = app.await(VirtualServerAddActivity.class, 10_000);
            add.findViewById(R.id.activity_virtual_add_hostLy).performClick();
            VirtualServerSelectHostActivity hosts = app.await(VirtualServerSelectHostActivity.class, 10_000);
            ListView devices = hosts.findViewById(R.id.activity_base_choose_listview);
            // More than one row is required because row 1 is tapped next; a count of 1 would be
            // the header alone.
            assertTrue(app.host.runUntil(() -> devices.getAdapter() != null && devices.getAdapter().getCount() > 1, 10_000));
            // Row 0 is the manual-entry header; row 1 the first device (Alice's phone).
            devices.performItemClick(null, 1, 1);
            // The picker returns to the same add screen, so the earlier add reference is reused
            // for typing.
            app.await(VirtualServerAddActivity.class, 10_000);

            app.type(add, R.id.activity_virtual_add_outEv, "80");
            app.type(add, R.id.activity_virtual_add_outEv1, "81");
            app.type(add, R.id.activity_virtual_add_inEv, "8080");
            app.type(add, R.id.activity_virtual_add_inEv1, "8080");
            // External 80–81 covers two ports and internal 8080–8080 covers one, so the unequal
            // sizes must keep Save disabled; run(300) gives the screen time to react to the text
            // first.
            app.host.run(300);
            assertFalse(saveEnabled(add));
            // A letter in a port field is no port: Save stays off, and the check goes on.
            app.type(add, R.id.activity_virtual_add_inEv1, "80a");
            app.host.run(300);
            assertFalse(saveEnabled(add));

            // Internal 8080–8081 is now two ports, matching 80–81, so Save is expected to work.
            app.type(add, R.id.activity_virtual_add_inEv1, "8081");
            app.host.run(300);
            save(app, add);
            assertTrue(routerShows(app, "VirServerList", json -> json.contains("\"ExternalStartPort\":80,")
                    && json.contains("\"InternalEndPort\":8081") && json.contains("\"DeviceIpaddr\":\"192.168.10.101\"")));
        }
    }
    public void g32TheOwnerChangesARuleAndThenDeletesIt() throws Exception {
        try (AppSession app = AppSession.start("g32")) {
            VirtualServerActivity screen = rules(app);
            RecyclerView list = screen.findViewById(R.id.activity_virtual_recycler);
            tapRow(list, 0);
            VirtualServerAddActivity edit = app.await(VirtualServerAddActivity.class, 10_000);
            TextView outStart = edit.findViewById(R.id.activity_virtual_add_outEv);
            // The first rule loaded from the router starts at external port 8022, and the edit
            // screen must show it before it is changed.
            assertTrue("8022".contentEquals(outStart.getText()));

            app.type(edit, R.id.activity_virtual_add_outEv, "8023");
            // Both external fields are set, so the external range becomes the single port
            // 8023–8023.
            app.type(edit, R.id.activity_virtual_add_outEv1, "8023");
            app.host.run(300);
            save(app, edit);
            assertTrue(routerShows(app, "VirServerList", json -> json.contains("\"ExternalStartPort\":8023")));

            // Deletion happens on the same edit screen after the save; the router's list only
            // reads [] once the dialog's ensure button is pressed.
            app.click(edit, R.id.activity_virtual_add_delete);
            dialogButton(app, R.id.dialog_operate_ensure);
            assertTrue(routerShows(app, "VirServerList", json -> json.equals("[]")));
        }
    }
}
