// Stand-in for a Bluetooth LE device that takes firmware updates over GATT (the peer of the OTA SDK's
// DfuThread), run on Robolectric's Bluetooth shadows. Attached to the BluetoothDevice of its address,
// it answers every GATT connection made to it: it connects, offers its services on discovery (the
// DFU service with a data characteristic and a control point that notifies, and the OTA service with
// the device-info characteristic), and answers the control point as DfuThread's protocol implies.
// START_DFU (01) takes the 12-byte image head; data writes collect the image; VALIDATE (03) accepts
// the image only when the collected bytes have the size and CRC-16 its head names (a flash-format
// head, this peer being an icType-3 device); TARGET_IMAGE_INFO (06) tells that nothing was received
// before (offset 0); ACTIVE_IMAGE_RESET (04) and RESET_SYSTEM (05) drop the link. Replies go out at
// once as notifications "10 op status ...". Opcodes it does not know (the function-version query 09,
// for one) get no reply.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.realsil.sdk.core.checksum.CrcUtils;
import com.realsil.sdk.dfu.profile.OtaServiceConstants;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class OtaPeer {
    // DfuParams' default DFU service, data and control point UUIDs
    public static final UUID DFU_SERVICE = UUID.fromString("00006287-3c17-d293-8e48-14fe2e4da212");
    public static final UUID DATA = UUID.fromString("00006387-3c17-d293-8e48-14fe2e4da212");
    public static final UUID CONTROL_POINT = UUID.fromString("00006487-3c17-d293-8e48-14fe2e4da212");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final String address;
    private final byte[] deviceInfo;
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private final List<Integer> opcodes = new ArrayList<>();
    private byte[] head;
    private volatile boolean activated;

    /**
     * @param address    the device's address (upper case)
     * @param deviceInfo the value of its device-info characteristic, e.g. 03 00 00 00 00 01
     */
    public OtaPeer(String address, byte[] deviceInfo) {
        this.address = address;
        this.deviceInfo = deviceInfo;
    }

    /** Makes the device reachable: every connectGatt to its address now reaches this peer. */
    public OtaPeer attach() {
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address))
                .setGattConnectionInterceptor(this::onNewGattConnection);
        return this;
    }

    /** The image bytes received since the last START_DFU. */
    public synchronized byte[] receivedImage() {
        return image.toByteArray();
    }

    /** The control-point opcodes received, in order. */
    public synchronized List<Integer> opcodes() {
        return new ArrayList<>(opcodes);
    }

    public boolean isActivated() {
        return activated;
    }

    private void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService dfu = new BluetoothGattService(DFU_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        dfu.addCharacteristic(new BluetoothGattCharacteristic(DATA,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic control = new BluetoothGattCharacteristic(CONTROL_POINT,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        control.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        dfu.addCharacteristic(control);
        BluetoothGattService ota = new BluetoothGattService(OtaServiceConstants.OTA_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic info = new BluetoothGattCharacteristic(OtaServiceConstants.DEVICE_INFO_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        info.setValue(deviceInfo);
        ota.addCharacteristic(info);
        shadow.addDiscoverableService(dfu);
        shadow.addDiscoverableService(ota);

        // stand between the link and the app's callback, so the peer sees what the app writes
        Link link = new Link(shadow.getGattCallback());
        shadow.setGattCallback(link);
        // the link comes up a moment after connectGatt, as over the air
        later(gatt::connect);
    }

    private static void later(Runnable action) {
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            action.run();
        }, "ota-peer");
        t.setDaemon(true);
        t.start();
    }

    private static int le16(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8;
    }

    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            if (DATA.equals(characteristic.getUuid())) {
                synchronized (OtaPeer.this) {
                    image.write(value, 0, value.length);
                }
            }
            app.onCharacteristicWrite(gatt, characteristic, status);
            if (CONTROL_POINT.equals(characteristic.getUuid()) && value.length > 0) {
                onControlPoint(gatt, characteristic, value);
            }
        }

        private void onControlPoint(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            int op = value[0] & 0xff;
            synchronized (OtaPeer.this) {
                opcodes.add(op);
            }
            switch (op) {
                case 0x01:
                    synchronized (OtaPeer.this) {
                        head = new byte[12];
                        System.arraycopy(value, 1, head, 0, 12);
                        image.reset();
                    }
                    reply(gatt, characteristic, 0x10, 0x01, 0x01);
                    break;
                case 0x03:
                    reply(gatt, characteristic, 0x10, 0x03, imageIsWhole() ? 0x01 : 0x05);
                    break;
                case 0x04:
                    activated = true;
                    later(() -> app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                            BluetoothProfile.STATE_DISCONNECTED));
                    break;
                case 0x05:
                    later(() -> app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                            BluetoothProfile.STATE_DISCONNECTED));
                    break;
                case 0x06:
                    // version 0, nothing of the image received yet
                    reply(gatt, characteristic, 0x10, 0x06, 0x01, 0, 0, 0, 0, 0, 0);
                    break;
                default:
                    break;
            }
        }

        /** Flash head: size in 4-byte words at bytes 8-9, CRC-16 of the payload at bytes 6-7. */
        private synchronized boolean imageIsWhole() {
            if (head == null) {
                return false;
            }
            byte[] data = image.toByteArray();
            return data.length == le16(head, 8) * 4 && CrcUtils.crc16(data, 0, data.length) == le16(head, 6);
        }

        private void reply(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int... bytes) {
            byte[] value = new byte[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                value[i] = (byte) bytes[i];
            }
            characteristic.setValue(value);
            app.onCharacteristicChanged(gatt, characteristic);
        }
    }
}
