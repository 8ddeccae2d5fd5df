/*
 * Opens the only listed network, the main Wi-Fi, renames it and changes its password. It checks
 * two cases that keep Save disabled: a seven-character password, and the name Home-Guest with a
 * valid password. After saving, it polls slot 0 of the stored WirelessInfoList for the new name,
 * checks the password, checks that slot 1 stays unused and checks the app-wide current SSID. The
 * slot helper is package-private so the add test reads the same store.
 */
package com.belvevex.network.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.belvevex.network.AppSession;
import com.belvevex.network.MainActivity;
import com.belvevex.network.activity.apps.WirelessListActivity;
import com.belvevex.network.activity.apps.WirelessSettingActivity;
import com.belvevex.network.application.MeshApplication;
import com.google.gson.JsonObject;
import com.taotronics.router.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.HostRunner;

/** G1: the main Wi-Fi's name and password; a short password or a name in use keeps Save off. */
@RunWith(HostRunner.class)
public class Settings1WifiEditTest {

    @Test
    public void theMainWifiIsRenamedWithANewPassword() throws Exception {
        try (AppSession app = AppSession.start("settings1-wifi-edit")) {
            MainActivity main = Settings2Steps.settingsTab(app);
            WirelessListActivity list = Settings1App.open(app, main, R.id.fra_app_grid1, R.string.app_tag1_s1, WirelessListActivity.class);
            RecyclerView rows = list.findViewById(R.id.activity_wireless_list_recycler);
            // Only the main network is listed at the start.
            assertEquals(1, rows.getAdapter().getItemCount());
            Settings1App.tapRow(rows, 0);
            WirelessSettingActivity edit = app.await(WirelessSettingActivity.class, 5_000);
            // The 200 ms run lets the edit screen fill its fields before the name is read.
            app.host.run(200);
            assertEquals("Home-WiFi", Settings1App.text(edit, R.id.activity_wireless_ssid));

            app.type(edit, R.id.activity_wireless_ssid, "Home-Net");
            // short77 has seven characters and keeps Save off; newpass123, with ten, passes the
            // password check.
            app.type(edit, R.id.activity_wireless_pass, "short77");
            assertFalse(Settings1App.saveEnabled(edit));
            app.type(edit, R.id.activity_wireless_pass, "newpass123");
            // With a valid password, the name Home-Guest alone must still keep Save off.
            app.type(edit, R.id.activity_wireless_ssid, "Home-Guest");
            assertFalse(Settings1App.saveEnabled(edit));
            // Back to Home-Net, both fields are valid, so Save turns on.
            app.type(edit, R.id.activity_wireless_ssid, "Home-Net");
            assertTrue(Settings1App.saveEnabled(edit));
            Settings1App.save(app, edit);

            // The whole list goes to the router; the screen then waits for the link to come back.
            assertTrue(app.host.runUntil(() -> "Home-Net".equals(slot(app, 0).get("Ssid").getAsString()), 10_000));
            assertEquals("newpass123", slot(app, 0).get("Password").getAsString());
            // Slot 1 stays unused (Create 0): editing the main network creates no extra one.
            assertEquals(0, slot(app, 1).get("Create").getAsInt());
            // The app-wide current SSID must follow the rename.
            assertEquals("Home-Net", MeshApplication.getCurrentSsid());
        }
    }

    /**
     * index selects a slot of the stored WirelessInfoList array; Gson's get throws if index is
     * past the array's end.
     */
    static JsonObject slot(AppSession app, int index) {
        return Settings1App.stored(app, "WirelessInfoList").getAsJsonArray().get(index).getAsJsonObject();
    }
}
