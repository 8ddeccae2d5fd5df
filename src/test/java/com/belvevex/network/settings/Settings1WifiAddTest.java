package com.belvevex.network.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belvevex.network.AppSession;
import com.belvevex.network.MainActivity;
import com.belvevex.network.activity.apps.WirelessListActivity;
import com.belvevex.network.activity.apps.WirelessSettingActivity;
import com.taotronics.router.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.HostRunner;

/** G2: an extra Wi-Fi network added in a free slot of the router's list. */
@RunWith(HostRunner.class)
public class Settings1WifiAddTest {

    @Test
    public void anExtraWifiTakesTheFirstFreeSlot() throws Exception {
        try (AppSession app = AppSession.start("settings1-wifi-add")) {
            MainActivity main = Settings1App.settingsTab(app);
            WirelessListActivity list = Settings1App.open(app, main, R.id.fra_app_grid1, R.string.app_tag1_s1, WirelessListActivity.class);
            app.click(list, R.id.activity_wireless_list_add);
            WirelessSettingActivity add = app.await(WirelessSettingActivity.class, 5_000);

            // WPA2 on the encryption picker, then a name and password.
            app.click(add, R.id.activity_wireless_wayLy);
            Settings1App.pick(app, 1);
            assertEquals(add.getString(R.string.fra_app_wireless_choose2), Settings1App.text(add, R.id.activity_wireless_encode));
            app.type(add, R.id.activity_wireless_ssid, "Home-Office");
            app.type(add, R.id.activity_wireless_pass, "office1234");
            Settings1App.save(app, add);

            assertTrue(app.host.runUntil(() -> Settings1WifiEditTest.slot(app, 1).get("Create").getAsInt() == 1, 10_000));
            assertEquals("Home-Office", Settings1WifiEditTest.slot(app, 1).get("Ssid").getAsString());
            assertEquals(2, Settings1WifiEditTest.slot(app, 1).get("Encrypt").getAsInt());
            assertEquals("Home-WiFi", Settings1WifiEditTest.slot(app, 0).get("Ssid").getAsString());
        }
    }
}
