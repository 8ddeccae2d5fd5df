/*
 * Drives the USB storage screens reached from grid 4 of the settings tab, in four scenarios that
 * carry no @Test and run through one-method subclasses. privateCloud opens the storage screen and
 * waits for the disk text to appear and the loader to hide, so switches and rows are only tapped
 * on loaded data. Each scenario then moves to a sub-screen, acts and saves. It then polls the
 * router's stored state (PrivateStorageV2, PrivateUsers, PrivateShare or DiskInfo) until the JSON
 * reflects the change. The share helpers work as a pair: shares opens the per-user list, and
 * shareFolder goes from a user row into the disk tree and must return to that list before the next
 * call.
 */
package com.belvevex.network.settings;

import static com.belvevex.network.settings.Settings2Steps.*;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvevex.network.AppSession;
import com.belvevex.network.MainActivity;
import com.belvevex.network.activity.apps.PrivateCloudActivity;
import com.belvevex.network.activity.apps.PrivateCloudFileActivity;
import com.belvevex.network.activity.apps.PrivateCloudShareSettingActivity;
import com.belvevex.network.activity.apps.PrivateCloudStatusActivity;
import com.belvevex.network.activity.apps.PrivateCloudUserActivity;
import com.belvevex.network.activity.apps.PrivateCloudUserListActivity;
import com.taotronics.router.R;

import org.junit.runner.RunWith;

import host.HostRunner;

/** Settings tab, part 2: USB storage shared over SMB (G39), its users (G40), the shared folders (G41), ejecting the disk (G42). */
@RunWith(HostRunner.class)
public abstract class Settings2StorageJobs {

    private static PrivateCloudActivity privateCloud(AppSession app) throws Exception {
        MainActivity main = settingsTab(app);
        PrivateCloudActivity screen = tile(app, main, R.id.fra_app_grid4, R.string.app_tag3_s4, PrivateCloudActivity.class);
        TextView disks = screen.findViewById(R.id.activity_cloud_diskTv);
        // Requiring both conditions keeps taps from landing before the disk summary has loaded.
        assertTrue(app.host.runUntil(() -> disks.getText().length() > 0
                && screen.findViewById(R.id.loading).getVisibility() != View.VISIBLE, 10_000));
        return screen;
    }
    public void g39TheOwnerSwitchesUsb3OnAfterTheWarningAndSmbOff() throws Exception {
        try (AppSession app = AppSession.start("g39")) {
            PrivateCloudActivity screen = privateCloud(app);
            // The Mac row names the share at the router's LAN address.
            TextView mac = screen.findViewById(R.id.activity_cloud_macTv);
            // The Mac row must be visible and show the smb path at the router's LAN address before
            // any switch is touched.
            assertTrue(app.host.runUntil(() -> screen.findViewById(R.id.activity_cloud_macLy).getVisibility() == View.VISIBLE
                    && "smb://192.168.10.1".equals(mac.getText().toString()), 10_000));
            // Turning USB 3 on raises a warning dialog first, and the router is expected to change
            // only after that dialog.
            screen.findViewById(R.id.activity_cloud_switchView).performClick();
            // The warning's left button goes ahead.
            dialogButton(app, R.id.dialog_operate_cancel);
            // Usb3En must read "1" once the warning has been passed.
            assertTrue(routerShows(app, "PrivateStorageV2", json -> "1".equals(at(json, 0, "Usb3En"))));

            screen.findViewById(R.id.activity_cloud_sambaSwitch).performClick();
            // Checking Usb3En together with SambaEn ensures that turning SMB off leaves the USB 3
            // setting in place.
            assertTrue(routerShows(app, "PrivateStorageV2", json -> "0".equals(at(json, 0, "SambaEn"))
                    && "1".equals(at(json, 0, "Usb3En"))));
        }
    }
    public void g40TheOwnerAddsAnSmbUserWhoseNameMustBeNew() throws Exception {
        try (AppSession app = AppSession.start("g40")) {
            PrivateCloudActivity screen = privateCloud(app);
            screen.findViewById(R.id.activity_cloud_userLy).performClick();
            PrivateCloudUserListActivity users = app.await(PrivateCloudUserListActivity.class, 10_000);
            RecyclerView list = users.findViewById(R.id.activity_private_cloud_recycler);
            // Starts from exactly one existing user, the family account that the first save
            // collides with, and waits for the add button to show.
            assertTrue(app.host.runUntil(() -> list.getAdapter().getItemCount() == 1
                    && users.findViewById(R.id.activity_private_cloud_add).getVisibility() == View.VISIBLE, 10_000));
            app.click(users, R.id.activity_private_cloud_add);
            PrivateCloudUserActivity user = app.await(PrivateCloudUserActivity.class, 10_000);

            app.type(user, R.id.activity_cloud_user_userEv, "family");
            app.type(user, R.id.activity_cloud_user_passEv, "guest-pass1");
            app.host.run(300);
            save(app, user);
            // The name is taken: a dialog says so and the screen stays.
            dialogButton(app, R.id.dialog_operate_cancel);
            // The user screen still being in front shows that the refused save did not close it.
            assertTrue(app.host.front() == user);

            // Only the name changes. The password typed earlier stays and is saved with the new
            // name.
            app.type(user, R.id.activity_cloud_user_userEv, "guest");
            app.host.run(300);
            save(app, user);
            // Both users must be present: the new one with its password and the existing family
            // entry.
            assertTrue(routerShows(app, "PrivateUsers", json -> json.contains("\"Name\":\"guest\"")
                    && json.contains("\"Passwd\":\"guest-pass1\"") && json.contains("\"Name\":\"family\"")));

            // An existing user keeps the name and gets a new password: the own name is not taken.
            assertTrue(app.host.runUntil(() -> app.host.front() == users && list.getChildCount() == 2, 10_000));
            // Row 0 is the existing user. tapRow clicks the first view inside the swipe row that
            // has a click listener.
            tapRow(list, 0);
            PrivateCloudUserActivity edit = app.await(PrivateCloudUserActivity.class, 10_000);
            app.type(edit, R.id.activity_cloud_user_passEv, "family-pass2");
            app.host.run(300);
            save(app, edit);
            // The new password is stored while the name stays the same and guest's password is
            // unchanged.
            assertTrue(routerShows(app, "PrivateUsers", json -> json.contains("\"Passwd\":\"family-pass2\"")
                    && json.contains("\"Name\":\"family\"") && json.contains("\"Passwd\":\"guest-pass1\"")));
        }
    }
    public void g41TheOwnerPicksTheFolderEachUserShares() throws Exception {
        try (AppSession app = AppSession.start("g41")) {
            // Seeds the router with two users before the app reads them, so the share list shows
            // two rows.
            app.standIns.router.set("PrivateUsers", "[{\"Name\":\"family\",\"Passwd\":\"share1234\"},"
                    + "{\"Name\":\"guest\",\"Passwd\":\"guest-pass1\"}]");
            PrivateCloudActivity screen = privateCloud(app);
            ListView users = shares(app, screen);
            // family (row 0, the user with a share) gets "music", guest "photos", both on the one partition.
            shareFolder(app, users, 0, 3);
            shareFolder(app, users, 1, 2);
            // Both shares must name the same disk id, that of the single partition in the disk
            // tree.
            assertTrue(routerShows(app, "PrivateShare", json -> json.contains("{\"User\":\"family\",\"Dir\":\"music\",\"Disk\":\"1234-ABCD\"")
                    && json.contains("{\"User\":\"guest\",\"Dir\":\"photos\",\"Disk\":\"1234-ABCD\"")));
            // The reopened screen reads both shares back.
            app.click(app.host.front(), R.id.view_title_back);
            app.await(PrivateCloudActivity.class, 10_000);
            ListView again = shares(app, screen);
            assertTrue(shareShown(again, 0, "family", "/music") && shareShown(again, 1, "guest", "/photos"));
        }
    }

    /** Opens the shared folders of the storage screen, one row per user. */
    private static ListView shares(AppSession app, PrivateCloudActivity screen) throws InterruptedException {
        screen.findViewById(R.id.activity_cloud_shareLy).performClick();
        PrivateCloudShareSettingActivity shares = app.await(PrivateCloudShareSettingActivity.class, 10_000);
        ListView users = shares.findViewById(R.id.activity_base_choose_listview);
        // Waits for two visible rows, matching the two seeded users.
        assertTrue(app.host.runUntil(() -> users.getAdapter() != null && users.getChildCount() == 2, 10_000));
        return users;
    }

    /** Gives a user's row the folder at a row of the disk tree: the disk, its partition, then "photos" and "music". */
    private static void shareFolder(AppSession app, ListView users, int user, int folder) throws InterruptedException {
        // Opens the folder tree for the user at the given position.
        users.performItemClick(null, user, user);
        PrivateCloudFileActivity files = app.await(PrivateCloudFileActivity.class, 10_000);
        RecyclerView tree = files.findViewById(R.id.activity_private_file_recycler);
        // The tree must show its four rows before one is tapped, so folder 2 is "photos" and
        // folder 3 is "music".
        assertTrue(app.host.runUntil(() -> tree.getAdapter() != null && tree.getChildCount() == 4, 10_000));
        tapRow(tree, folder);
        app.host.run(300);
        save(app, files);
        // Waits for the share list to be back in front, so the next shareFolder call finds it.
        app.await(PrivateCloudShareSettingActivity.class, 10_000);
    }

    private static boolean shareShown(ListView users, int row, String user, String folder) {
        // Reads on-screen children, so the row must be laid out. The folder is matched by suffix
        // because the shown text may carry a prefix before the folder name.
        View item = users.getChildAt(row);
        return user.equals(((TextView) item.findViewById(R.id.items_cloud_share_user)).getText().toString())
                && ((TextView) item.findViewById(R.id.items_cloud_shareTv)).getText().toString().endsWith(folder);
    }
    public void g42TheOwnerEjectsTheUsbDiskAfterConfirming() throws Exception {
        try (AppSession app = AppSession.start("g42")) {
            PrivateCloudActivity screen = privateCloud(app);
            screen.findViewById(R.id.activity_cloud_diskLy).performClick();
            PrivateCloudStatusActivity status = app.await(PrivateCloudStatusActivity.class, 10_000);
            ListView rows = status.findViewById(R.id.activity_base_choose_listview);
            // The disk and its one partition.
            assertTrue(app.host.runUntil(() -> rows.getAdapter().getCount() == 2 && rows.getChildCount() == 2, 10_000));
            // Row 0 is the disk itself, and its uninstall control ejects the whole disk after
            // confirmation.
            rows.getChildAt(0).findViewById(R.id.items_cloud_status_titleUninstall).performClick();
            dialogButton(app, R.id.dialog_operate_ensure);
            // DiskInfo must become an empty JSON array, compared as the exact string.
            assertTrue(routerShows(app, "DiskInfo", json -> json.equals("[]")));
            // The list is read again and is empty.
            assertTrue(app.host.runUntil(() -> rows.getAdapter().getCount() == 0, 10_000));
        }
    }
}
