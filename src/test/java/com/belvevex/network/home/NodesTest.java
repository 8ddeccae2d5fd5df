package com.belvevex.network.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvevex.network.AppSession;
import com.belvevex.network.MainActivity;
import com.belvevex.network.NetworkListActivity;
import com.belvevex.network.activity.apps.ParentManageCreateActivity;
import com.belvevex.network.activity.drawer.AddNetResultActivity;
import com.belvevex.network.activity.guide.GuidePosActivity;
import com.belvevex.network.activity.wifi.NodeDetailActivity;
import com.belvevex.network.activity.wifi.NodeDeviceActivity;
import com.belvevex.network.activity.wifi.NodeListActivity;
import com.belvevex.network.activity.wifi.NodeMoreActivity;
import com.belvevex.network.activity.wifi.NodeVisitorActivity;
import com.belvevex.network.activity.wifi.NodeWirelessActivity;
import com.belvevex.network.activity.wifi.NodeWirelessListActivity;
import com.taotronics.router.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.HostRunner;

/** Jobs on the mesh nodes (jobs.md F1, F5–F10): list, details, rename, LED, hardware info, remove. */
@RunWith(HostRunner.class)
public class NodesTest {

    static NodeListActivity nodeList(AppSession app) throws Exception {
        return nodeList(app, Screens.homeWithoutUpgrade(app));
    }

    /** Opens the node list from the home tab's router count and waits for the router's nodes. */
    static NodeListActivity nodeList(AppSession app, MainActivity main) throws Exception {
        main.findViewById(R.id.fra_board_header_routerLy).performClick();
        NodeListActivity nodes = app.await(NodeListActivity.class, 10_000);
        ListView all = (ListView) Screens.all(nodes, R.id.pager_node_list).get(0);
        assertTrue(app.host.runUntil(() -> all.getAdapter().getCount() == 2, 15_000));
        return nodes;
    }

    static NodeDetailActivity nodeDetail(AppSession app, int position) throws Exception {
        return nodeDetail(app, nodeList(app), position);
    }

    static NodeDetailActivity nodeDetail(AppSession app, NodeListActivity nodes, int position) throws Exception {
        Screens.tapRow((ListView) Screens.all(nodes, R.id.pager_node_list).get(0), position);
        NodeDetailActivity detail = app.await(NodeDetailActivity.class, 10_000);
        TextView name = detail.findViewById(R.id.activity_node_detail_nameTv);
        assertTrue(app.host.runUntil(() -> name.getText().length() > 0, 10_000));
        return detail;
    }

    /** The node's hardware info, opened from its details. */
    static NodeMoreActivity more(AppSession app, NodeDetailActivity detail) throws Exception {
        detail.findViewById(R.id.activity_node_detail_moreLy).performClick();
        return app.await(NodeMoreActivity.class, 10_000);
    }

    /** F1: the node list shows the main node first, and the node waiting to join under "new". */
    @Test
    public void theNodeListShowsTheMainNodeFirstAndTheNewOne() throws Exception {
        try (AppSession app = AppSession.start("nodes-list")) {
            NodeListActivity nodes = nodeList(app);
            ListView all = (ListView) Screens.all(nodes, R.id.pager_node_list).get(0);
            View first = all.getAdapter().getView(0, null, all);
            assertEquals("Living room", ((TextView) first.findViewById(R.id.items_node_name)).getText().toString());
            nodes.findViewById(R.id.fra_node_list_new).performClick();
            ListView fresh = (ListView) Screens.all(nodes, R.id.pager_node_list).get(2);
            assertTrue(app.host.runUntil(() -> fresh.getAdapter().getCount() == 1, 10_000));
        }
    }

    /** F5 and F6: a node's details, then a new name that the router keeps; an empty name cannot be saved. */
    @Test
    public void aNodeIsRenamed() throws Exception {
        try (AppSession app = AppSession.start("nodes-rename")) {
            NodeDetailActivity detail = nodeDetail(app, 1);
            assertEquals("Bedroom", Screens.text(detail, R.id.activity_node_detail_nameTv));
            assertEquals("MSHND02EA400402E", Screens.text(detail, R.id.activity_node_detail_snTv));
            detail.findViewById(R.id.activity_node_detail_nameLy).performClick();
            ParentManageCreateActivity rename = app.await(ParentManageCreateActivity.class, 10_000);
            EditText name = rename.findViewById(R.id.activity_parent_manage_create_name_note);
            name.setText("");
            assertFalse(rename.findViewById(R.id.view_title_save).isEnabled());
            name.setText("Study");
            app.click(rename, R.id.view_title_save);
            assertTrue(app.host.runUntil(() -> {
                try {
                    return app.standIns.router.state("ExistNode").contains("\"Study\"");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }, 10_000));
            app.await(NodeDetailActivity.class, 5_000);
            assertEquals("Study", Screens.text(detail, R.id.activity_node_detail_nameTv));
        }
    }

    /** F7: the node's LED switch turns its LED off on the router. */
    @Test
    public void aNodesLedIsSwitchedOff() throws Exception {
        try (AppSession app = AppSession.start("nodes-led")) {
            NodeDetailActivity detail = nodeDetail(app, 1);
            CompoundButton led = detail.findViewById(R.id.activity_node_detail_ledSwitch);
            assertTrue(app.host.runUntil(led::isChecked, 10_000));
            led.performClick();
            assertTrue(app.host.runUntil(() -> {
                try {
                    return app.standIns.router.state("LedList").contains("\"NodeSn\":\"MSHND02EA400402E\",\"NickName\":\"Bedroom\",\"Led\":0");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }, 10_000));
        }
    }

    /** F9 and F10: a node's hardware info, then the node is removed from the mesh there; then the last node, and the network is gone. */
    @Test
    public void aNodesHardwareIsShownAndTheNodeRemoved() throws Exception {
        try (AppSession app = AppSession.start("nodes-remove")) {
            NodeMoreActivity more = more(app, nodeDetail(app, 1));
            TextView ip = more.findViewById(R.id.activity_node_mote_ipTv);
            assertTrue(app.host.runUntil(() -> ip.getText().toString().equals("192.168.10.2"), 10_000));
            assertEquals("AA:BB:CC:00:02:00", Screens.text(more, R.id.activity_node_mote_mac0Tv));

            more.findViewById(R.id.activity_node_more_removeTv).performClick();
            assertTrue(app.host.runUntil(() -> Screens.dialogView(R.id.dialog_operate_ensure) != null, 5_000));
            Screens.dialogView(R.id.dialog_operate_ensure).performClick();
            assertTrue(app.host.runUntil(() -> {
                try {
                    return !app.standIns.router.state("ExistNode").contains("MSHND02EA400402E");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }, 10_000));
            // Back on the list only the main node is left.
            NodeListActivity nodes = app.await(NodeListActivity.class, 15_000);
            ListView all = (ListView) Screens.all(nodes, R.id.pager_node_list).get(0);
            assertTrue(app.host.runUntil(() -> all.getAdapter().getCount() == 1, 35_000));

            // Removing the last node deletes the whole network, on the router and in the account.
            Screens.tapRow(all, 0);
            NodeDetailActivity last = app.await(NodeDetailActivity.class, 10_000);
            TextView name = last.findViewById(R.id.activity_node_detail_nameTv);
            assertTrue(app.host.runUntil(() -> name.getText().length() > 0, 10_000));
            last.findViewById(R.id.activity_node_detail_removeTv).performClick();
            assertTrue(app.host.runUntil(() -> Screens.dialogView(R.id.dialog_operate_ensure) != null, 5_000));
            Screens.dialogView(R.id.dialog_operate_ensure).performClick();
            NetworkListActivity networks = app.await(NetworkListActivity.class, 15_000);
            RecyclerView meshes = networks.findViewById(R.id.activity_network_recycler);
            // the list holds only the row that says there is no network
            assertTrue(app.host.runUntil(() -> meshes.getAdapter().getItemCount() == 1 && meshes.getChildCount() == 1
                    && meshes.getChildAt(0).findViewById(R.id.items_network_note) == null, 10_000));
        }
    }

    /** F2: the node waiting under "new" is added with a name; the router lets it join and the app reports success. */
    @Test
    public void aNewlyFoundNodeIsAdded() throws Exception {
        try (AppSession app = AppSession.start("nodes-add")) {
            NodeListActivity nodes = nodeList(app);
            nodes.findViewById(R.id.fra_node_list_new).performClick();
            ListView fresh = (ListView) Screens.all(nodes, R.id.pager_node_list).get(2);
            assertTrue(app.host.runUntil(() -> fresh.getAdapter().getCount() == 1, 10_000));
            fresh.getAdapter().getView(0, null, fresh).findViewById(R.id.items_node_add).performClick();
            GuidePosActivity name = app.await(GuidePosActivity.class, 10_000);
            EditText nameEdit = name.findViewById(R.id.activity_guide_pos_ev1);
            nameEdit.setText("");
            assertFalse(name.findViewById(R.id.activity_guide_pos_next).isEnabled());
            nameEdit.setText("Garage");
            app.click(name, R.id.activity_guide_pos_next);
            AddNetResultActivity result = app.await(AddNetResultActivity.class, 10_000);
            View done = result.findViewById(R.id.activity_add_net_result_success);
            // The router lets the node join after its join time; the app polls until it is there.
            assertTrue(app.host.runUntil(() -> done.getVisibility() == View.VISIBLE, 40_000));
            assertTrue(app.standIns.router.state("ExistNode").contains("\"NickName\":\"Garage\""));
        }
    }

    /** F8: the devices on one node: the bedroom node's three clients, the offline one among them. */
    @Test
    public void theDevicesOnANodeAreListed() throws Exception {
        try (AppSession app = AppSession.start("nodes-devices")) {
            NodeDetailActivity detail = nodeDetail(app, 1);
            TextView count = detail.findViewById(R.id.activity_node_detail_deviceTv);
            assertTrue(app.host.runUntil(() -> count.getText().toString().contains("2"), 10_000));
            detail.findViewById(R.id.activity_node_detail_deviceLy).performClick();
            NodeDeviceActivity devices = app.await(NodeDeviceActivity.class, 10_000);
            ListView list = devices.findViewById(R.id.activity_base_choose_listview);
            assertTrue(app.host.runUntil(() -> list.getAdapter().getCount() == 3, 10_000));
        }
    }

    /** F11: one node gets its own SSID; a password under eight characters cannot be saved. */
    @Test
    public void aNodeGetsItsOwnWifiName() throws Exception {
        try (AppSession app = AppSession.start("nodes-wireless")) {
            NodeDetailActivity detail = nodeDetail(app, 1);
            detail.findViewById(R.id.activity_node_detail_wirelessLy).performClick();
            NodeWirelessListActivity list = app.await(NodeWirelessListActivity.class, 10_000);
            RecyclerView rows = list.findViewById(R.id.activity_node_wireless_list_recycler);
            assertTrue(app.host.runUntil(() -> rows.getChildCount() == 1, 10_000));
            // The mesh-wide list (the editor's original) and the guest settings come in the same
            // burst of replies; the screen shows neither, so the user's pause is given to them.
            app.host.run(2_000);
            rows.getChildAt(0).performClick();
            NodeWirelessActivity edit = app.await(NodeWirelessActivity.class, 10_000);
            EditText ssid = edit.findViewById(R.id.activity_node_wireless_ssid);
            EditText password = edit.findViewById(R.id.activity_node_wireless_pass);
            ssid.setText("Bedroom-WiFi");
            password.setText("short");
            assertFalse(edit.findViewById(R.id.view_title_save).isEnabled());
            password.setText("bedroom-pass");
            app.click(edit, R.id.view_title_save);
            assertTrue(app.host.runUntil(() -> {
                try {
                    return app.standIns.router.state("NodeWirelessInfoV2")
                            .contains("\"NodeSn\":\"MSHND02EA400402E\",\"Ssid\":\"Bedroom-WiFi\",\"Encrypt\":2,\"Password\":\"bedroom-pass\"");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }, 10_000));
        }
    }

    /** F12: one node gets its own guest SSID through its Wi-Fi list; an empty name cannot be saved. */
    @Test
    public void aNodeGetsItsOwnGuestWifi() throws Exception {
        try (AppSession app = AppSession.start("nodes-guest")) {
            NodeDetailActivity detail = nodeDetail(app, 1);
            detail.findViewById(R.id.activity_node_detail_wirelessLy).performClick();
            NodeWirelessListActivity list = app.await(NodeWirelessListActivity.class, 10_000);
            TextView guest = list.findViewById(R.id.activity_node_wireless_list_name);
            assertTrue(app.host.runUntil(() -> guest.getText().toString().startsWith("Home-Guest"), 10_000));
            app.click(list, R.id.activity_node_wireless_visitor);
            NodeVisitorActivity edit = app.await(NodeVisitorActivity.class, 10_000);
            EditText ssid = edit.findViewById(R.id.activity_node_visitor_ssidEv);
            ssid.setText("");
            assertFalse(edit.findViewById(R.id.view_title_save).isEnabled());
            ssid.setText("Bedroom-Guest");
            app.click(edit, R.id.view_title_save);
            assertTrue(app.host.runUntil(() -> {
                try {
                    return app.standIns.router.state("NodeWirelessInfoV2")
                            .contains("\"NodeSn\":\"MSHND02EA400402E\",\"Ssid\":\"Bedroom-Guest\"");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }, 10_000));
            // Back on the node's list, the guest network is marked as its own, no longer the mesh's.
            assertEquals("Bedroom-Guest(Custom)", guest.getText().toString());
        }
    }
}
