/*
 * Turns the inherited G31 port-forwarding scenario into a JUnit test; the base declares it without
 * @Test, so this override adds it and calls super.
 */
package com.belvevex.network.settings;

import org.junit.Test;

/** g31TheOwnerForwardsAPortRangeToADeviceOnlyWithEqualSizedRanges, in a process of its own. */
public class Settings2VirtualServerG31Test extends Settings2VirtualServerJobs {

    @Test
    @Override
    public void g31TheOwnerForwardsAPortRangeToADeviceOnlyWithEqualSizedRanges() throws Exception {
        super.g31TheOwnerForwardsAPortRangeToADeviceOnlyWithEqualSizedRanges();
    }
}
