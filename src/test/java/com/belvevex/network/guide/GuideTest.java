package com.belvevex.network.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.widget.TextView;

import com.belvevex.network.AppSession;
import com.belvevex.network.MainActivity;
import com.belvevex.network.activity.guide.*;
import com.taotronics.router.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import host.HostRunner;
import host.RouterBle;

/** The setup wizard (jobs H1–H14): the phone talks to the router over Bluetooth LE, then to the cloud. */
@RunWith(HostRunner.class)
public class GuideTest {

    /** Location permission and service on, as the wizard's Bluetooth step asks. */
    static void locationOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** H1–H4: from the drawer's "Add network" through the cabling steps to the router found over Bluetooth. */
    static GuideDeviceShowActivity findRouter(AppSession app) throws Exception {
        MainActivity main = app.await(MainActivity.class, 20_000);
        app.click(main, R.id.drawer_addNet);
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

    @Test
    public void anOwnerSetsUpTheRouterOverBluetoothAndRegistersTheNetwork() throws Exception {
        try (AppSession app = AppSession.start("guide");
             RouterBle ble = new RouterBle(app.standIns.router, "D0:00:00:00:00:01")) {
            locationOn();
            app.signIn("owner@example.com");
            GuideDeviceShowActivity show = findRouter(app);
            assertEquals("SN:MSHRT013AA00401F", ((TextView) show.findViewById(R.id.activity_guide_show_sn)).getText().toString());

            // H5: a name of 33 characters is refused, a room name is sent to the router.
            app.click(show, R.id.activity_guide_show_next);
            GuidePosActivity pos = app.await(GuidePosActivity.class, 5_000);
            app.type(pos, R.id.activity_guide_pos_ev, "x".repeat(33));
            assertFalse(pos.findViewById(R.id.activity_guide_pos_next).isEnabled());
            app.type(pos, R.id.activity_guide_pos_ev, "Office");
            app.click(pos, R.id.activity_guide_pos_next);

            // H6: the router's line check finds the internet.
            GuideResultActivity online = app.await(GuideResultActivity.class, 20_000);
            app.click(online, R.id.pager_guide_networking_nextTv);
            GuideWirelessActivity wireless = app.await(GuideWirelessActivity.class, 5_000);
        }
    }
}
