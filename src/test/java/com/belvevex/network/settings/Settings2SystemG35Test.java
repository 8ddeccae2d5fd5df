/*
 * Makes the inherited G35 scenario runnable: the override adds @Test, which the abstract base
 * method lacks, and calls super.
 */
package com.belvevex.network.settings;

import org.junit.Test;

/** g35TheOwnerReadsTheChangeLogAndUpdatesBothNodes, in a process of its own. */
public class Settings2SystemG35Test extends Settings2SystemJobs {

    @Test
    @Override
    public void g35TheOwnerReadsTheChangeLogAndUpdatesBothNodes() throws Exception {
        super.g35TheOwnerReadsTheChangeLogAndUpdatesBothNodes();
    }
}
