// Stand-in for the OTA SDK's GATT connection manager (com.realsil.sdk.core.bluetooth.ConnectionManager),
// written from its callers: a singleton that keeps one BluetoothGatt per address, opened through
// Android's BluetoothDevice.connectGatt, and hands every GATT event of that address on to the
// callbacks registered for it.
package com.realsil.sdk.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectionManager {
    private static ConnectionManager instance;

    private final Map<String, BluetoothGatt> gatts = new HashMap<>();
    private final Map<String, List<BluetoothGattCallback>> callbacks = new HashMap<>();

    public static synchronized ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    public synchronized void addCallback(String address, BluetoothGattCallback callback) {
        List<BluetoothGattCallback> list = callbacks.get(address);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            callbacks.put(address, list);
        }
        if (callback != null && !list.contains(callback)) {
            list.add(callback);
        }
    }

    /**
     * Opens the link to the address, or reconnects the BluetoothGatt already held for it. Returns
     * null when there is no adapter or the address is invalid.
     */
    public synchronized BluetoothGatt connect(String address) {
        BluetoothGatt gatt = gatts.get(address);
        if (gatt != null) {
            gatt.connect();
            return gatt;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return null;
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // The callers give no Context; connectGatt does not need one to open the link.
        gatt = device.connectGatt(null, false, new Dispatcher(address));
        if (gatt != null) {
            gatts.put(address, gatt);
        }
        return gatt;
    }

    /** Closes and forgets the BluetoothGatt of the address; its callbacks stay registered. */
    public synchronized void close(String address) {
        BluetoothGatt gatt = gatts.remove(address);
        if (gatt != null) {
            gatt.close();
        }
    }

    private synchronized List<BluetoothGattCallback> callbacksOf(String address) {
        List<BluetoothGattCallback> list = callbacks.get(address);
        return list != null ? list : new CopyOnWriteArrayList<BluetoothGattCallback>();
    }

    /** Forwards the events of one address to its registered callbacks. */
    private class Dispatcher extends BluetoothGattCallback {
        private final String address;

        Dispatcher(String address) {
            this.address = address;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            for (BluetoothGattCallback c : callbacksOf(address)) c.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            for (BluetoothGattCallback c : callbacksOf(address)) c.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            for (BluetoothGattCallback c : callbacksOf(address)) c.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            for (BluetoothGattCallback c : callbacksOf(address)) c.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            for (BluetoothGattCallback c : callbacksOf(address)) c.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            for (BluetoothGattCallback c : callbacksOf(address)) c.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            for (BluetoothGattCallback c : callbacksOf(address)) c.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            for (BluetoothGattCallback c : callbacksOf(address)) c.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            for (BluetoothGattCallback c : callbacksOf(address)) c.onReadRemoteRssi(gatt, rssi, status);
        }
    }
}
