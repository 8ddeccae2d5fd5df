/*
 * Adds each kind of rule to one new list and checks how the router stores it. The kinds are
 * default internet access, a new name, a time rule built on the time, note and repeat screens, and
 * a blocked-site rule. Every check goes through rules, which finds the list by the name it was
 * created with. That lookup keeps working after the rename, because the rename changes GroupName
 * in the rule entry and not the group's own Name.
 */
package com.belvevex.network.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.belvevex.network.AppSession;
import com.belvevex.network.MainActivity;
import com.belvevex.network.activity.apps.ParentManageCreateActivity;
import com.belvevex.network.activity.apps.ParentManageDetailActivity;
import com.belvevex.network.activity.apps.ParentManageRepeatActivity;
import com.belvevex.network.activity.apps.ParentManageTimeActivity;
import com.belvevex.network.activity.apps.ParentManageUrlActivity;
import com.google.gson.JsonObject;
import com.taotronics.router.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.HostRunner;

/**
 * G9–G11, the rules of one list: its default internet access and name (G9), a time rule (G10) and a
 * blocked-site rule (G11). An incomplete time rule and a URL list over 32 entries are refused.
 */
@RunWith(HostRunner.class)
public class Settings1ParentRulesTest {

    @Test
    public void aListGetsItsDefaultAccessNameTimeAndSiteRules() throws Exception {
        try (AppSession app = AppSession.start("settings1-parent-rules")) {
            MainActivity main = Settings2Steps.settingsTab(app);
            ParentManageDetailActivity detail = Settings1Parent.createList(app, main, "Kids", "10:00:00:00:00:04");
            ListView rows = detail.findViewById(R.id.activity_parent_manage_detail_listview);

            // G9: internet denied by default, and a new name.
            app.click(detail, R.id.parent_manage_detail_statusLy);
            // Row 0 of the access picker stores Internet 0. The wait checks has first because the
            // key is missing until the router writes it.
            Settings1App.pick(app, 0);
            assertTrue(app.host.runUntil(() -> rules(app, "Kids").has("Internet") && rules(app, "Kids").get("Internet").getAsInt() == 0, 10_000));
            assertEquals(1, rules(app, "Kids").get("Enable").getAsInt());
            app.click(detail, R.id.parent_manage_detail_nameLy);
            ParentManageCreateActivity rename = app.await(ParentManageCreateActivity.class, 5_000);
            // The rename screen is the create screen reused, and here the new name goes into its
            // note field rather than the name field.
            app.type(rename, R.id.activity_parent_manage_create_name_note, "Kids room");
            Settings1App.save(app, rename);
            // The new name shows up in GroupName, while rules is still called with "Kids".
            assertTrue(app.host.runUntil(() -> "Kids room".equals(rules(app, "Kids").get("GroupName").getAsString()), 10_000));

            // G10: a school-time rule on Monday and Friday, 9 am to 8 pm; without a note and days it cannot be saved.
            Settings1App.tapRowWithText(app, rows, detail.getString(R.string.add_time_period));
            ParentManageTimeActivity time = app.await(ParentManageTimeActivity.class, 5_000);
            app.host.run(200);
            // A fresh time rule can't be saved; it is the note, the days and the time set below
            // that turn Save on.
            assertFalse(Settings1App.saveEnabled(time));
            app.click(time, R.id.parent_manage_time_tagLy);
            ParentManageCreateActivity note = app.await(ParentManageCreateActivity.class, 5_000);
            app.type(note, R.id.activity_parent_manage_create_name_ev, "School");
            Settings1App.save(app, note);
            app.host.runUntil(() -> app.host.front() == time, 5_000);
            app.click(time, R.id.parent_manage_time_repeatLy);
            ParentManageRepeatActivity repeat = app.await(ParentManageRepeatActivity.class, 5_000);
            // Monday, then all days, then every day but Monday and Friday taken off again.
            app.click(repeat, R.id.activity_restart_2);
            app.click(repeat, R.id.activity_restart_0);
            // Taking off 1, 3, 4, 5 and 7 after all days are on leaves restart_2 and restart_6 on,
            // which WeekDays below expects as [1,5].
            for (int day : new int[]{R.id.activity_restart_1, R.id.activity_restart_3, R.id.activity_restart_4,
                    R.id.activity_restart_5, R.id.activity_restart_7}) {
                app.click(repeat, day);
            }
            Settings1App.back(app, repeat);
            app.click(time, R.id.parent_manage_time_startLy);
            app.host.run(200);
            // After the start picker is opened, a one-step drag on its first wheel gives the
            // stored time 9:00-20:00 checked below. It is also the step after which Save must be
            // on.
            app.drag(time.findViewById(R.id.parent_manage_time_wheel1), 1);
            assertTrue(Settings1App.saveEnabled(time));
            Settings1App.save(app, time);
            assertTrue(app.host.runUntil(() -> rules(app, "Kids").has("TimeList") && rules(app, "Kids").getAsJsonArray("TimeList").size() == 1, 10_000));
            JsonObject timeRule = rules(app, "Kids").getAsJsonArray("TimeList").get(0).getAsJsonObject();
            assertEquals("School", timeRule.get("Desc").getAsString());
            assertEquals("9:00-20:00", timeRule.get("Time").getAsString());
            assertEquals("[1,5]", timeRule.get("WeekDays").toString());

            // G11: two sites, typed in capitals, kept in lower case; 33 of them are too many.
            app.host.run(1_200);
            Settings1App.tapRowWithText(app, rows, detail.getString(R.string.add_url));
            ParentManageUrlActivity url = app.await(ParentManageUrlActivity.class, 5_000);
            app.type(url, R.id.activity_parent_manage_url_noteEv, "Games");
            // This builds 33 comma-separated entries, one more than 32, which must keep Save off.
            app.type(url, R.id.activity_parent_manage_url_urlEv, String.join(",", java.util.Collections.nCopies(33, "a.example")));
            assertFalse(url.findViewById(R.id.activity_parent_manage_url_save).isEnabled());
            // The stored entries are expected in lower case, in the order typed: "Games.Example"
            // becomes "games.example".
            app.type(url, R.id.activity_parent_manage_url_urlEv, "Games.Example,play.example");
            app.click(url, R.id.activity_parent_manage_url_save);
            assertTrue(app.host.runUntil(() -> rules(app, "Kids").has("UrlGroupList") && rules(app, "Kids").getAsJsonArray("UrlGroupList").size() == 1, 10_000));
            JsonObject urlRule = rules(app, "Kids").getAsJsonArray("UrlGroupList").get(0).getAsJsonObject();
            assertEquals("Games", urlRule.get("Desc").getAsString());
            assertEquals("[\"games.example\",\"play.example\"]", urlRule.get("UrlGroup").toString());
            // Adding the site rule must leave the earlier time rule in place, still one entry.
            assertEquals(1, rules(app, "Kids").getAsJsonArray("TimeList").size());
        }
    }

    /** The list's rules as the router stores them, found by the group it was created as. */
    private static JsonObject rules(AppSession app, String createdAs) {
        JsonObject list = Settings1Parent.list(app, createdAs);
        return list == null ? new JsonObject() : list;
    }
}
