/*
 * Adds a second Wi-Fi network from the wireless list, using encryption picker index 1, a name and
 * a password. It polls the stored WirelessInfoList, read through Settings1WifiEditTest.slot, until
 * slot 1 has Create 1, and checks that slot 0 still holds the main network. It then reopens the
 * list and swipes both rows: only the added row may offer delete. It confirms the dialog naming
 * the network and polls until slot 1 is back to Create 0 and the list shows only the main network.
 */
package com.belvevex.network.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.belvevex.network.AppSession;
import com.belvevex.network.MainActivity;
import com.belvevex.network.activity.apps.WirelessListActivity;
import com.belvevex.network.activity.apps.WirelessSettingActivity;
import com.taotronics.router.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.HostRunner;

/** G2: an extra Wi-Fi network added in a free slot of the router's list, then deleted by a swipe. */
@RunWith(HostRunner.class)
public class Settings1WifiAddTest {

    @Test
    public void anExtraWifiTakesTheFirstFreeSlotAndIsDeletedBySwipe() throws Exception {
        try (AppSession app = AppSession.start("settings1-wifi-add")) {
            MainActivity main = Settings2Steps.settingsTab(app);
            WirelessListActivity list = Settings1App.open(app, main, R.id.fra_app_grid1, R.string.app_tag1_s1, WirelessListActivity.class);
            app.click(list, R.id.activity_wireless_list_add);
            WirelessSettingActivity add = app.await(WirelessSettingActivity.class, 5_000);

            // WPA2 on the encryption picker, then a name and password.
            app.click(add, R.id.activity_wireless_wayLy);
            // Picker index 1 is stored as Encrypt 2, so the picker index and the stored code
            // differ.
            Settings1App.pick(app, 1);
            assertEquals(add.getString(R.string.fra_app_wireless_choose2), Settings1App.text(add, R.id.activity_wireless_encode));
            app.type(add, R.id.activity_wireless_ssid, "Home-Office");
            app.type(add, R.id.activity_wireless_pass, "office1234");
            Settings1App.save(app, add);

            // Slot 0 holds the main network, so the new one takes slot 1, and Create 1 marks that
            // slot in use.
            assertTrue(app.host.runUntil(() -> Settings1WifiEditTest.slot(app, 1).get("Create").getAsInt() == 1, 10_000));
            assertEquals("Home-Office", Settings1WifiEditTest.slot(app, 1).get("Ssid").getAsString());
            assertEquals(2, Settings1WifiEditTest.slot(app, 1).get("Encrypt").getAsInt());
            // Adding must leave the main network in slot 0 untouched.
            assertEquals("Home-WiFi", Settings1WifiEditTest.slot(app, 0).get("Ssid").getAsString());

            // Reopened, the list shows both; the main network's row has no menu, the new one's deletes it.
            app.click(list, R.id.activity_wireless_list_back);
            // The list is reopened through its tile, so its rows reflect the saved slots: 2 rows
            // here.
            list = Settings1App.open(app, main, R.id.fra_app_grid1, R.string.app_tag1_s1, WirelessListActivity.class);
            RecyclerView rows = list.findViewById(R.id.activity_wireless_list_recycler);
            assertEquals(2, rows.getAdapter().getItemCount());
            // Row 0 is the main network; after a swipe it must show no delete text.
            Settings1App.swipeLeft(app, rows, 0);
            assertFalse(Settings1App.showsText(rows.getChildAt(0), list.getString(R.string.delete)));
            Settings1App.swipeLeft(app, rows, 1);
            // The assertion needs tapText to find and tap the delete label in row 1.
            assertTrue(Settings1App.tapText(rows.getChildAt(1), list.getString(R.string.delete)));
            // The 200 ms run lets the confirmation dialog appear before its text is read.
            app.host.run(200);
            // The dialog content is the template formatted with the deleted network's name,
            // Home-Office.
            assertEquals(String.format(list.getString(R.string.dialog_delete_wireless_content), "Home-Office"),
                    Settings1App.dialogText(R.id.dialog_operate_content));
            Settings1App.dialog(app, R.id.dialog_operate_ensure);

            // Deleting resets slot 1 to Create 0; the entry itself stays in the array, since
            // slot(app, 1) still reads it.
            assertTrue(app.host.runUntil(() -> Settings1WifiEditTest.slot(app, 1).get("Create").getAsInt() == 0, 10_000));
            app.click(list, R.id.activity_wireless_list_back);
            list = Settings1App.open(app, main, R.id.fra_app_grid1, R.string.app_tag1_s1, WirelessListActivity.class);
            rows = list.findViewById(R.id.activity_wireless_list_recycler);
            // Only the main network remains, and the check on row 0 below confirms it by name.
            assertEquals(1, rows.getAdapter().getItemCount());
            assertTrue(Settings1App.showsText(rows.getChildAt(0), "Home-WiFi"));
        }
    }
}
