/*
 * Holds the bodies of four lab-screen jobs with no @Test annotation, each run by a one-test
 * subclass. Each job opens a fresh session, reaches the lab screen through lab, changes one form
 * and saves. Three of them first check that bad input keeps Save off. Each then waits through
 * routerShows for a named router record to match a predicate. The helpers staffSettingsTab, tile,
 * saveEnabled, save, routerShows and at come from Settings2Steps by static import.
 */
package com.belvevex.network.settings;

import static com.belvevex.network.settings.Settings2Steps.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.belvevex.network.AppSession;
import com.belvevex.network.MainActivity;
import com.belvevex.network.activity.apps.BridgeStaticIPActivity;
import com.belvevex.network.activity.apps.BridgeStaticIPActivity1;
import com.belvevex.network.activity.apps.FastNATActivity;
import com.belvevex.network.activity.apps.LabSiActivity;
import com.belvevex.network.activity.apps.MeshActivity;
import com.taotronics.router.R;

import org.junit.runner.RunWith;

import host.HostRunner;

/** Settings tab, part 2: the Lab screens the vendor's staff open on a network they control (G46–G51). */
@RunWith(HostRunner.class)
public abstract class Settings2LabJobs {

    /**
     * Opens the lab screen from the staff settings tab and waits up to 10 s for the unEv field to
     * be non-empty, so jobs only type after that field is filled.
     */
    private static LabSiActivity lab(AppSession app) throws Exception {
        MainActivity main = staffSettingsTab(app);
        LabSiActivity lab = tile(app, main, R.id.fra_app_grid4, R.string.activity_lab_si_title, LabSiActivity.class);
        TextView multicast = lab.findViewById(R.id.activity_lab_si_unEv);
        assertTrue(app.host.runUntil(() -> multicast.getText().length() > 0, 10_000));
        return lab;
    }
    public void g46StaffSetTheBroadcastThresholdsEachAtMost1000() throws Exception {
        try (AppSession app = AppSession.start("g46")) {
            LabSiActivity lab = lab(app);
            // 1500 must keep Save off, and so must the non-numeric "ab" typed next.
            app.type(lab, R.id.activity_lab_si_staEv, "1500");
            // Each 300 ms run lets the form react to an edit before Save's state is read.
            app.host.run(300);
            assertFalse(saveEnabled(lab));
            app.type(lab, R.id.activity_lab_si_staEv, "ab");
            app.host.run(300);
            assertFalse(saveEnabled(lab));

            app.type(lab, R.id.activity_lab_si_staEv, "150");
            app.type(lab, R.id.activity_lab_si_apEv, "200");
            app.host.run(300);
            save(app, lab);
            // Both thresholds must be found in entry 0 of AdvancedWireless, compared as strings.
            assertTrue(routerShows(app, "AdvancedWireless", json -> "150".equals(at(json, 0, "StaRxBroadcast"))
                    && "200".equals(at(json, 0, "ApTxBroadcast"))));
        }
    }
    public void g47StaffTurnFastNatOffWithAPortList() throws Exception {
        try (AppSession app = AppSession.start("g47")) {
            LabSiActivity lab = lab(app);
            lab.findViewById(R.id.activity_lab_si_fastnat).performClick();
            FastNATActivity nat = app.await(FastNATActivity.class, 10_000);
            CompoundButton enable = nat.findViewById(R.id.activity_lab_si_fastnat_closeSwitch);
            // The form is filled from the router's reply, which also shows Save.
            assertTrue(app.host.runUntil(() -> enable.isChecked()
                    && nat.findViewById(R.id.view_title_save).getVisibility() == View.VISIBLE, 10_000));
            enable.performClick();
            // The port list is typed as one comma-separated string and expected back unchanged in
            // PortList.
            app.type(nat, R.id.activity_lab_si_fastnat_filterEv, "5060,5061");
            app.host.run(300);
            save(app, nat);
            assertTrue(routerShows(app, "FastNatInfo", json -> "0".equals(at(json, 0, "FastnatEnable"))
                    && "5060,5061".equals(at(json, 0, "PortList"))));
        }
    }
    public void g48StaffGiveANodeAStaticBridgeIpWhoseGatewayIsAHostAddress() throws Exception {
        try (AppSession app = AppSession.start("g48")) {
            LabSiActivity lab = lab(app);
            lab.findViewById(R.id.activity_lab_si_bridge).performClick();
            BridgeStaticIPActivity nodes = app.await(BridgeStaticIPActivity.class, 10_000);
            ListView list = nodes.findViewById(R.id.activity_base_choose_listview);
            // Exactly one node must be listed before its row is clicked.
            assertTrue(app.host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 10_000));
            // A click at position 0 with a null view opens that node's own screen, awaited next.
            list.performItemClick(null, 0, 0);
            BridgeStaticIPActivity1 node = app.await(BridgeStaticIPActivity1.class, 10_000);
            // The static option is chosen before the address fields are filled.
            node.findViewById(R.id.activity_lab_si_bridge_staticLy).performClick();
            app.type(node, R.id.activity_lab_si_bridge_ipEv, "192.168.10.2");
            app.type(node, R.id.activity_lab_si_bridge_subEv, "255.255.255.0");
            // The subnet's own network address is no gateway.
            app.type(node, R.id.activity_lab_si_bridge_gateEv, "192.168.10.0");
            app.type(node, R.id.activity_lab_si_bridge_firstEv, "192.168.10.1");
            app.host.run(300);
            assertFalse(saveEnabled(node));

            app.type(node, R.id.activity_lab_si_bridge_gateEv, "192.168.10.1");
            app.host.run(300);
            // Saving the node returns to the node list, which is then saved too, and only after
            // that is AdvancedBrIpInfo checked.
            save(app, node);
            app.await(BridgeStaticIPActivity.class, 10_000);
            save(app, nodes);
            // Entry 0 must hold BrState "1" with the typed address and gateway.
            assertTrue(routerShows(app, "AdvancedBrIpInfo", json -> "1".equals(at(json, 0, "BrState"))
                    && "192.168.10.2".equals(at(json, 0, "IpAddr")) && "192.168.10.1".equals(at(json, 0, "Gateway"))));
        }
    }
    public void g51StaffMakeTheBedroomNodeTheRootAndKeepItInTheMesh() throws Exception {
        try (AppSession app = AppSession.start("g51")) {
            LabSiActivity lab = lab(app);
            lab.findViewById(R.id.activity_lab_si_mesh).performClick();
            MeshActivity mesh = app.await(MeshActivity.class, 10_000);
            ListView roots = mesh.findViewById(R.id.activity_lab_si_mesh_listview2);
            // "Automatic" and the two nodes.
            assertTrue(app.host.runUntil(() -> roots.getAdapter() != null && roots.getAdapter().getCount() == 3, 10_000));
            // With Automatic at position 0, position 2 is the second node.
            roots.performItemClick(null, 2, 2);
            app.host.run(300);
            save(app, mesh);
            // The check is a raw substring match on the JSON text, so it needs the MppSn key and
            // value written with no space around the colon.
            assertTrue(routerShows(app, "AdvancedMesh", json -> json.contains("\"MppSn\":\"MSHND02EA400402E\"")));
        }
    }
}
