package com.belvevex.network.settings;

import org.junit.Test;

/** g44TheOwnerWhitelistsATypedMacThatMustBeHex, in a process of its own. */
public class Settings2MacListG44Test extends Settings2MacListJobs {

    @Test
    @Override
    public void g44TheOwnerWhitelistsATypedMacThatMustBeHex() throws Exception {
        super.g44TheOwnerWhitelistsATypedMacThatMustBeHex();
    }
}
