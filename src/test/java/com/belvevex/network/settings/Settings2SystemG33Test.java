package com.belvevex.network.settings;

import org.junit.Test;

/** g33TheOwnerReadsClientCountsPerNodeAndPerSsid, in a process of its own. */
public class Settings2SystemG33Test extends Settings2SystemJobs {

    @Test
    @Override
    public void g33TheOwnerReadsClientCountsPerNodeAndPerSsid() throws Exception {
        super.g33TheOwnerReadsClientCountsPerNodeAndPerSsid();
    }
}
