/*
 * Sets the transmit power of one node and checks that only that node changes. The node list on the
 * channel screen is expected to hold two rows, and Save is off until a value is picked. After the
 * save, the first stored AdvancedPower entry must read 70 and the second must keep 100.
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
import com.google.gson.JsonObject;
import com.taotronics.router.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.HostRunner;

/** G14: the transmit power of one node. */
@RunWith(HostRunner.class)
public class Settings1PowerTest {

    @Test
    public void theMainNodeSendsAtSeventyPercent() throws Exception {
        try (AppSession app = AppSession.start("settings1-power")) {
            MainActivity main = Settings2Steps.settingsTab(app);
            FrequencyActivity frequency = Settings1App.open(app, main, R.id.fra_app_grid1, R.string.activity_frequency_title, FrequencyActivity.class);
            app.click(frequency, R.id.activity_lab_si_power);
            ChannelActivity nodes = app.await(ChannelActivity.class, 5_000);
            Settings1App.loaded(app, nodes);
            ListView rows = nodes.findViewById(R.id.activity_base_choose_listview);
            // Two rows are expected, one per node. Save starts off, so opening the screen alone
            // writes nothing.
            assertEquals(2, rows.getAdapter().getCount());
            assertFalse(Settings1App.saveEnabled(nodes));

            // Row 4 of the power picker is 70 %.
            Settings1App.tapItem(app, rows, 0);
            // Picking a row in the picker turns Save on for the screen behind it.
            Settings1App.pick(app, 4);
            assertTrue(Settings1App.saveEnabled(nodes));
            Settings1App.save(app, nodes);
            assertTrue(app.host.runUntil(() -> node(app, "AdvancedPower", 0).get("Power").getAsInt() == 70, 10_000));
            // Entries are matched to nodes by array position. Index 1 stays at 100, so the save
            // must not touch the other node.
            assertEquals(100, node(app, "AdvancedPower", 1).get("Power").getAsInt());
        }
    }

    /**
     * Returns element index of the stored array named by stem. It fails if the index is past the
     * end.
     */
    private static JsonObject node(AppSession app, String stem, int index) {
        return Settings1App.stored(app, stem).getAsJsonArray().get(index).getAsJsonObject();
    }
}
