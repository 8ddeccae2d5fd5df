package com.belvevex.network.home;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.belvevex.network.AppSession;
import com.belvevex.network.MainActivity;
import com.belvevex.network.activity.guide.GuidePosActivity;
import com.belvevex.network.activity.wifi.NodeListActivity;
import com.taotronics.router.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.HostRunner;

/**
 * F1: once the node list has asked the router for nodes waiting to join, the home screen offers
 * such a node for authorization, once per network, so it runs in a process of its own.
 */
@RunWith(HostRunner.class)
public class NewNodePromptTest {

    @Test
    public void theHomeScreenOffersAWaitingNodeAndAuthorizeOpensItsSetup() throws Exception {
        try (AppSession app = AppSession.start("nodes-prompt")) {
            MainActivity main = Screens.homeWithoutUpgrade(app);
            NodeListActivity nodes = NodesTest.nodeList(app, main);
            nodes.finish();
            assertTrue(app.host.runUntil(() -> main.getString(R.string.dialog_new_device_title).equals(Screens.dialogTitle()), 10_000));
            TextView content = (TextView) Screens.dialogView(R.id.dialog_operate_content);
            assertTrue(content.getText().toString().endsWith("MSHND02FAE005039"));
            Screens.dialogView(R.id.dialog_operate_ensure).performClick();
            app.await(GuidePosActivity.class, 10_000);
        }
    }
}
