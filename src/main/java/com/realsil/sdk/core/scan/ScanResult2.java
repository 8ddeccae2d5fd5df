/*
 * Holds one scanned device with its name, signal strength, flags and raw advertisement, and
 * records whether the advertisement lists BleUuids.SERVICE_UUID. Results compare equal by device
 * address, so one device seen many times counts as one entry.
 */
package com.realsil.sdk.core.scan;

import android.bluetooth.BluetoothDevice;

public class ScanResult2 {
    /**
     * Stays false unless setScanRecord finds the service UUID in a parsed advertisement; the
     * constructor without a record leaves it false.
     */
    private boolean hasServiceUuid;

    public BluetoothDevice device;
    public String name;
    public int rssi;
    public byte[] scanRecord;

    public boolean connectable;
    public boolean legacy;

    public ScanResult2(BluetoothDevice device, String name, int rssi,
                       boolean connectable, boolean legacy) {
        this.device = device;
        this.name = name;
        this.rssi = rssi;
        this.connectable = connectable;
        this.legacy = legacy;
    }

    public ScanResult2(BluetoothDevice device, String name, int rssi,
                       boolean connectable, boolean legacy, byte[] scanRecord) {
        this.device = device;
        this.name = name;
        this.rssi = rssi;
        this.connectable = connectable;
        this.legacy = legacy;
        setScanRecord(scanRecord);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ScanResult2) {
            ScanResult2 other = (ScanResult2) obj;
            // Both devices must be non-null here; any argument that is not a ScanResult2,
            // including null, yields false.
            return device.getAddress().equals(other.device.getAddress());
        }

        return super.equals(obj);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        return name;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    public void setScanRecord(byte[] scanRecord) {
        this.scanRecord = scanRecord;
        AdvertisementParser advertisement = AdvertisementParser.parse(scanRecord);
        // A record that does not parse, or lists no UUIDs, leaves the flag at its previous value.
        if (advertisement != null && advertisement.getServiceUuids() != null) {
            hasServiceUuid = advertisement.getServiceUuids().contains(BleUuids.SERVICE_UUID);
        }
    }
}
