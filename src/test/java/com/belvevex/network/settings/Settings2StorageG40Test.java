package com.belvevex.network.settings;

import org.junit.Test;

/** g40TheOwnerAddsAnSmbUserWhoseNameMustBeNew, in a process of its own. */
public class Settings2StorageG40Test extends Settings2StorageJobs {

    @Test
    @Override
    public void g40TheOwnerAddsAnSmbUserWhoseNameMustBeNew() throws Exception {
        super.g40TheOwnerAddsAnSmbUserWhoseNameMustBeNew();
    }
}
