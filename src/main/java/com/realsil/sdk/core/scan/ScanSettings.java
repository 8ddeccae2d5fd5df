/*
 * Carries scan options as a Serializable value: mode, service UUID filter, device name and
 * address, duplicate handling and timing. The defaults are a 10000 ms scan period and a 3000 ms
 * interval.
 */
package com.realsil.sdk.core.scan;

import java.io.Serializable;
import java.util.UUID;

public class ScanSettings implements Serializable {
    private int scanMode = 0;
    private UUID[] serviceUuids;

    private String deviceName;
    private String deviceAddress;

    private boolean filtered;
    // durations in milliseconds
    private long scanPeriod = 10 * 1000;
    private long scanInterval = 3 * 1000;
    private boolean allowDuplicates = true;

    /**
     * Every constructor ends here, so filtered always starts false; the one-argument and
     * no-argument forms store a null UUID array.
     */
    public ScanSettings(int scanMode, UUID[] serviceUuids) {
        this.scanMode = scanMode;
        this.serviceUuids = serviceUuids;
        this.filtered = false;
    }

    public ScanSettings() {
        this(0, null);
    }

    public ScanSettings(int scanMode) {
        this(scanMode, null);
    }

    public int getScanMode() {
        return scanMode;
    }

    public void setScanMode(int scanMode) {
        this.scanMode = scanMode;
    }

    public UUID[] getServiceUuids() {
        return serviceUuids;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public boolean isFiltered() {
        return filtered;
    }


    public long getScanPeriod() {
        return scanPeriod;
    }

    public long getScanInterval() {
        return scanInterval;
    }

    public boolean isAllowDuplicates() {
        return allowDuplicates;
    }
}
