package com.belvevex.network.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.belvevex.network.AppSession;
import com.belvevex.network.MainActivity;
import com.belvevex.network.activity.drawer.AddNetActivity;
import com.belvevex.network.activity.drawer.SearchDeviceActivity;
import com.belvevex.network.activity.guide.GuidePosActivity;
import com.taotronics.router.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.HostRunner;

/**
 * Adding a node with placement guidance (jobs.md F3). The signal check runs only over the router's
 * local link, which the app trusts only for the router's own certificate authority (its key is not
 * to be had), so here the link stays down: the position page refuses to go on and the user escapes
 * it, as the app offers; the search then runs over the cloud link.
 */
@RunWith(HostRunner.class)
public class AddNodeTest {

    @Test
    public void aNodeIsSearchedAfterEscapingThePlacementCheck() throws Exception {
        try (AppSession app = AppSession.start("add-node")) {
            MainActivity main = Screens.homeWithoutUpgrade(app);
            main.findViewById(R.id.fra_board_add).performClick();
            AddNetActivity add = app.await(AddNetActivity.class, 10_000);
            // Without the local link the page names the network to join and Next stays grey.
            TextView position = add.findViewById(R.id.pager_networking_position_posTv);
            assertEquals(String.format(add.getString(R.string.add_node_error), "Home-WiFi"), position.getText().toString());
            assertFalse(add.findViewById(R.id.pager_networking_position_next).isEnabled());

            add.findViewById(R.id.pager_networking_position_escape).performClick();
            assertTrue(app.host.runUntil(() -> Screens.dialogView(R.id.dialog_operate_ensure) != null, 5_000));
            Screens.dialogView(R.id.dialog_operate_ensure).performClick();
            app.click(add, R.id.pager_networking_tips_next);
            app.click(add, R.id.pager_networking_hint_next);

            // The search asks the router for the node waiting to join; its serial is shown.
            SearchDeviceActivity found = app.await(SearchDeviceActivity.class, 15_000);
            assertEquals("MSHND02FAE005039", Screens.text(found, R.id.activity_add_net_search_snTV));
            app.click(found, R.id.activity_add_net_search_func);
            app.await(GuidePosActivity.class, 5_000);
        }
    }
}
