package com.belvevex.network.settings;

import org.junit.Test;

/** g32TheOwnerChangesARuleAndThenDeletesIt, in a process of its own. */
public class Settings2VirtualServerG32Test extends Settings2VirtualServerJobs {

    @Test
    @Override
    public void g32TheOwnerChangesARuleAndThenDeletesIt() throws Exception {
        super.g32TheOwnerChangesARuleAndThenDeletesIt();
    }
}
