/*
 * Makes the inherited bridge static IP job this class's sole test; the abstract base holds the
 * body but no @Test annotation.
 */
package com.belvevex.network.settings;

import org.junit.Test;

/** g48StaffGiveANodeAStaticBridgeIpWhoseGatewayIsAHostAddress, in a process of its own. */
public class Settings2LabG48Test extends Settings2LabJobs {

    @Test
    @Override
    public void g48StaffGiveANodeAStaticBridgeIpWhoseGatewayIsAHostAddress() throws Exception {
        super.g48StaffGiveANodeAStaticBridgeIpWhoseGatewayIsAHostAddress();
    }
}
