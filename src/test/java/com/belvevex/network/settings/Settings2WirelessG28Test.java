/*
 * Turns the inherited G28 smart-home Wi-Fi scenario into a JUnit test by overriding the
 * un-annotated base method with @Test.
 */
package com.belvevex.network.settings;

import org.junit.Test;

/** g28TheOwnerSetsUpASmartHomeWifiThatMustNotReuseTheGuestName, in a process of its own. */
public class Settings2WirelessG28Test extends Settings2WirelessJobs {

    @Test
    @Override
    public void g28TheOwnerSetsUpASmartHomeWifiThatMustNotReuseTheGuestName() throws Exception {
        super.g28TheOwnerSetsUpASmartHomeWifiThatMustNotReuseTheGuestName();
    }
}
