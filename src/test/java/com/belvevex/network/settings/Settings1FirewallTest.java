/*
 * Drives the firewall screen from the settings tab and checks that clicking its enable switch,
 * with no Save step, makes the router's stored FirewallInfo read Enable 0. A freshly opened screen
 * must then show the switch off, so the state is read back from the router rather than kept in the
 * view.
 */
package com.belvevex.network.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belvevex.network.AppSession;
import com.belvevex.network.MainActivity;
import com.belvevex.network.activity.apps.FirewallActivity;
import com.belvevex.network.view.IOSSwitchButton;
import com.taotronics.router.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.HostRunner;

/** G24: the firewall switch is written to the router as soon as it is flipped. */
@RunWith(HostRunner.class)
public class Settings1FirewallTest {

    @Test
    public void flippingTheFirewallSwitchTurnsItOffOnTheRouter() throws Exception {
        try (AppSession app = AppSession.start("settings1-firewall")) {
            MainActivity main = Settings2Steps.settingsTab(app);
            FirewallActivity firewall = Settings1App.open(app, main, R.id.fra_app_grid2, R.string.act_firewall_title, FirewallActivity.class);
            IOSSwitchButton enable = firewall.findViewById(R.id.activity_firewall_enable);
            assertTrue(enable.isChecked());

            // A plain click is enough here. The wait below polls the stored FirewallInfo for up to
            // 10 s until Enable reads 0, and the assertion fails if it never does.
            enable.performClick();
            assertTrue(app.host.runUntil(() -> Settings1App.stored(app, "FirewallInfo").getAsJsonObject().get("Enable").getAsInt() == 0, 10_000));

            // Opened again, the screen reads the switch off from the router.
            firewall.finish();
            // Reopening the tile needs the main screen back in front, so it is awaited for up to 5
            // s after finish.
            main = app.await(MainActivity.class, 5_000);
            firewall = Settings1App.open(app, main, R.id.fra_app_grid2, R.string.act_firewall_title, FirewallActivity.class);
            assertEquals(false, ((IOSSwitchButton) firewall.findViewById(R.id.activity_firewall_enable)).isChecked());
        }
    }
}
