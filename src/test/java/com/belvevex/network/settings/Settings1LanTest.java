/*
 * Changes the router's LAN address through the octet-wheel picker and checks what is written. An
 * address ending in .255 is accepted by the picker, but it must leave Save off on the LAN screen.
 * A valid address is then sent together with a DHCP range moved onto the new subnet. Each round
 * trip opens the wheels, drags, saves, and waits until the LAN screen is in front again before
 * reading it.
 */
package com.belvevex.network.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belvevex.network.AppSession;
import com.belvevex.network.MainActivity;
import com.belvevex.network.activity.apps.LanSettingActivity;
import com.belvevex.network.activity.apps.LanSettingChooseIpActivity;
import com.contrarywind.view.WheelView;
import com.google.gson.JsonArray;
import com.taotronics.router.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.HostRunner;

/** G21: the LAN address, picked on the octet wheels; the DHCP range follows it. */
@RunWith(HostRunner.class)
public class Settings1LanTest {

    @Test
    public void aNewLanAddressIsSentWithItsDhcpRangeAndABroadcastAddressIsRefused() throws Exception {
        try (AppSession app = AppSession.start("settings1-lan")) {
            MainActivity main = Settings2Steps.settingsTab(app);
            LanSettingActivity lan = Settings1App.open(app, main, R.id.fra_app_grid2, R.string.app_tag4_s2, LanSettingActivity.class);
            assertEquals("192.168.10.1", Settings1App.text(lan, R.id.activity_lan_setting_ipTv));

            // The broadcast address of the subnet is no address for the router.
            app.click(lan, R.id.activity_lan_setting_ipLy);
            LanSettingChooseIpActivity wheels = app.await(LanSettingChooseIpActivity.class, 5_000);
            // The large drag on the fourth wheel is expected to carry the last octet from 1 to
            // 255, as the next assertions show.
            app.drag(wheels.findViewById(R.id.act_lan_setting_ip_wheel4), 300);
            Settings1App.save(app, wheels);
            // Reading the LAN text too early would see the screen the picker left. The wait until
            // the LAN screen is in front is not asserted, so a timeout only shows up in the checks
            // that follow.
            app.host.runUntil(() -> app.host.front() == lan, 5_000);
            assertEquals("192.168.10.255", Settings1App.text(lan, R.id.activity_lan_setting_ipTv));
            assertFalse(Settings1App.saveEnabled(lan));

            app.click(lan, R.id.activity_lan_setting_ipLy);
            wheels = app.await(LanSettingChooseIpActivity.class, 5_000);
            app.drag(wheels.findViewById(R.id.act_lan_setting_ip_wheel3), 10);
            app.drag(wheels.findViewById(R.id.act_lan_setting_ip_wheel4), -300);
            Settings1App.save(app, wheels);
            app.host.runUntil(() -> app.host.front() == lan, 5_000);
            assertEquals("192.168.20.1", Settings1App.text(lan, R.id.activity_lan_setting_ipTv));
            assertTrue(Settings1App.saveEnabled(lan));

            // The router takes the address and the range; the screen then waits for the link.
            Settings1App.save(app, lan);
            // LanInfoV3 holds the address in element 0 and the DHCP range in element 1. The range
            // follows the subnet: .32 to .254 on 192.168.20.
            assertTrue(app.host.runUntil(() -> "192.168.20.1".equals(lanStore(app).get(0).getAsJsonObject().get("LanIp").getAsString()), 10_000));
            assertEquals("192.168.20.32", lanStore(app).get(1).getAsJsonObject().get("DhcpStartAddr").getAsString());
            assertEquals("192.168.20.254", lanStore(app).get(1).getAsJsonObject().get("DhcpEndAddr").getAsString());
            // The start field on the screen shows the new range start too, not the old 192.168.10
            // one.
            assertEquals("192.168.20.32", Settings1App.text(lan, R.id.activity_lan_setting_startTv));
        }
    }

    /**
     * Callers index this array by position: 0 is the LAN address, 1 is the DHCP range.
     */
    private static JsonArray lanStore(AppSession app) {
        return Settings1App.stored(app, "LanInfoV3").getAsJsonArray();
    }
}
