/*
 * Opens the owner's LAN settings screen and checks its two IGMP switches against the router's
 * stored state. Snooping starts on and proxy off; each flip must then reach the router. Reads of
 * the router go through igmp, which takes the first object of the stored IPTVInfo array.
 */
package com.belvevex.network.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belvevex.network.AppSession;
import com.belvevex.network.MainActivity;
import com.belvevex.network.activity.apps.LanSettingActivity;
import com.belvevex.network.view.IOSSwitchButton;
import com.google.gson.JsonObject;
import com.taotronics.router.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.HostRunner;

/** G22: the IGMP proxy and snooping switches on the LAN screen. */
@RunWith(HostRunner.class)
public class Settings1IgmpTest {

    @Test
    public void theIgmpSwitchesShowTheRoutersStateAndWriteEachFlip() throws Exception {
        try (AppSession app = AppSession.start("settings1-igmp")) {
            MainActivity main = Settings2Steps.settingsTab(app);
            LanSettingActivity lan = Settings1App.open(app, main, R.id.fra_app_grid2, R.string.app_tag4_s2, LanSettingActivity.class);
            IOSSwitchButton proxy = lan.findViewById(R.id.activity_lan_setting_proxySwitch);
            IOSSwitchButton snooping = lan.findViewById(R.id.activity_lan_setting_snoopSwitch);
            // Waiting for snooping, which starts on, lets the router's state reach the screen
            // before proxy's off state is checked.
            assertTrue(app.host.runUntil(snooping::isChecked, 5_000));
            assertFalse(proxy.isChecked());

            Settings1App.flip(app, proxy);
            assertTrue(app.host.runUntil(() -> igmp(app).get("IgmpEnable").getAsInt() == 1, 10_000));
            Settings1App.flip(app, snooping);
            assertTrue(app.host.runUntil(() -> igmp(app).get("IgmpSnooping").getAsInt() == 0, 10_000));
            // The snooping write must leave the earlier proxy write in place.
            assertTrue(igmp(app).get("IgmpEnable").getAsInt() == 1);
        }
    }

    private static JsonObject igmp(AppSession app) {
        // Both flags live in the array's first object.
        return Settings1App.stored(app, "IPTVInfo").getAsJsonArray().get(0).getAsJsonObject();
    }
}
