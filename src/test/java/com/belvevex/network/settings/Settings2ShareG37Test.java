/*
 * Marks the inherited ownership-transfer scenario with @Test, making it the single test JUnit runs
 * from this class.
 */
package com.belvevex.network.settings;

import org.junit.Test;

/** g37TheOwnerHandsTheNetworkToAnotherAccountWithItsCode, in a process of its own. */
public class Settings2ShareG37Test extends Settings2ShareJobs {

    @Test
    @Override
    public void g37TheOwnerHandsTheNetworkToAnotherAccountWithItsCode() throws Exception {
        super.g37TheOwnerHandsTheNetworkToAnotherAccountWithItsCode();
    }
}
