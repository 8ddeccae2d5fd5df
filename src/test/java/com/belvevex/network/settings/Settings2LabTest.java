package com.belvevex.network.settings;

import static com.belvevex.network.settings.Settings2Steps.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.belvevex.network.AppSession;
import com.belvevex.network.MainActivity;
import com.belvevex.network.activity.apps.LabSiActivity;
import com.taotronics.router.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.HostRunner;

/** Settings tab, part 2: the Lab screens the vendor's staff open on a network they control (G46–G51). */
@RunWith(HostRunner.class)
public class Settings2LabTest {

    private static LabSiActivity lab(AppSession app) throws Exception {
        MainActivity main = staffSettingsTab(app);
        LabSiActivity lab = tile(app, main, R.id.fra_app_grid4, R.string.activity_lab_si_title, LabSiActivity.class);
        TextView multicast = lab.findViewById(R.id.activity_lab_si_unEv);
        assertTrue(app.host.runUntil(() -> multicast.getText().length() > 0, 10_000));
        return lab;
    }

    @Test
    public void g46StaffSetTheBroadcastThresholdsEachAtMost1000() throws Exception {
        try (AppSession app = AppSession.start("g46")) {
            LabSiActivity lab = lab(app);
            app.type(lab, R.id.activity_lab_si_staEv, "1500");
            app.host.run(300);
            assertFalse(saveEnabled(lab));

            app.type(lab, R.id.activity_lab_si_staEv, "150");
            app.type(lab, R.id.activity_lab_si_apEv, "200");
            app.host.run(300);
            save(app, lab);
            assertTrue(routerShows(app, "AdvancedWireless", json -> "150".equals(at(json, 0, "StaRxBroadcast"))
                    && "200".equals(at(json, 0, "ApTxBroadcast"))));
        }
    }
}
