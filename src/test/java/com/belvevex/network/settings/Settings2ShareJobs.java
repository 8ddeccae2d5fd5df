/*
 * Drives the sharing screens of the settings tab and checks the results against the cloud's record
 * of the mesh MESH0001. The three scenarios carry no @Test and run through one-method subclasses.
 * shareScreen opens the share screen from grid 3. Each scenario then types an account, checks that
 * a malformed address keeps the action button disabled, and submits a well-formed one. It then
 * polls the record through cloudMesh until the expected JSON fragment appears or disappears. A
 * transfer reads the code the cloud issued for the target account and types it back, so the send
 * step must finish before the code field is filled.
 */
package com.belvevex.network.settings;

import static com.belvevex.network.settings.Settings2Steps.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.belvevex.network.AppSession;
import com.belvevex.network.MainActivity;
import com.belvevex.network.activity.apps.AccessShareActivity;
import com.belvevex.network.activity.apps.AccessTransActivity;
import com.belvevex.network.entity.app.ShareEntity;
import com.taotronics.router.R;

import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import host.HostRunner;

/** Settings tab, part 2, against the cloud stand-in: sharing the network (G36) and handing its ownership on (G37). */
@RunWith(HostRunner.class)
public abstract class Settings2ShareJobs {

    private static AccessShareActivity shareScreen(AppSession app) throws Exception {
        MainActivity main = settingsTab(app);
        return tile(app, main, R.id.fra_app_grid3, R.string.fra_app_share, AccessShareActivity.class);
    }

    /**
     * Polls for up to 10 s. The check receives the raw JSON of the MESH0001 record, so callers
     * test for quoted key-value fragments.
     */
    private static boolean cloudMesh(AppSession app, java.util.function.Predicate<String> check) throws InterruptedException {
        return app.host.runUntil(() -> check.test(app.standIns.cloud.mesh("MESH0001")), 10_000);
    }
    public void g36TheOwnerSharesTheNetworkWithAFriendAndStopsSharing() throws Exception {
        try (AppSession app = AppSession.start("g36")) {
            AccessShareActivity share = shareScreen(app);
            app.type(share, R.id.activity_access_share_alias, "Friend");
            app.type(share, R.id.activity_access_share_ev, "friend@example");
            app.host.run(300);
            // An address without a top-level domain leaves the share button disabled, so nothing
            // can be sent yet.
            assertFalse(share.findViewById(R.id.activity_access_share_Ly).isEnabled());

            app.type(share, R.id.activity_access_share_ev, "friend@example.com");
            app.host.run(300);
            app.click(share, R.id.activity_access_share_Ly);
            // The share is first confirmed in the cloud record. Only then must the app's list show
            // it once the list has been read back.
            assertTrue(cloudMesh(app, mesh -> mesh.contains("\"userId\":\"friend@example.com\"")));
            ListView list = share.findViewById(R.id.activity_access_share_list);
            assertTrue(app.host.runUntil(() -> rowOf(list, "friend@example.com") >= 0, 10_000));

            // Builds the row view from the adapter rather than from an on-screen child, so the
            // row's remove button can be reached directly. A confirmation dialog follows the
            // click.
            list.getAdapter().getView(rowOf(list, "friend@example.com"), null, list)
                    .findViewById(R.id.items_permission_remove).performClick();
            dialogButton(app, R.id.dialog_operate_ensure);
            // The removal counts as done only when the address no longer appears anywhere in the
            // record.
            assertTrue(cloudMesh(app, mesh -> !mesh.contains("friend@example.com")));
        }
    }
    public void g37TheOwnerHandsTheNetworkToAnotherAccountWithItsCode() throws Exception {
        try (AppSession app = AppSession.start("g37")) {
            AccessShareActivity share = shareScreen(app);
            // Opens the transfer screen from the share screen.
            share.findViewById(R.id.activity_access_share_wayLy).performClick();
            AccessTransActivity trans = app.await(AccessTransActivity.class, 10_000);
            app.type(trans, R.id.activity_access_trans_phone, "friend@example");
            app.host.run(300);
            // The same malformed-address rule as for sharing applies: the send-code button stays
            // disabled.
            assertFalse(trans.findViewById(R.id.activity_access_trans_send).isEnabled());

            app.type(trans, R.id.activity_access_trans_phone, "friend@example.com");
            app.host.run(300);
            app.click(trans, R.id.activity_access_trans_send);
            // The cloud keeps the last code issued for each account and purpose. Waiting for that
            // code shows that the send reached the cloud, and the same code is then typed back.
            assertTrue(app.host.runUntil(() -> app.standIns.cloud.lastCode("friend@example.com", "authority") != null, 10_000));
            app.type(trans, R.id.activity_access_trans_code, app.standIns.cloud.lastCode("friend@example.com", "authority"));
            app.host.run(300);
            app.click(trans, R.id.activity_access_trans_save);
            // Confirms the transfer. Success shows as the target account becoming masterUserId.
            dialogButton(app, R.id.dialog_operate_ensure);
            assertTrue(cloudMesh(app, mesh -> mesh.contains("\"masterUserId\":\"friend@example.com\"")));
        }
    }
    /**
     * Checks two refusals: a share with an account the cloud does not know, and a transfer with a
     * code other than the issued one. In both cases the cloud record must stay unchanged.
     */
    public void theCloudRefusesAShareWithAnUnknownAccountAndATransferWithAWrongCode() throws Exception {
        try (AppSession app = AppSession.start("share-refused")) {
            AccessShareActivity share = shareScreen(app);
            app.type(share, R.id.activity_access_share_alias, "Nobody");
            app.type(share, R.id.activity_access_share_ev, "nobody@example.com");
            app.host.run(300);
            app.click(share, R.id.activity_access_share_Ly);
            String noAccount = share.getString(R.string.error_code_605);
            // The refusal shows as the latest toast carrying the error_code_605 text. The refused
            // address must also stay out of the record.
            assertTrue(app.host.runUntil(() -> noAccount.equals(ShadowToast.getTextOfLatestToast()), 10_000));
            assertFalse(app.standIns.cloud.mesh("MESH0001").contains("nobody@example.com"));

            share.findViewById(R.id.activity_access_share_wayLy).performClick();
            AccessTransActivity trans = app.await(AccessTransActivity.class, 10_000);
            app.type(trans, R.id.activity_access_trans_phone, "friend@example.com");
            app.host.run(300);
            app.click(trans, R.id.activity_access_trans_send);
            assertTrue(app.host.runUntil(() -> app.standIns.cloud.lastCode("friend@example.com", "authority") != null, 10_000));
            int issued = Integer.parseInt(app.standIns.cloud.lastCode("friend@example.com", "authority"));
            // Derives a wrong code from the issued one: add one, wrap at one million, then pad to
            // six digits. For example, 123456 becomes 123457 and 999999 becomes 000000, so a code
            // of up to six digits always changes while keeping its format.
            app.type(trans, R.id.activity_access_trans_code, String.format("%06d", (issued + 1) % 1_000_000));
            app.host.run(300);
            app.click(trans, R.id.activity_access_trans_save);
            dialogButton(app, R.id.dialog_operate_ensure);
            String badCode = trans.getString(R.string.error_code_603);
            assertTrue(app.host.runUntil(() -> badCode.equals(ShadowToast.getTextOfLatestToast()), 10_000));
            // The owner keeps the network, because masterUserId still names the signed-in owner.
            assertTrue(app.standIns.cloud.mesh("MESH0001").contains("\"masterUserId\":\"owner@example.com\""));
        }
    }

    /** The row of the shared-users list that shows the account, or -1. */
    private static int rowOf(ListView list, String userId) {
        // Scans the adapter's items rather than the visible rows, casting each to ShareEntity. The
        // first matching user id is returned.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (userId.equals(((ShareEntity) list.getAdapter().getItem(i)).getUserId())) return i;
        }
        return -1;
    }
}
