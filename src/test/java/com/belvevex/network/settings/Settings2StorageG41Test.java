package com.belvevex.network.settings;

import org.junit.Test;

/** g41TheOwnerPicksTheFolderEachUserShares, in a process of its own. */
public class Settings2StorageG41Test extends Settings2StorageJobs {

    @Test
    @Override
    public void g41TheOwnerPicksTheFolderEachUserShares() throws Exception {
        super.g41TheOwnerPicksTheFolderEachUserShares();
    }
}
