/*
 * Makes the inherited mesh root job this class's sole test; the abstract base holds the body but
 * no @Test annotation.
 */
package com.belvevex.network.settings;

import org.junit.Test;

/** g51StaffMakeTheBedroomNodeTheRootAndKeepItInTheMesh, in a process of its own. */
public class Settings2LabG51Test extends Settings2LabJobs {

    @Test
    @Override
    public void g51StaffMakeTheBedroomNodeTheRootAndKeepItInTheMesh() throws Exception {
        super.g51StaffMakeTheBedroomNodeTheRootAndKeepItInTheMesh();
    }
}
