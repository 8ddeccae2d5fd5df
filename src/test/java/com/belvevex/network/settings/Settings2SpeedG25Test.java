/*
 * Annotates the inherited whole-mesh speed-test scenario with @Test, so it is the single test
 * JUnit finds in this class.
 */
package com.belvevex.network.settings;

import org.junit.Test;

/** g25TheOwnerTestsTheWholeMeshAndTheResultGoesToTheCloud, in a process of its own. */
public class Settings2SpeedG25Test extends Settings2SpeedJobs {

    @Test
    @Override
    public void g25TheOwnerTestsTheWholeMeshAndTheResultGoesToTheCloud() throws Exception {
        super.g25TheOwnerTestsTheWholeMeshAndTheResultGoesToTheCloud();
    }
}
