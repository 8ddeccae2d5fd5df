package com.belvevex.network.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvevex.network.AppSession;
import com.belvevex.network.MainActivity;
import com.belvevex.network.activity.apps.ParentManageCreateActivity;
import com.belvevex.network.activity.apps.ParentManageSelectDeviceActivity;
import com.belvevex.network.activity.wifi.ClientListActivity;
import com.belvevex.network.activity.wifi.DeviceDetailActivity;
import com.belvevex.network.activity.wifi.DeviceUpdateGroupActivity;
import com.taotronics.router.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.HostRunner;

/** Jobs on the client devices (jobs.md E1–E8): groups, details, nickname, blacklist. */
@RunWith(HostRunner.class)
public class ClientsTest {

    /**
     * Opens the client list from the home header and returns it only once the expandable adapter
     * exists and has a group, so callers can index groups right away.
     */
    static ClientListActivity clientList(AppSession app) throws Exception {
        MainActivity main = Screens.homeWithoutUpgrade(app);
        main.findViewById(R.id.fra_board_header_clientLy).performClick();
        ClientListActivity clients = app.await(ClientListActivity.class, 10_000);
        ExpandableListView list = clients.findViewById(R.id.expandable_listview);
        // The adapter can still be null while the router's answer is pending, so it is
        // null-checked before counting groups.
        assertTrue(app.host.runUntil(() -> list.getExpandableListAdapter() != null
                && list.getExpandableListAdapter().getGroupCount() > 0, 15_000));
        return clients;
    }

    /** The device detail of the home list's first online device. */
    static DeviceDetailActivity deviceDetail(AppSession app) throws Exception {
        MainActivity main = Screens.homeWithoutUpgrade(app);
        ListView list = main.findViewById(R.id.fra_board_tt_list);
        // the list comes with the router's device list, asked for on entry and every 30 s
        assertTrue(app.host.runUntil(() -> list.getAdapter().getCount() > 1, 35_000));
        // Row 1 is tapped, and the wait above for a count above 1 guarantees that this row exists.
        Screens.tapRow(list, 1);
        DeviceDetailActivity detail = app.await(DeviceDetailActivity.class, 10_000);
        TextView mac = detail.findViewById(R.id.activity_device_detail_macTv);
        // The MAC field starts empty and is filled only later, so callers that read it must not
        // run before this wait.
        assertTrue(app.host.runUntil(() -> mac.getText().length() > 0, 10_000));
        return detail;
    }

    /**
     * Wraps the checked exception from the router state read, so this can be called from the
     * polling conditions without a try block.
     */
    static String devices(AppSession app) {
        try {
            return app.standIns.router.state("devices");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** E1: the client list groups the router's devices: remarked, unknown and guests. */
    @Test
    public void theClientListGroupsTheDevices() throws Exception {
        try (AppSession app = AppSession.start("clients-groups")) {
            ClientListActivity clients = clientList(app);
            ExpandableListAdapter groups = ((ExpandableListView) clients.findViewById(R.id.expandable_listview)).getExpandableListAdapter();
            int devices = 0;
            // Sums the children of every group, so the total stays 6 only if each of the router's
            // devices lands in exactly one group.
            for (int i = 0; i < groups.getGroupCount(); i++) devices += groups.getChildrenCount(i);
            assertEquals(6, devices);
        }
    }

    /** E5 and E6: a device's details, then a note that the router keeps as its nickname. */
    @Test
    public void aDeviceGetsANote() throws Exception {
        try (AppSession app = AppSession.start("clients-note")) {
            DeviceDetailActivity detail = deviceDetail(app);
            String mac = Screens.text(detail, R.id.activity_device_detail_macTv);
            detail.findViewById(R.id.activity_device_detail_noteLy).performClick();
            ParentManageCreateActivity note = app.await(ParentManageCreateActivity.class, 10_000);
            EditText name = note.findViewById(R.id.activity_parent_manage_create_name_note);
            // An empty name must leave Save disabled; the real name is typed only after this is
            // checked.
            name.setText("");
            assertFalse(note.findViewById(R.id.view_title_save).isEnabled());
            name.setText("Kitchen radio");
            app.click(note, R.id.view_title_save);
            // The exact substring ties the new nickname to the HostName key that follows it in the
            // router's JSON.
            assertTrue(app.host.runUntil(() -> devices(app).contains("\"NickName\":\"Kitchen radio\",\"HostName\""), 10_000));
            // The regex allows no '}' between the nickname and the Mac key, so both must sit in
            // one device object. For example, "Kitchen radio" in one object and this MAC in the
            // next would fail.
            assertTrue(devices(app).matches(".*\"Kitchen radio\"[^}]*\"Mac\":\"" + mac + "\".*"));
            // After saving, the note screen closes and the detail is again in front; the note text
            // is read from the same detail instance.
            app.await(DeviceDetailActivity.class, 5_000);
            assertEquals("Kitchen radio", Screens.text(detail, R.id.activity_device_detail_noteTv));
        }
    }

    /** E8 and E4: a device is blacklisted from its details, then unblocked from the client list's blacklist group. */
    @Test
    public void aDeviceIsBlockedAndUnblocked() throws Exception {
        try (AppSession app = AppSession.start("clients-blacklist")) {
            DeviceDetailActivity detail = deviceDetail(app);
            detail.findViewById(R.id.activity_device_detail_blackTv).performClick();
            assertTrue(app.host.runUntil(() -> Screens.dialogView(R.id.dialog_operate_ensure) != null, 5_000));
            Screens.dialogView(R.id.dialog_operate_ensure).performClick();
            // Any device with Blacklisted 1 passes; the router then holds a blocked device.
            assertTrue(app.host.runUntil(() -> devices(app).contains("\"Blacklisted\":1"), 10_000));
            // Finishing the detail returns to the home tab, where the client list is opened afresh
            // so it reloads with the blacklist.
            detail.finish();

            MainActivity main = app.await(MainActivity.class, 5_000);
            main.findViewById(R.id.fra_board_header_clientLy).performClick();
            ClientListActivity clients = app.await(ClientListActivity.class, 10_000);
            ExpandableListView list = clients.findViewById(R.id.expandable_listview);
            // A one-element array lets the lambda store the index of the group whose row was
            // unblocked.
            int[] black = {-1};
            assertTrue(app.host.runUntil(() -> {
                ExpandableListAdapter groups = list.getExpandableListAdapter();
                for (int i = 0; groups != null && i < groups.getGroupCount(); i++) {
                    // Only each group's first child is built and checked. A visible delete button
                    // marks the row to unblock, and clicking it sends the unblock.
                    View child = groups.getChildrenCount(i) > 0 ? groups.getChildView(i, 0, false, null, list) : null;
                    if (child != null && child.findViewById(R.id.delete).getVisibility() == View.VISIBLE) {
                        black[0] = i;
                        child.findViewById(R.id.delete).performClick();
                        return true;
                    }
                }
                return false;
            }, 15_000));
            // Passes once any device reports Blacklisted 0.
            assertTrue(app.host.runUntil(() -> devices(app).contains("\"Blacklisted\":0"), 10_000));
        }
    }

    /** E2: a device group is made from the client list with a name and an ungrouped device; an empty name cannot go on. */
    @Test
    public void aDeviceGroupIsCreated() throws Exception {
        try (AppSession app = AppSession.start("clients-new-group")) {
            ClientListActivity clients = clientList(app);
            app.click(clients, R.id.fra_device_create);
            ParentManageCreateActivity create = app.await(ParentManageCreateActivity.class, 10_000);
            EditText name = create.findViewById(R.id.activity_parent_manage_create_name_ev);
            name.setText("");
            // Save stays disabled for an empty group name, as for the note above.
            assertFalse(create.findViewById(R.id.view_title_save).isEnabled());
            name.setText("Kids");
            app.click(create, R.id.view_title_save);

            // Saving the name leads to the device picker for the new group.
            ParentManageSelectDeviceActivity select = app.await(ParentManageSelectDeviceActivity.class, 10_000);
            RecyclerView rows = select.findViewById(R.id.activity_parent_manage_group_recycler);
            assertTrue(app.host.runUntil(() -> {
                // Only rows the RecyclerView has laid out are searched, so the wanted MAC must be
                // on screen.
                for (int i = 0; i < rows.getChildCount(); i++) {
                    View row = rows.getChildAt(i);
                    TextView mac = row.findViewById(R.id.items_parent_manage_group_mac);
                    // Rows with a hidden MAC field are skipped; the match is on the exact MAC
                    // text.
                    if (mac.getVisibility() == View.VISIBLE && "10:00:00:00:00:04".equals(mac.getText().toString())) {
                        row.findViewById(R.id.items_parent_manage_group_add).performClick();
                        return true;
                    }
                }
                return false;
            }, 10_000));
            app.click(select, R.id.view_title_save);
            assertTrue(app.host.runUntil(() -> {
                try {
                    // The group named Kids must be followed directly by a MacList holding exactly
                    // that one MAC.
                    return app.standIns.router.state("DevGroupList").matches(".*\"Name\":\"Kids\",\"MacList\":\\[\"10:00:00:00:00:04\"\\].*");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }, 10_000));
        }
    }

    /** E7: a device is moved into an existing group from its details; the router's group then holds it. */
    @Test
    public void aDeviceIsMovedToAGroup() throws Exception {
        try (AppSession app = AppSession.start("clients-move")) {
            // Seeds one empty group before any screen opens, so the app reads it on entry.
            app.standIns.router.change("DevGroupList", "[{\"Id\":\"1\",\"Name\":\"Family\",\"MacList\":[]}]");
            DeviceDetailActivity detail = deviceDetail(app);
            String mac = Screens.text(detail, R.id.activity_device_detail_macTv);
            detail.findViewById(R.id.activity_device_detail_groupLy).performClick();
            DeviceUpdateGroupActivity move = app.await(DeviceUpdateGroupActivity.class, 10_000);
            ListView groups = move.findViewById(R.id.activity_device_update_group_listview);
            // the router's one group and the footer for a new one
            assertTrue(app.host.runUntil(() -> groups.getAdapter().getCount() == 2, 10_000));
            // Row 0 is the seeded Family group; row 1 is the footer for a new group.
            Screens.tapRow(groups, 0);
            assertTrue(app.host.runUntil(() -> {
                try {
                    // The seeded group is the only one, so a MacList holding just this MAC shows
                    // the move reached it.
                    return app.standIns.router.state("DevGroupList").contains("\"MacList\":[\"" + mac + "\"]");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }, 10_000));
        }
    }

    /** E3: a device group is opened for editing from the client list and deleted after the confirmation. */
    @Test
    public void aDeviceGroupIsDeleted() throws Exception {
        try (AppSession app = AppSession.start("clients-del-group")) {
            // Seeds a group with one member, so the client list shows it with an edit control.
            app.standIns.router.change("DevGroupList", "[{\"Id\":\"1\",\"Name\":\"Family\",\"MacList\":[\"10:00:00:00:00:04\"]}]");
            ClientListActivity clients = clientList(app);
            ExpandableListView list = clients.findViewById(R.id.expandable_listview);
            assertTrue(app.host.runUntil(() -> {
                ExpandableListAdapter groups = list.getExpandableListAdapter();
                for (int i = 0; i < groups.getGroupCount(); i++) {
                    // Each group view is built fresh, and the first one with a visible edit
                    // control is opened.
                    View edit = groups.getGroupView(i, false, null, list).findViewById(R.id.items_device_groupEdit);
                    if (edit.getVisibility() == View.VISIBLE) {
                        edit.performClick();
                        return true;
                    }
                }
                return false;
            }, 10_000));
            ParentManageSelectDeviceActivity select = app.await(ParentManageSelectDeviceActivity.class, 10_000);
            View delete = select.findViewById(R.id.activity_parent_manage_group_delete);
            // The delete button is shown only later, so it is waited for before clicking.
            assertTrue(app.host.runUntil(() -> delete.getVisibility() == View.VISIBLE, 10_000));
            delete.performClick();
            assertTrue(app.host.runUntil(() -> Screens.dialogView(R.id.dialog_operate_ensure) != null, 5_000));
            Screens.dialogView(R.id.dialog_operate_ensure).performClick();
            assertTrue(app.host.runUntil(() -> {
                try {
                    // An empty array shows that the only seeded group was removed.
                    return app.standIns.router.state("DevGroupList").equals("[]");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }, 10_000));
        }
    }
}
