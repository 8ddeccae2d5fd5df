package com.belvevex.network.home;

import static com.belvevex.network.settings.Settings2Steps.routerShows;
import static com.belvevex.network.settings.Settings2Steps.staffSettingsTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.belvevex.network.AppSession;
import com.belvevex.network.MainActivity;
import com.belvevex.network.activity.drawer.NetworkManageActivity;
import com.belvevex.network.NetworkListActivity;
import com.belvevex.network.activity.wifi.DeviceDetailActivity;
import com.belvevex.network.activity.wifi.NodeDetailActivity;
import com.belvevex.network.activity.wifi.NodeMoreActivity;
import com.belvevex.network.activity.wifi.SystemStatusActivity;
import com.taotronics.router.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.HostRunner;

/** Jobs of the home tab (jobs.md D1–D6): health at a glance, online devices, why no internet, status, firmware prompt. */
@RunWith(HostRunner.class)
public class HomeTest {

    /** D1 and D3: the router loses its internet, the home banner says so and leads to the reason; closing it hides it. */
    @Test
    public void lostInternetShowsABannerThatLeadsToTheReason() throws Exception {
        try (AppSession app = AppSession.start("home-no-internet")) {
            MainActivity main = Screens.homeWithoutUpgrade(app);
            app.standIns.router.change("SysConnectInfo", "{\"Internet\":0}");
            app.standIns.router.change("ConnectFailInfo", "{\"ConnectFailCode\":1,\"PppoeFailCode\":0}");
            View banner = main.findViewById(R.id.fra_board_notify1);
            assertTrue(app.host.runUntil(() -> banner.getVisibility() == View.VISIBLE, 10_000));
            assertEquals(main.getString(R.string.networking_fail), Screens.text(main, R.id.fra_board_notifyTv1));
            assertEquals(main.getString(R.string.act_system_status_disconnected), Screens.text(main, R.id.fra_board_header_status));

            banner.performClick();
            SystemStatusActivity reason = app.await(SystemStatusActivity.class, 10_000);
            TextView reasonText = reason.findViewById(R.id.activity_system_reason);
            String dhcpFailed = main.getString(R.string.act_system_status_error3);
            assertTrue(app.host.runUntil(() -> dhcpFailed.equals(reasonText.getText().toString()), 10_000));
            reason.finish();

            // Closing the banner hides it for this network, though the router still has no internet.
            app.await(MainActivity.class, 5_000);
            main.findViewById(R.id.fra_board_notifyClose1).performClick();
            app.host.run(3_000);
            assertEquals(View.GONE, banner.getVisibility());
        }
    }

    /** D2: the home list shows the online devices; tapping one opens its details, with the band it is on. */
    @Test
    public void theHomeListOpensAnOnlineDevice() throws Exception {
        try (AppSession app = AppSession.start("home-devices")) {
            MainActivity main = Screens.homeWithoutUpgrade(app);
            ListView list = main.findViewById(R.id.fra_board_tt_list);
            // the header plus the five online devices (the offline printer is left out)
            assertTrue(app.host.runUntil(() -> list.getAdapter().getCount() == 6, 35_000));
            Screens.tapRow(list, 1);
            DeviceDetailActivity detail = app.await(DeviceDetailActivity.class, 10_000);
            TextView mac = detail.findViewById(R.id.activity_device_detail_macTv);
            assertTrue(app.host.runUntil(() -> mac.getText().toString().startsWith("10:00:00:00:00:0"), 10_000));
            assertEquals("5 GHz", Screens.text(detail, R.id.activity_device_detail_inWayTv));
        }
    }

    /** D1 and D4: the header of a router online says so and opens the system status, filled from the router's WAN and system state. */
    @Test
    public void theStatusHeaderShowsTheRoutersWanAndSystemState() throws Exception {
        try (AppSession app = AppSession.start("home-status")) {
            MainActivity main = Screens.homeWithoutUpgrade(app);
            assertTrue(app.host.runUntil(() -> "Connected".equals(Screens.text(main, R.id.fra_board_header_status)), 10_000));
            main.findViewById(R.id.fra_board_header_statusLy).performClick();
            SystemStatusActivity status = app.await(SystemStatusActivity.class, 10_000);
            TextView ip = status.findViewById(R.id.activity_system_status_ip);
            assertTrue(app.host.runUntil(() -> ip.getText().toString().contains("100.64.12.34"), 10_000));
            assertEquals("Connected", Screens.text(status, R.id.activity_system_status_status));
            assertTrue(Screens.text(status, R.id.activity_system_status_gate).contains("100.64.12.1"));
            assertTrue(Screens.text(status, R.id.activity_system_status_dns).contains("100.64.0.53"));
        }
    }

    /** D5: the firmware prompt on entering the network is accepted; the router updates both nodes and the result says so. */
    @Test
    public void acceptingTheFirmwarePromptUpdatesBothNodes() throws Exception {
        try (AppSession app = AppSession.start("home-firmware")) {
            MainActivity main = Screens.home(app);
            assertTrue(app.host.runUntil(() -> Screens.dialogView(R.id.dialog_firmware_update_ensure) != null, 15_000));
            TextView version = (TextView) Screens.dialogView(R.id.dialog_firmware_update_version);
            assertTrue(version.getText().toString().contains("1.3.0"));
            Screens.dialogView(R.id.dialog_firmware_update_ensure).performClick();
            // The progress dialog follows the router's download, step by step.
            assertTrue(app.host.runUntil(() -> {
                TextView progress = (TextView) Screens.dialogView(R.id.dialog_progress_process);
                return progress != null && progress.getText().toString().matches("[1-9][0-9]*.*");
            }, 15_000));
            TextView info = (TextView) Screens.dialogView(R.id.dialog_progress_text);
            assertEquals(app.host.front().getString(R.string.act_update_progress_download), info.getText().toString());

            // The nodes reboot with the new firmware; once both are back the result counts them, none failed.
            assertTrue(app.host.runUntil(() -> Screens.dialogView(R.id.dialog_firmware_update_result_ensure) != null, 180_000));
            TextView updated = (TextView) Screens.dialogView(R.id.dialog_firmware_update_result_info);
            assertEquals(main.getString(R.string.dialog_update_result_success, 2), updated.getText().toString());
            assertEquals(View.GONE, Screens.dialogView(R.id.dialog_firmware_update_result_info1).getVisibility());
            Screens.dialogView(R.id.dialog_firmware_update_result_ensure).performClick();
            // The node's hardware info shows the new version.
            NodeMoreActivity more = NodesTest.more(app, NodesTest.nodeDetail(app, NodesTest.nodeList(app, main), 1));
            TextView code = more.findViewById(R.id.activity_node_mote_codeTv);
            assertTrue(app.host.runUntil(() -> code.getText().toString().equals("1.3.0"), 10_000));
        }
    }

    /** D6: the links to the router (through the cloud and on the LAN) are lost; the dialog that says so leads back to the network list. */
    @Test
    public void aLostLinkLeadsBackToTheNetworkList() throws Exception {
        try (AppSession app = AppSession.start("home-link-lost")) {
            Screens.homeWithoutUpgrade(app);
            app.standIns.cloudBroker.stop();
            app.standIns.localBroker.stop();
            assertTrue(app.host.runUntil(() -> Screens.dialogView(R.id.dialog_mqtt_bt) != null, 20_000));
            Screens.dialogView(R.id.dialog_mqtt_bt).performClick();
            app.await(NetworkListActivity.class, 10_000);
        }
    }

    /** D6: another user holds the device; the first change is answered with who, and the dialog leads back to the list. */
    @Test
    public void aDeviceHeldByAnotherUserIsReported() throws Exception {
        try (AppSession app = AppSession.start("home-in-control")) {
            heldChange(app);
            Screens.dialogView(R.id.dialog_operate_cancel).performClick();
            app.await(NetworkListActivity.class, 10_000);
            // The held change never reached the router.
            assertTrue(app.standIns.router.state("LedList").contains("\"NickName\":\"Bedroom\",\"Led\":1"));
        }
    }

    /** D6: the owner breaks the other user's hold; the change the held one refused (the LED off) then reaches the router. */
    @Test
    public void theOwnerBreaksAnotherUsersHold() throws Exception {
        try (AppSession app = AppSession.start("home-break-control")) {
            CompoundButton led = heldChange(app);
            Screens.dialogView(R.id.dialog_operate_ensure).performClick();
            assertTrue(routerShows(app, "LocalControl", json -> json.contains("\"LocalAccount\":\"\"")));
            // The switch still shows off; the user turns it on and off again.
            led.performClick();
            app.host.run(3_000);
            led.performClick();
            assertTrue(routerShows(app, "LedList", json -> json.contains("\"NickName\":\"Bedroom\",\"Led\":0")));
        }
    }

    /** D6: the owner unbinds the device elsewhere while the user is on its home screen; the dialog that says so leads back to the list. */
    @Test
    public void aDeviceUnboundElsewhereLeadsBackToTheNetworkList() throws Exception {
        try (AppSession app = AppSession.start("home-device-gone")) {
            MainActivity main = Screens.homeWithoutUpgrade(app);
            app.standIns.router.change("BindInfo", "[{\"NodeSn\":\"MSHRT013AA00401F\",\"AccountNum\":\"\",\"Bind\":0},"
                    + "{\"NodeSn\":\"MSHND02EA400402E\",\"AccountNum\":\"\",\"Bind\":0}]");
            assertTrue(app.host.runUntil(() -> Screens.dialogTitle().equals(main.getString(R.string.dialog_device_invalid_info)), 20_000));
            Screens.dialogView(R.id.dialog_operate_cancel).performClick();
            app.await(NetworkListActivity.class, 10_000);
        }
    }

    /** D6: the owner ends the control the vendor's staff took of the network; the staff's app says so and leaves the network for its page in the list. */
    @Test
    public void aControlEndedByTheOwnerLeavesTheNetwork() throws Exception {
        try (AppSession app = AppSession.start("home-control-ended")) {
            MainActivity main = staffSettingsTab(app);
            app.click(main, R.id.activity_main_board);
            // The owner ends it from another phone.
            app.standIns.cloud.stopControl("MESH0001", "staff@example.com");
            assertTrue(app.host.runUntil(() -> Screens.dialogTitle().endsWith("was ended by its owner owner@example.com."), 20_000));
            Screens.dialogView(R.id.dialog_operate_cancel).performClick();
            app.await(NetworkManageActivity.class, 10_000);
            assertTrue(main.isFinishing());
        }
    }

    /** Another user (signed in on the router's own page) holds the device; the owner turns a node's LED off and is told who holds it. */
    private static CompoundButton heldChange(AppSession app) throws Exception {
        app.standIns.router.change("LocalControl", "{\"LocalAccount\":\"admin@router.local\"}");
        // Any change first asks the router who holds it: here a node's LED.
        NodeDetailActivity detail = NodesTest.nodeDetail(app, 1);
        CompoundButton led = detail.findViewById(R.id.activity_node_detail_ledSwitch);
        assertTrue(app.host.runUntil(led::isChecked, 10_000));
        led.performClick();
        assertTrue(app.host.runUntil(() -> Screens.dialogTitle().contains("admin@router.local"), 10_000));
        return led;
    }
}
