/*
 * Overrides the inherited share-then-remove scenario with @Test, so JUnit runs exactly that one
 * scenario from this class.
 */
package com.belvevex.network.settings;

import org.junit.Test;

/** g36TheOwnerSharesTheNetworkWithAFriendAndStopsSharing, in a process of its own. */
public class Settings2ShareG36Test extends Settings2ShareJobs {

    @Test
    @Override
    public void g36TheOwnerSharesTheNetworkWithAFriendAndStopsSharing() throws Exception {
        super.g36TheOwnerSharesTheNetworkWithAFriendAndStopsSharing();
    }
}
