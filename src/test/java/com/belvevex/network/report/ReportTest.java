package com.belvevex.network.report;

import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belvevex.network.AppSession;
import com.belvevex.network.NetworkListActivity;
import com.belvevex.network.activity.drawer.NetworkManageActivity;
import com.belvevex.network.activity.report.ReportZResultActivity;
import com.taotronics.router.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.HostRunner;

/**
 * The site-survey report (jobs I1–I8), seen by an installer on a customer's network. Making a new
 * report (I1–I7) starts from the "submit" row, shown only while the app is linked to the router over
 * the LAN; that link's TLS trusts only the router's own built-in CA, which no stand-in can present.
 */
@RunWith(HostRunner.class)
public class ReportTest {

    static NetworkManageActivity openNetwork(AppSession app) throws Exception {
        NetworkListActivity networks = app.await(NetworkListActivity.class, 20_000);
        RecyclerView list = networks.findViewById(R.id.activity_network_recycler);
        assertTrue(app.host.runUntil(() -> list.getChildCount() > 0
                && list.getChildAt(0).findViewById(R.id.items_network_note) != null, 10_000));
        app.host.run(1100);
        list.getChildAt(0).performClick();
        return app.await(NetworkManageActivity.class, 5_000);
    }

    static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Whether a row of the list, as its adapter makes it, shows the text. */
    static boolean listShows(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (shows(list.getAdapter().getView(i, null, list), text)) return true;
        }
        return false;
    }

    @Test
    public void anInstallerReadsTheOpenIssueReportOfTheCustomersNetwork() throws Exception {
        try (AppSession app = AppSession.start("report")) {
            app.signIn("installer@example.com");
            // I8: the network has an open issue report; the cloud sends it back.
            NetworkManageActivity manage = openNetwork(app);
            assertTrue(manage.findViewById(R.id.activity_network_manage_see).getVisibility() == View.VISIBLE);
            app.click(manage, R.id.activity_network_manage_see);
            ReportZResultActivity read = app.await(ReportZResultActivity.class, 5_000);
            ListView list = read.findViewById(R.id.activity_report_result_list);
            assertTrue(app.host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2, 10_000));
            assertTrue(listShows(list, "Li Wei"));
            assertTrue(listShows(list, "Example ISP"));
        }
    }
}
