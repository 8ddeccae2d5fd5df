/*
 * Tests of the help screen, run by HostRunner, using Robolectric shadows to observe what the app
 * asks the platform to do. One test checks which URL the help web view was last asked to load. One
 * runs with the ja resource qualifier and waits for the FAQ list to fill. One fills in the
 * feedback form, attaches a photo through a simulated gallery pick and checks the mail that
 * standIns received.
 */
package com.belvevex.network.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.ExpandableListView;

import com.belvevex.network.AppSession;
import com.belvevex.network.MainActivity;
import com.belvevex.network.NetworkListActivity;
import com.belvevex.network.activity.drawer.HelpActivity;
import com.taotronics.router.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import host.HostRunner;

/** Help: the support page or, for Japanese and German users, the FAQ; feedback by e-mail with photos. */
@RunWith(HostRunner.class)
public class HelpTest {

    /** J1: the help tab shows the support page. */
    @Test
    public void anOwnerOpensTheSupportPage() throws Exception {
        try (AppSession app = AppSession.start("help")) {
            app.signIn("owner@example.com");
            MainActivity main = app.await(MainActivity.class, 20_000);
            app.click(main, R.id.drawer_help);
            HelpActivity help = app.await(HelpActivity.class, 10_000);
            WebView web = help.findViewById(R.id.pager_help_question_bridge_webview);
            // The shadow records the URL the screen passed to the WebView; no page is actually
            // fetched.
            assertEquals("https://api.example/pages/support", shadowOf(web).getLastLoadedUrl());
        }
    }

    /** J1 for Japanese users: the FAQ the cloud lists, fetched and read from its XML. */
    @Test
    @Config(qualifiers = "ja")
    public void aJapaneseUserReadsTheFaq() throws Exception {
        // The @Config qualifier sets the Japanese locale for this test only, which sends the help
        // screen down its FAQ path.
        try (AppSession app = AppSession.start("help-faq")) {
            app.signIn("integrator@example.com");
            NetworkListActivity networks = app.await(NetworkListActivity.class, 20_000);
            app.click(networks, R.id.drawer_help);
            HelpActivity help = app.await(HelpActivity.class, 10_000);
            ExpandableListView faq = help.findViewById(R.id.pager_help_question_expand);
            // Waits until the FAQ list has two groups; the count comes from what the cloud lists.
            assertTrue(app.host.runUntil(() -> faq.getExpandableListAdapter().getGroupCount() == 2, 10_000));
        }
    }

    /** J2: feedback with a photo from the gallery reaches the support mailbox; too short a text can't be sent. */
    @Test
    public void anOwnerSendsFeedbackWithAPhoto() throws Exception {
        try (AppSession app = AppSession.start("feedback")) {
            app.signIn("integrator@example.com");
            NetworkListActivity networks = app.await(NetworkListActivity.class, 20_000);
            app.click(networks, R.id.drawer_help);
            HelpActivity help = app.await(HelpActivity.class, 10_000);
            app.click(help, R.id.activity_help_feed);
            app.click(help, R.id.pager_help_feed_deviceLy);
            app.type(help, R.id.pager_help_feed_emailEv, "integrator@example.com");
            app.type(help, R.id.pager_help_feed_adviceEv, "Too short");
            // "Too short" fails the text check, so submit stays disabled. The next line types a
            // longer text that passes.
            assertFalse(help.findViewById(R.id.pager_help_feed_submitTv).isEnabled());
            app.type(help, R.id.pager_help_feed_adviceEv, "The node in the hall keeps dropping.");

            // The photo comes from the gallery, once the storage permission is granted.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            android.widget.GridView grid = help.findViewById(R.id.pager_help_feed_gv);
            // getView with a null convertView builds cell 0 anew. Clicking its image runs the
            // listener the adapter sets, which opens the source dialog.
            grid.getAdapter().getView(0, null, grid).findViewById(R.id.items_feed_image_img).performClick();
            Steps.clickInDialog(app, R.id.dialog_bottom_select_gallery);
            // Peeks at the activity the gallery choice started for a result, without launching
            // anything.
            ShadowActivity.IntentForResult pick = shadowOf(help).peekNextStartedActivityForResult();
            assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
            // Hands the screen RESULT_OK with the photo file's URI, as a gallery app would return
            // it.
            shadowOf(help).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));

            app.click(help, R.id.pager_help_feed_submitTv);
            Steps.awaitToast(app, help.getString(R.string.act_help_feed_success));
            // Exactly one mail must arrive. Its headers and body show the recipient, the typed
            // text and the attachment name.
            List<String> mails = app.standIns.receivedMail();
            assertEquals(1, mails.size());
            assertTrue(mails.get(0).contains("To: support@example.com"));
            assertTrue(mails.get(0).contains("The node in the hall keeps dropping."));
            assertTrue(mails.get(0).contains("image0.jpg"));
        }
    }

    /**
     * Writes a solid-colour 64×48 JPEG at quality 90 to hall.jpg in external storage, creating the
     * directory first. mkdirs returning false when the directory already exists does no harm,
     * because the stream opens either way.
     */
    private static File photo() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "hall.jpg");
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
