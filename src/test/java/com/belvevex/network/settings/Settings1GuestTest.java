/*
 * Opens the guest Wi-Fi screen and works through its Save rules before writing a new network. A
 * name that clashes with the main Wi-Fi keeps Save off. A five-character password keeps it off
 * too, until the encryption is set to open. The test then checks the name, the encryption and the
 * enable flag the router stored.
 */
package com.belvevex.network.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belvevex.network.AppSession;
import com.belvevex.network.MainActivity;
import com.belvevex.network.activity.apps.VisitorActivity;
import com.google.gson.JsonObject;
import com.taotronics.router.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.HostRunner;

/** G7: the guest Wi-Fi's name and encryption; a name the main Wi-Fi uses keeps Save off. */
@RunWith(HostRunner.class)
public class Settings1GuestTest {

    @Test
    public void theGuestWifiBecomesAnOpenNetworkUnderANewName() throws Exception {
        try (AppSession app = AppSession.start("settings1-guest")) {
            MainActivity main = Settings2Steps.settingsTab(app);
            VisitorActivity guest = Settings1App.open(app, main, R.id.fra_app_grid1, R.string.app_tag1_s4, VisitorActivity.class);
            // The session starts with this name on the guest network.
            assertEquals("Home-Guest", Settings1App.text(guest, R.id.activity_visitor_ssidEv));

            // Save is expected to stay off for this name whatever the other fields hold.
            app.type(guest, R.id.activity_visitor_ssidEv, "Home-WiFi");
            assertFalse(Settings1App.saveEnabled(guest));
            app.type(guest, R.id.activity_visitor_ssidEv, "Cafe-Guest");
            // With encryption still on, "short" (5 characters) is refused. Once row 0, open, is
            // picked, the same password no longer blocks Save.
            app.type(guest, R.id.activity_visitor_passEv, "short");
            assertFalse(Settings1App.saveEnabled(guest));

            // Open (no encryption) needs no password.
            app.click(guest, R.id.activity_visitor_wayLy);
            // Row 0 of the picker must show the label of the first encryption choice; the
            // assertion after it compares the shown text with that string resource.
            Settings1App.pick(app, 0);
            assertEquals(guest.getString(R.string.fra_app_wireless_choose0), Settings1App.text(guest, R.id.activity_visitor_wayTv));
            assertTrue(Settings1App.saveEnabled(guest));
            Settings1App.save(app, guest);

            // Ssid is the first field polled because the save lands asynchronously. EncryptionWay
            // 0 and Enable 1 are then read from the same stored entry.
            assertTrue(app.host.runUntil(() -> "Cafe-Guest".equals(stored(app).get("Ssid").getAsString()), 10_000));
            assertEquals(0, stored(app).get("EncryptionWay").getAsInt());
            assertEquals(1, stored(app).get("Enable").getAsInt());
        }
    }

    /**
     * The guest settings are stored as an array; only its first element is read.
     */
    private static JsonObject stored(AppSession app) {
        return Settings1App.stored(app, "GuestInfo").getAsJsonArray().get(0).getAsJsonObject();
    }
}
