package com.belvevex.network.home;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.belvevex.network.AppSession;
import com.belvevex.network.MainActivity;
import com.taotronics.router.R;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/** Helpers of the home, device and node job tests: the signed-in home tab, views found by id, rows tapped. */
final class Screens {

    private Screens() {
    }

    /** Signs in as the owner and waits for the home tab; the firmware prompt, when it comes, is answered later. */
    static MainActivity home(AppSession app) throws Exception {
        app.signIn("owner@example.com");
        MainActivity main = app.await(MainActivity.class, 30_000);
        TextView clients = main.findViewById(R.id.fra_board_header_client);
        assertTrue(app.host.runUntil(() -> clients.getText().length() > 0, 20_000));
        return main;
    }

    /** Signs in and declines the firmware prompt that entering the network brings up (D5 takes it). */
    static MainActivity homeWithoutUpgrade(AppSession app) throws Exception {
        MainActivity main = home(app);
        assertTrue(app.host.runUntil(() -> dialogView(R.id.dialog_firmware_update_cancel) != null, 15_000));
        dialogView(R.id.dialog_firmware_update_cancel).performClick();
        return main;
    }

    /** A view of the last shown dialog that is still open and holds it, or null. */
    static View dialogView(int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            View view = shown.get(i).isShowing() ? shown.get(i).findViewById(id) : null;
            if (view != null) return view;
        }
        return null;
    }

    /** The title of the last open dialog that shows one, or "" while none does. */
    static String dialogTitle() {
        TextView title = (TextView) dialogView(R.id.dialog_operate_title);
        return title == null ? "" : title.getText().toString();
    }

    /** Every view with this id under the activity's window, in layout order. */
    static List<View> all(Activity activity, int id) {
        List<View> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), id, found);
        return found;
    }

    private static void collect(View view, int id, List<View> found) {
        if (view.getId() == id) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, found);
        }
    }

    /** Taps the list row at this adapter position, as a finger on it does. */
    static void tapRow(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
