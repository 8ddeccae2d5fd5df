// Stand-in for the router's Bluetooth LE radio, with Robolectric's Bluetooth shadows as the air between it
// and the phone: the router advertises its serial service (scan results handed to the phone's active
// scans), accepts the phone's GATT connection (service with a write and a notify characteristic), takes
// the written chunks, hands each complete frame line to the router stand-in, and sends its reply back as
// notifications of at most 20 bytes, from the radio's own thread as Android does.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothLeScanner.ScanParams;

import standin.Router;

/**
 * Plays a router's Bluetooth LE side against the phone's Bluetooth shadows. A radio thread posts
 * one advertisement to the main looper every 500 ms while advertising is on. Each GATT connection
 * to the router's address is offered the serial service and given a callback wrapper, which splits
 * written bytes into newline-ended frames for the Router. Each reply goes back as notifications,
 * sent from the radio thread.
 */
public class RouterBle implements AutoCloseable {

    private static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int CHUNK = 20;

    private final Router router;
    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(run -> {
        Thread thread = new Thread(run, "router-ble");
        thread.setDaemon(true);
        return thread;
    });
    private volatile boolean advertising = true;

    /** Powers the phone's Bluetooth on and starts the router advertising. */
    public RouterBle(Router router, String address) {
        this.router = router;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName("Router");
        shadow.setGattConnectionInterceptor(this::accept);
        radio.scheduleAtFixedRate(this::advertise, 0, 500, TimeUnit.MILLISECONDS);
    }

    /** Stops advertising, as a router does once it is set up or switched off. */
    public void stopAdvertising() {
        advertising = false;
    }

    @Override
    public void close() {
        radio.shutdownNow();
    }

    /** One advertisement, seen by each running scan whose filters let it through. */
    private void advertise() {
        if (!advertising) return;
        main.post(() -> {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (!adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) return;
            ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
            ScanResult result = new ScanResult(device, scanRecord(), -50, SystemClock.elapsedRealtimeNanos());
            for (ScanParams scan : scanner.getActiveScans()) {
                ScanCallback callback = scan.scanCallback();
                if (callback == null) continue;
                boolean pass = scan.scanFilters() == null || scan.scanFilters().isEmpty();
                for (ScanFilter filter : scan.scanFilters() == null ? Arrays.<ScanFilter>asList() : scan.scanFilters()) {
                    pass |= filter.matches(result);
                }
                // Every match is reported with CALLBACK_TYPE_ALL_MATCHES, and the scan's settings
                // are not consulted. Android, by contrast, applies a scan's settings, such as its
                // callback type and report delay.
                if (pass) callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        });
    }

    /** Flags, then the complete list of 128-bit service UUIDs (the serial service), then the name. */
    private static ScanRecord scanRecord() {
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        byte[] name = "Router".getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        out.write(17);
        out.write(0x07);
        out.write(uuid.array(), 0, 16);
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        try {
            Method parse = ScanRecord.class.getMethod("parseFromBytes", byte[].class);
            return (ScanRecord) parse.invoke(null, (Object) out.toByteArray());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The phone opened a GATT connection: offer the serial service and take the link up. */
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattCallback phone = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                phone.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                phone.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                phone.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                // The chunk has reached the router; each newline ends one frame.
                if (WRITE.equals(characteristic.getUuid())) {
                    for (byte b : characteristic.getValue()) {
                        if (b != '\n') {
                            received.write(b);
                            continue;
                        }
                        String frame = new String(received.toByteArray(), StandardCharsets.UTF_8);
                        received.reset();
                        router.bluetooth(frame, reply -> radio.execute(() -> notifyPhone(g, phone, notify, reply)));
                    }
                }
                phone.onCharacteristicWrite(g, characteristic, status);
            }
        });
        radio.schedule(() -> phone.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED),
                100, TimeUnit.MILLISECONDS);
    }

    private void notifyPhone(BluetoothGatt gatt, BluetoothGattCallback phone, BluetoothGattCharacteristic notify, String reply) {
        // Notifications go out whether or not the phone has written the client configuration
        // descriptor. A Bluetooth LE peripheral sends notifications only after the client has
        // enabled them in that descriptor.
        if (shadowOf(gatt).isClosed()) return;
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i += CHUNK) {
            phone.onCharacteristicChanged(gatt, notify, Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + CHUNK)));
        }
    }
}
