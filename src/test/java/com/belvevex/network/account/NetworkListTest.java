package com.belvevex.network.account;

import static com.belvevex.network.account.Steps.mesh;
import static com.belvevex.network.account.Steps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.belvevex.network.AppSession;
import com.belvevex.network.MainActivity;
import com.belvevex.network.NetworkListActivity;
import com.belvevex.network.activity.drawer.HelpActivity;
import com.belvevex.network.activity.drawer.NetworkManageActivity;
import com.belvevex.network.activity.drawer.NetworkSearchActivity;
import com.belvevex.network.activity.drawer.NetworkUpdateActivity;
import com.belvevex.network.activity.guide.GuideWelcomeActivity;
import com.taotronics.router.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.HostRunner;

/** The network list: what it shows, opening, searching and renaming networks, remote access, setup. */
@RunWith(HostRunner.class)
public class NetworkListTest {

    /** B1: each network with its state; when the cloud can't be reached, the known ones show as errors. */
    @Test
    public void anIntegratorSeesTheirNetworksAndTheirStates() throws Exception {
        try (AppSession app = AppSession.start("network-list")) {
            app.signIn("integrator@example.com");
            NetworkListActivity networks = app.await(NetworkListActivity.class, 20_000);
            RecyclerView list = networks.findViewById(R.id.activity_network_recycler);
            // Waits until the adapter holds six networks, because the rows arrive asynchronously
            // after sign-in; reading a position before then would fail.
            assertTrue(app.host.runUntil(() -> list.getAdapter().getItemCount() == 6, 10_000));
            assertEquals("Shop", rowText(app, list, 0, R.id.items_network_note));
            // Row 0 is expected online and row 4 offline, so a single list shows both states side
            // by side.
            assertEquals(networks.getString(R.string.act_net_list_online), rowText(app, list, 0, R.id.items_network_status));
            assertEquals(networks.getString(R.string.act_net_list_offline), rowText(app, list, 4, R.id.items_network_status));

            // Back from another screen the list reloads; with the cloud gone the rows turn to errors.
            app.standIns.cloud.stop();
            // Opening Help and finishing it makes the list screen come back to the front, and that
            // return is what triggers the reload against the stopped cloud.
            app.click(networks, R.id.drawer_help);
            app.await(HelpActivity.class, 10_000).finish();
            app.await(NetworkListActivity.class, 10_000);
            // Allows up to 20 seconds because the failed cloud call has to run its course before
            // row 0 switches to the error string.
            assertTrue(app.host.runUntil(() -> networks.getString(R.string.act_net_list_error)
                    .equals(rowText(app, list, 0, R.id.items_network_status)), 20_000));
        }
    }

    /** B2, B3 and B4: search by name, open the network, rename it; too long a name can't be saved. */
    @Test
    public void anIntegratorFindsANetworkAndRenamesIt() throws Exception {
        try (AppSession app = AppSession.start("network-rename")) {
            app.signIn("integrator@example.com");
            NetworkListActivity networks = app.await(NetworkListActivity.class, 20_000);
            View search = networks.findViewById(R.id.activity_network_search);
            // The search button may not be visible straight away, so the test waits for it instead
            // of clicking a hidden view.
            assertTrue(app.host.runUntil(() -> search.getVisibility() == View.VISIBLE, 10_000));
            app.click(networks, R.id.activity_network_search);

            NetworkSearchActivity searching = app.await(NetworkSearchActivity.class, 10_000);
            app.type(searching, R.id.activity_network_search_ev, "Office");
            RecyclerView found = searching.findViewById(R.id.activity_network_search_recycler);
            // Typing "Office" should leave three matches, and the first of them reads "Office 1".
            assertTrue(app.host.runUntil(() -> found.getAdapter().getItemCount() == 3, 10_000));
            assertEquals("Office 1", rowText(app, found, 0, R.id.items_network_note));
            row(app, found, 0).performClick();

            NetworkManageActivity manage = app.await(NetworkManageActivity.class, 10_000);
            assertEquals("Office 1", text(manage, R.id.view_title_title));
            app.click(manage, R.id.activity_network_manage_alias);
            NetworkUpdateActivity rename = app.await(NetworkUpdateActivity.class, 10_000);
            // When the rename screen opens, the send-code button is not shown.
            assertFalse(rename.findViewById(R.id.activity_network_update_send).isShown());
            // A name of 33 characters is over the limit, so save must be disabled; typing a valid
            // name afterwards re-enables it.
            app.type(rename, R.id.activity_network_update_noteEv, "x".repeat(33));
            assertFalse(rename.findViewById(R.id.view_title_save).isEnabled());
            app.type(rename, R.id.activity_network_update_noteEv, "Office North");
            app.click(rename, R.id.view_title_save);

            // The new name comes back to the network's screen and is the cloud's alias.
            app.await(NetworkManageActivity.class, 10_000);
            assertEquals("Office North", text(manage, R.id.view_title_title));
            // The tapped "Office 1" row is the cloud's MESH0003, so the rename is checked on that
            // record's alias.
            assertEquals("Office North", mesh(app, "MESH0003").get("alias").getAsString());
        }
    }

    /** B5: an installer takes over a customer's network with the code sent to its owner; a short code can't be sent. */
    @Test
    public void anInstallerGetsRemoteAccessWithTheOwnersCode() throws Exception {
        try (AppSession app = AppSession.start("network-authorize")) {
            app.signIn("installer@example.com");
            NetworkListActivity networks = app.await(NetworkListActivity.class, 20_000);
            RecyclerView list = networks.findViewById(R.id.activity_network_recycler);
            // The installer's list: the owner's shared home network and the customer's shop.
            assertTrue(app.host.runUntil(() -> list.getAdapter().getItemCount() == 2
                    && "Shop".equals(rowText(app, list, 1, R.id.items_network_note)), 10_000));
            app.host.run(1000);
            row(app, list, 1).performClick();

            NetworkManageActivity manage = app.await(NetworkManageActivity.class, 10_000);
            app.click(manage, R.id.activity_network_manage_main);
            NetworkUpdateActivity authorize = app.await(NetworkUpdateActivity.class, 10_000);
            // The authorize screen shows the owner's address, which is where the cloud sends the
            // code.
            assertEquals("customer@example.com", text(authorize, R.id.activity_network_update_phoneTv));
            app.click(authorize, R.id.activity_network_update_send);
            assertTrue(app.host.runUntil(() -> app.standIns.cloud.lastCode("customer@example.com", "authorize") != null, 10_000));
            String code = app.standIns.cloud.lastCode("customer@example.com", "authorize");
            // Dropping the first character leaves a code one digit short, so save stays disabled;
            // typing the full code afterwards enables it.
            app.type(authorize, R.id.activity_network_update_code, code.substring(1));
            assertFalse(authorize.findViewById(R.id.activity_network_update_saveTv).isEnabled());
            app.type(authorize, R.id.activity_network_update_code, code);
            app.click(authorize, R.id.activity_network_update_saveTv);

            app.await(MainActivity.class, 10_000);
            // After a successful takeover the app lands on the main screen, and the cloud now
            // lists the installer as MESH0002's controlling user.
            assertEquals("installer@example.com", mesh(app, "MESH0002").get("controlUserId").getAsString());
        }
    }

    /** B6: an integrator gives up its control of a customer's network after confirming. */
    @Test
    public void anIntegratorRemovesTheirPermissionFromACustomersNetwork() throws Exception {
        try (AppSession app = AppSession.start("network-revoke")) {
            app.signIn("integrator@example.com");
            NetworkListActivity networks = app.await(NetworkListActivity.class, 20_000);
            RecyclerView list = networks.findViewById(R.id.activity_network_recycler);
            assertTrue(app.host.runUntil(() -> list.getAdapter().getItemCount() == 6, 10_000));
            app.host.run(1000);
            row(app, list, 0).performClick();

            NetworkManageActivity manage = app.await(NetworkManageActivity.class, 10_000);
            app.click(manage, R.id.activity_network_manage_permission);
            // Removing permission first asks for confirmation, so the dialog's confirm button has
            // to be pressed before anything changes.
            Steps.clickInDialog(app, R.id.dialog_operate_ensure);
            Steps.awaitToast(app, manage.getString(R.string.error_code_si_remove_per_suc));
            // Once removal succeeds, the permission button is hidden and the cloud record no
            // longer has a controlUserId field at all.
            assertEquals(View.GONE, manage.findViewById(R.id.activity_network_manage_permission).getVisibility());
            assertFalse(mesh(app, "MESH0002").has("controlUserId"));
        }
    }

    /** B7: an account with no network is taken to the setup wizard. */
    @Test
    public void anOwnerWithoutANetworkIsOfferedTheSetup() throws Exception {
        try (AppSession app = AppSession.start("network-none")) {
            app.signIn("friend@example.com");
            GuideWelcomeActivity welcome = app.await(GuideWelcomeActivity.class, 20_000);
            // Index 0 in the intent is what the welcome screen receives when setup is offered
            // right after sign-in.
            assertEquals(0, welcome.getIntent().getIntExtra("index", -1));
        }
    }

    private static View row(AppSession app, RecyclerView list, int position) throws InterruptedException {
        // findViewHolderForAdapterPosition returns null until the row is laid out, so the helper
        // waits for it before returning the attached view that performClick needs.
        assertTrue(app.host.runUntil(() -> list.findViewHolderForAdapterPosition(position) != null, 10_000));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text a row of the list shows, bound the way the list binds it. */
    @SuppressWarnings("unchecked")
    private static String rowText(AppSession app, RecyclerView list, int position, int id) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // Creates and binds a fresh holder through the adapter, so the text comes from the data at
        // that position even when the row is off screen; the holder is never attached to the list.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }
}
