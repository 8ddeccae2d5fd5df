/*
 * Makes the inherited blacklist job this class's sole test; the abstract base holds the body but
 * no @Test annotation.
 */
package com.belvevex.network.settings;

import org.junit.Test;

/** g45TheOwnerBlocksATypedMacAndSeesItListedOnReturn, in a process of its own. */
public class Settings2MacListG45Test extends Settings2MacListJobs {

    @Test
    @Override
    public void g45TheOwnerBlocksATypedMacAndSeesItListedOnReturn() throws Exception {
        super.g45TheOwnerBlocksATypedMacAndSeesItListedOnReturn();
    }
}
