/*
 * Keeps DHCP as the connection type, switches DNS to manual and types a primary and a backup
 * server. A three-part address such as 8.8.8 must leave Save disabled, while two full addresses
 * enable it. After saving, it polls the stored MWanInfo record until ManualDns is 1. It then
 * checks that the protocol is still 0 and that both DNS fields hold the typed servers.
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

/** G3: automatic (DHCP) internet with manual DNS servers; an incomplete address keeps Save off. */
@RunWith(HostRunner.class)
public class Settings1WanDhcpTest {

    @Test
    public void dhcpWithManualDnsServersIsStoredOnTheRouter() throws Exception {
        try (AppSession app = AppSession.start("settings1-wan-dhcp")) {
            MainActivity main = Settings2Steps.settingsTab(app);
            WanSettingActivity wan = Settings1App.open(app, main, R.id.fra_app_grid1, R.string.app_tag4_s1, WanSettingActivity.class);
            assertEquals(wan.getString(R.string.dhcp), Settings1App.text(wan, R.id.activity_wan_setting_way));

            // DNS: manual.
            app.click(wan, R.id.activity_wan_setting_dnsLy);
            // Index 1 on the DNS picker is the manual choice, which the stored ManualDns 1
            // confirms later.
            Settings1App.pick(app, 1);
            app.type(wan, R.id.activity_wan_setting_firstEv, "8.8.8");
            assertFalse(Settings1App.saveEnabled(wan));
            app.type(wan, R.id.activity_wan_setting_firstEv, "8.8.8.8");
            app.type(wan, R.id.activity_wan_setting_dns_Ev, "1.1.1.1");
            assertTrue(Settings1App.saveEnabled(wan));
            Settings1App.save(app, wan);

            assertTrue(app.host.runUntil(() -> wan(app).get("ManualDns").getAsInt() == 1, 10_000));
            // DHCP is stored as WanProto 0; changing DNS alone must leave it unchanged.
            assertEquals(0, wan(app).get("WanProto").getAsInt());
            assertEquals("8.8.8.8", wan(app).get("WanDns").getAsString());
            // The second server typed into dns_Ev is stored under WanDnsbak.
            assertEquals("1.1.1.1", wan(app).get("WanDnsbak").getAsString());
        }
    }

    /**
     * Reads the first object of the stored MWanInfo array, the WAN record these checks read.
     */
    private static JsonObject wan(AppSession app) {
        return Settings1App.stored(app, "MWanInfo").getAsJsonArray().get(0).getAsJsonObject();
    }
}
