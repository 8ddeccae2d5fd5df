package com.belvevex.network.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.ParcelUuid;

import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.event.ResultMessage;
import com.belvevex.network.util.LogUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * The Bluetooth LE link to a router that is not set up yet. It scans for routers offering the
 * serial service, connects to the strongest one, writes request frames (see BluetoothProtocol)
 * and posts what comes back as ResultMessage events:
 * 20 the link is ready, 22 one reply line, 100 no router found or the scan failed, 101 the
 * connection failed or dropped, 102 the router lacks the serial service, 103 a router was seen.
 * The wizard screens keep what they learn from the router in the static fields.
 */
public class BluetoothManager2 {

    // The serial service of the router: frames are written to WRITE_UUID and come back as
    // notifications of NOTIFY_UUID.
    private static final UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID WRITE_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID NOTIFY_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // One write carries at most this many bytes (the default ATT payload).
    private static final int CHUNK_SIZE = 20;

    /** Last command sent, e.g. "/GetDevInfo"; an ErrorCode 2 reply resends it. */
    public static String lastMessage;
    /** Last command sent by the wireless settings screen. */
    public static String currentCommand;
    /** RestartFlag == 0 in the router's /GetDevInfo reply. */
    public static boolean connected;
    /** Capability bit 154 of /GetCapablityInfo (bridge/relay mode). */
    public static boolean scanning;
    /** The capability bit string of /GetCapablityInfo. */
    public static String connectedName;
    /** The router's serial number ("Sn" of /GetDevInfo). */
    public static String lastError;
    /** The router's mesh id ("MeshId" of /GetDevInfo). */
    public static String currentAddress;
    /** The router's WAN protocol ("WanProto" of /GetMWanInfo), the mesh mode. */
    public static int wanProto;
    /** 3 when the cloud bind failed. */
    public static int scanCount;
    /** The Wi-Fi name the user entered. */
    public static String lastResponse;
    /** The Wi-Fi password the user entered. */
    public static String pendingCommand;
    /** The router's device type ("Type" of /GetDevInfo). */
    public static int connectTimeout;

    private static BluetoothManager2 instance;

    private BluetoothLeScanner scanner;
    private boolean scanActive;
    private boolean deviceSeen;
    private BluetoothDevice bestDevice;
    private int bestRssi;

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private boolean ready;
    private final LinkedList<byte[]> writeQueue = new LinkedList<>();
    private boolean writing;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    private BluetoothManager2() {
    }

    public static synchronized BluetoothManager2 getInstance() {
        if (instance == null) {
            instance = new BluetoothManager2();
        }
        return instance;
    }

    /**
     * Starts a scan for routers. The strongest one seen is kept for buildConnection.
     */
    public synchronized void startScan() {
        stopScan();
        bestDevice = null;
        bestRssi = Integer.MIN_VALUE;
        deviceSeen = false;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) {
            post(100, "");
            return;
        }
        scanner = adapter.getBluetoothLeScanner();
        List<ScanFilter> filters = Collections.singletonList(
                new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE_UUID)).build());
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        try {
            scanner.startScan(filters, settings, scanCallback);
            scanActive = true;
        } catch (RuntimeException e) {
            LogUtils.error("bluetooth scan failed: " + e);
            post(100, "");
        }
    }

    public synchronized void stopScan() {
        if (!scanActive) return;
        scanActive = false;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (scanner != null && adapter != null && adapter.isEnabled()) {
            try {
                scanner.stopScan(scanCallback);
            } catch (RuntimeException e) {
                LogUtils.error("bluetooth stop scan failed: " + e);
            }
        }
    }

    /**
     * Connects to the strongest router of the last scan.
     */
    public synchronized void buildConnection() {
        if (bestDevice == null) {
            post(100, "");
            return;
        }
        connect(bestDevice);
    }

    /**
     * Links to a device that reported an ACL connection, unless a link is already up or opening.
     */
    public synchronized void reconnect(BluetoothDevice device) {
        if (device == null || gatt != null) return;
        connect(device);
    }

    public synchronized void write(byte[] data) {
        if (!ready || gatt == null || writeCharacteristic == null || data == null) {
            LogUtils.error("bluetooth not ready, frame dropped");
            return;
        }
        for (int i = 0; i < data.length; i += CHUNK_SIZE) {
            byte[] chunk = new byte[Math.min(CHUNK_SIZE, data.length - i)];
            System.arraycopy(data, i, chunk, 0, chunk.length);
            writeQueue.add(chunk);
        }
        writeNext();
    }

    public synchronized void disconnect() {
        ready = false;
        writeCharacteristic = null;
        writeQueue.clear();
        writing = false;
        received.reset();
        if (gatt != null) {
            BluetoothGatt old = gatt;
            gatt = null;
            try {
                old.disconnect();
                old.close();
            } catch (RuntimeException e) {
                LogUtils.error("bluetooth disconnect failed: " + e);
            }
        }
    }

    private void connect(BluetoothDevice device) {
        disconnect();
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                gatt = device.connectGatt(MeshApplication.getContext(), false, gattCallback,
                        BluetoothDevice.TRANSPORT_LE);
            } else {
                gatt = device.connectGatt(MeshApplication.getContext(), false, gattCallback);
            }
        } catch (RuntimeException e) {
            LogUtils.error("bluetooth connect failed: " + e);
            gatt = null;
        }
        if (gatt == null) post(101, "");
    }

    private void writeNext() {
        if (writing || writeQueue.isEmpty() || gatt == null || writeCharacteristic == null) return;
        byte[] chunk = writeQueue.poll();
        writing = true;
        writeCharacteristic.setValue(chunk);
        writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        if (!gatt.writeCharacteristic(writeCharacteristic)) {
            LogUtils.error("bluetooth write refused");
            writing = false;
            writeQueue.clear();
        }
    }

    /** Adds notified bytes and posts each complete line. */
    private synchronized void onReceived(byte[] value) {
        if (value == null) return;
        for (byte b : value) {
            if (b == '\n') {
                String line = new String(received.toByteArray(), StandardCharsets.UTF_8).trim();
                received.reset();
                if (!line.isEmpty()) post(22, line);
            } else {
                received.write(b);
            }
        }
    }

    private synchronized void onLinkLost(BluetoothGatt lost) {
        if (lost != gatt) return;
        disconnect();
        post(101, "");
    }

    private synchronized void onServices(BluetoothGatt g) {
        if (g != gatt) return;
        BluetoothGattService service = g.getService(SERVICE_UUID);
        BluetoothGattCharacteristic write = service == null ? null : service.getCharacteristic(WRITE_UUID);
        BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(NOTIFY_UUID);
        if (write == null || notify == null || !g.setCharacteristicNotification(notify, true)) {
            disconnect();
            post(102, "");
            return;
        }
        writeCharacteristic = write;
        BluetoothGattDescriptor config = notify.getDescriptor(CLIENT_CONFIG_UUID);
        if (config != null) {
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (g.writeDescriptor(config)) return;
        }
        onReady(g);
    }

    private synchronized void onReady(BluetoothGatt g) {
        if (g != gatt || ready) return;
        ready = true;
        post(20, "");
    }

    private static void post(int type, String message) {
        EventBus.getDefault().post(new ResultMessage(type, message));
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            found(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) found(result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            LogUtils.error("bluetooth scan failed: " + errorCode);
            synchronized (BluetoothManager2.this) {
                scanActive = false;
            }
            post(100, "");
        }
    };

    private void found(ScanResult result) {
        boolean first;
        synchronized (this) {
            if (!scanActive || result == null || result.getDevice() == null) return;
            if (bestDevice == null || result.getRssi() > bestRssi) {
                bestDevice = result.getDevice();
                bestRssi = result.getRssi();
            }
            first = !deviceSeen;
            deviceSeen = true;
        }
        if (first) post(103, "");
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                if (!g.discoverServices()) onLinkLost(g);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                onLinkLost(g);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onServices(g);
            } else {
                onLinkLost(g);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            onReady(g);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            synchronized (BluetoothManager2.this) {
                if (status != BluetoothGatt.GATT_SUCCESS) LogUtils.error("bluetooth write status " + status);
                writing = false;
                writeNext();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (NOTIFY_UUID.equals(characteristic.getUuid())) onReceived(value);
        }

        // Before Android 13 only this form is called; from 13 on both are, and the one above reads.
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            if (Build.VERSION.SDK_INT < 33 && NOTIFY_UUID.equals(characteristic.getUuid())) {
                onReceived(characteristic.getValue());
            }
        }
    };
}
