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
import com.belvevex.network.net.MqttManager;
import com.taotronics.router.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.HostRunner;

/**
 * Adding a node with placement guidance (jobs.md F3). The signal check runs over the router's local
 * link, found by its discovery packets: the router reports the new node's signal each second, and
 * Next opens only at -70 dBm or better.
 */
@RunWith(HostRunner.class)
public class AddNodeTest {

    /** The home tab, once the app has found the router on the LAN and linked to it. */
    static AddNetActivity addNodePage(AppSession app) throws Exception {
        MainActivity main = Screens.homeWithoutUpgrade(app);
        assertTrue(app.host.runUntil(() -> MqttManager.getInstance().isLocalConnected(), 20_000));
        // The home tab's own polls take the link first (its first send also checks the account).
        app.host.run(3000);
        main.findViewById(R.id.fra_board_add).performClick();
        return app.await(AddNetActivity.class, 10_000);
    }

    @Test
    public void aNodeCloseEnoughIsSearchedAndPlaced() throws Exception {
        try (AppSession app = AppSession.start("add-node")) {
            AddNetActivity add = addNodePage(app);
            TextView position = add.findViewById(R.id.pager_networking_position_posTv);
            String close = add.getString(R.string.add_node_close_right);
            assertTrue(app.host.runUntil(() -> close.equals(position.getText().toString()), 15_000));
            app.click(add, R.id.pager_networking_position_next);
            app.click(add, R.id.pager_networking_tips_next);
            app.click(add, R.id.pager_networking_hint_next);

            // The search asks the router for the node waiting to join; its serial is shown.
            SearchDeviceActivity found = app.await(SearchDeviceActivity.class, 15_000);
            assertEquals("MSHND02FAE005039", Screens.text(found, R.id.activity_add_net_search_snTV));
            app.click(found, R.id.activity_add_net_search_func);
            app.await(GuidePosActivity.class, 5_000);
        }
    }

    @Test
    public void aNodeTooFarAwayKeepsNextClosedUntilTheUserEscapes() throws Exception {
        try (AppSession app = AppSession.start("add-node-far")) {
            app.standIns.router.moveNewNode(-82);
            AddNetActivity add = addNodePage(app);
            TextView position = add.findViewById(R.id.pager_networking_position_posTv);
            String far = add.getString(R.string.add_node_far);
            assertTrue(app.host.runUntil(() -> far.equals(position.getText().toString()), 15_000));
            assertFalse(add.findViewById(R.id.pager_networking_position_next).isEnabled());

            // Escaping the check, after a confirm, goes on to the tips page all the same.
            add.findViewById(R.id.pager_networking_position_escape).performClick();
            assertTrue(app.host.runUntil(() -> Screens.dialogView(R.id.dialog_operate_ensure) != null, 5_000));
            Screens.dialogView(R.id.dialog_operate_ensure).performClick();
            app.click(add, R.id.pager_networking_tips_next);
        }
    }
}
