package com.belvevex.network.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvevex.network.AppSession;
import com.belvevex.network.MainActivity;
import com.belvevex.network.NetworkListActivity;
import com.belvevex.network.activity.BaseChooseItemActivity;
import com.belvevex.network.activity.guide.*;
import com.taotronics.router.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.charset.StandardCharsets;

import host.HostRunner;
import host.RouterBle;

/** The setup wizard (jobs H1–H14): the phone talks to the router over Bluetooth LE, then to the cloud. */
@RunWith(HostRunner.class)
public class GuideTest {

    /** A router model whose serial number the skip of the internet setup is offered for. */
    private static final String SKIP_MODEL_DEV_INFO = "{\"Sn\":\"MS03T016AAAA7016\",\"MeshId\":\"MESH0001\",\"Type\":0,\"RestartFlag\":0}";

    /** Location permission and service on, as the wizard's Bluetooth step asks. */
    static void locationOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** An installer (whom the skip of the internet setup is offered to) signs in to the network list. */
    static NetworkListActivity signInInstaller(AppSession app) throws Exception {
        app.signIn("installer@example.com");
        NetworkListActivity networks = app.await(NetworkListActivity.class, 20_000);
        app.host.run(1000);
        return networks;
    }

    /** H1–H4: from the home screen's drawer "Add network" through the cabling steps to the router found over Bluetooth. */
    static GuideDeviceShowActivity findRouter(AppSession app, Activity home) throws Exception {
        app.click(home, R.id.drawer_addNet);
        app.click(app.await(GuideWelcomeActivity.class, 5_000), R.id.activity_welcome_start);
        app.click(app.await(GuideNeedActivity.class, 5_000), R.id.activity_guide_need_next);
        app.click(app.await(GuideCloseModemActivity.class, 5_000), R.id.activity_guide_modem_close_next);
        app.click(app.await(GuideNodeActivity.class, 5_000), R.id.activity_install_next);
        app.click(app.await(GuideModemActivity.class, 5_000), R.id.activity_guide_modem_next);
        app.click(app.await(GuideCheckLedActivity.class, 5_000), R.id.activity_guide_hint_next);
        app.click(app.await(GuideBluetoothHintActivity.class, 5_000), R.id.activity_bluetooth_hint_next);
        app.await(GuideSearchDeviceActivity.class, 5_000);
        return app.await(GuideDeviceShowActivity.class, 30_000);
    }

    /** H1–H5: the router is found and placed in the "Office"; its line check starts. */
    static void placeRouter(AppSession app, Activity home) throws Exception {
        app.click(findRouter(app, home), R.id.activity_guide_show_next);
        GuidePosActivity pos = app.await(GuidePosActivity.class, 5_000);
        app.type(pos, R.id.activity_guide_pos_ev, "Office");
        app.click(pos, R.id.activity_guide_pos_next);
    }

    /** H12: the new Wi-Fi's name and a good password go to the router with "Create". */
    static PhoneWifi createWifi(AppSession app, GuideWirelessActivity wireless) {
        app.type(wireless, R.id.pager_guide_wireless_ssidEv, "Office-WiFi");
        app.type(wireless, R.id.pager_guide_wireless_passEv, "officepass1");
        app.click(wireless, R.id.pager_guide_wireless_createTv);
        return new PhoneWifi("Office-WiFi");
    }

    /** The phone's Wi-Fi: it joins the named network and says so, as Android's Wi-Fi service does. */
    static final class PhoneWifi {
        final String ssid;
        final WifiManager manager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);

        PhoneWifi(String ssid) {
            this.ssid = ssid;
        }

        /** H13: the phone joins; the wizard's finish page names the new Wi-Fi. */
        GuideFinishActivity join(AppSession app) throws Exception {
            WifiInfo info = new WifiInfo.Builder().setSsid(ssid.getBytes(StandardCharsets.UTF_8)).build();
            shadowOf(manager).setConnectionInfo(info);
            NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            shadowOf(network).setExtraInfo("\"" + ssid + "\"");
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
            GuideFinishActivity finish = app.await(GuideFinishActivity.class, 15_000);
            assertTrue(((TextView) finish.findViewById(R.id.pager_guide_finish_wifiTv)).getText().toString().endsWith(" " + ssid));
            return finish;
        }
    }

    @Test
    public void anOwnerSetsUpTheRouterOverBluetoothAndRegistersTheNetwork() throws Exception {
        try (AppSession app = AppSession.start("guide");
             RouterBle ble = new RouterBle(app.standIns.router, "D0:00:00:00:00:01")) {
            locationOn();
            app.signIn("owner@example.com");
            GuideDeviceShowActivity show = findRouter(app, app.await(MainActivity.class, 20_000));
            assertEquals("SN:MSHRT013AA00401F", ((TextView) show.findViewById(R.id.activity_guide_show_sn)).getText().toString());

            // H5: a name of 33 characters is refused; the room cell tapped shows its whole name,
            // which is sent to the router.
            app.click(show, R.id.activity_guide_show_next);
            GuidePosActivity pos = app.await(GuidePosActivity.class, 5_000);
            app.type(pos, R.id.activity_guide_pos_ev, "x".repeat(33));
            assertFalse(pos.findViewById(R.id.activity_guide_pos_next).isEnabled());
            GridView rooms = pos.findViewById(R.id.activity_guide_room_gridview);
            View bedroom = rooms.getChildAt(1);
            TextView cell = bedroom.findViewById(R.id.items_room_tv);
            assertEquals("Bedroom", cell.getText().toString());
            assertTrue(cell.getWidth() - cell.getTotalPaddingLeft() - cell.getTotalPaddingRight() >= cell.getPaint().measureText("Bedroom"));
            rooms.performItemClick(bedroom, 1, 1);
            app.click(pos, R.id.activity_guide_pos_next);

            // H6: the router's line check finds the internet.
            GuideResultActivity online = app.await(GuideResultActivity.class, 20_000);
            assertTrue(app.standIns.router.state("DevInfo").contains("\"NickName\":\"Bedroom\""));
            app.click(online, R.id.pager_guide_networking_nextTv);
            GuideWirelessActivity wireless = app.await(GuideWirelessActivity.class, 5_000);

            // H12: a password of 7 characters keeps "Create" off; the new Wi-Fi goes to the router
            // and the network to the cloud.
            app.type(wireless, R.id.pager_guide_wireless_ssidEv, "Office-WiFi");
            app.type(wireless, R.id.pager_guide_wireless_passEv, "short12");
            assertFalse(wireless.findViewById(R.id.pager_guide_wireless_createTv).isEnabled());
            PhoneWifi wifi = createWifi(app, wireless);

            // H13: the phone finds the new Wi-Fi, joins it and the wizard finishes.
            assertTrue(app.host.runUntil(() -> app.host.front() instanceof GuideResultActivity && app.host.front() != online, 10_000));
            GuideFinishActivity finish = wifi.join(app);
            assertTrue(app.standIns.router.state("WirelessInfoList").contains("\"Ssid\":\"Office-WiFi\""));

            // H14: the router restarts, comes back and gets the smart-device Wi-Fi.
            app.click(finish, R.id.pager_guide_finish_nextTv);
            GuideFinishHintActivity hint = app.await(GuideFinishHintActivity.class, 90_000);
            assertTrue(app.standIns.router.state("SmartConn").contains("\"SSID\":\"Office-WiFi-2.4G\""));
            app.click(hint, R.id.act_guide_finish_hint_next);
            NetworkListActivity networks = app.await(NetworkListActivity.class, 10_000);
            // The list is read again from the cloud (the app is left quiet, no call in flight).
            RecyclerView list = networks.findViewById(R.id.activity_network_recycler);
            assertTrue(app.host.runUntil(() -> list.getChildCount() > 0
                    && list.getChildAt(0).findViewById(R.id.items_network_note) != null, 15_000));
            app.host.run(500);
        }
    }

    @Test
    public void anUnknownRouterIsRefusedAndAnInstallerSkipsAMissingLine() throws Exception {
        try (AppSession app = AppSession.start("guide-skip");
             RouterBle ble = new RouterBle(app.standIns.router, "D0:00:00:00:00:02")) {
            locationOn();
            // H4: a router whose serial number fails its check is not offered.
            app.standIns.router.set("DevInfo", "{\"Sn\":\"MSHRT013AA00401A\",\"MeshId\":\"MESH0001\",\"Type\":0,\"RestartFlag\":0}");
            app.standIns.router.set("Line", "{\"Up\":0,\"WanProto\":0,\"PppoeUser\":\"\",\"PppoePass\":\"\"}");
            NetworkListActivity networks = signInInstaller(app);
            app.click(networks, R.id.drawer_addNet);
            app.click(app.await(GuideWelcomeActivity.class, 5_000), R.id.activity_welcome_start);
            app.click(app.await(GuideNeedActivity.class, 5_000), R.id.activity_guide_need_next);
            // H2, H3: no modem, so the router is cabled straight to the line.
            app.click(app.await(GuideCloseModemActivity.class, 5_000), R.id.activity_guide_modem_close_hint);
            app.click(app.await(GuideNodeActivity.class, 5_000), R.id.activity_install_next);
            app.click(app.await(GuideCheckLedActivity.class, 5_000), R.id.activity_guide_hint_next);
            GuideSearchFailActivity fail = app.await(GuideSearchFailActivity.class, 30_000);

            // Searching again finds the router once it answers with its own serial number.
            app.standIns.router.set("DevInfo", SKIP_MODEL_DEV_INFO);
            app.click(fail, R.id.act_search_fail_reSearch);
            GuideDeviceShowActivity show = app.await(GuideDeviceShowActivity.class, 30_000);
            app.click(show, R.id.activity_guide_show_next);
            GuidePosActivity pos = app.await(GuidePosActivity.class, 5_000);
            app.type(pos, R.id.activity_guide_pos_ev, "Hall");
            app.click(pos, R.id.activity_guide_pos_next);

            // H6, H11: no line; the installer skips the internet setup and goes on to the Wi-Fi.
            GuideNoNetActivity noNet = app.await(GuideNoNetActivity.class, 20_000);
            assertEquals(View.VISIBLE, noNet.findViewById(R.id.pager_guide_no_net_escape).getVisibility());
            app.click(noNet, R.id.pager_guide_no_net_escape);
            PhoneWifi wifi = createWifi(app, app.await(GuideWirelessActivity.class, 10_000));
            assertTrue(app.standIns.router.state("DevInfo").contains("\"NickName\":\"Hall\""));

            // H13: the phone finds no new Wi-Fi in time; it joins it while the connect page is in front.
            app.await(GuideConnectWirelessActivity.class, 40_000);
            wifi.join(app);
        }
    }

    @Test
    public void aSilentModemFailsTheCheckAndAnInstallerSkipsALineWithoutAddresses() throws Exception {
        try (AppSession app = AppSession.start("guide-lease");
             RouterBle ble = new RouterBle(app.standIns.router, "D0:00:00:00:00:07")) {
            locationOn();
            app.standIns.router.set("DevInfo", SKIP_MODEL_DEV_INFO);
            app.standIns.router.set("Line", "{\"Up\":1,\"WanProto\":0,\"PppoeUser\":\"\",\"PppoePass\":\"\",\"Fault\":\"ModemSilent\"}");
            placeRouter(app, signInInstaller(app));

            // H6: the modem does not answer; after its wait the check fails with that reason.
            GuideNetworkingFailActivity fail = app.await(GuideNetworkingFailActivity.class, 70_000);
            assertEquals("The modem did not answer. Restart the modem and try again.",
                    ((TextView) fail.findViewById(R.id.pager_guide_networking_fail_contentTv)).getText().toString());

            // The modem answers again but hands out no address; "next" runs the check again.
            app.standIns.router.set("Line", "{\"Up\":1,\"WanProto\":0,\"PppoeUser\":\"\",\"PppoePass\":\"\",\"Fault\":\"NoLease\"}");
            app.click(fail, R.id.pager_guide_networking_fail_nextTv);
            GuideResultActivity noAddress = app.await(GuideResultActivity.class, 70_000);
            assertEquals("No address was obtained from the modem",
                    ((TextView) noAddress.findViewById(R.id.pager_guide_networking_titleTv)).getText().toString());

            // H11: the installer skips the internet setup from there; the router keeps the skip.
            app.click(noAddress, R.id.pager_guide_networking_escape);
            app.await(GuideWirelessActivity.class, 10_000);
            assertEquals("{\"SIAccount\":1}", app.standIns.router.state("WizardSkipNetSet"));
        }
    }

    @Test
    public void aPppoeLineNeedsTheAccountBeforeTheCheckPasses() throws Exception {
        try (AppSession app = AppSession.start("guide-pppoe");
             RouterBle ble = new RouterBle(app.standIns.router, "D0:00:00:00:00:03")) {
            locationOn();
            app.standIns.router.set("Line", "{\"Up\":1,\"WanProto\":2,\"PppoeUser\":\"isp-user\",\"PppoePass\":\"isp-pass\"}");
            app.signIn("owner@example.com");
            placeRouter(app, app.await(MainActivity.class, 20_000));

            // H7: the check asks for PPPoE; an empty password keeps "next" off.
            GuidePPOEActivity pppoe = app.await(GuidePPOEActivity.class, 20_000);
            app.type(pppoe, R.id.pager_guide_ppoe_userEv, "isp-user");
            assertFalse(pppoe.findViewById(R.id.pager_guide_ppoe_nextTv).isEnabled());
            app.type(pppoe, R.id.pager_guide_ppoe_passEv, "isp-pass");
            app.click(pppoe, R.id.pager_guide_ppoe_nextTv);

            // The check runs again and now finds the internet.
            app.await(GuideResultActivity.class, 30_000);
            assertTrue(app.standIns.router.state("MWanInfo").contains("\"PppoeUser\":\"isp-user\""));
        }
    }

    @Test
    public void aLineWithAFixedAddressNeedsTheStaticWanSettings() throws Exception {
        try (AppSession app = AppSession.start("guide-static");
             RouterBle ble = new RouterBle(app.standIns.router, "D0:00:00:00:00:04")) {
            locationOn();
            app.standIns.router.set("Line", "{\"Up\":1,\"WanProto\":1,\"PppoeUser\":\"\",\"PppoePass\":\"\",\"WanGateway\":\"100.64.12.1\"}");
            app.signIn("owner@example.com");
            placeRouter(app, app.await(MainActivity.class, 20_000));

            // H8: the check finds no way in; the static settings are typed, the network's own
            // address as gateway is refused.
            GuideNoNetActivity noNet = app.await(GuideNoNetActivity.class, 20_000);
            app.click(noNet, R.id.pager_guide_no_net_static);
            GuideUpdateActivity wan = app.await(GuideUpdateActivity.class, 5_000);
            app.type(wan, R.id.pager_guide_wan_ipEv, "100.64.12.34");
            app.type(wan, R.id.pager_guide_wan_subEv, "255.255.255.0");
            app.type(wan, R.id.pager_guide_wan_gateEv, "100.64.12.0");
            app.type(wan, R.id.pager_guide_wan_firstEv, "100.64.0.53");
            assertFalse(wan.findViewById(R.id.pager_guide_wan_nextTv).isEnabled());
            app.type(wan, R.id.pager_guide_wan_gateEv, "100.64.12.1");
            app.click(wan, R.id.pager_guide_wan_nextTv);

            // The check runs again and finds the internet.
            GuideResultActivity online = app.await(GuideResultActivity.class, 30_000);
            assertTrue(app.standIns.router.state("MWanInfo").contains("\"WanGateway\":\"100.64.12.1\""));
        }
    }

    @Test
    public void behindAnExistingRouterTheNewOneBecomesABridge() throws Exception {
        try (AppSession app = AppSession.start("guide-bridge");
             RouterBle ble = new RouterBle(app.standIns.router, "D0:00:00:00:00:05")) {
            locationOn();
            app.standIns.router.set("Line", "{\"Up\":1,\"WanProto\":2,\"PppoeUser\":\"isp-user\",\"PppoePass\":\"isp-pass\",\"WanGateway\":\"\"}");
            app.signIn("owner@example.com");
            placeRouter(app, app.await(MainActivity.class, 20_000));

            // H10: instead of the ISP account, "other ways": this router model (its serial number)
            // only offers bridge modes, and automatic addressing is the first.
            app.click(app.await(GuidePPOEActivity.class, 20_000), R.id.pager_guide_ppoe_updateTv);
            GuideUpdateActivity wan = app.await(GuideUpdateActivity.class, 5_000);
            TextView way = wan.findViewById(R.id.pager_guide_wan_wayTv);
            assertTrue(app.host.runUntil(() -> wan.getString(R.string.bridge_atuo).equals(way.getText().toString()), 5_000));
            app.click(wan, R.id.pager_guide_wan_nextTv);

            app.await(GuideResultActivity.class, 30_000);
            assertTrue(app.standIns.router.state("MWanInfo").contains("\"WanProto\":3"));
            assertTrue(app.standIns.router.state("AdvancedBrIpInfo").contains("MSHRT013AA00401F"));
        }
    }

    @Test
    public void aWanLeftOnStaticIsSwitchedToAutomaticAddressing() throws Exception {
        try (AppSession app = AppSession.start("guide-dhcp");
             RouterBle ble = new RouterBle(app.standIns.router, "D0:00:00:00:00:06")) {
            locationOn();
            app.standIns.router.set("DevInfo", SKIP_MODEL_DEV_INFO);
            app.standIns.router.set("MWanInfo", "[{\"WanProto\":1,\"ManualDns\":1,\"WanIp\":\"10.1.1.2\",\"WanMask\":\"255.255.255.0\","
                    + "\"WanGateway\":\"10.1.1.1\",\"WanDns\":\"10.1.1.1\",\"WanDnsbak\":\"\"},{\"WanDisabled\":1}]");
            app.signIn("owner@example.com");
            placeRouter(app, app.await(MainActivity.class, 20_000));

            // H9: the line hands out addresses; the WAN way is picked again (picker 279) as DHCP.
            app.click(app.await(GuideNoNetActivity.class, 20_000), R.id.pager_guide_no_net_static);
            GuideUpdateActivity wan = app.await(GuideUpdateActivity.class, 5_000);
            app.click(wan, R.id.pager_guide_wan_wayLy);
            BaseChooseItemActivity picker = app.await(BaseChooseItemActivity.class, 5_000);
            ListView ways = picker.findViewById(R.id.activity_base_choose_listview);
            assertEquals(picker.getString(R.string.dhcp), ways.getAdapter().getItem(0).toString());
            ways.performItemClick(ways.getAdapter().getView(0, null, ways), 0, 0);
            assertTrue(app.host.runUntil(() -> app.host.front() == wan
                    && wan.getString(R.string.dhcp).equals(((TextView) wan.findViewById(R.id.pager_guide_wan_wayTv)).getText().toString()), 5_000));
            app.click(wan, R.id.pager_guide_wan_nextTv);

            app.await(GuideResultActivity.class, 30_000);
            assertTrue(app.standIns.router.state("MWanInfo").startsWith("[{\"WanProto\":0"));
        }
    }
}
