package com.belvevex.network;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.belvevex.network.activity.drawer.LoginActivity;
import com.taotronics.router.R;

import java.io.File;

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
        // The host first: it lets the app bind its services, which a connection left over from an
        // earlier test in this JVM may try while the stand-ins start.
        host = new AndroidHost(new File("target/screens/" + name));
        standIns = new StandIns();
        try {
            host.launch();
        } catch (RuntimeException | Error e) {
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

    public void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue("not clickable: " + activity.getResources().getResourceEntryName(id), view.isEnabled());
        view.performClick();
    }

    @Override
    public void close() {
        standIns.close();
    }
}
