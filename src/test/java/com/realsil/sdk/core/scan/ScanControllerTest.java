/*
 * Tests ScanController on Robolectric's Bluetooth adapter. A listener records start, each result
 * as its address plus RSSI, and stop, and it keeps the raw advertisement bytes. The advertise
 * helper plays the platform's part by handing a ScanResult to every scan callback registered on
 * the LE scanner shadow, so a device that advertises after the scan stops reaches no one. The
 * stored bytes are then read back with AdvertisementParser.
 */
package com.realsil.sdk.core.scan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import host.HostRunner;

/** LE scanning: results reach the listeners, and advertisements are read. */
@RunWith(HostRunner.class)
@Config(application = Application.class)
public class ScanControllerTest {

    /** flags; 16-bit service UUIDs 0x1812 (HID); manufacturer data of company 0x005D: 01 02 */
    public static final byte[] RECORD = {2, 0x01, 0x06, 3, 0x03, 0x12, 0x18, 5, (byte) 0xFF, 0x5D, 0x00, 0x01, 0x02};

    /**
     * Builds a result with timestamp 0 for the device the default adapter resolves from the
     * address; the platform's ScanRecord parses the record bytes.
     */
    public static ScanResult result(String address, int rssi, byte[] record) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        return new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0);
    }

    /** A device advertises: each running LE scan gets the result, as from the platform. */
    public static void advertise(ScanResult result) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (android.bluetooth.le.ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    @Test
    public void aScanReportsEachAdvertisingDeviceUntilItIsStopped() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        List<String> events = new ArrayList<>();
        List<byte[]> records = new ArrayList<>();
        ScanController controller = new ScanController(RuntimeEnvironment.getApplication());
        controller.addListener(new LeScanner.ScanListener() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                events.add(device.getAddress() + " " + rssi);
                records.add(scanRecord);
            }

            @Override
            public void onScanStarted() {
                events.add("started");
            }

            @Override
            public void onScanStopped() {
                events.add("stopped");
            }
        });

        // With the adapter off, enableScanning(true) returns false and must not add a started
        // event.
        shadowOf(adapter).setEnabled(false);
        assertFalse(controller.enableScanning(true));
        shadowOf(adapter).setEnabled(true);
        assertTrue(controller.enableScanning(true));
        advertise(result("00:11:22:33:44:AA", -40, RECORD));
        assertTrue(controller.enableScanning(false));
        // Sent after the stop, the BB result must not appear in events, because the callback list
        // is empty by then.
        advertise(result("00:11:22:33:44:BB", -40, RECORD));

        assertEquals(List.of("started", "00:11:22:33:44:AA -40", "stopped"), events);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        // records.get(0) holds the AA result's raw bytes; the manufacturer block's length 5 covers
        // type 0xFF, the company id 5D 00 in little-endian order and the data 01 02.
        AdvertisementParser ad = AdvertisementParser.parse(records.get(0));
        assertTrue(ad.getServiceUuids().contains(BleUuids.HOGP_SERVICE_UUID));
        assertArrayEquals(new byte[]{1, 2}, ad.getManufacturerSpecificData(0x5D));
    }
}
