/*
 * Chooses static IP, picker index 1, and fills in the address, mask, primary DNS and gateway.
 * Entering the subnet's broadcast address as the gateway must keep Save disabled, and a host
 * address enables it. After saving, it polls MWanInfo for WanProto 1 and checks each stored field
 * against what was typed.
 */
package com.belvevex.network.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belvevex.network.AppSession;
import com.belvevex.network.MainActivity;
import com.belvevex.network.activity.wifi.WanSettingActivity;
import com.google.gson.JsonObject;
import com.taotronics.router.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.HostRunner;

/** G4: a static WAN address; the subnet's broadcast address as gateway keeps Save off. */
@RunWith(HostRunner.class)
public class Settings1WanStaticTest {

    @Test
    public void aStaticWanAddressIsStoredOnTheRouter() throws Exception {
        try (AppSession app = AppSession.start("settings1-wan-static")) {
            MainActivity main = Settings2Steps.settingsTab(app);
            WanSettingActivity wan = Settings1App.open(app, main, R.id.fra_app_grid1, R.string.app_tag4_s1, WanSettingActivity.class);
            assertEquals(wan.getString(R.string.dhcp), Settings1App.text(wan, R.id.activity_wan_setting_way));

            app.click(wan, R.id.activity_wan_setting_wayLy);
            Settings1App.pick(app, 1);
            assertEquals(wan.getString(R.string.static_ip), Settings1App.text(wan, R.id.activity_wan_setting_way));
            app.type(wan, R.id.activity_wan_setting_ipEv, "203.0.113.10");
            app.type(wan, R.id.activity_wan_setting_subEv, "255.255.255.0");
            // The firstEv field holds the primary DNS, which is stored as WanDns.
            app.type(wan, R.id.activity_wan_setting_firstEv, "203.0.113.53");
            app.type(wan, R.id.activity_wan_setting_gateEv, "203.0.113.255");
            assertFalse(Settings1App.saveEnabled(wan));
            app.type(wan, R.id.activity_wan_setting_gateEv, "203.0.113.1");
            assertTrue(Settings1App.saveEnabled(wan));
            Settings1App.save(app, wan);

            // WanProto 1 follows picker index 1.
            assertTrue(app.host.runUntil(() -> wan(app).get("WanProto").getAsInt() == 1, 10_000));
            assertEquals("203.0.113.10", wan(app).get("WanIp").getAsString());
            assertEquals("255.255.255.0", wan(app).get("WanMask").getAsString());
            assertEquals("203.0.113.1", wan(app).get("WanGateway").getAsString());
            assertEquals("203.0.113.53", wan(app).get("WanDns").getAsString());
        }
    }

    /**
     * Reads the first object of the stored MWanInfo array, the WAN record these assertions read.
     */
    private static JsonObject wan(AppSession app) {
        return Settings1App.stored(app, "MWanInfo").getAsJsonArray().get(0).getAsJsonObject();
    }
}
