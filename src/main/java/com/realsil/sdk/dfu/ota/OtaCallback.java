/*
 * Listener for OTA events. Every method has an empty body, so a subclass overrides only the events
 * it needs.
 */
package com.realsil.sdk.dfu.ota;

import com.realsil.sdk.dfu.info.DeviceInfo;
import com.realsil.sdk.dfu.info.ImageProgress;
import com.realsil.sdk.dfu.info.TransferStats;

public abstract class OtaCallback {

    /**
     * Called from OtaThread.updateStatus with the new status and the current transfer statistics.
     */
    public void onStateChanged(int status, TransferStats stats) {}

    public void onConfigRead(ImageProgress progress) {}

    public void onVersionInfo(DeviceInfo deviceInfo) {}

    public void onError(int errorCode) {}
}
