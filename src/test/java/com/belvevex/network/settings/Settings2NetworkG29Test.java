/*
 * Makes the inherited PPTP VPN job this class's sole test by overriding it with @Test and calling
 * the shared body.
 */
package com.belvevex.network.settings;

import org.junit.Test;

/** g29TheOwnerConnectsThePptpVpnWhoseInnerNetMustNotBeTheLan, in a process of its own. */
public class Settings2NetworkG29Test extends Settings2NetworkJobs {

    @Test
    @Override
    public void g29TheOwnerConnectsThePptpVpnWhoseInnerNetMustNotBeTheLan() throws Exception {
        super.g29TheOwnerConnectsThePptpVpnWhoseInnerNetMustNotBeTheLan();
    }
}
