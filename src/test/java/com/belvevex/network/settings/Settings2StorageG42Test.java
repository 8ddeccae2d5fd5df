package com.belvevex.network.settings;

import org.junit.Test;

/** g42TheOwnerEjectsTheUsbDiskAfterConfirming, in a process of its own. */
public class Settings2StorageG42Test extends Settings2StorageJobs {

    @Test
    @Override
    public void g42TheOwnerEjectsTheUsbDiskAfterConfirming() throws Exception {
        super.g42TheOwnerEjectsTheUsbDiskAfterConfirming();
    }
}
