/*
 * Builds a two-device list, removes one device from its detail screen, then deletes the whole
 * list. Each step waits on the router's stored data before going on. The end check is that the
 * lists screen, loaded again, shows its empty layout.
 */
package com.belvevex.network.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.belvevex.network.AppSession;
import com.belvevex.network.MainActivity;
import com.belvevex.network.activity.apps.ParentManageActivity;
import com.belvevex.network.activity.apps.ParentManageDetailActivity;
import com.taotronics.router.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.HostRunner;

/** G12: a device taken off a list, then the list deleted after a confirmation. */
@RunWith(HostRunner.class)
public class Settings1ParentEditTest {

    @Test
    public void aDeviceLeavesTheListAndTheListIsDeleted() throws Exception {
        try (AppSession app = AppSession.start("settings1-parent-edit")) {
            MainActivity main = Settings2Steps.settingsTab(app);
            ParentManageDetailActivity detail = Settings1Parent.createList(app, main, "Kids", "10:00:00:00:00:04", "10:00:00:00:00:01");
            ListView rows = detail.findViewById(R.id.activity_parent_manage_detail_listview);

            // The action button in the second device's row removes it, with no confirmation. The
            // stored MacList must shrink to one entry and keep 10:00:00:00:00:04.
            Settings1App.inRowWithText(rows, "Alice's phone", R.id.items_parent_manage_detail_deviceFunc).performClick();
            assertTrue(app.host.runUntil(() -> Settings1Parent.list(app, "Kids").getAsJsonArray("MacList").size() == 1, 10_000));
            assertEquals("10:00:00:00:00:04", Settings1Parent.list(app, "Kids").getAsJsonArray("MacList").get(0).getAsString());

            app.host.run(1_200);
            app.click(detail, R.id.parent_manage_detail_del);
            // Delete only takes effect after the confirm button in the dialog is pressed.
            Settings1App.dialog(app, R.id.dialog_operate_ensure);
            // list returns null once no stored group carries the name, which is how deletion is
            // detected.
            assertTrue(app.host.runUntil(() -> Settings1Parent.list(app, "Kids") == null, 10_000));
            // The detail closes; the lists screen, read again, is empty.
            ParentManageActivity lists = app.await(ParentManageActivity.class, 5_000);
            Settings1App.loaded(app, lists);
            // The empty layout is checked only after loaded, so it reflects the lists read again,
            // not the screen as it was before.
            assertEquals(android.view.View.VISIBLE, lists.findViewById(R.id.activity_parent_manage_emptyLy).getVisibility());
        }
    }
}
