/*
 * Sets up a weekly restart on the Optimization tile and checks the stored schedule. The switch
 * starts off. Turned on with no days, it keeps Save off. Two days are then picked, and the minute
 * wheel is set, all before Save is allowed. After the save, SystemRestartInfo must hold the switch
 * on, the day string, and hour 3 with minute 30.
 */
package com.belvevex.network.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belvevex.network.AppSession;
import com.belvevex.network.MainActivity;
import com.belvevex.network.activity.apps.SystemRestartActivity;
import com.belvevex.network.activity.apps.SystemRestartTimeActivity;
import com.belvevex.network.activity.apps.SystemRestartWeekActivity;
import com.belvevex.network.view.IOSSwitchButton;
import com.google.gson.JsonObject;
import com.taotronics.router.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.HostRunner;

/** G16: a weekly restart scheduled on the "Optimization" tile. */
@RunWith(HostRunner.class)
public class Settings1RestartScheduleTest {

    /**
     * Only the first element of the stored SystemRestartInfo array is read.
     */
    private static JsonObject restartInfo(AppSession app) {
        return Settings1App.stored(app, "SystemRestartInfo").getAsJsonArray().get(0).getAsJsonObject();
    }

    @Test
    public void aWeeklyRestartIsScheduledOnChosenDaysAndTime() throws Exception {
        try (AppSession app = AppSession.start("settings1-schedule")) {
            MainActivity main = Settings2Steps.settingsTab(app);
            SystemRestartActivity restart = Settings1App.open(app, main, R.id.fra_app_grid2, R.string.app_tag5_s1, SystemRestartActivity.class);
            IOSSwitchButton enable = restart.findViewById(R.id.activity_restart_switch);
            assertFalse(enable.isChecked());

            // Switched on with no days chosen yet, the schedule cannot be saved.
            Settings1App.flip(app, enable);
            // A schedule that is on but has no days is refused by keeping Save off.
            assertFalse(Settings1App.saveEnabled(restart));

            app.click(restart, R.id.activity_restart_weekLy);
            SystemRestartWeekActivity week = app.await(SystemRestartWeekActivity.class, 5_000);
            // Two day toggles are clicked on the week screen, and going back carries them to the
            // restart screen.
            app.click(week, R.id.activity_restart_2);
            app.click(week, R.id.activity_restart_7);
            Settings1App.back(app, week);

            app.click(restart, R.id.activity_restart_timeLy);
            SystemRestartTimeActivity time = app.await(SystemRestartTimeActivity.class, 5_000);
            ((com.contrarywind.view.WheelView) time.findViewById(R.id.activity_restart_time_wheel2)).setCurrentItem(30);
            Settings1App.back(app, time);
            // With the hour left at 3 and the minute set to 30, the label reads 03:30am.
            assertEquals("03:30am", Settings1App.text(restart, R.id.activity_restart_time));

            assertTrue(Settings1App.saveEnabled(restart));
            Settings1App.save(app, restart);
            // The switch field is polled first, and the day and time fields are read once it is 1.
            assertTrue(app.host.runUntil(() -> restartInfo(app).get("RestartSwitch").getAsInt() == 1, 10_000));
            JsonObject stored = restartInfo(app);
            // The stored day string is compared as a whole, as the router holds it for the two
            // days picked.
            assertEquals("0100001", stored.get("RestartDay").getAsString());
            assertEquals(3, stored.get("RestartHour").getAsInt());
            assertEquals(30, stored.get("RestartMinute").getAsInt());
        }
    }
}
