/*
 * Holds two job bodies with no @Test annotation, each run by a one-test subclass: adding a
 * whitelist entry and adding a wireless blacklist entry. Both type a MAC as six two-character
 * fields through typeMac and check that a non-hex pair keeps Save off. They then retype only the
 * last pair as 99 and save. The whitelist job checks the stored DevWhiteListInfo text, while the
 * blacklist job leaves, reopens its list and checks the rows it shows.
 */
package com.belvevex.network.settings;

import static com.belvevex.network.settings.Settings2Steps.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.belvevex.network.AppSession;
import com.belvevex.network.MainActivity;
import com.belvevex.network.activity.apps.WhiteListActivity;
import com.belvevex.network.activity.apps.WhiteListAddActivity;
import com.belvevex.network.activity.apps.WirelessBlackListActivity;
import com.belvevex.network.activity.apps.WirelessBlackListAddActivity;
import com.taotronics.router.R;

import org.junit.runner.RunWith;

import host.HostRunner;

/** Settings tab, part 2: the MAC whitelist (G44) and the wireless blacklist (G45), each with a typed MAC. */
@RunWith(HostRunner.class)
public abstract class Settings2MacListJobs {

    /**
     * Splits mac on colons and types part i into ids[i]; mac needs at least six parts and ids six
     * entries, or the loop throws ArrayIndexOutOfBoundsException.
     */
    private static void typeMac(AppSession app, android.app.Activity screen, int[] ids, String mac) {
        String[] parts = mac.split(":");
        for (int i = 0; i < 6; i++) app.type(screen, ids[i], parts[i]);
    }
    public void g44TheOwnerWhitelistsATypedMacThatMustBeHex() throws Exception {
        try (AppSession app = AppSession.start("g44")) {
            MainActivity main = settingsTab(app);
            WhiteListActivity list = tile(app, main, R.id.fra_app_grid4, R.string.activity_white_list_title, WhiteListActivity.class);
            // The list is used only once its loading view is no longer visible.
            assertTrue(app.host.runUntil(() -> list.findViewById(R.id.loading).getVisibility() != View.VISIBLE, 10_000));
            // Clicking the view with id activity_white_list_save opens WhiteListAddActivity,
            // awaited next.
            app.click(list, R.id.activity_white_list_save);
            WhiteListAddActivity add = app.await(WhiteListAddActivity.class, 10_000);
            int[] ids = {R.id.activity_white_list_add_hand1, R.id.activity_white_list_add_hand2, R.id.activity_white_list_add_hand3,
                    R.id.activity_white_list_add_hand4, R.id.activity_white_list_add_hand5, R.id.activity_white_list_add_hand6};
            app.type(add, R.id.activity_white_list_add_hand_nameEv, "Camera");
            // "GG" is not hex, so Save must stay off.
            typeMac(app, add, ids, "AA:BB:CC:00:00:GG");
            app.host.run(300);
            assertFalse(saveEnabled(add));

            // Only ids[5] is retyped, so the MAC becomes AA:BB:CC:00:00:99.
            app.type(add, ids[5], "99");
            app.host.run(300);
            save(app, add);
            // Typed upper case, the MAC must appear lower case, "aa:bb:cc:00:00:99", matched as
            // raw JSON text together with the nickname.
            assertTrue(routerShows(app, "DevWhiteListInfo", json -> json.contains("\"Mac\":\"aa:bb:cc:00:00:99\"")
                    && json.contains("\"NickName\":\"Camera\"")));
            // After saving, the whitelist screen must come back.
            app.await(WhiteListActivity.class, 10_000);
        }
    }
    public void g45TheOwnerBlocksATypedMacAndSeesItListedOnReturn() throws Exception {
        try (AppSession app = AppSession.start("g45")) {
            MainActivity main = settingsTab(app);
            WirelessBlackListActivity list = tile(app, main, R.id.fra_app_grid4, R.string.activity_wireless_blacklist_title,
                    WirelessBlackListActivity.class);
            // The hand-entry view uses an id from the static IP list layout; the wait needs it
            // present and the loading view hidden.
            assertTrue(app.host.runUntil(() -> list.findViewById(R.id.activity_static_ip_list_handLy) != null
                    && list.findViewById(R.id.loading).getVisibility() != View.VISIBLE, 10_000));
            list.findViewById(R.id.activity_static_ip_list_handLy).performClick();
            WirelessBlackListAddActivity add = app.await(WirelessBlackListAddActivity.class, 10_000);
            int[] ids = {R.id.activity_wireless_blacklist_add_mac1, R.id.activity_wireless_blacklist_add_mac2,
                    R.id.activity_wireless_blacklist_add_mac3, R.id.activity_wireless_blacklist_add_mac4,
                    R.id.activity_wireless_blacklist_add_mac5, R.id.activity_wireless_blacklist_add_mac6};
            // A device the router has never seen, named by hand.
            app.type(add, R.id.activity_wireless_blacklist_add_nameEv, "Doorbell");
            // "9G" is not hex, so Save must stay off.
            typeMac(app, add, ids, "20:00:00:00:00:9G");
            app.host.run(300);
            assertFalse(saveEnabled(add));

            // Retyping only the sixth field gives 20:00:00:00:00:99.
            app.type(add, ids[5], "99");
            app.host.run(300);
            save(app, add);
            app.await(WirelessBlackListActivity.class, 10_000);
            app.host.run(1500);

            // A later read: the list, opened again, shows the blocked device, named, from the router.
            app.click(list, R.id.view_title_back);
            // Once MainActivity is in front, the tile is opened again from main, the instance
            // obtained at the start.
            app.await(MainActivity.class, 10_000);
            WirelessBlackListActivity again = tile(app, main, R.id.fra_app_grid4, R.string.activity_wireless_blacklist_title,
                    WirelessBlackListActivity.class);
            RecyclerView rows = again.findViewById(R.id.activity_static_ip_list_recycler);
            // The header row and the one blocked device.
            assertTrue(app.host.runUntil(() -> rows.getAdapter().getItemCount() == 2, 10_000));
            // showsText is given the whole RecyclerView, so the name and the MAC may appear in any
            // of its rows.
            assertTrue(app.host.runUntil(() -> Settings1App.showsText(rows, "Doorbell") && Settings1App.showsText(rows, "20:00:00:00:00:99"), 5_000));
        }
    }
}
