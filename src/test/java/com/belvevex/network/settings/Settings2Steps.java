package com.belvevex.network.settings;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.belvevex.network.AppSession;
import com.belvevex.network.MainActivity;
import com.belvevex.network.NetworkListActivity;
import com.belvevex.network.activity.drawer.NetworkManageActivity;
import com.belvevex.network.activity.drawer.NetworkUpdateActivity;
import com.belvevex.network.activity.BaseChooseItemActivity;
import com.taotronics.router.R;

import org.json.JSONArray;
import org.robolectric.shadows.ShadowDialog;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.function.Predicate;

/** Steps the settings-part-2 job tests share: the settings tab of the owner's network, its tiles, pickers, the router's state. */
public final class Settings2Steps {

    private Settings2Steps() {
    }

    /** Signs the owner in and opens tab 1 (the settings tiles) of the network MESH0001. */
    static MainActivity settingsTab(AppSession app) throws Exception {
        app.signIn("owner@example.com");
        MainActivity main = app.await(MainActivity.class, 20_000);
        app.click(main, R.id.activity_main_setting);
        assertTrue(app.host.runUntil(() -> {
            GridView grid = main.findViewById(R.id.fra_app_grid2);
            return grid != null && grid.getCount() > 0;
        }, 10_000));
        return main;
    }

    /**
     * Signs in the vendor's staff (role 100), with whom the owner shares MESH0001, takes control of
     * the network with the code the owner receives, and opens the settings tab, where the Lab tile shows.
     */
    public static MainActivity staffSettingsTab(AppSession app) throws Exception {
        app.signIn("staff@example.com");
        NetworkListActivity networks = app.await(NetworkListActivity.class, 20_000);
        RecyclerView list = networks.findViewById(R.id.activity_network_recycler);
        assertTrue(app.host.runUntil(() -> list.getChildCount() > 0
                && list.getChildAt(0).findViewById(R.id.items_network_note) != null, 20_000));
        // The list ignores taps in the first second after it shows with a network already chosen.
        app.host.run(1200);
        list.getChildAt(0).performClick();
        NetworkManageActivity manage = app.await(NetworkManageActivity.class, 10_000);
        app.click(manage, R.id.activity_network_manage_main);
        NetworkUpdateActivity control = app.await(NetworkUpdateActivity.class, 10_000);
        app.click(control, R.id.activity_network_update_send);
        assertTrue(app.host.runUntil(() -> app.standIns.cloud.lastCode("owner@example.com", "authorize") != null, 10_000));
        app.type(control, R.id.activity_network_update_code, app.standIns.cloud.lastCode("owner@example.com", "authorize"));
        app.click(control, R.id.activity_network_update_saveTv);
        MainActivity main = app.await(MainActivity.class, 20_000);
        app.click(main, R.id.activity_main_setting);
        assertTrue(app.host.runUntil(() -> {
            GridView grid = main.findViewById(R.id.fra_app_grid4);
            return grid != null && grid.getCount() > 0;
        }, 10_000));
        return main;
    }

    /** Taps the tile with the given title in a grid of the settings tab and waits for its screen. */
    static <T extends Activity> T tile(AppSession app, MainActivity main, int gridId, int titleId, Class<T> screen)
            throws InterruptedException {
        GridView grid = main.findViewById(gridId);
        String title = main.getString(titleId);
        // Tiles behind a feature bit show once the router's capability mask has arrived.
        assertTrue("no tile " + title, app.host.runUntil(() -> positionOf(grid, title) >= 0, 10_000));
        int position = positionOf(grid, title);
        grid.performItemClick(grid.getChildAt(position), position, position);
        return app.await(screen, 10_000);
    }

    static int positionOf(GridView grid, String title) {
        for (int i = 0; i < grid.getCount(); i++) {
            if (title.equals(grid.getItemAtPosition(i))) return i;
        }
        return -1;
    }

    /** Picks the row of the generic list picker that is in front. */
    static void pick(AppSession app, int position) throws InterruptedException {
        BaseChooseItemActivity picker = app.await(BaseChooseItemActivity.class, 10_000);
        ListView list = picker.findViewById(R.id.activity_base_choose_listview);
        list.performItemClick(list.getChildAt(position), position, position);
    }

    /** Taps a row of a swipe-menu list: the row's own view inside the swipe layout takes the click. */
    static void tapRow(ViewGroup list, int index) {
        View row = clickable(list.getChildAt(index));
        assertTrue("no clickable view in row " + index, row != null);
        row.performClick();
    }

    private static View clickable(View view) {
        if (view.hasOnClickListeners()) return view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = clickable(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    static boolean saveEnabled(Activity screen) {
        return screen.findViewById(R.id.view_title_save).isEnabled();
    }

    static void save(AppSession app, Activity screen) {
        app.click(screen, R.id.view_title_save);
    }

    /** Taps a button (e.g. R.id.dialog_operate_ensure) of the dialog shown last, once it is showing. */
    static void dialogButton(AppSession app, int buttonId) throws InterruptedException {
        assertTrue("no dialog", app.host.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), 10_000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(buttonId).performClick();
    }

    /** Runs the app until the router's store of the stem satisfies the check (a later read of the router). */
    public static boolean routerShows(AppSession app, String stem, Predicate<String> check) throws InterruptedException {
        return app.host.runUntil(() -> {
            try {
                return check.test(app.standIns.router.state(stem));
            } catch (Exception e) {
                return false;
            }
        }, 15_000);
    }

    /** The value of a key in the object at a position of a JSON array (or in the object itself). */
    static String at(String json, int index, String key) {
        try {
            Object value = json.trim().startsWith("[") ? new JSONArray(json).getJSONObject(index) : new JSONObject(json);
            return ((JSONObject) value).optString(key);
        } catch (JSONException e) {
            return null;
        }
    }
}
