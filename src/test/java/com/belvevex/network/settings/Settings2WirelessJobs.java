/*
 * Drives three settings screens of the app against a router session and checks what the router
 * stores after each save. G28 switches on the smart-home Wi-Fi, shows that Save stays off for the
 * name Home-Guest, and then saves a new name and password. G30 enables DMZ and shows that Save
 * stays off for a host outside the LAN subnet before it saves one inside it. G34 picks the second
 * backhaul bandwidth entry and checks that the router records 80. The class is abstract and its
 * methods carry no @Test, so per-scenario subclasses run them.
 */
package com.belvevex.network.settings;

import static com.belvevex.network.settings.Settings2Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.belvevex.network.AppSession;
import com.belvevex.network.MainActivity;
import com.belvevex.network.activity.apps.IntelligentDeviceActivity;
import com.belvevex.network.activity.apps.UPnPActivity;
import com.belvevex.network.activity.apps.WifiAdvanceSettingActivity;
import com.taotronics.router.R;

import org.junit.runner.RunWith;

import host.HostRunner;

/** Settings tab, part 2: the smart-home Wi-Fi (G28), UPnP and DMZ (G30), the backhaul bandwidth (G34). */
@RunWith(HostRunner.class)
public abstract class Settings2WirelessJobs {
    public void g28TheOwnerSetsUpASmartHomeWifiThatMustNotReuseTheGuestName() throws Exception {
        try (AppSession app = AppSession.start("g28")) {
            MainActivity main = settingsTab(app);
            IntelligentDeviceActivity screen = tile(app, main, R.id.fra_app_grid2, R.string.app_tag4_s4, IntelligentDeviceActivity.class);
            EditText ssid = screen.findViewById(R.id.activity_intellgent_ssid);
            // Waits up to 10 seconds for the SSID loaded from the router, Home-IoT, before the
            // switch is touched, so the typing below replaces loaded text.
            assertTrue(app.host.runUntil(() -> "Home-IoT".contentEquals(ssid.getText()), 10_000));

            ((CompoundButton) screen.findViewById(R.id.activity_intellgent_switch)).performClick();
            app.type(screen, R.id.activity_intellgent_ssid, "Home-Guest");
            app.host.run(300);
            // With the name Home-Guest in the field, Save must stay disabled even though the
            // switch is on.
            assertFalse(saveEnabled(screen));

            app.type(screen, R.id.activity_intellgent_ssid, "Smart-Home");
            app.type(screen, R.id.activity_intellgent_pass, "smartpass9");
            app.host.run(300);
            save(app, screen);
            // Saving here raises a dialog, and the test presses the button with id
            // dialog_operate_cancel to get the change through to the router.
            dialogButton(app, R.id.dialog_operate_cancel);
            assertTrue(routerShows(app, "SmartConn", json -> "1".equals(at(json, 0, "Enable"))
                    && "Smart-Home".equals(at(json, 0, "SSID")) && "smartpass9".equals(at(json, 0, "Password"))));
        }
    }
    public void g30TheOwnerOpensADmzHostThatMustBeInTheLanSubnet() throws Exception {
        try (AppSession app = AppSession.start("g30")) {
            MainActivity main = settingsTab(app);
            // Opened once both the UPnP/DMZ and the LAN answers have arrived, so the flip is not undone by a late
            // answer and the host is checked against the LAN subnet.
            UPnPActivity screen = Settings1App.open(app, main, R.id.fra_app_grid2, R.string.app_tag4_s5, UPnPActivity.class);
            // UPnP is already on in the router's data; only the DMZ switch is flipped below.
            assertTrue(((CompoundButton) screen.findViewById(R.id.activity_upnp_switch)).isChecked());

            Settings1App.flip(app, screen.findViewById(R.id.activity_upnp_dmzSwitch));
            app.type(screen, R.id.activity_upnp_dmzEv, "10.0.0.5");
            app.host.run(300);
            assertFalse(saveEnabled(screen));

            app.type(screen, R.id.activity_upnp_dmzEv, "192.168.10.50");
            app.host.run(300);
            save(app, screen);
            assertTrue(routerShows(app, "UpnpDmz", json -> "1".equals(at(json, 1, "DmzEnabled"))
                    && "192.168.10.50".equals(at(json, 1, "HostIpaddr"))));
        }
    }
    public void g34TheOwnerPicksTheBackhaulBandwidth() throws Exception {
        try (AppSession app = AppSession.start("g34")) {
            MainActivity main = settingsTab(app);
            WifiAdvanceSettingActivity screen = tile(app, main, R.id.fra_app_grid2, R.string.activity_wifi_advance_title,
                    WifiAdvanceSettingActivity.class);
            TextView shown = screen.findViewById(R.id.activity_wifi_advance_settingTv);
            // Waits until the current bandwidth has been filled in from the router, so the chooser
            // is opened over loaded data.
            assertTrue(app.host.runUntil(() -> shown.getText().length() > 0, 10_000));

            screen.findViewById(R.id.activity_wifi_advance_settingLy).performClick();
            // The chooser's second entry, index 1, is expected to show as 80M once the screen is
            // back.
            pick(app, 1);
            app.await(WifiAdvanceSettingActivity.class, 10_000);
            assertEquals("80M", shown.getText().toString());
            save(app, screen);
            assertTrue(routerShows(app, "BackhaulBandWidth", json -> "80".equals(at(json, 0, "BackhaulBw"))));
        }
    }
}
