/*
 * Exercises the speed-test screens reached from grid 2 of the settings tab, through scenarios that
 * carry no @Test and run via one-method subclasses. speedTest opens the screen and waits for its
 * loader to hide, so the node list is present before any button is tapped. The two run scenarios
 * start a test, then poll the cloud's MESH0001 record through cloudHasSpeedOf for a speedHistory
 * entry naming the node. The history scenario instead reads the list that the router keeps.
 */
package com.belvevex.network.settings;

import static com.belvevex.network.settings.Settings2Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvevex.network.AppSession;
import com.belvevex.network.MainActivity;
import com.belvevex.network.activity.apps.SpeedTestActivity;
import com.belvevex.network.activity.apps.SpeedTestChooseNodeActivity;
import com.belvevex.network.activity.apps.SpeedTestHistoryActivity;
import com.belvevex.network.activity.apps.SpeedTestRealActivity;
import com.taotronics.router.R;

import org.junit.runner.RunWith;

import host.HostRunner;

/** Settings tab, part 2: the mesh speed test of all nodes (G25), of one node (G26), and its history (G27). */
@RunWith(HostRunner.class)
public abstract class Settings2SpeedJobs {

    /** The cloud's speed history of MESH0001 names the node once the run's result was uploaded. */
    private static boolean cloudHasSpeedOf(AppSession app, String nodeSn) throws InterruptedException {
        // Polls for up to 15 s, longer than the 10 s screen waits. A missing record counts as not
        // yet uploaded rather than as an error.
        return app.host.runUntil(() -> {
            String mesh = app.standIns.cloud.mesh("MESH0001");
            return mesh != null && mesh.contains("\"speedHistory\"") && mesh.contains(nodeSn);
        }, 15_000);
    }

    private static SpeedTestActivity speedTest(AppSession app) throws Exception {
        MainActivity main = settingsTab(app);
        SpeedTestActivity screen = tile(app, main, R.id.fra_app_grid2, R.string.app_tag2_s3, SpeedTestActivity.class);
        // The node list arrives with /GetExistNode; the loader hides with it.
        assertTrue(app.host.runUntil(() -> screen.findViewById(R.id.loading).getVisibility() != View.VISIBLE, 10_000));
        return screen;
    }
    public void g25TheOwnerTestsTheWholeMeshAndTheResultGoesToTheCloud() throws Exception {
        try (AppSession app = AppSession.start("g25")) {
            SpeedTestActivity screen = speedTest(app);
            app.click(screen, R.id.act_speed_test_allLy);
            SpeedTestRealActivity real = app.await(SpeedTestRealActivity.class, 10_000);
            ListView nodes = real.findViewById(R.id.activity_base_choose_listview);
            // The node list must hold exactly one row before the whole-mesh run starts.
            assertEquals(1, nodes.getAdapter().getCount());
            app.click(real, R.id.activity_speed_test_real_tv);
            assertTrue(cloudHasSpeedOf(app, "MSHND02EA400402E"));
        }
    }
    public void g26TheOwnerTestsOneNode() throws Exception {
        try (AppSession app = AppSession.start("g26")) {
            SpeedTestActivity screen = speedTest(app);
            app.click(screen, R.id.act_speed_test_singleLy);
            SpeedTestChooseNodeActivity choose = app.await(SpeedTestChooseNodeActivity.class, 10_000);
            ListView nodes = choose.findViewById(R.id.activity_base_choose_listview);
            // Chooses the node at row 0, which opens the run screen for that node.
            nodes.performItemClick(nodes.getChildAt(0), 0, 0);
            SpeedTestRealActivity real = app.await(SpeedTestRealActivity.class, 10_000);
            app.click(real, R.id.activity_speed_test_real_tv);
            assertTrue(cloudHasSpeedOf(app, "MSHND02EA400402E"));
            // split with limit -1 keeps trailing empty pieces, so a length above 2 means the
            // serial occurs at least twice in the router's MeshNetSpeedList. For example, two
            // occurrences give three pieces.
            assertTrue(app.standIns.router.state("MeshNetSpeedList").split("MSHND02EA400402E", -1).length > 2);
        }
    }
    public void g27TheOwnerReadsTheSpeedHistoryTheRouterKeeps() throws Exception {
        try (AppSession app = AppSession.start("g27")) {
            SpeedTestActivity screen = speedTest(app);
            app.click(screen, R.id.act_speed_test_history);
            SpeedTestHistoryActivity history = app.await(SpeedTestHistoryActivity.class, 10_000);
            ListView rows = history.findViewById(R.id.activity_base_choose_listview);
            // One run: its time row, the title row, one row per node.
            assertTrue(app.host.runUntil(() -> rows.getAdapter().getCount() == 3, 10_000));
            // Row 2 is the first node row after the time and title rows. Building it from the
            // adapter gives its view without relying on layout.
            View node = rows.getAdapter().getView(2, null, rows);
            assertEquals("Bedroom", ((TextView) node.findViewById(R.id.items_speed_history_name)).getText().toString());
        }
    }
}
