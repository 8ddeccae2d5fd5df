/*
 * Shared parental-control steps for the list tests. createList walks the screens from the settings
 * tab to a new list's detail screen, checking on the way that an over-long name keeps Save off.
 * list then reads back what the router holds for a list by joining its group entry with the rule
 * entries tied to it. The tests call createList first and list afterwards, usually inside a wait
 * because the writes land asynchronously.
 */
package com.belvevex.network.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.belvevex.network.AppSession;
import com.belvevex.network.MainActivity;
import com.belvevex.network.activity.apps.ParentManageActivity;
import com.belvevex.network.activity.apps.ParentManageCreateActivity;
import com.belvevex.network.activity.apps.ParentManageDetailActivity;
import com.belvevex.network.activity.apps.ParentManageSelectDeviceActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.taotronics.router.R;

/** The parental-control route the G8–G12 tests share: a new list named and given devices, its detail screen. */
final class Settings1Parent {

    private Settings1Parent() {
    }

    /** From the settings tab: "Parental" → create → a name → the devices → the new list's detail screen. */
    static ParentManageDetailActivity createList(AppSession app, MainActivity main, String name, String... macs) throws Exception {
        ParentManageActivity lists = Settings1App.open(app, main, R.id.fra_app_grid1, R.string.app_tag1_s3, ParentManageActivity.class);
        app.click(lists, R.id.activity_parent_manage_create);
        ParentManageCreateActivity create = app.await(ParentManageCreateActivity.class, 5_000);
        // This text is 35 characters, more than 32, so Save must be off before the real name is
        // typed over it.
        app.type(create, R.id.activity_parent_manage_create_name_ev, "a name longer than thirty-two chars");
        assertFalse(Settings1App.saveEnabled(create));
        app.type(create, R.id.activity_parent_manage_create_name_ev, name);
        Settings1App.save(app, create);

        // The device picker loads its rows before any row can be found by text.
        ParentManageSelectDeviceActivity select = app.await(ParentManageSelectDeviceActivity.class, 5_000);
        Settings1App.loaded(app, select);
        RecyclerView devices = select.findViewById(R.id.activity_parent_manage_group_recycler);
        // Devices are added in the order given, and the stored MacList keeps that order. The 200
        // ms of host time after each click lets it take effect before the next row is clicked.
        for (String mac : macs) {
            Settings1App.inRowWithText(devices, mac, R.id.items_parent_manage_group_add).performClick();
            app.host.run(200);
        }
        Settings1App.save(app, select);
        // The detail screen gets up to 10 s here, longer than the other screens, since it follows
        // the save of the whole new list.
        ParentManageDetailActivity detail = app.await(ParentManageDetailActivity.class, 10_000);
        Settings1App.loaded(app, detail);
        // The method returns only once the detail screen shows the new name, so callers start from
        // a loaded screen.
        assertTrue(app.host.runUntil(() -> name.equals(Settings1App.text(detail, R.id.parent_manage_detail_name)), 5_000));
        return detail;
    }

    /** The router's stored list with the given name (its group and its rules), or null. */
    static JsonObject list(AppSession app, String name) {
        for (JsonElement group : Settings1App.stored(app, "DevGroupList").getAsJsonArray()) {
            if (!name.equals(group.getAsJsonObject().get("Name").getAsString())) continue;
            // The merge below writes into a deep copy, not into the object stored returned.
            JsonObject out = group.getAsJsonObject().deepCopy();
            // Every ParentManageInfo entry whose GroupId equals the group's Id is merged in, key
            // by key. A key present in both is overwritten by the rule entry, and a later match
            // overwrites an earlier one.
            for (JsonElement info : Settings1App.stored(app, "ParentManageInfo").getAsJsonArray()) {
                if (info.getAsJsonObject().get("GroupId").getAsString().equals(out.get("Id").getAsString())) {
                    for (String key : info.getAsJsonObject().keySet()) out.add(key, info.getAsJsonObject().get(key));
                }
            }
            // Only the first group with the name is used.
            return out;
        }
        // null means no stored group has this name, for example after the list is deleted.
        return null;
    }
}
