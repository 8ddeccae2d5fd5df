/*
 * JUnit tests, run by HostRunner, that drive the app through AppSession as a user would. Each test
 * signs in, taps into a drawer screen and waits with host.runUntil until data from standIns.cloud
 * appears. Each then checks what the screen shows and, through Steps.account, what the cloud
 * recorded for the account. Every test opens its own session in try-with-resources, so close runs
 * even when an assertion fails.
 */
package com.belvevex.network.account;

import static com.belvevex.network.account.Steps.rowText;
import static com.belvevex.network.account.Steps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.belvevex.network.AppSession;
import com.belvevex.network.MainActivity;
import com.belvevex.network.NetworkListActivity;
import com.belvevex.network.activity.drawer.H5Activity;
import com.belvevex.network.activity.drawer.IntegralActivity;
import com.belvevex.network.activity.drawer.IntegratorPermissionActivity;
import com.belvevex.network.activity.drawer.ScoreHistoryActivity;
import com.belvevex.network.activity.message.MessageListActivity;
import com.google.gson.JsonArray;
import com.taotronics.router.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.HostRunner;

/** The drawer's integrator tools (points, their history, sub-integrators) and the message list. */
@RunWith(HostRunner.class)
public class DrawerTest {

    /** C1 and C2: the points summary the cloud computes, the shop page and the history rows. */
    @Test
    public void anIntegratorSeesTheirPointsTheShopAndThePointsHistory() throws Exception {
        // The name given to start picks this session's folder under target/screens.
        try (AppSession app = AppSession.start("points")) {
            app.signIn("integrator@example.com");
            NetworkListActivity networks = app.await(NetworkListActivity.class, 20_000);
            app.click(networks, R.id.activity_network_index);
            app.click(networks, R.id.drawer_integral);

            IntegralActivity points = app.await(IntegralActivity.class, 10_000);
            // Waits until the text contains a slash, meaning loaded data has replaced the initial
            // text. Checking the exact value earlier could fail while the screen is still loading.
            assertTrue(app.host.runUntil(() -> text(points, R.id.activity_integral_useful).contains("/"), 10_000));
            assertEquals("30/120", text(points, R.id.activity_integral_useful));
            assertEquals("6", text(points, R.id.activity_integral_network));

            app.click(points, R.id.activity_integral_shop);
            H5Activity shop = app.await(H5Activity.class, 10_000);
            assertEquals("https://api.example/pages/shop", shop.getIntent().getStringExtra("tag"));
            // Finishing the shop page brings the points screen back to the front, which the next
            // await confirms before tapping on it again.
            shop.finish();

            app.await(IntegralActivity.class, 10_000);
            app.click(points, R.id.activity_integral_ly2);
            ScoreHistoryActivity history = app.await(ScoreHistoryActivity.class, 10_000);
            ListView rows = history.findViewById(R.id.activity_base_choose_listview);
            // Waits for three rows before reading any. rowText with index 1 reads the second row.
            assertTrue(app.host.runUntil(() -> rows.getAdapter().getCount() == 3, 10_000));
            assertEquals("Exchanged", rowText(rows, 1, R.id.items_score_content));
        }
    }

    /** C1 when the cloud can't be reached: the error view, and a tap on it asks again. */
    @Test
    public void pointsThatFailToLoadAreAskedForAgain() throws Exception {
        try (AppSession app = AppSession.start("points-retry")) {
            app.signIn("integrator@example.com");
            NetworkListActivity networks = app.await(NetworkListActivity.class, 20_000);
            // The cloud stops only after sign-in, so only the points request fails.
            app.standIns.cloud.stop();
            app.click(networks, R.id.drawer_integral);

            IntegralActivity points = app.await(IntegralActivity.class, 10_000);
            View error = points.findViewById(R.id.activity_integral_error);
            assertTrue(app.host.runUntil(() -> error.getVisibility() == View.VISIBLE, 20_000));
            // Restarts the cloud on the port given by the standin.cloudPort system property, or
            // 443 if it is unset, with a TLS context for api.example. The tap on the error view
            // then asks again.
            app.standIns.cloud.start(Integer.getInteger("standin.cloudPort", 443),
                    standin.Tls.get().serverContext(new String[]{"api.example"}, new String[0]));
            app.click(points, R.id.activity_integral_error);
            assertTrue(app.host.runUntil(() -> "30/120".equals(text(points, R.id.activity_integral_useful)), 20_000));
            // Once the points load, the error view is gone, not just hidden.
            assertEquals(View.GONE, error.getVisibility());
        }
    }

    /** C3: an e-mail address that isn't one keeps Add off; a sub-integrator is granted, then revoked. */
    @Test
    public void anIntegratorGrantsAndRevokesASubIntegrator() throws Exception {
        try (AppSession app = AppSession.start("permission")) {
            app.signIn("integrator@example.com");
            NetworkListActivity networks = app.await(NetworkListActivity.class, 20_000);
            app.click(networks, R.id.activity_network_index);
            app.click(networks, R.id.drawer_permission);

            IntegratorPermissionActivity permission = app.await(IntegratorPermissionActivity.class, 10_000);
            ListView list = permission.findViewById(R.id.activity_permission_list);
            // The header is row 0; the seeded installer follows.
            assertTrue(app.host.runUntil(() -> list.getAdapter().getCount() == 2, 10_000));
            app.type(permission, R.id.activity_permission_note, "Helper");
            // A text with no domain after the @ keeps Add disabled. Clicking it would fail the
            // enabled check in AppSession.click.
            app.type(permission, R.id.activity_permission_phone, "abc@");
            assertFalse(permission.findViewById(R.id.activity_permission_add).isEnabled());

            app.type(permission, R.id.activity_permission_phone, "helper@example.com");
            app.click(permission, R.id.activity_permission_add);
            Steps.awaitToast(app, permission.getString(R.string.tip_si_add));
            // child waits until the cloud lists the new sub-integrator and returns that entry's
            // user id.
            assertEquals("helper@example.com", child(app, 1));

            // The new entry is on top; its remove button asks first.
            list.getAdapter().getView(1, null, list).findViewById(R.id.items_permission_remove).performClick();
            // The remove button only opens a confirmation dialog; the removal is sent once the
            // dialog's ensure button is tapped.
            Steps.clickInDialog(app, R.id.dialog_operate_ensure);
            Steps.awaitToast(app, permission.getString(R.string.tip_si_remove));
            JsonArray children = Steps.account(app, "integrator@example.com").getAsJsonArray("children");
            // After revoking, only the seeded installer is left among the cloud account's
            // children.
            assertEquals(1, children.size());
            assertEquals("installer@example.com", children.get(0).getAsJsonObject().get("userId").getAsString());
        }
    }

    /** C4: the badge counts unread messages; expanding an unread one marks it read in the cloud. */
    @Test
    public void anOwnerReadsTheirMessages() throws Exception {
        try (AppSession app = AppSession.start("messages")) {
            app.signIn("owner@example.com");
            MainActivity main = app.await(MainActivity.class, 20_000);
            // The badge text "1" means exactly one message is unread.
            assertTrue(app.host.runUntil(() -> "1".equals(text(main, R.id.drawer_message_tv)), 10_000));
            app.click(main, R.id.drawer_message);

            MessageListActivity messages = app.await(MessageListActivity.class, 10_000);
            ExpandableListView list = messages.findViewById(R.id.activity_message_list);
            assertTrue(app.host.runUntil(() -> list.getExpandableListAdapter().getGroupCount() == 2, 10_000));
            // Expanding group 0 is what marks that message read. The wait checks the cloud's first
            // message until its isRead becomes 1.
            list.expandGroup(0);
            assertTrue(app.host.runUntil(() -> Steps.account(app, "owner@example.com")
                    .getAsJsonArray("messages").get(0).getAsJsonObject().get("isRead").getAsInt() == 1, 10_000));
        }
    }

    /**
     * Polls the cloud account until its children array holds count + 1 entries, which is the
     * seeded installer plus the new ones. For count 1, it waits for size 2 and returns entry 1.
     * The one-element array carries the last fetched array out of the lambda, which can't assign a
     * local variable.
     */
    private static String child(AppSession app, int count) throws InterruptedException {
        JsonArray[] children = new JsonArray[1];
        assertTrue(app.host.runUntil(() -> (children[0] = Steps.account(app, "integrator@example.com")
                .getAsJsonArray("children")).size() == count + 1, 10_000));
        return children[0].get(1).getAsJsonObject().get("userId").getAsString();
    }
}
