package com.belvevex.network.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvevex.network.AppSession;
import com.belvevex.network.NetworkListActivity;
import com.belvevex.network.activity.drawer.NetworkManageActivity;
import com.belvevex.network.activity.report.*;
import com.taotronics.router.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import host.HostRunner;

/** The site-survey report (jobs I1–I8), made by an installer on a customer's network. */
@RunWith(HostRunner.class)
@Config(shadows = ReportTest.SiteGeocoder.class)
public class ReportTest {

    /** The geocoding service: the street of the site for any position near it. */
    @Implements(Geocoder.class)
    public static class SiteGeocoder {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, "Harbour Road, Springfield");
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            return Collections.singletonList(address);
        }
    }

    /** The phone's position and location service, as the report's first screen reads them. */
    static void phoneAtTheSite() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.52);
        here.setLongitude(13.40);
        here.setTime(System.currentTimeMillis());
        shadowOf(location).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    static NetworkManageActivity openNetwork(AppSession app) throws Exception {
        NetworkListActivity networks = app.await(NetworkListActivity.class, 20_000);
        RecyclerView list = networks.findViewById(R.id.activity_network_recycler);
        assertTrue(app.host.runUntil(() -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.items_network_note) != null, 10_000));
        app.host.run(1100);
        list.getChildAt(0).performClick();
        return app.await(NetworkManageActivity.class, 5_000);
    }

    static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    @Test
    public void anInstallerSurveysTheSiteUploadsTheReportAndReadsItBack() throws Exception {
        try (AppSession app = AppSession.start("report")) {
            phoneAtTheSite();
            app.signIn("installer@example.com");
            NetworkManageActivity manage = openNetwork(app);
            View submit = manage.findViewById(R.id.activity_network_manage_submit);
            assertFalse(shown(manage.findViewById(R.id.activity_network_manage_see)));
            assertTrue(app.host.runUntil(() -> shown(submit), 20_000));

            // I1: customer and phone; a phone of ten digits is refused.
            app.click(manage, R.id.activity_network_manage_submit);
            ReportInputActivity input = app.await(ReportInputActivity.class, 5_000);
            app.type(input, R.id.activity_report_input_name, "Li Wei");
            app.type(input, R.id.activity_report_input_phone, "1380013800");
            assertFalse(input.findViewById(R.id.activity_report_input_next).isEnabled());
            app.type(input, R.id.activity_report_input_phone, "13800138000");
            app.click(input, R.id.activity_report_input_next);

            // I2: the site as the wheels show it.
            app.click(app.await(ReportSceneActivity.class, 5_000), R.id.activity_report_scene_next);

            // I3: the router reports the line, ISP, connection type and server latency.
            ReportStatusActivity status = app.await(ReportStatusActivity.class, 5_000);
            assertTrue(app.host.runUntil(() -> status.findViewById(R.id.activity_report_status_next).isEnabled(), 15_000));
            assertEquals("Example ISP", ((TextView) status.findViewById(R.id.activity_report_status_operatorTv)).getText().toString());
            app.click(status, R.id.activity_report_status_next);

            // I4: the installed nodes, then a speed test of each.
            ReportTDeviceListActivity devices = app.await(ReportTDeviceListActivity.class, 5_000);
            ListView deviceList = devices.findViewById(R.id.activity_report_dev_list_list);
            assertTrue(app.host.runUntil(() -> deviceList.getAdapter() != null && deviceList.getAdapter().getCount() >= 2, 10_000));
            app.click(devices, R.id.activity_report_dev_list_next);
            ReportTGroupActivity group = app.await(ReportTGroupActivity.class, 5_000);
            View start = group.findViewById(R.id.activity_report_group_start);
            assertTrue(app.host.runUntil(start::isEnabled, 10_000));
            app.click(group, R.id.activity_report_group_start);
            assertTrue(app.host.runUntil(start::isEnabled, 20_000));
            app.click(group, R.id.activity_report_group_start);

            // I5: coverage measured at three spots.
            ReportWirelessCoverActivity cover = app.await(ReportWirelessCoverActivity.class, 5_000);
            TextView connected = cover.findViewById(R.id.activity_wireless_cover_connectTv);
            assertTrue(app.host.runUntil(() -> connected.getText().toString().contains("Living room"), 10_000));
            for (int spot = 0; spot < 3; spot++) app.click(cover, R.id.activity_report_cover_start);
            app.click(cover, R.id.activity_report_cover_next);

            // I6: walking from the living room to the bedroom, the phone roams once.
            ReportWirelessRoamActivity roam = app.await(ReportWirelessRoamActivity.class, 5_000);
            app.click(roam, R.id.activity_wireless_roam_start);
            TextView roamConnected = roam.findViewById(R.id.activity_wireless_cover_connectTv);
            assertTrue(app.host.runUntil(() -> roamConnected.getText().toString().contains("Living room"), 10_000));
            app.standIns.router.set("WirelessConnectInfo",
                    "{\"ConnectName\":\"Bedroom\",\"ConnectSn\":\"MSHND02EA400402E\",\"Rssi\":-55,\"ConnectRate\":650}");
            assertTrue(app.host.runUntil(() -> roamConnected.getText().toString().contains("Bedroom"), 10_000));
            app.click(roam, R.id.activity_wireless_roam_start);
            app.click(roam, R.id.activity_wireless_roam_start);

            // I7: the scored report is uploaded and shared to WeChat.
            ReportZResultActivity result = app.await(ReportZResultActivity.class, 5_000);
            PackageInfo weChat = new PackageInfo();
            weChat.packageName = "com.tencent.mm";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
            app.click(result, R.id.activity_report_result_share);
            app.host.run(1000);
            app.click(result, R.id.activity_report_result_back);

            // I8: the network now has an open issue report, read back from the cloud.
            NetworkManageActivity again = openNetwork(app);
            assertTrue(shown(again.findViewById(R.id.activity_network_manage_see)));
            app.click(again, R.id.activity_network_manage_see);
            ReportZResultActivity read = app.await(ReportZResultActivity.class, 5_000);
            ListView readList = read.findViewById(R.id.activity_report_result_list);
            assertTrue(app.host.runUntil(() -> readList.getAdapter() != null
                    && readList.getAdapter().getCount() > 0, 10_000));
        }
    }
}
