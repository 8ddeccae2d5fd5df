package com.belvevex.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.taotronics.router.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.HostRunner;

/** From the program's start: sign-in with a one-time code, the account's network, its home tab. */
@RunWith(HostRunner.class)
public class StartTest {

    @Test
    public void anOwnerSignsInWithACodeAndOpensTheHomeTabOfTheirNetwork() throws Exception {
        try (AppSession app = AppSession.start("start")) {
            app.signIn("owner@example.com");

            // The list loads the account's networks and, for an owner, enters the first one.
            MainActivity main = app.await(MainActivity.class, 20_000);
            NetworkListActivity networks = (NetworkListActivity) app.host.below(main);
            RecyclerView list = networks.findViewById(R.id.activity_network_recycler);
            TextView name = list.getChildAt(0).findViewById(R.id.items_network_note);
            assertEquals("Home", name.getText().toString());

            // The home tab shows the router's nodes and clients.
            TextView routers = main.findViewById(R.id.fra_board_header_router);
            TextView clients = main.findViewById(R.id.fra_board_header_client);
            assertTrue(app.host.runUntil(() -> routers.getText().toString().equals("2"), 20_000));
            assertEquals("4", clients.getText().toString());
        }
    }
}
