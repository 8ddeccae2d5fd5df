package com.belvevex.network.settings;

import org.junit.Test;

/** g26TheOwnerTestsOneNode, in a process of its own. */
public class Settings2SpeedG26Test extends Settings2SpeedJobs {

    @Test
    @Override
    public void g26TheOwnerTestsOneNode() throws Exception {
        super.g26TheOwnerTestsOneNode();
    }
}
