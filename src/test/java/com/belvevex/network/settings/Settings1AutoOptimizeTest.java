/*
 * Drives the automatic optimization screen, opened from the settings tab, and checks what the
 * router ends up storing after each change. Settings1App.open waits for the screen's first load,
 * and a tap on a switch row raises a confirm dialog before anything is written. The stored
 * "AutoOptimezeInfo" and "RoamingInfo" objects are then polled with runUntil, since a write lands
 * some time after the tap.
 */
package com.belvevex.network.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belvevex.network.AppSession;
import com.belvevex.network.MainActivity;
import com.belvevex.network.activity.apps.NetworkAutoOptimizationActivity;
import com.belvevex.network.view.IOSSwitchButton;
import com.taotronics.router.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.HostRunner;
import standin.Router;

/** G18 and G19: automatic optimization (asked first) and roaming switches. */
@RunWith(HostRunner.class)
public class Settings1AutoOptimizeTest {

    @Test
    public void automaticOptimizationAndRoamingSwitchesAreStoredOnTheRouter() throws Exception {
        try (AppSession app = AppSession.start("settings1-auto")) {
            MainActivity main = Settings2Steps.settingsTab(app);
            NetworkAutoOptimizationActivity auto = Settings1App.open(app, main, R.id.fra_app_grid2, R.string.app_tag1_s2, NetworkAutoOptimizationActivity.class);

            // G18: each optimization switch asks first; "Cancel" leaves it, "OK" turns it off.
            app.click(auto, R.id.activity_net_auto_chLy);
            // The ensure button is the one that backs out here, so the switch must still be
            // checked afterwards.
            Settings1App.dialog(app, R.id.dialog_operate_ensure);
            assertTrue(((IOSSwitchButton) auto.findViewById(R.id.activity_net_auto_ch)).isChecked());
            app.click(auto, R.id.activity_net_auto_chLy);
            // In this dialog the cancel button carries the "OK" label, so the label is checked
            // before that button is tapped.
            assertEquals("OK", Settings1App.dialogText(R.id.dialog_operate_cancel));
            Settings1App.dialog(app, R.id.dialog_operate_cancel);
            // AutoCh reads 0 once the switch is off. AutoBw staying 1 shows that only the tapped
            // switch's field was written.
            assertTrue(app.host.runUntil(() -> Settings1App.value(app, "AutoOptimezeInfo", "AutoCh") == 0, 10_000));
            assertEquals(1, Settings1App.value(app, "AutoOptimezeInfo", "AutoBw"));

            // G19: the roaming switches are written as they flip.
            Settings1App.flip(app, auto.findViewById(R.id.activity_net_auto_band));
            // flip has already waited for the switch to animate to its new state. FtEnable staying
            // 1 then shows the other roaming field was left alone.
            assertTrue(app.host.runUntil(() -> Settings1App.value(app, "RoamingInfo", "BndStrgEnable") == 0, 10_000));
            assertEquals(1, Settings1App.value(app, "RoamingInfo", "FtEnable"));
        }
    }
}
