/*
 * Changes one node's channel bandwidths through the per-node list and checks the router's stored
 * "AdvancedBandWidth" array. The frequency screen opens the node list, a row opens that node's
 * bandwidth screen, and three selection taps set its bands. Saving there only returns to the list.
 * The list's own save is what the stored values are checked after.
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
import com.belvevex.network.activity.apps.ChannelActivity2;
import com.google.gson.JsonObject;
import com.taotronics.router.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.HostRunner;

/** G15: the channel bandwidth of one node, per band. */
@RunWith(HostRunner.class)
public class Settings1BandwidthTest {

    @Test
    public void theMainNodeGetsNewBandwidths() throws Exception {
        try (AppSession app = AppSession.start("settings1-bandwidth")) {
            MainActivity main = Settings2Steps.settingsTab(app);
            FrequencyActivity frequency = Settings1App.open(app, main, R.id.fra_app_grid1, R.string.activity_frequency_title, FrequencyActivity.class);
            app.click(frequency, R.id.activity_lab_si_pwr);
            ChannelActivity nodes = app.await(ChannelActivity.class, 5_000);
            Settings1App.loaded(app, nodes);
            ListView rows = nodes.findViewById(R.id.activity_base_choose_listview);
            // Two nodes are listed: node 0 is edited and node 1 serves as the unchanged reference.
            assertEquals(2, rows.getAdapter().getCount());
            // The list's save starts out disabled before any node has been edited.
            assertFalse(Settings1App.saveEnabled(nodes));

            // 2.4 GHz 40 MHz (from 20), first 5 GHz band 40 MHz (from 80), second automatic.
            Settings1App.tapItem(app, rows, 0);
            ChannelActivity2 node = app.await(ChannelActivity2.class, 5_000);
            app.click(node, R.id.activity_lab_si_bw_selection2);
            app.click(node, R.id.activity_lab_si_bw_selection6);
            app.click(node, R.id.activity_lab_si_bw_selection8);
            Settings1App.save(app, node);
            // The boolean from runUntil is not asserted here, so a node screen that fails to close
            // shows up only in the later assertions.
            app.host.runUntil(() -> app.host.front() == nodes, 5_000);

            // The router values are polled only after this second save, on the node list.
            Settings1App.save(app, nodes);
            // The stored value is an array indexed like the list rows, so entry 0 is the node
            // tapped at position 0.
            assertTrue(app.host.runUntil(() -> node(app, "AdvancedBandWidth", 0).get("Bw2G").getAsInt() == 40, 10_000));
            assertEquals(40, node(app, "AdvancedBandWidth", 0).get("Bw5G1").getAsInt());
            // Automatic is stored as 0.
            assertEquals(0, node(app, "AdvancedBandWidth", 0).get("Bw5G2").getAsInt());
            // Node 1 still holds its 20 MHz, so the save wrote new values for the tapped node
            // only.
            assertEquals(20, node(app, "AdvancedBandWidth", 1).get("Bw2G").getAsInt());
        }
    }

    /**
     * Reads one node's object out of the array stored under the given stem.
     */
    private static JsonObject node(AppSession app, String stem, int index) {
        return Settings1App.stored(app, stem).getAsJsonArray().get(index).getAsJsonObject();
    }
}
