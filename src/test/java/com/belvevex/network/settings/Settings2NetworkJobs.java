/*
 * Holds three router-settings scenarios as public methods without @Test, so a subclass such as
 * Settings2NetworkG43Test overrides one with @Test to run it. Each scenario opens a fresh
 * AppSession named after itself, signs the owner in through settingsTab, taps a tile into its
 * settings screen, and waits for the loaded values before editing anything. Every edit ends with
 * save. The scenario then polls the router's stored state for the stem that screen writes
 * (VpnInfo, TimeZone or DdnsInfo) until the expected JSON fields appear, so a check passes only
 * once the app's write has reached the router.
 */
package com.belvevex.network.settings;

import static com.belvevex.network.settings.Settings2Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belvevex.network.AppSession;
import com.belvevex.network.MainActivity;
import com.belvevex.network.activity.apps.DDNSActivity;
import com.belvevex.network.activity.apps.TimeZoneSettingActivity;
import com.belvevex.network.activity.apps.VPNSettingActivity;
import com.taotronics.router.R;

import org.junit.runner.RunWith;

import host.HostRunner;

/** Settings tab, part 2: the router's VPN client (G29), its time zone (G38), dynamic DNS (G43). */
@RunWith(HostRunner.class)
public abstract class Settings2NetworkJobs {
    /**
     * Fills the VPN form twice. The first time uses the LAN's own subnet as the inner network, to
     * check that it is refused. The second time uses a different subnet, to check that it is
     * written.
     */
    public void g29TheOwnerConnectsThePptpVpnWhoseInnerNetMustNotBeTheLan() throws Exception {
        try (AppSession app = AppSession.start("g29")) {
            MainActivity main = settingsTab(app);
            VPNSettingActivity screen = tile(app, main, R.id.fra_app_grid2, R.string.app_tag3_s1, VPNSettingActivity.class);
            TextView way = screen.findViewById(R.id.activity_vpn_setting_wayTv);
            // Editing waits until the connection type shows, so the fields typed below start from
            // the router's loaded settings.
            assertTrue(app.host.runUntil(() -> way.getText().length() > 0, 10_000));

            screen.findViewById(R.id.activity_vpn_setting_wayLy).performClick();
            // Chooses row 1 of the connection-type picker. The await then confirms that the VPN
            // screen is back in front.
            pick(app, 1);
            app.await(VPNSettingActivity.class, 10_000);
            app.type(screen, R.id.activity_vpn_setting_serverTv, "vpn.example.net");
            app.type(screen, R.id.activity_vpn_setting_userTv, "remote");
            app.type(screen, R.id.activity_vpn_setting_passTv, "remote-pass");
            app.type(screen, R.id.activity_vpn_setting_innerMask, "255.255.255.0");
            app.type(screen, R.id.activity_vpn_setting_innerIp, "192.168.10.0");
            // Runs the app for 300 ms so the typed values take effect before saving.
            app.host.run(300);
            // The LAN's own subnet is refused with a dialog; nothing is sent.
            save(app, screen);
            // Closes the refusal dialog. VpnEnable still reading "0" shows that the refused save
            // sent nothing.
            dialogButton(app, R.id.dialog_operate_cancel);
            assertEquals("0", at(app.standIns.router.state("VpnInfo"), 0, "VpnEnable"));

            // Only the inner network changes, and the other typed fields stay as they are. The
            // second save therefore differs from the refused one in that single field.
            app.type(screen, R.id.activity_vpn_setting_innerIp, "10.9.0.0");
            app.host.run(300);
            save(app, screen);
            // Polls for up to 15 s until the first VpnInfo object shows the client switched on,
            // with the typed server and the new inner network.
            assertTrue(routerShows(app, "VpnInfo", json -> "1".equals(at(json, 0, "VpnEnable"))
                    && "vpn.example.net".equals(at(json, 0, "VpnServer")) && "10.9.0.0".equals(at(json, 0, "VpnInnerNet"))));
        }
    }
    public void g38TheOwnerPicksTheRoutersTimeZone() throws Exception {
        try (AppSession app = AppSession.start("g38")) {
            MainActivity main = settingsTab(app);
            TimeZoneSettingActivity screen = tile(app, main, R.id.fra_app_grid3, R.string.app_tag5_s5, TimeZoneSettingActivity.class);
            TextView zone = screen.findViewById(R.id.activity_time_zoneTv);
            // Waits until the current zone is shown, then keeps its text so the change made by the
            // picker can be detected.
            assertTrue(app.host.runUntil(() -> zone.getText().length() > 0, 10_000));
            String before = zone.getText().toString();

            screen.findViewById(R.id.activity_time_zone_settingLy).performClick();
            // Chooses row 5 of the zone picker. The router is later expected to store
            // TimeZoneNumber "5", so the stored number matches this row position.
            pick(app, 5);
            app.await(TimeZoneSettingActivity.class, 10_000);
            // The picked zone must differ from the loaded one, or the save below would not show a
            // change.
            assertFalse(before.equals(zone.getText().toString()));
            save(app, screen);
            assertTrue(routerShows(app, "TimeZone", json -> "5".equals(at(json, 0, "TimeZoneNumber"))));
        }
    }
    public void g43TheOwnerTurnsOnDynamicDnsWithAllItsFields() throws Exception {
        try (AppSession app = AppSession.start("g43")) {
            MainActivity main = settingsTab(app);
            DDNSActivity screen = tile(app, main, R.id.fra_app_grid4, R.string.app_tag6_s1, DDNSActivity.class);
            TextView server = screen.findViewById(R.id.activity_ddns_server);
            // Editing starts only once the server field is filled and the save button is visible.
            assertTrue(app.host.runUntil(() -> server.getText().length() > 0
                    && screen.findViewById(R.id.view_title_save).getVisibility() == View.VISIBLE, 10_000));

            ((CompoundButton) screen.findViewById(R.id.activity_ddns_switch)).performClick();
            // With the switch on, the account and password are filled but the host name field is
            // left empty.
            app.type(screen, R.id.activity_ddns_account, "home-user");
            app.type(screen, R.id.activity_ddns_pass, "ddns-pass");
            app.host.run(300);
            // The host name is still empty.
            assertFalse(saveEnabled(screen));

            // The host name is the last field to fill. After it, saving must succeed, and DdnsInfo
            // must show Enable "1" with the typed host and user names.
            app.type(screen, R.id.activity_ddns_server1, "home.example.org");
            app.host.run(300);
            save(app, screen);
            assertTrue(routerShows(app, "DdnsInfo", json -> "1".equals(at(json, 0, "Enable"))
                    && "home.example.org".equals(at(json, 0, "HostName")) && "home-user".equals(at(json, 0, "UserName"))));
        }
    }
}
