/*
 * Picks PPPoE, picker index 2, on the WAN screen and fills in the account name and password. Save
 * must stay disabled until the password is non-empty. After saving, it polls the stored MWanInfo
 * record until WanProto is 2 and compares both credentials.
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

/** G5: PPPoE with the ISP account; an empty password keeps Save off. */
@RunWith(HostRunner.class)
public class Settings1WanPppoeTest {

    @Test
    public void pppoeWithItsAccountIsStoredOnTheRouter() throws Exception {
        try (AppSession app = AppSession.start("settings1-wan-pppoe")) {
            MainActivity main = Settings2Steps.settingsTab(app);
            WanSettingActivity wan = Settings1App.open(app, main, R.id.fra_app_grid1, R.string.app_tag4_s1, WanSettingActivity.class);
            assertEquals(wan.getString(R.string.dhcp), Settings1App.text(wan, R.id.activity_wan_setting_way));

            app.click(wan, R.id.activity_wan_setting_wayLy);
            Settings1App.pick(app, 2);
            assertEquals(wan.getString(R.string.ppoe), Settings1App.text(wan, R.id.activity_wan_setting_way));
            app.type(wan, R.id.activity_wan_setting_userEv, "isp-user@example.net");
            // With a user name but no password, Save must stay off.
            assertFalse(Settings1App.saveEnabled(wan));
            app.type(wan, R.id.activity_wan_setting_passEv, "secret-pass");
            assertTrue(Settings1App.saveEnabled(wan));
            Settings1App.save(app, wan);

            // WanProto 2 follows picker index 2; runUntil returns false if it is not stored within
            // 10 s.
            assertTrue(app.host.runUntil(() -> wan(app).get("WanProto").getAsInt() == 2, 10_000));
            assertEquals("isp-user@example.net", wan(app).get("PppoeUser").getAsString());
            // The password is expected in the record exactly as typed.
            assertEquals("secret-pass", wan(app).get("PppoePass").getAsString());
        }
    }

    /**
     * Reads the first object of the stored MWanInfo array, where the PPPoE fields are checked.
     */
    private static JsonObject wan(AppSession app) {
        return Settings1App.stored(app, "MWanInfo").getAsJsonArray().get(0).getAsJsonObject();
    }
}
