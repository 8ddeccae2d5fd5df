package com.belvevex.network.settings;

import org.junit.Test;

/** g35TheOwnerReadsTheChangeLogAndStartsTheUpdateOfBothNodes, in a process of its own. */
public class Settings2SystemG35Test extends Settings2SystemJobs {

    @Test
    @Override
    public void g35TheOwnerReadsTheChangeLogAndStartsTheUpdateOfBothNodes() throws Exception {
        super.g35TheOwnerReadsTheChangeLogAndStartsTheUpdateOfBothNodes();
    }
}
