/*
 * Switches the internet connection type from DHCP to picker index 3, shown as bridge mode, and
 * saves. It then waits for the stored MWanInfo record to hold WanProto 3 and checks the app-wide
 * relay flag. Back on the main screen, one tile in grid 1 and one in grid 2 must be gone.
 */
package com.belvevex.network.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belvevex.network.AppSession;
import com.belvevex.network.MainActivity;
import com.belvevex.network.activity.wifi.WanSettingActivity;
import com.belvevex.network.application.MeshApplication;
import com.google.gson.JsonObject;
import com.taotronics.router.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.HostRunner;

/** G6: the mesh switched to bridge (relay) mode; the settings tab then hides the router-only tiles. */
@RunWith(HostRunner.class)
public class Settings1WanBridgeTest {

    @Test
    public void bridgeModeIsStoredAndHidesTheParentalTile() throws Exception {
        try (AppSession app = AppSession.start("settings1-wan-bridge")) {
            MainActivity main = Settings2Steps.settingsTab(app);
            WanSettingActivity wan = Settings1App.open(app, main, R.id.fra_app_grid1, R.string.app_tag4_s1, WanSettingActivity.class);
            assertEquals(wan.getString(R.string.dhcp), Settings1App.text(wan, R.id.activity_wan_setting_way));

            app.click(wan, R.id.activity_wan_setting_wayLy);
            // Picker indexes map to stored WanProto values: DHCP is 0, and 1, 2 and 3 select
            // static, PPPoE and bridge across these tests.
            Settings1App.pick(app, 3);
            assertEquals(wan.getString(R.string.bridge_mode), Settings1App.text(wan, R.id.activity_wan_setting_way));
            assertTrue(Settings1App.saveEnabled(wan));
            Settings1App.save(app, wan);

            // WanProto follows the picker index, so 3 here; the poll allows the save time to reach
            // the stored record.
            assertTrue(app.host.runUntil(() -> wan(app).get("WanProto").getAsInt() == 3, 10_000));
            // The app-wide relay flag must be set once bridge mode is saved.
            assertTrue(MeshApplication.isRelayMode());
            Settings1App.back(app, wan);
            // The tile checks use the MainActivity awaited after back, not the earlier main
            // instance.
            MainActivity back = app.await(MainActivity.class, 5_000);
            assertFalse(Settings1App.hasTile(back, R.id.fra_app_grid1, R.string.app_tag1_s3));
            assertFalse(Settings1App.hasTile(back, R.id.fra_app_grid2, R.string.ai_tag1_s3));
        }
    }

    /**
     * Reads the first object of the stored MWanInfo array; these tests expect the WAN record at
     * index 0.
     */
    private static JsonObject wan(AppSession app) {
        return Settings1App.stored(app, "MWanInfo").getAsJsonArray().get(0).getAsJsonObject();
    }
}
