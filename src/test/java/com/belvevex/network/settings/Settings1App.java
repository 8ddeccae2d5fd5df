package com.belvevex.network.settings;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belvevex.network.AppSession;
import com.belvevex.network.MainActivity;
import com.belvevex.network.activity.BaseChooseItemActivity;
import com.belvevex.network.view.IOSSwitchButton;
import com.belvevex.network.view.LoadingView;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.taotronics.router.R;

import org.robolectric.shadows.ShadowDialog;

/** Settings-tab helpers for the part-1 job tests: the tab, its tiles, loaded screens, the router's stored state. */
final class Settings1App {

    private Settings1App() {
    }

    static boolean hasTile(MainActivity main, int gridId, int titleId) {
        return Settings2Steps.positionOf(main.findViewById(gridId), main.getString(titleId)) >= 0;
    }

    /** Opens a tile's screen and runs until its first reply has loaded (its loading view hidden). */
    static <T extends Activity> T open(AppSession app, MainActivity main, int gridId, int titleId, Class<T> type) throws Exception {
        T screen = Settings2Steps.tile(app, main, gridId, titleId, type);
        loaded(app, screen);
        return screen;
    }

    static void loaded(AppSession app, Activity screen) throws InterruptedException {
        LoadingView loading = screen.findViewById(R.id.loading);
        if (loading != null) {
            assertTrue(screen.getClass().getSimpleName() + " still loading",
                    app.host.runUntil(() -> !loading.isLoading(), 10_000));
        }
        app.host.run(300);
    }

    /** Picks a row of the generic list picker in front and returns to its caller. */
    static void pick(AppSession app, int position) throws InterruptedException {
        BaseChooseItemActivity picker = app.await(BaseChooseItemActivity.class, 5_000);
        ListView list = picker.findViewById(R.id.activity_base_choose_listview);
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
        app.host.runUntil(() -> app.host.front() != picker, 5_000);
        app.host.run(200);
    }

    /** Taps a row of a list: the row's view that listens for clicks (a swipe row wraps it in its menu layout). */
    static void tapRow(ViewGroup list, int position) {
        View row = clickable(list.getChildAt(position));
        assertTrue("row " + position + " takes no tap", row != null);
        row.performClick();
    }

    /** Swipes a row of a list to the left, as a finger does, and lets its menu settle. */
    static void swipeLeft(AppSession app, ViewGroup list, int position) throws InterruptedException {
        View row = list.getChildAt(position);
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() - 10f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 10, MotionEvent.ACTION_MOVE, x - step * x / 12, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 110, MotionEvent.ACTION_UP, x - 10 * x / 12, y, 0));
        app.host.run(500);
    }

    /** Taps the innermost view that takes taps and shows the given text (e.g. a row's swipe menu item). */
    static boolean tapText(View view, String text) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return view.hasOnClickListeners() && showsText(view, text) && view.performClick();
    }

    /** Taps the row of a list that shows the given text. */
    static void tapRowWithText(AppSession app, ViewGroup list, String text) throws InterruptedException {
        // A list lays out only the rows on screen, so it is scrolled down a row at a time, as a finger does.
        int rows = list instanceof ListView ? ((ListView) list).getAdapter().getCount() : 1;
        for (int row = 0; row < rows; row++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (showsText(list.getChildAt(i), text)) {
                    tapRow(list, i);
                    app.host.run(200);
                    return;
                }
            }
            if (list instanceof ListView) ((ListView) list).setSelection(row + 1);
            app.host.run(100);
        }
        throw new AssertionError("no row shows \"" + text + "\"");
    }

    /** The view with the given id in the row of a list that shows the given text. */
    static View inRowWithText(ViewGroup list, String text, int id) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (showsText(list.getChildAt(i), text)) return list.getChildAt(i).findViewById(id);
        }
        throw new AssertionError("no row shows \"" + text + "\"");
    }

    static boolean showsText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (!(view instanceof ViewGroup)) return false;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            if (showsText(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    private static View clickable(View view) {
        if (view == null || view.hasOnClickListeners()) return view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = clickable(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Taps an item of a list that reports taps through its item-click listener. */
    static void tapItem(AppSession app, ListView list, int position) throws InterruptedException {
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
        app.host.run(200);
    }

    /** The title bar's back arrow. */
    static void back(AppSession app, Activity screen) throws InterruptedException {
        app.click(screen, R.id.view_title_back);
        app.host.runUntil(() -> app.host.front() != screen, 5_000);
        app.host.run(200);
    }

    /** Taps a button of the dialog last shown. */
    static void dialog(AppSession app, int buttonId) throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no dialog", dialog != null && dialog.isShowing());
        dialog.findViewById(buttonId).performClick();
        app.host.run(200);
    }

    static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** Whether the dialog last shown holds the given view and is showing. */
    static boolean dialogShowing(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(id) != null;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void save(AppSession app, Activity screen) {
        app.click(screen, R.id.view_title_save);
    }

    static boolean saveEnabled(Activity screen) {
        View save = screen.findViewById(R.id.view_title_save);
        return save.isEnabled();
    }

    /** An int the router stand-in stores in an object store. */
    static int value(AppSession app, String stem, String key) {
        return stored(app, stem).getAsJsonObject().get(key).getAsInt();
    }

    /** Flips a switch the way a tap does (it animates to its new end) and runs until it got there. */
    static void flip(AppSession app, IOSSwitchButton button) throws InterruptedException {
        boolean was = button.isChecked();
        button.performClick();
        assertTrue(app.host.runUntil(() -> button.isChecked() != was, 3_000));
    }

    /** The router stand-in's stored value for a topic stem (what its next Get answers). */
    static JsonElement stored(AppSession app, String stem) {
        try {
            // The stand-in's Gson comes from another class loader than the sandbox's: read it as text.
            return JsonParser.parseString(app.standIns.router.state(stem));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
