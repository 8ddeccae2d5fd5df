/*
 * Runs the inherited refusal scenario, covering an unknown-account share and a wrong transfer
 * code, as this class's only @Test.
 */
package com.belvevex.network.settings;

import org.junit.Test;

/** theCloudRefusesAShareWithAnUnknownAccountAndATransferWithAWrongCode, in a process of its own. */
public class Settings2ShareRefusedTest extends Settings2ShareJobs {

    @Test
    @Override
    public void theCloudRefusesAShareWithAnUnknownAccountAndATransferWithAWrongCode() throws Exception {
        super.theCloudRefusesAShareWithAnUnknownAccountAndATransferWithAWrongCode();
    }
}
