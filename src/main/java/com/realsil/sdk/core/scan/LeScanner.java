/*
 * Manages Bluetooth LE scanning on top of the system BluetoothAdapter and passes scan events to
 * registered listeners. setScanning checks the adapter, then calls startScan or stopScan.
 * Subclasses override those two methods to drive the real scan, calling the base versions first so
 * listeners receive onScanStarted or onScanStopped. Scan results arrive through notifyScanResult,
 * and every notify method loops over a copy of the listener list taken under the object lock.
 */
package com.realsil.sdk.core.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.realsil.sdk.core.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class LeScanner {
    /**
     * Stays null when the context has no Bluetooth service, so every use must check it.
     */
    protected BluetoothAdapter bluetoothAdapter;

    private List<ScanListener> listeners;
    private boolean scanning;

    public interface ScanListener {

        void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);

        void onScanStarted();

        void onScanStopped();
    }

    public LeScanner(Context context) {
        BluetoothManager mgr = (BluetoothManager) context.
                getSystemService(Context.BLUETOOTH_SERVICE);

        bluetoothAdapter = (mgr != null) ? mgr.getAdapter() : null;
        listeners = new ArrayList<>();
    }

    /**
     * Ignores a listener that is already registered, so each one is called once per event.
     */
    public synchronized void addListener(ScanListener l) {
        if (listeners == null) {
            listeners = new ArrayList<>();
            listeners.add(l);
        } else {
            if (!listeners.contains(l)) {
                listeners.add(l);
            }
        }
    }

    public synchronized void removeListener(ScanListener l) {
        if (listeners != null && listeners.contains(l)) {
            listeners.remove(l);
        }
    }

    /**
     * Enabling fails with false, and notifies no one, when there is no adapter or Bluetooth is
     * off; disabling skips that check and always goes to stopScan.
     */
    public boolean setScanning(UUID[] uuids, boolean enable) {
        if (enable) {
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                return false;
            }

            return startScan(uuids);
        }

        return stopScan();
    }

    /**
     * Starts a scan and notifies the listeners.
     */
    public boolean startScan(UUID[] uuids) {
        Logger.v("LeScanner--startScan");
        notifyScanStarted();
        scanning = true;
        return true;
    }

    /**
     * Stops the scan and notifies the listeners.
     */
    public boolean stopScan() {
        notifyScanStopped();
        scanning = false;
        return true;
    }

    /**
     * Copying under the lock lets listeners add or remove themselves during a callback without a
     * ConcurrentModificationException on the live list.
     */
    private synchronized List<ScanListener> snapshotListeners() {
        return listeners == null ? new ArrayList<ScanListener>() : new ArrayList<>(listeners);
    }

    public void notifyScanStarted() {
        if (listeners != null) {
            for (ScanListener l : snapshotListeners()) {
                if (l != null) {
                    l.onScanStarted();
                }
            }
        }
    }

    public void notifyScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (listeners != null) {
            for (ScanListener l : snapshotListeners()) {
                if (l != null) {
                    l.onLeScan(device, rssi, scanRecord);
                }
            }
        }
    }

    public void notifyScanStopped() {
        if (listeners != null) {
            for (ScanListener l : snapshotListeners()) {
                if (l != null) {
                    l.onScanStopped();
                }
            }
        }
    }
}
