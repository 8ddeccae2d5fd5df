/*
 * Restarts the whole network from the system grid and checks that the router goes down and the app
 * shows progress. The restart is confirmed through the dialog, and the router's private
 * restartUntil time is read by reflection. A value later than now shows the router is in its
 * restart window.
 */
package com.belvevex.network.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belvevex.network.AppSession;
import com.belvevex.network.MainActivity;
import com.belvevex.network.activity.apps.SystemRestartActivity;
import com.taotronics.router.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.HostRunner;
import standin.Router;

/** G17: restarting the whole network now from the system grid. */
@RunWith(HostRunner.class)
public class Settings1RestartNowTest {

    /**
     * Reads the private long restartUntil from the session's Router object. Reflection errors are
     * rethrown unchecked, so callers such as the wait lambda below need not declare them.
     */
    private static long restartUntil(AppSession app) {
        try {
            Field until = Router.class.getDeclaredField("restartUntil");
            // setAccessible is needed because the field is not visible from this class.
            until.setAccessible(true);
            return until.getLong(app.standIns.router);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void restartingTheNetworkNowSendsTheRebootAndShowsItsProgress() throws Exception {
        try (AppSession app = AppSession.start("settings1-restart")) {
            MainActivity main = Settings2Steps.settingsTab(app);
            SystemRestartActivity restart = Settings2Steps.tile(app, main, R.id.fra_app_grid3, R.string.app_tag6_s3, SystemRestartActivity.class);

            app.click(restart, R.id.activity_restart_now);
            // In this dialog the button with the cancel id carries the restart-now label, and
            // pressing it is what starts the restart.
            assertEquals(restart.getString(R.string.restsrt_now1), Settings1App.dialogText(R.id.dialog_operate_cancel));
            Settings1App.dialog(app, R.id.dialog_operate_cancel);

            // The router goes down for its restart; the screen counts the progress up meanwhile.
            assertTrue(app.host.runUntil(() -> restartUntil(app) > System.currentTimeMillis(), 10_000));
            assertTrue(app.host.runUntil(() -> Settings1App.dialogShowing(R.id.dialog_progress_process), 10_000));
        }
    }
}
