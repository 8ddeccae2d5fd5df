package com.belvevex.network;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.belvevex.network.activity.drawer.LoginActivity;
import com.contrarywind.view.WheelView;
import com.taotronics.router.R;

import java.io.File;
import java.lang.reflect.Field;

import host.AndroidHost;
import standin.StandIns;

/**
 * Runs the app for a job test the way its user does: the stand-ins up, the launcher started by the
 * host, the user signed in through the login screen with the one-time code the cloud stand-in issued.
 */
public final class AppSession implements AutoCloseable {

    public final StandIns standIns;
    public final AndroidHost host;

    private AppSession(String name) throws Exception {
        // A new process has a new event bus: the last test's bus may still hold its screens and a
        // main-thread delivery that the reset looper dropped, which would stop every later one.
        java.lang.reflect.Field bus = org.greenrobot.eventbus.EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        // Nor has it chosen a network or met a router on the LAN yet: the network the user enters
        // opens the local link once discovery has named the router's password.
        com.belvevex.network.application.MeshApplication.currentMesh = null;
        com.belvevex.network.application.MeshApplication.meshAddresses.clear();
        // The host first: it lets the app bind its services, which a late reply to the last run
        // may already ask for.
        host = new AndroidHost(new File("target/screens/" + name));
        standIns = new StandIns();
        try {
            host.launch();
        } catch (Exception | Error e) {
            standIns.close();
            throw e;
        }
    }

    /** Starts the program from its launcher; the first screen with no stored session is the login. */
    public static AppSession start(String name) throws Exception {
        AppSession session = new AppSession(name);
        session.await(LoginActivity.class, 10_000);
        return session;
    }

    /** Signs in on the login screen with a code sent to the account. */
    public void signIn(String userId) throws Exception {
        LoginActivity login = await(LoginActivity.class, 10_000);
        type(login, R.id.activity_login_userEv, userId);
        click(login, R.id.activity_login_sendTv);
        assertTrue(host.runUntil(() -> standIns.cloud.lastCode(userId, "signIn") != null, 10_000));
        type(login, R.id.activity_login_codeEv, standIns.cloud.lastCode(userId, "signIn"));
        click(login, R.id.activity_login_loginTv);
    }

    /** Runs the app until a screen of the given class is in front, and returns it. */
    public <T extends Activity> T await(Class<T> type, long timeoutMillis) throws InterruptedException {
        assertTrue("no " + type.getSimpleName() + " in front, but " + host.front(),
                host.runUntil(() -> type.isInstance(host.front()), timeoutMillis));
        return type.cast(host.front());
    }

    public void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Drags a wheel by the given number of items (positive: to later items), as a finger does. */
    public void drag(WheelView wheel, int items) throws Exception {
        Field height = WheelView.class.getDeclaredField("itemHeight");
        height.setAccessible(true);
        float step = height.getFloat(wheel);
        float y = wheel.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 10, y - items * step, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 10, y - items * step, 0));
        host.run(100);
    }

    public void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue("not clickable: " + activity.getResources().getResourceEntryName(id), view.isEnabled());
        view.performClick();
    }

    @Override
    public void close() {
        // The process ends: its screens close and its broker links go down before the stand-ins,
        // so nothing of it reconnects into the next run.
        // Calls still in flight are let finish first: an auth reply would open a broker link again.
        okhttp3.Dispatcher calls = com.belvevex.network.api.ApiClient.getInstance().getClient().dispatcher();
        for (int i = 0; i < 50 && calls.runningCallsCount() + calls.queuedCallsCount() > 0; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        com.belvevex.network.util.ActivityStack.exitApp();
        try {
            host.run(300);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        standIns.close();
    }
}
