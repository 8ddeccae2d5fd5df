/*
 * Changes the second node's Wi-Fi channels and checks the router's stored "AdvancedChannel" array.
 * The frequency screen's channel row opens the same per-node list as the bandwidth test, and its
 * row 1 opens ChannelActivity1. Each band row there opens the generic picker, which
 * Settings1App.pick answers by position. The node screen's save returns to the list, and the
 * list's save is what leads to the stored values being polled.
 */
package com.belvevex.network.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.belvevex.network.AppSession;
import com.belvevex.network.MainActivity;
import com.belvevex.network.activity.apps.ChannelActivity;
import com.belvevex.network.activity.apps.FrequencyActivity;
import com.belvevex.network.activity.apps.ChannelActivity1;
import com.google.gson.JsonObject;
import com.taotronics.router.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.HostRunner;

/** G13: the Wi-Fi channels of one node, per band. */
@RunWith(HostRunner.class)
public class Settings1ChannelTest {

    @Test
    public void theBedroomNodeGetsNewChannels() throws Exception {
        try (AppSession app = AppSession.start("settings1-channel")) {
            MainActivity main = Settings2Steps.settingsTab(app);
            FrequencyActivity frequency = Settings1App.open(app, main, R.id.fra_app_grid1, R.string.activity_frequency_title, FrequencyActivity.class);
            app.click(frequency, R.id.activity_lab_si_channel);
            ChannelActivity nodes = app.await(ChannelActivity.class, 5_000);
            Settings1App.loaded(app, nodes);
            ListView rows = nodes.findViewById(R.id.activity_base_choose_listview);
            // Two nodes are listed: row 1 is edited and row 0 serves as the unchanged reference.
            assertEquals(2, rows.getAdapter().getCount());
            // The list's save starts out disabled.
            assertFalse(Settings1App.saveEnabled(nodes));

            // The second node (Bedroom): 2.4 GHz channel 11, 5 GHz automatic.
            Settings1App.tapItem(app, rows, 1);
            ChannelActivity1 node = app.await(ChannelActivity1.class, 5_000);
            // The node screen's subtitle confirms that row 1 is the Bedroom node.
            assertEquals("Bedroom", Settings1App.text(node, R.id.activity_lab_si_channel1_sub));
            app.click(node, R.id.activity_lab_si_channel1_ly1);
            // Position 11 in the 2.4 GHz picker gives channel "11", as the label check after the
            // second pick shows.
            Settings1App.pick(app, 11);
            app.click(node, R.id.activity_lab_si_channel1_ly2);
            // Position 0 in the 5 GHz picker is the automatic choice, stored as 0 in Channel5G1.
            Settings1App.pick(app, 0);
            assertEquals("11", Settings1App.text(node, R.id.activity_lab_si_channel1_tv2));
            Settings1App.save(app, node);
            // As in the bandwidth test, this wait is not asserted.
            app.host.runUntil(() -> app.host.front() == nodes, 5_000);

            Settings1App.save(app, nodes);
            // Entry 1 of the stored array belongs to the Bedroom node, matching list row 1.
            assertTrue(app.host.runUntil(() -> node(app, "AdvancedChannel", 1).get("Channel2G").getAsInt() == 11, 10_000));
            assertEquals(0, node(app, "AdvancedChannel", 1).get("Channel5G1").getAsInt());
            // Channel5G2 keeps 149, so only the 2.4 GHz and first 5 GHz fields were written.
            assertEquals(149, node(app, "AdvancedChannel", 1).get("Channel5G2").getAsInt());
            // Node 0 keeps channel 6, so only the edited node changed.
            assertEquals(6, node(app, "AdvancedChannel", 0).get("Channel2G").getAsInt());
        }
    }

    /**
     * Reads one node's object out of the array stored under the given stem.
     */
    private static JsonObject node(AppSession app, String stem, int index) {
        return Settings1App.stored(app, stem).getAsJsonArray().get(index).getAsJsonObject();
    }
}
