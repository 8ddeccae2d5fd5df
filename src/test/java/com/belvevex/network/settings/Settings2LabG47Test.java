package com.belvevex.network.settings;

import org.junit.Test;

/** g47StaffTurnFastNatOffWithAPortList, in a process of its own. */
public class Settings2LabG47Test extends Settings2LabJobs {

    @Test
    @Override
    public void g47StaffTurnFastNatOffWithAPortList() throws Exception {
        super.g47StaffTurnFastNatOffWithAPortList();
    }
}
