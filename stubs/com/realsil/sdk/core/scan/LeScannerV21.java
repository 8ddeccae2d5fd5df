// Stand-in for the OTA SDK's API 21 scanner (com.realsil.sdk.core.scan.LeScannerV21), written from its
// caller ScanController and its base LeScanner: it scans through Android's BluetoothLeScanner,
// filtered by the given service UUIDs, and reports each result through notifyScanResult.
package com.realsil.sdk.core.scan;

import android.annotation.TargetApi;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;

import com.realsil.sdk.core.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LeScannerV21 extends LeScanner {

    // kept so stopScan hands the platform the callback that started the scan
    private final android.bluetooth.le.ScanCallback platformCallback = new android.bluetooth.le.ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            notifyScanResult(result.getDevice(), result.getRssi(),
                    result.getScanRecord() != null ? result.getScanRecord().getBytes() : null);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onScanResult(0, result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Logger.w("LeScannerV21 scan failed: " + errorCode);
            LeScannerV21.super.stopScan();
        }
    };

    public LeScannerV21(Context context) {
        super(context);
        Logger.v("LeScannerV21 init");
    }

    @Override
    public boolean startScan(UUID[] uuids) {
        super.startScan(uuids);
        BluetoothLeScanner leScanner = bluetoothAdapter != null ? bluetoothAdapter.getBluetoothLeScanner() : null;
        if (leScanner == null) {
            return bluetoothAdapter == null;
        }
        // no filter list (null) when no UUIDs are given, so every result is reported
        List<ScanFilter> filters = null;
        if (uuids != null) {
            filters = new ArrayList<>();
            for (UUID uuid : uuids) {
                filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
            }
        }
        android.bluetooth.le.ScanSettings settings = new android.bluetooth.le.ScanSettings.Builder()
                .setScanMode(android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        leScanner.startScan(filters, settings, platformCallback);
        return true;
    }

    @Override
    public boolean stopScan() {
        super.stopScan();
        BluetoothLeScanner leScanner = bluetoothAdapter != null ? bluetoothAdapter.getBluetoothLeScanner() : null;
        if (leScanner != null) {
            leScanner.stopScan(platformCallback);
        }
        return true;
    }
}
