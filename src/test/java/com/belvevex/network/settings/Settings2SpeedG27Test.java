package com.belvevex.network.settings;

import org.junit.Test;

/** g27TheOwnerReadsTheSpeedHistoryTheRouterKeeps, in a process of its own. */
public class Settings2SpeedG27Test extends Settings2SpeedJobs {

    @Test
    @Override
    public void g27TheOwnerReadsTheSpeedHistoryTheRouterKeeps() throws Exception {
        super.g27TheOwnerReadsTheSpeedHistoryTheRouterKeeps();
    }
}
