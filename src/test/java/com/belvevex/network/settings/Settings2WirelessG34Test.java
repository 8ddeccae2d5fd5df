package com.belvevex.network.settings;

import org.junit.Test;

/** g34TheOwnerPicksTheBackhaulBandwidth, in a process of its own. */
public class Settings2WirelessG34Test extends Settings2WirelessJobs {

    @Test
    @Override
    public void g34TheOwnerPicksTheBackhaulBandwidth() throws Exception {
        super.g34TheOwnerPicksTheBackhaulBandwidth();
    }
}
