/*
 * Puts @Test on the inherited USB 3 and SMB switching scenario, making it the one test run from
 * this class.
 */
package com.belvevex.network.settings;

import org.junit.Test;

/** g39TheOwnerSwitchesUsb3OnAfterTheWarningAndSmbOff, in a process of its own. */
public class Settings2StorageG39Test extends Settings2StorageJobs {

    @Test
    @Override
    public void g39TheOwnerSwitchesUsb3OnAfterTheWarningAndSmbOff() throws Exception {
        super.g39TheOwnerSwitchesUsb3OnAfterTheWarningAndSmbOff();
    }
}
