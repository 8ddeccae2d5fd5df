package com.belvevex.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.belvevex.network.activity.drawer.LoginActivity;
import com.taotronics.router.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.AndroidHost;
import host.HostRunner;
import standin.StandIns;

/** From the program's start: sign-in with a one-time code, the account's network, its home tab. */
@RunWith(HostRunner.class)
public class StartTest {

    @Test
    public void anOwnerSignsInWithACodeAndOpensTheHomeTabOfTheirNetwork() throws Exception {
        try (StandIns standIns = new StandIns()) {
            AndroidHost host = new AndroidHost(new File("target/screens/start"));
            host.launch();
            assertTrue(host.runUntil(() -> host.front() instanceof LoginActivity, 10_000));

            LoginActivity login = (LoginActivity) host.front();
            ((EditText) login.findViewById(R.id.activity_login_userEv)).setText("owner@example.com");
            login.findViewById(R.id.activity_login_sendTv).performClick();
            assertTrue(host.runUntil(() -> standIns.cloud.lastCode("owner@example.com", "signIn") != null, 10_000));
            ((EditText) login.findViewById(R.id.activity_login_codeEv))
                    .setText(standIns.cloud.lastCode("owner@example.com", "signIn"));
            login.findViewById(R.id.activity_login_loginTv).performClick();

            // The list loads the account's networks and, for an owner, enters the first one.
            assertTrue(host.runUntil(() -> host.front() instanceof MainActivity, 20_000));
            NetworkListActivity networks = (NetworkListActivity) host.below(host.front());
            RecyclerView list = networks.findViewById(R.id.activity_network_recycler);
            TextView name = list.getChildAt(0).findViewById(R.id.items_network_note);
            assertEquals("Home", name.getText().toString());

            // The home tab shows the router's nodes and clients.
            TextView routers = host.front().findViewById(R.id.fra_board_header_router);
            TextView clients = host.front().findViewById(R.id.fra_board_header_client);
            assertTrue(host.runUntil(() -> clients.getText().length() > 0, 20_000));
            assertEquals("2", routers.getText().toString());
            assertEquals("4", clients.getText().toString());
        }
    }
}
