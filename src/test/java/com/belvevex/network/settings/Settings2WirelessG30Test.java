/*
 * Turns the inherited G30 UPnP/DMZ scenario into a JUnit test: the override carries @Test and
 * calls the base method.
 */
package com.belvevex.network.settings;

import org.junit.Test;

/** g30TheOwnerOpensADmzHostThatMustBeInTheLanSubnet, in a process of its own. */
public class Settings2WirelessG30Test extends Settings2WirelessJobs {

    @Test
    @Override
    public void g30TheOwnerOpensADmzHostThatMustBeInTheLanSubnet() throws Exception {
        super.g30TheOwnerOpensADmzHostThatMustBeInTheLanSubnet();
    }
}
