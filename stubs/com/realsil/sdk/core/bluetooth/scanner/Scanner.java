// Stand-in for the OTA SDK's device scanner (com.realsil.sdk.core.bluetooth.scanner.Scanner), written
// from its callers (the scanner screens and ScanManager). It scans for LE devices through the tree's
// ScanController (BluetoothLeScanner on API 21+), keeps the results, and reports to a
// core.scan.ScanCallback: onScanStarted when a scan starts, onScanResult per device that passes the
// settings' name/address filter, and onScanError(state) on every change of the scan state
// (1 = scanning, 0 = idle). A scan from the screens stops by itself after the settings' scan period.
// getDevices() lists the bonded devices first (connectable, RSSI -1000 = unknown), then the scanned
// ones (not connectable), which is how the device list splits its two sections. The scan mode values
// (0 dual, 17 gatt, 18 gatt strict, 32 spp, 33 spp strict) are kept as given; only the LE scan is done.
package com.realsil.sdk.core.bluetooth.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.realsil.sdk.core.logger.Logger;
import com.realsil.sdk.core.scan.LeScanner;
import com.realsil.sdk.core.scan.ScanCallback;
import com.realsil.sdk.core.scan.ScanController;
import com.realsil.sdk.core.scan.ScanResult2;
import com.realsil.sdk.core.scan.ScanSettings;

import java.util.ArrayList;
import java.util.List;

public class Scanner {
    private final Context context;
    private final ScanSettings settings;
    private final ScanCallback callback;
    private final BluetoothAdapter adapter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<ScanResult2> scannedDevices = new ArrayList<>();

    private ScanController scanController;
    private volatile boolean scanning;
    private int scanMode;
    // ScanManager's scans run until they are stopped; the screens' scans end after the scan period
    boolean periodic = true;

    private final Runnable periodEnd = new Runnable() {
        @Override
        public void run() {
            setScanning(false);
        }
    };

    private final LeScanner.ScanListener listener = new LeScanner.ScanListener() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (!scanning || device == null || !matches(device)) {
                return;
            }
            ScanResult2 result = new ScanResult2(device, device.getName(), rssi, false, true, scanRecord);
            synchronized (scannedDevices) {
                int index = scannedDevices.indexOf(result);
                if (index >= 0) {
                    scannedDevices.set(index, result);
                } else {
                    scannedDevices.add(result);
                }
            }
            if (callback != null) {
                callback.onScanResult(result);
            }
        }

        @Override
        public void onScanStarted() {
        }

        @Override
        public void onScanStopped() {
        }
    };

    public Scanner(Context context, ScanSettings settings, ScanCallback callback) {
        this.context = context;
        this.settings = settings != null ? settings : new ScanSettings();
        this.callback = callback;
        this.scanMode = this.settings.getScanMode();
        BluetoothManager manager = context != null
                ? (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE) : null;
        adapter = manager != null ? manager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
    }

    public boolean isBluetoothSupported() {
        return adapter != null;
    }

    public boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public String getBluetoothAddress() {
        return adapter != null ? adapter.getAddress() : null;
    }

    public void init() {
        if (scanController == null && context != null) {
            scanController = new ScanController(context);
            scanController.addListener(listener);
        }
    }

    public void onDestroy() {
        setScanning(false);
        if (scanController != null) {
            scanController.removeListener(listener);
            scanController = null;
        }
    }

    /** Starts or stops the LE scan; false when it cannot start (no adapter, Bluetooth off, no init). */
    public boolean setScanning(boolean enable) {
        handler.removeCallbacks(periodEnd);
        if (enable) {
            if (scanController == null || !isBluetoothEnabled()) {
                Logger.w("Scanner cannot start: " + (scanController == null ? "not initialized" : "bluetooth off"));
                changeState(false);
                return false;
            }
            synchronized (scannedDevices) {
                scannedDevices.clear();
            }
            scanning = true;
            if (callback != null) {
                callback.onScanStarted();
            }
            boolean started = scanController.setScanning(settings.getServiceUuids(), true);
            if (!started) {
                scanning = false;
            }
            changeState(started);
            if (started && periodic && settings.getScanPeriod() > 0) {
                handler.postDelayed(periodEnd, settings.getScanPeriod());
            }
            return started;
        }
        boolean wasScanning = scanning;
        scanning = false;
        if (scanController != null && wasScanning) {
            scanController.setScanning(null, false);
        }
        if (wasScanning) {
            changeState(false);
        }
        return true;
    }

    private void changeState(boolean on) {
        if (callback != null) {
            callback.onScanError(on ? 1 : 0);
        }
    }

    public boolean isScanning() {
        return scanning;
    }

    public List<ScanResult2> getDevices() {
        List<ScanResult2> devices = new ArrayList<>();
        if (adapter != null && adapter.getBondedDevices() != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                if (matches(device)) {
                    devices.add(new ScanResult2(device, device.getName(), -1000, true, true));
                }
            }
        }
        synchronized (scannedDevices) {
            devices.addAll(scannedDevices);
        }
        return devices;
    }

    public void setScanMode(int scanMode) {
        this.scanMode = scanMode;
        settings.setScanMode(scanMode);
    }

    private boolean matches(BluetoothDevice device) {
        if (!settings.isFiltered()) {
            return true;
        }
        if (!TextUtils.isEmpty(settings.getDeviceAddress())
                && !settings.getDeviceAddress().equalsIgnoreCase(device.getAddress())) {
            return false;
        }
        return TextUtils.isEmpty(settings.getDeviceName())
                || settings.getDeviceName().equals(device.getName());
    }
}
