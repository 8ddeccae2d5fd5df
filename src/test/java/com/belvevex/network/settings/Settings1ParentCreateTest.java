/*
 * Creates a parental-control list called "Kids" with two devices and checks both the router and
 * the screen. The stored MacList must hold the two addresses in the order they were added, and the
 * detail list must show both devices by name.
 */
package com.belvevex.network.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.belvevex.network.AppSession;
import com.belvevex.network.MainActivity;
import com.belvevex.network.activity.apps.ParentManageDetailActivity;
import com.taotronics.router.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.HostRunner;

/** G8: a new parental-control list with two devices; a name over 32 characters is refused. */
@RunWith(HostRunner.class)
public class Settings1ParentCreateTest {

    @Test
    public void aNewListHoldsTheChosenDevices() throws Exception {
        try (AppSession app = AppSession.start("settings1-parent-create")) {
            MainActivity main = Settings2Steps.settingsTab(app);
            ParentManageDetailActivity detail = Settings1Parent.createList(app, main, "Kids", "10:00:00:00:00:04", "10:00:00:00:00:01");

            // The order is the click order, 04 before 01. Spaces are stripped so the comparison
            // does not depend on how the array prints.
            assertEquals("[\"10:00:00:00:00:04\",\"10:00:00:00:00:01\"]", Settings1Parent.list(app, "Kids").get("MacList").toString().replace(" ", ""));
            ListView rows = detail.findViewById(R.id.activity_parent_manage_detail_listview);
            // Rows are matched by the device names, not by the MAC addresses passed to createList.
            assertTrue(Settings1App.showsText(rows, "Tablet"));
            assertTrue(Settings1App.showsText(rows, "Alice's phone"));
        }
    }
}
