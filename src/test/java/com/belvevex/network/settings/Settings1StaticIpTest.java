/*
 * Drives the static IP reservation screens end to end in a hosted app session. It opens the list
 * from the settings tab and types a MAC into six two-character fields plus a name. A first save
 * with an address the session already reserves must show a toast and leave the add screen in
 * front. A second save with a free address must make the entry appear in the stored
 * LanStaticIpList, which the helper reserved scans by Ip.
 */
package com.belvevex.network.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belvevex.network.AppSession;
import com.belvevex.network.MainActivity;
import com.belvevex.network.activity.apps.LanStaticIpListActivity;
import com.belvevex.network.activity.apps.LanStaticIpListAddActivity;
import com.google.gson.JsonElement;
import com.taotronics.router.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import host.HostRunner;

/** G23: a fixed IP reserved for a device, typed by hand. */
@RunWith(HostRunner.class)
public class Settings1StaticIpTest {

    @Test
    public void aTypedReservationIsAddedAndAnAddressAlreadyReservedIsRefused() throws Exception {
        // try-with-resources closes the session even when an assertion fails partway through.
        try (AppSession app = AppSession.start("settings1-staticip")) {
            MainActivity main = Settings2Steps.settingsTab(app);
            LanStaticIpListActivity list = Settings1App.open(app, main, R.id.fra_app_grid2, R.string.activity_static_ip_title, LanStaticIpListActivity.class);

            app.click(list, R.id.activity_static_ip_list_handLy);
            LanStaticIpListAddActivity add = app.await(LanStaticIpListAddActivity.class, 5_000);
            String[] mac = {"AA", "BB", "CC", "DD", "EE", "01"};
            int[] fields = {R.id.activity_static_ip_add_hand0, R.id.activity_static_ip_add_hand1, R.id.activity_static_ip_add_hand2,
                    R.id.activity_static_ip_add_hand3, R.id.activity_static_ip_add_hand4, R.id.activity_static_ip_add_hand5};
            // Index i pairs each field with one octet, so fields[0] gets "AA" and fields[5] gets
            // "01"; mac must have at least as many entries as fields.
            for (int i = 0; i < fields.length; i++) app.type(add, fields[i], mac[i]);
            app.type(add, R.id.activity_static_ip_add_nameEv, "NAS");

            // The printer already holds .120: refused with a hint, the screen stays.
            app.type(add, R.id.activity_static_ip_add_ipEv, "192.168.10.120");
            Settings1App.save(app, add);
            // The 300 ms run lets the refusal and its toast be processed before the latest toast
            // is read.
            app.host.run(300);
            assertEquals("This IP or MAC address is already reserved", ShadowToast.getTextOfLatestToast());
            // Identity check: the refused save did not close or replace the add screen.
            assertTrue(app.host.front() == add);

            app.type(add, R.id.activity_static_ip_add_ipEv, "192.168.10.130");
            Settings1App.save(app, add);
            // runUntil polls for up to 10 s and returns whether the entry appeared; reserved
            // returns null until it is stored.
            assertTrue(app.host.runUntil(() -> reserved(app, "192.168.10.130") != null, 10_000));
            // Typed in upper case as AA…01, the MAC is stored lower case and colon-joined:
            // "aa:bb:cc:dd:ee:01".
            assertEquals("aa:bb:cc:dd:ee:01", reserved(app, "192.168.10.130").getAsJsonObject().get("Mac").getAsString());
            assertEquals("NAS", reserved(app, "192.168.10.130").getAsJsonObject().get("HostName").getAsString());
        }
    }

    /**
     * Returns the first stored entry whose Ip equals ip, or null when none does; each entry must
     * be an object with an Ip string.
     */
    private static JsonElement reserved(AppSession app, String ip) {
        for (JsonElement entry : Settings1App.stored(app, "LanStaticIpList").getAsJsonArray()) {
            if (ip.equals(entry.getAsJsonObject().get("Ip").getAsString())) return entry;
        }
        return null;
    }
}
