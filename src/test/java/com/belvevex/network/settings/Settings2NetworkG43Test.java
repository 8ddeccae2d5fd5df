package com.belvevex.network.settings;

import org.junit.Test;

/** g43TheOwnerTurnsOnDynamicDnsWithAllItsFields, in a process of its own. */
public class Settings2NetworkG43Test extends Settings2NetworkJobs {

    @Test
    @Override
    public void g43TheOwnerTurnsOnDynamicDnsWithAllItsFields() throws Exception {
        super.g43TheOwnerTurnsOnDynamicDnsWithAllItsFields();
    }
}
