/*
 * Turns smart QoS on, fills in a bandwidth preset, and checks the Save rule and the stored limits.
 * Preset row 3 fills 2 up and 50 down. An upload of 0 keeps Save off, and 5 turns it back on.
 * After saving, QosInfo must hold Enable 1 with 5 and 50, and the success toast must be the latest
 * one shown.
 */
package com.belvevex.network.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belvevex.network.AppSession;
import com.belvevex.network.MainActivity;
import com.belvevex.network.activity.apps.AiQosActivity;
import com.taotronics.router.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import host.HostRunner;

/** G20: smart QoS bandwidth limits. */
@RunWith(HostRunner.class)
public class Settings1QosTest {

    @Test
    public void smartQosTakesAPresetAndRefusesAZeroBandwidth() throws Exception {
        try (AppSession app = AppSession.start("settings1-qos")) {
            MainActivity main = Settings2Steps.settingsTab(app);
            AiQosActivity qos = Settings1App.open(app, main, R.id.fra_app_grid2, R.string.ai_tag1_s3, AiQosActivity.class);
            // The enable switch is turned on first; the preset and bandwidth checks below are done
            // with QoS on.
            Settings1App.flip(app, qos.findViewById(R.id.activity_net_auto_enable));

            app.click(qos, R.id.activity_net_auto_qosChooseLy);
            // Row 3 of the preset picker fills the two fields with 2 and 50.
            Settings1App.pick(app, 3);
            assertEquals("2", Settings1App.text(qos, R.id.activity_net_auto_qosUpEv));
            assertEquals("50", Settings1App.text(qos, R.id.activity_net_auto_qosDownEv));

            // Typing replaces the preset's upload value, so 5 is what gets stored while the
            // download keeps the preset's 50.
            app.type(qos, R.id.activity_net_auto_qosUpEv, "0");
            assertFalse(Settings1App.saveEnabled(qos));
            app.type(qos, R.id.activity_net_auto_qosUpEv, "5");
            assertTrue(Settings1App.saveEnabled(qos));

            Settings1App.save(app, qos);
            // Enable is polled because it is written asynchronously. The two bandwidths are then
            // read once.
            assertTrue(app.host.runUntil(() -> Settings1App.value(app, "QosInfo", "Enable") == 1, 10_000));
            assertEquals(5, Settings1App.value(app, "QosInfo", "UpBandwidth"));
            assertEquals(50, Settings1App.value(app, "QosInfo", "DownBandwidth"));
            // The toast is compared as text against the success string, and only the most recent
            // toast counts.
            assertTrue(app.host.runUntil(() -> qos.getString(R.string.submit_success).equals(ShadowToast.getTextOfLatestToast()), 5_000));
        }
    }
}
