package com.belvevex.network.settings;

import org.junit.Test;

/** g46StaffSetTheBroadcastThresholdsEachAtMost1000, in a process of its own. */
public class Settings2LabG46Test extends Settings2LabJobs {

    @Test
    @Override
    public void g46StaffSetTheBroadcastThresholdsEachAtMost1000() throws Exception {
        super.g46StaffSetTheBroadcastThresholdsEachAtMost1000();
    }
}
