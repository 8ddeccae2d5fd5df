package com.belvevex.network.account;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.belvevex.network.AppSession;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Steps the account, network-list, drawer and help tests share: dialogs, toasts, list rows. */
final class Steps {

    private Steps() {
    }

    /** Runs until a dialog is showing, and clicks the view of the given id in it. */
    static Dialog clickInDialog(AppSession app, int id) throws InterruptedException {
        assertTrue("no dialog", app.host.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), 10_000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog.findViewById(id);
        assertNotNull(view);
        view.performClick();
        return dialog;
    }

    /** Runs until a toast with this text was shown. */
    static void awaitToast(AppSession app, String text) throws InterruptedException {
        assertTrue("no toast \"" + text + "\", last: " + ShadowToast.getTextOfLatestToast(),
                app.host.runUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10_000));
    }

    /** The text of a view in a row that an adapter view shows. */
    static String rowText(AdapterView<?> list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The cloud stand-in's account, as it holds it now. */
    static JsonObject account(AppSession app, String userId) {
        return JsonParser.parseString(app.standIns.cloud.account(userId)).getAsJsonObject();
    }

    /** The cloud stand-in's network, as it holds it now. */
    static JsonObject mesh(AppSession app, String meshId) {
        return JsonParser.parseString(app.standIns.cloud.mesh(meshId)).getAsJsonObject();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
