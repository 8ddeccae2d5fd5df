package com.belvevex.network.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belvevex.network.AppSession;
import com.belvevex.network.NetworkListActivity;
import com.belvevex.network.activity.drawer.NetworkManageActivity;
import com.belvevex.network.activity.report.ReportInputActivity;
import com.belvevex.network.activity.report.ReportSceneActivity;
import com.belvevex.network.activity.report.ReportStatusActivity;
import com.belvevex.network.activity.report.ReportTDeviceListActivity;
import com.belvevex.network.activity.report.ReportTGroupActivity;
import com.belvevex.network.activity.report.ReportWirelessCoverActivity;
import com.belvevex.network.activity.report.ReportWirelessRoamActivity;
import com.belvevex.network.activity.report.ReportZResultActivity;
import com.belvevex.network.application.MeshApplication;
import com.taotronics.router.R;

import java.net.InetAddress;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWifiInfo;

import host.HostRunner;

/**
 * The site-survey report (jobs I1–I8), made by an installer at a customer's network. Making a new
 * report (I1–I7) starts from the "submit" row, shown only while the app is linked to the router over
 * the LAN: the phone is on the customer's Wi-Fi (the router knows it as the client 192.168.10.101,
 * "Alice's phone", on the Living room node), with a location fix the phone's geocoder names.
 */
@RunWith(HostRunner.class)
@Config(shadows = PhoneGeocoder.class)
public class ReportTest {

    static final String INSTALLER = "installer@example.com";
    static final String PHONE_IP = "192.168.10.101";
    static final String PHONE_MAC = "10:00:00:00:00:01";
    /** The 5 GHz radios of the two nodes (router.json NodeMoreDetail). */
    static final String LIVING_ROOM_AP = "AA:BB:CC:00:01:02";
    static final String BEDROOM_AP = "AA:BB:CC:00:02:02";
    static final String BEDROOM_SN = "MSHND02EA400402E";
    static final String PLACE = "Harbour Road, Wan Chai";
    static final String CUSTOMER = "Chen Jing";
    static final String CONTACT = "13800138000";

    static NetworkManageActivity openNetwork(AppSession app) throws Exception {
        NetworkListActivity networks = app.await(NetworkListActivity.class, 20_000);
        RecyclerView list = networks.findViewById(R.id.activity_network_recycler);
        assertTrue(app.host.runUntil(() -> list.getChildCount() > 0
                && list.getChildAt(0).findViewById(R.id.items_network_note) != null, 10_000));
        app.host.run(1100);
        list.getChildAt(0).performClick();
        return app.await(NetworkManageActivity.class, 5_000);
    }

    static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Whether a row of the list, as its adapter makes it, shows the text. */
    static boolean listShows(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (shows(list.getAdapter().getView(i, null, list), text)) return true;
        }
        return false;
    }

    /** How many reports of the customer's network the cloud holds. */
    static int reports(AppSession app) {
        try {
            return new JSONArray(app.standIns.cloud.reports("MESH0001")).length();
        } catch (org.json.JSONException e) {
            return 0;
        }
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Frames come at the clock's pace. Left running by itself, Robolectric's choreographer moves the
     * clock a frame ahead at each frame an animation asks for, so the endless spinners of the report
     * screens would run the clock (and their screens' 5 s request timeouts) far ahead of the router's
     * answers.
     */
    @Before
    public void framesInStepWithTheClock() {
        ShadowChoreographer.setPaused(true);
    }

    // ---------------------------------------------------------------------------------------------
    // The phone at the customer's site

    /** Location allowed and on, a last fix at the site and the geocoder's name for it; the phone on the Wi-Fi near the Living room node. */
    static void phoneAtSite() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager location = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.2783);
        fix.setLongitude(114.1747);
        fix.setTime(System.currentTimeMillis());
        shadowOf(location).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, PLACE);
        PhoneGeocoder.place = List.of(address);
        associate(LIVING_ROOM_AP);
    }

    /** The phone's Wi-Fi link to one node's radio (a zero BSSID: between two nodes, no link). */
    static void associate(String bssid) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"Home-WiFi\"");
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setInetAddress(InetAddress.getByName(PHONE_IP));
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** The installer walks with the phone to the other node: the phone's link moves, and the router sees its client there. */
    static void walkTo(AppSession app, String bssid, String nodeSn, String nodeName, int rssi, int rate) throws Exception {
        associate("00:00:00:00:00:00");
        app.host.run(400);
        app.standIns.router.changeDevice(PHONE_MAC, "{\"Sn\":\"" + nodeSn + "\",\"MeshNodeName\":\"" + nodeName
                + "\",\"Rssi\":" + rssi + ",\"ConnectRate\":" + rate + "}");
        associate(bssid);
    }

    // ---------------------------------------------------------------------------------------------
    // The steps of a new report, each from the screen the last one left in front

    /** Signs the installer in, enters the customer's network and opens a new report once the LAN link to the router is up. */
    static ReportInputActivity newReport(AppSession app) throws Exception {
        phoneAtSite();
        app.signIn(INSTALLER);
        NetworkManageActivity manage = openNetwork(app);
        View submit = manage.findViewById(R.id.activity_network_manage_submit);
        assertTrue("no LAN link to the router", app.host.runUntil(() -> submit.getVisibility() == View.VISIBLE, 20_000));
        app.click(manage, R.id.activity_network_manage_submit);
        return app.await(ReportInputActivity.class, 5_000);
    }

    /** I1: the customer's name and phone. */
    static ReportSceneActivity customer(AppSession app, ReportInputActivity input) throws Exception {
        app.type(input, R.id.activity_report_input_name, CUSTOMER);
        app.type(input, R.id.activity_report_input_phone, CONTACT);
        app.host.run(100);
        app.click(input, R.id.activity_report_input_next);
        return app.await(ReportSceneActivity.class, 5_000);
    }

    /** I2: several floors, the default coverage, a shop. */
    static ReportStatusActivity scene(AppSession app, ReportSceneActivity scene) throws Exception {
        app.drag(scene.findViewById(R.id.activity_report_scene_houseWheel), 1);
        app.drag(scene.findViewById(R.id.activity_report_scene_industryWheel), 2);
        app.click(scene, R.id.activity_report_scene_next);
        return app.await(ReportStatusActivity.class, 5_000);
    }

    /** I3: the router's checks of the internet line run to their end. */
    static ReportTDeviceListActivity environment(AppSession app, ReportStatusActivity status) throws Exception {
        View next = status.findViewById(R.id.activity_report_status_next);
        View lastPing = status.findViewById(R.id.activity_report_status_pingLoad1);
        assertTrue("the line checks did not finish",
                app.host.runUntil(() -> lastPing.getVisibility() == View.GONE && next.isEnabled(), 20_000));
        app.click(status, R.id.activity_report_status_next);
        return app.await(ReportTDeviceListActivity.class, 5_000);
    }

    /** I4: the mesh's nodes as the router lists them. */
    static ReportTGroupActivity nodeList(AppSession app, ReportTDeviceListActivity devices) throws Exception {
        ListView list = devices.findViewById(R.id.activity_report_dev_list_list);
        assertTrue(app.host.runUntil(() -> list.getAdapter().getCount() > 1, 10_000));
        app.click(devices, R.id.activity_report_dev_list_next);
        return app.await(ReportTGroupActivity.class, 5_000);
    }

    /** I4: the speed test of each online satellite node, one after the other. */
    static ReportWirelessCoverActivity speedTest(AppSession app, ReportTGroupActivity group) throws Exception {
        TextView start = group.findViewById(R.id.activity_report_group_start);
        assertTrue(app.host.runUntil(() -> start.isEnabled() && ((ListView) group.findViewById(R.id.activity_report_group_list))
                .getAdapter().getCount() > 1, 10_000));
        app.click(group, R.id.activity_report_group_start);
        // Each node's test takes its full 40 s on the phone's clock.
        assertTrue("the speed test did not end", app.host.runUntil(start::isEnabled, 60_000));
        app.click(group, R.id.activity_report_group_start);
        return app.await(ReportWirelessCoverActivity.class, 5_000);
    }

    /** I5: a spot beside the Living room node, then two in the bedroom. */
    static ReportWirelessRoamActivity coverage(AppSession app, ReportWirelessCoverActivity cover) throws Exception {
        assertTrue(app.host.runUntil(() -> text(cover, R.id.activity_wireless_cover_levelTv).equals("-48dBm"), 10_000));
        app.click(cover, R.id.activity_report_cover_start);
        walkTo(app, BEDROOM_AP, BEDROOM_SN, "Bedroom", -61, 390);
        assertTrue(app.host.runUntil(() -> text(cover, R.id.activity_wireless_cover_levelTv).equals("-61dBm"), 10_000));
        app.click(cover, R.id.activity_report_cover_start);
        app.click(cover, R.id.activity_report_cover_start);
        app.click(cover, R.id.activity_report_cover_next);
        return app.await(ReportWirelessRoamActivity.class, 5_000);
    }

    /** I6: the walk from the bedroom back to the Living room node, timed. */
    static ReportZResultActivity roaming(AppSession app, ReportWirelessRoamActivity roam) throws Exception {
        assertTrue(app.host.runUntil(() -> text(roam, R.id.activity_wireless_cover_connectTv).equals("Be...om"), 10_000));
        app.click(roam, R.id.activity_wireless_roam_start);
        app.host.run(300);
        walkTo(app, LIVING_ROOM_AP, "MSHRT013AA00401F", "Living room", -48, 866);
        ListView list = roam.findViewById(R.id.activity_wireless_roam_list);
        String roamed = roam.getString(R.string.act_report_roam_content, "Be...om", "Li...om");
        assertTrue("no roam seen", app.host.runUntil(() -> listShows(list, roamed), 10_000));
        app.click(roam, R.id.activity_wireless_roam_start);
        app.host.run(100);
        app.click(roam, R.id.activity_wireless_roam_start);
        return app.await(ReportZResultActivity.class, 5_000);
    }

    // ---------------------------------------------------------------------------------------------

    @Test
    public void anInstallerEntersTheCustomerAndTheSiteFoundByLocation() throws Exception {
        try (AppSession app = AppSession.start("report-i1")) {
            ReportInputActivity input = newReport(app);
            // I1: a phone number of ten digits keeps Next off.
            app.type(input, R.id.activity_report_input_name, CUSTOMER);
            app.type(input, R.id.activity_report_input_phone, "1380013800");
            app.host.run(100);
            assertFalse(input.findViewById(R.id.activity_report_input_next).isEnabled());
            customer(app, input);
            assertEquals(CUSTOMER, MeshApplication.currentReport.getUserName());
            assertEquals(CONTACT, MeshApplication.currentReport.getUserPhone());
            assertEquals(PLACE, MeshApplication.currentReport.getCustomerLocation());
        }
    }

    @Test
    public void anInstallerDescribesTheSite() throws Exception {
        try (AppSession app = AppSession.start("report-i2")) {
            ReportSceneActivity site = customer(app, newReport(app));
            scene(app, site);
            assertEquals(site.getString(R.string.act_report_scene_house_multi), MeshApplication.currentReport.getHouseWheel());
            assertEquals(site.getString(R.string.act_report_scene_cover2), MeshApplication.currentReport.getCoverWheel());
            assertEquals(site.getString(R.string.act_report_scene_industry3), MeshApplication.currentReport.getIndustryWheel());
            assertEquals(Build.MODEL, MeshApplication.currentReport.getPhone());
        }
    }

    @Test
    public void anInstallerChecksTheNetworkEnvironment() throws Exception {
        try (AppSession app = AppSession.start("report-i3")) {
            ReportStatusActivity status = scene(app, customer(app, newReport(app)));
            environment(app, status);
            // I3: the router's ISP, its WAN set to DHCP, and its pings to the two servers.
            assertEquals(status.getString(R.string.act_report_status_way2), text(status, R.id.activity_report_status_operatorTv));
            assertEquals(status.getString(R.string.dhcp), text(status, R.id.activity_report_status_wayTv));
            assertEquals("23 ms", text(status, R.id.activity_report_status_pingTv));
            assertEquals("31 ms", text(status, R.id.activity_report_status_pingTv1));
        }
    }

    @Test
    public void anInstallerSpeedTestsTheSatelliteNode() throws Exception {
        try (AppSession app = AppSession.start("report-i4")) {
            ReportTDeviceListActivity devices = environment(app, scene(app, customer(app, newReport(app))));
            ReportTGroupActivity group = nodeList(app, devices);
            // I4: both nodes, of one model, are listed; the main node carries the link, so only the bedroom is tested.
            ListView nodes = devices.findViewById(R.id.activity_report_dev_list_list);
            assertTrue(listShows(nodes, "M3(2)"));
            assertTrue(listShows(nodes, "MSHRT013AA00401F"));
            assertTrue(listShows(nodes, BEDROOM_SN));
            speedTest(app, group);
            JSONArray runs = new JSONArray(app.standIns.router.state("MeshNetSpeedList"));
            JSONArray records = runs.getJSONObject(runs.length() - 1).getJSONArray("record");
            JSONObject bedroom = records.getJSONObject(records.length() - 1);
            assertEquals(BEDROOM_SN, bedroom.getString("NodeSn"));
            ListView rows = group.findViewById(R.id.activity_report_group_list);
            assertEquals(2, rows.getAdapter().getCount());
            View row = rows.getAdapter().getView(1, null, rows);
            assertEquals("Be...om", ((TextView) row.findViewById(R.id.items_report_list_tv1)).getText().toString());
            assertEquals(bedroom.getString("Speed"), ((TextView) row.findViewById(R.id.items_report_list_tv2)).getText().toString());
            assertEquals(bedroom.getString("Ping"), ((TextView) row.findViewById(R.id.items_report_list_tv3)).getText().toString());
            View header = rows.getAdapter().getView(0, null, rows);
            assertEquals("Max latency", ((TextView) header.findViewById(R.id.items_report_list_tv4)).getText().toString());
        }
    }

    @Test
    public void anInstallerMeasuresTheWifiCoverageAtThreeSpots() throws Exception {
        try (AppSession app = AppSession.start("report-i5")) {
            ReportWirelessCoverActivity cover = speedTest(app, nodeList(app, environment(app, scene(app, customer(app, newReport(app))))));
            coverage(app, cover);
            // I5: the signal and link rate the router sees at each spot.
            ListView spots = cover.findViewById(R.id.activity_report_cover_list);
            assertEquals(4, spots.getAdapter().getCount());
            View first = spots.getAdapter().getView(1, null, spots);
            View third = spots.getAdapter().getView(3, null, spots);
            assertTrue(shows(first, "-48") && shows(first, "866"));
            assertTrue(shows(third, "-61") && shows(third, "390"));
        }
    }

    @Test
    public void anInstallerTimesTheRoamWhileWalking() throws Exception {
        try (AppSession app = AppSession.start("report-i6")) {
            ReportWirelessRoamActivity roam = coverage(app,
                    speedTest(app, nodeList(app, environment(app, scene(app, customer(app, newReport(app)))))));
            roaming(app, roam);
            // I6: one roam, from the bedroom to the Living room node, of the time the phone was between them.
            assertEquals(1, MeshApplication.currentReport.getWirelessRoamList().size());
            int millis = MeshApplication.currentReport.getWirelessRoamList().get(0).getPing();
            assertTrue("roam of " + millis + " ms", millis >= 300 && millis < 5_000);
        }
    }

    @Test
    public void anInstallerUploadsTheScoredReportAndSharesItToWeChat() throws Exception {
        try (AppSession app = AppSession.start("report-i7")) {
            ReportZResultActivity result = roaming(app, coverage(app,
                    speedTest(app, nodeList(app, environment(app, scene(app, customer(app, newReport(app))))))));
            // I7: the report lands in the cloud with the customer typed in I1 and the router's results.
            assertTrue("no report uploaded", app.host.runUntil(() -> reports(app) == 2, 10_000));
            JSONArray all = new JSONArray(app.standIns.cloud.reports("MESH0001"));
            JSONObject report = all.getJSONObject(1).getJSONObject("report");
            assertEquals(CUSTOMER, report.getString("customer"));
            assertEquals(CONTACT, report.getString("contact"));
            assertEquals(PLACE, report.getString("customerLocation"));
            assertEquals(INSTALLER, report.getString("si"));
            assertEquals(result.getString(R.string.act_report_status_way2), report.getString("ISP"));
            assertEquals(31, report.getInt("tencentPing"));
            assertEquals("Bedroom", report.getJSONArray("networkPerformance").getJSONObject(0).getString("deviceName"));
            assertEquals(3, report.getJSONArray("wifiCover").length());
            assertEquals(1, report.getJSONObject("roaming").getInt("roamingTotalTimes"));
            // The score: the satellite's speed decides it here (the roam was short, every spot's link fast).
            int speed = report.getJSONArray("networkPerformance").getJSONObject(0).getInt("averageSpeed");
            assertEquals(speed >= 200 ? 0 : 1, report.getInt("quality"));
            ListView list = result.findViewById(R.id.activity_report_result_list);
            View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
            assertEquals(result.getString(speed >= 200 ? R.string.act_report_result_quality1 : R.string.act_report_result_quality2),
                    ((TextView) footer.findViewById(R.id.activity_report_result_quality)).getText().toString());

            // The share hands the report's picture to the WeChat app on the phone.
            PackageInfo weChat = new PackageInfo();
            weChat.packageName = "com.tencent.mm";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
            assertTrue(app.host.runUntil(() -> list.getWidth() > 0, 5_000));
            app.click(result, R.id.activity_report_result_share);
            Intent shared = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            assertTrue("nothing handed to WeChat", shared != null && "com.tencent.mm".equals(shared.getComponent().getPackageName()));
            // A picture of the whole report, for a chat.
            assertEquals(0, shared.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
            byte[] picture = shared.getByteArrayExtra("_wximageobject_imageData");
            assertTrue(picture != null && BitmapFactory.decodeByteArray(picture, 0, picture.length) != null);
        }
    }

    @Test
    public void anInstallerReadsTheOpenIssueReportOfTheCustomersNetwork() throws Exception {
        try (AppSession app = AppSession.start("report")) {
            app.signIn(INSTALLER);
            // I8: the network has an open issue report; the cloud sends it back.
            NetworkManageActivity manage = openNetwork(app);
            assertTrue(manage.findViewById(R.id.activity_network_manage_see).getVisibility() == View.VISIBLE);
            app.click(manage, R.id.activity_network_manage_see);
            ReportZResultActivity read = app.await(ReportZResultActivity.class, 5_000);
            ListView list = read.findViewById(R.id.activity_report_result_list);
            assertTrue(app.host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2, 10_000));
            assertTrue(listShows(list, "Li Wei"));
            assertTrue(listShows(list, "Example ISP"));
        }
    }
}
