package com.belvevex.network.account;

import static com.belvevex.network.account.Steps.account;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.belvevex.network.AppSession;
import com.belvevex.network.MainActivity;
import com.belvevex.network.NetworkListActivity;
import com.belvevex.network.activity.drawer.H5Activity;
import com.belvevex.network.activity.drawer.HelpActivity;
import com.belvevex.network.activity.drawer.LoginActivity;
import com.belvevex.network.activity.drawer.UserAgreementActivity;
import com.belvevex.network.application.MeshApplication;
import com.taotronics.router.R;

import java.io.File;
import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import host.AndroidHost;
import host.HostRunner;

/** Signing in and out, the e-mail opt-in, the agreements, leaving and resuming, app updates. */
@RunWith(HostRunner.class)
public class AccountTest {

    /** A2 and A3: a half-typed address can't get a code, a wrong code is refused, the e-mail opt-in is kept. */
    @Test
    public void anOwnerSignsInWithACodeAndOptsInToEmails() throws Exception {
        try (AppSession app = AppSession.start("login")) {
            LoginActivity login = app.await(LoginActivity.class, 10_000);
            app.type(login, R.id.activity_login_userEv, "owner@");
            assertFalse(login.findViewById(R.id.activity_login_sendTv).isEnabled());
            app.type(login, R.id.activity_login_userEv, "owner@example.com");
            app.click(login, R.id.activity_login_sendTv);
            assertTrue(app.host.runUntil(() -> app.standIns.cloud.lastCode("owner@example.com", "signIn") != null, 10_000));
            String code = app.standIns.cloud.lastCode("owner@example.com", "signIn");

            String wrong = code.equals("000000") ? "111111" : "000000";
            app.type(login, R.id.activity_login_codeEv, wrong);
            app.click(login, R.id.activity_login_loginTv);
            Steps.awaitToast(app, login.getString(R.string.error_code_603));
            assertTrue(login == app.host.front());

            app.click(login, R.id.activity_login_emailLy);
            app.type(login, R.id.activity_login_codeEv, code);
            app.click(login, R.id.activity_login_loginTv);
            app.await(MainActivity.class, 20_000);
            assertTrue(app.host.runUntil(() -> account(app, "owner@example.com").get("agreementStatus").getAsInt() == 3, 10_000));
        }
    }

    /** A3 and A4: the About screen shows the opt-in, a tap turns it off; its links open the agreements. */
    @Test
    public void anOwnerReadsTheAgreementsAndTurnsEmailsOff() throws Exception {
        try (AppSession app = AppSession.start("about")) {
            app.signIn("integrator@example.com");
            NetworkListActivity networks = app.await(NetworkListActivity.class, 20_000);
            assertTrue(app.host.runUntil(() -> account(app, "integrator@example.com").get("agreementStatus").getAsInt() == 1, 10_000));
            app.click(networks, R.id.activity_network_index);
            app.click(networks, R.id.drawer_about);

            UserAgreementActivity about = app.await(UserAgreementActivity.class, 10_000);
            app.host.run(1500);
            app.click(about, R.id.activity_user_agreement_email);
            assertTrue(app.host.runUntil(() -> account(app, "integrator@example.com").get("agreementStatus").getAsInt() == 3, 10_000));

            app.click(about, R.id.activity_user_agreement_ruleTv1);
            H5Activity page = app.await(H5Activity.class, 10_000);
            assertEquals("https://api.example/pages/privacy-policy", page.getIntent().getStringExtra("tag"));
            assertEquals(1, page.getIntent().getIntExtra("index", -1));
        }
    }

    /** A5: signing out from the drawer ends the session and clears what the app kept of it. */
    @Test
    public void anOwnerSignsOut() throws Exception {
        try (AppSession app = AppSession.start("logout")) {
            app.signIn("owner@example.com");
            MainActivity main = app.await(MainActivity.class, 20_000);
            app.click(main, R.id.drawer_exit);
            Steps.clickInDialog(app, R.id.dialog_bottom_select_camera);

            app.await(LoginActivity.class, 10_000);
            assertEquals("", config().getString("value", ""));
            assertEquals("", config().getString("user", ""));
        }
    }

    /** A6 then A1: leaving the app keeps the session and the network; the next launch resumes both. */
    @Test
    public void anOwnerLeavesTheAppAndTheNextLaunchResumesTheSession() throws Exception {
        try (AppSession app = AppSession.start("exit")) {
            app.signIn("owner@example.com");
            MainActivity main = app.await(MainActivity.class, 20_000);
            // One Back only tells how to leave.
            main.onBackPressed();
            Steps.awaitToast(app, main.getString(R.string.back_info));
            assertTrue(main == app.host.front());
            app.click(main, R.id.drawer_exit);
            Steps.clickInDialog(app, R.id.dialog_bottom_select_gallery);
            assertEquals(0, exitStatus(app));
            assertTrue(config().getString("last_mesh", "").contains("MESH0001"));
            assertFalse(config().getString("value", "").isEmpty());

            AndroidHost relaunch = new AndroidHost(new File("target/screens/resume"));
            relaunch.launch();
            assertTrue(relaunch.runUntil(() -> relaunch.front() instanceof MainActivity, 20_000));
            assertTrue(relaunch.below(relaunch.front()) instanceof NetworkListActivity);
        }
    }

    /** A7: a professional account is offered the newer app version; its button opens the download page. */
    @Test
    public void anInstallerIsOfferedTheNewAppVersion() throws Exception {
        MeshApplication.networkReady = false; // a new process checks once more
        try (AppSession app = AppSession.start("update")) {
            app.signIn("installer@example.com");
            app.await(NetworkListActivity.class, 20_000);
            Steps.clickInDialog(app, R.id.dialog_update_update);
            Intent browser = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            assertNotNull(browser);
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals("https://api.example/pages/download", browser.getDataString());
        }
    }

    /** A9: a session the cloud no longer knows ends in the forced sign-out, back at the login. */
    @Test
    public void anEndedSessionSignsTheUserOut() throws Exception {
        try (AppSession app = AppSession.start("forced-logout")) {
            app.signIn("integrator@example.com");
            NetworkListActivity networks = app.await(NetworkListActivity.class, 20_000);
            app.standIns.cloud.endSessions("integrator@example.com");
            // Back on the list, it reloads the networks and is told the session is gone.
            app.click(networks, R.id.drawer_help);
            app.await(HelpActivity.class, 10_000).finish();
            app.await(NetworkListActivity.class, 10_000);
            Steps.clickInDialog(app, R.id.dialog_operate_cancel);

            app.await(LoginActivity.class, 10_000);
            assertEquals("", config().getString("value", ""));
            assertEquals("", config().getString("role", ""));
        }
    }

    private static SharedPreferences config() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /** Runs the app until it ends its process, and returns the exit status it asked for. */
    private static int exitStatus(AppSession app) throws InterruptedException {
        SecurityManager previous = System.getSecurityManager();
        int[] status = {-1};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            app.host.runUntil(() -> false, 5_000);
        } catch (SecurityException exited) {
            // the process would end here
        } finally {
            System.setSecurityManager(previous);
        }
        return status[0];
    }
}
