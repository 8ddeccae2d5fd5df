package com.belvevex.network.settings;

import org.junit.Test;

/** g38TheOwnerPicksTheRoutersTimeZone, in a process of its own. */
public class Settings2NetworkG38Test extends Settings2NetworkJobs {

    @Test
    @Override
    public void g38TheOwnerPicksTheRoutersTimeZone() throws Exception {
        super.g38TheOwnerPicksTheRoutersTimeZone();
    }
}
