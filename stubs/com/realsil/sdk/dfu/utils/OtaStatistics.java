// Stand-in for the OTA SDK's transfer statistics (com.realsil.sdk.dfu.utils.OtaStatistics), written
// from its callers: start(), setTotalBytes(n), end(), and getTransferStats() for each status report.
// The callers feed it no per-packet counts, so the figures are the total size over the time from
// start() to end() (or to now while running); null before start().
package com.realsil.sdk.dfu.utils;

import com.realsil.sdk.dfu.info.TransferStats;

public class OtaStatistics {
    private long startTime;
    private long endTime;
    private int totalBytes;

    public OtaStatistics() {
    }

    public void start() {
        startTime = System.currentTimeMillis();
        endTime = 0;
    }

    public void end() {
        endTime = System.currentTimeMillis();
    }

    public void setTotalBytes(int totalBytes) {
        this.totalBytes = totalBytes;
    }

    /** packetSize is not known here (0); speed and averageSpeed are in bytes per second. */
    public TransferStats getTransferStats() {
        if (startTime == 0) {
            return null;
        }
        long deltaTime = (endTime != 0 ? endTime : System.currentTimeMillis()) - startTime;
        float speed = deltaTime > 0 ? totalBytes * 1000f / deltaTime : 0f;
        return new TransferStats(0, totalBytes, deltaTime, speed, endTime != 0 ? speed : 0f);
    }
}
