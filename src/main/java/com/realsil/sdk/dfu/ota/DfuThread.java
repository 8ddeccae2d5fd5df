/*
 * Runs a firmware update of a Bluetooth LE device on its own thread. run checks the parameters and
 * connects by address. It reads battery, PnP, device and version info, can write an enter-OTA-mode
 * value and scan for the device again, then sends each image through a control-point and data
 * characteristic pair and validates it. Each GATT operation is started here and made blocking by
 * waiting on a monitor (connectLock, readLock, writeLock, scanLock, busyLock or lock) that the
 * matching callback flags and notifies. state holds the last error code (0 for none), step follows
 * the connection, status follows the process and getConfig() counts bytes sent. Failures travel as
 * DfuException codes; run gives one more pass after a connection-flagged error in work mode 0 and
 * otherwise reports through notifyError.
 */
package com.realsil.sdk.dfu.ota;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.text.TextUtils;

import com.realsil.sdk.core.bluetooth.AddressParser;
import com.realsil.sdk.core.bluetooth.ConnectionManager;
import com.realsil.sdk.core.bluetooth.GattUuids;
import com.realsil.sdk.core.scan.AdvertisementParser;
import com.realsil.sdk.core.scan.ScanCallback;
import com.realsil.sdk.core.bluetooth.scanner.ScanManager;
import com.realsil.sdk.core.scan.ScanResult2;
import com.realsil.sdk.core.scan.ScanSettings;
import com.realsil.sdk.core.checksum.CrcUtils;
import com.realsil.sdk.core.logger.Logger;
import com.realsil.sdk.core.speed.Throttle;
import com.realsil.sdk.core.utility.FileUtils;
import com.realsil.sdk.core.utility.HexUtils;
import com.realsil.sdk.dfu.DfuException;
import com.realsil.sdk.dfu.DfuStrings;
import com.realsil.sdk.dfu.binfile.ImageFactory;
import com.realsil.sdk.dfu.binfile.ImageStream;
import com.realsil.sdk.dfu.info.DeviceInfo;
import com.realsil.sdk.dfu.info.DfuParams;
import com.realsil.sdk.dfu.info.ImageProgress;
import com.realsil.sdk.dfu.profile.OtaServiceConstants;
import com.realsil.sdk.dfu.profile.StandardServiceConstants;
import com.realsil.sdk.dfu.utils.AesJni;
import com.realsil.sdk.dfu.utils.BufferUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Extends OtaThread, whose fields used here (state, status, step, lock, notified, cancelled,
 * callback, images, config and others) are written both by this thread and by the Bluetooth
 * callbacks below.
 */
public class DfuThread extends OtaThread {
    /**
     * Number of failed buffer checks allowed per buffer before the upload throws 275; at 1, the
     * first failed check throws right after the failure flag has been sent to the device.
     */
    private final static int MAX_BUFFER_CHECK_RETRANS_TIME = 1;
    private DfuParams dfuParams;
    private ConnectionManager connectionManager;
    private DeviceInfo deviceInfo;
    /**
     * Byte offset at which the device wants the transfer to go on, taken from the replies parsed
     * by reportTargetImageInfo and checkBufferCrc2; it counts the 12 header bytes, so seekImage
     * subtracts 12 before skipping file data, and the Bee paths treat -1 as no realignment.
     */
    private int imageUpdateOffset = 0;
    /**
     * Firmware version parsed from the target image info reply; it is only written and logged.
     */
    @Deprecated
    private int originalFwVersion;
    /**
     * Address stored by the last scan match; connections after a scan use it, and run sets it back
     * to deviceAddress before each fresh start.
     */
    private String foundDeviceAddress;
    private String imageFilePath;

    // BLE
    private BluetoothGatt gatt;
    /**
     * Defaults only; applyDfuParams replaces all three UUIDs from the parameters.
     */
    private UUID dfuServiceUuid = OtaUuids.otaServiceUuid;
    private BluetoothGattService dfuService;
    private UUID dataUuid = OtaUuids.otaControlUuid;
    private BluetoothGattCharacteristic dataCharacteristic;
    private UUID controlPointUuid = OtaUuids.otaDataUuid;
    private BluetoothGattCharacteristic controlPointCharacteristic;

    /**
     * Filled by discoverOtaCharacteristics; any of these may stay null, and each method that reads
     * or writes one checks it for null first.
     */
    private BluetoothGattService otaService;
    private BluetoothGattCharacteristic enterOtaModeCharacteristic;
    private BluetoothGattCharacteristic macAddrCharacteristic;
    private BluetoothGattCharacteristic deviceInfoCharacteristic;
    private BluetoothGattCharacteristic appVersionCharacteristic;
    private BluetoothGattCharacteristic patchVersionCharacteristic;
    private BluetoothGattCharacteristic patchExtensionVersionCharacteristic;
    /**
     * Image version characteristics with consecutive short UUIDs from 0xFFE0, in discovery order;
     * readVersions joins their values in this same order.
     */
    private List<BluetoothGattCharacteristic> imageVersionCharacteristics;
    private BluetoothGattCharacteristic batteryCharacteristic;
    private BluetoothGattCharacteristic pnpIdCharacteristic;

    /**
     * Flags written by callback threads and polled by this thread, hence volatile; each is reset
     * before its operation and tested again after the wait, which tells a real callback from a
     * timeout.
     */
    private volatile boolean descriptorWritten;
    private volatile boolean characteristicWritten = false;
    private volatile boolean writeCallbackReceived = false;
    /**
     * Cleared by onCharacteristicWrite on congestion, so writeCharacteristicWithRetry returns
     * after its pause instead of resending a packet already counted as sent.
     */
    private volatile boolean resendPending = false;
    private final Object writeLock = new Object();

    private volatile boolean readCallbackReceived = false;
    private final Object readLock = new Object();
    /**
     * Value of the last successful read, handed from onCharacteristicRead to readCharacteristic.
     */
    private volatile byte[] readValue = null;

    private volatile boolean notificationReceived = false;
    /**
     * Last control-point reply stored by handleNotification; writeCharacteristicWithRetry clears
     * it before every write, so a non-null value means a reply came after the latest command.
     */
    private volatile byte[] notificationValue = null;

    /**
     * True while a scan is wanted; the scan callbacks drop results once it is false, and a match
     * turns it off before waking the waiter.
     */
    private volatile boolean scanning;
    private volatile boolean deviceFound;
    /**
     * The lock for scanning operations
     */
    private final Object scanLock = new Object();

    private volatile boolean connectCallbackReceived = false;
    /**
     * connectLock serves both connection setup in connectGatt and waitUntilDisconnected, so every
     * connection state change wakes whichever of them is waiting.
     */
    private final Object connectLock = new Object();

    protected ScanManager scanner;

    private volatile boolean mtuChanged = false;
    /**
     * Paces packet writes; built in applyDfuParams from the packet size and the configured speed,
     * started before each packet and blocked on after it.
     */
    private Throttle throttle;

    // Remote device Info
    private String deviceAddress;
    private String deviceName;

    /**
     * Set by a 0x08 notification carrying busyMode 1; waitIfRemoteBusy blocks on busyLock until a
     * later 0x08 notification arrives or 60 s pass.
     */
    private boolean remoteBusy = false;
    private final Object busyLock = new Object();

    /**
     * Picks the upload method in uploadImage: 1 and 3 send data in checked buffers, 4 and every
     * other value stream plain packets; set by reportOtaFunctionVersion or reportBufferSupport.
     */
    private int remoteOtaFunctionInfo = 0;
    /**
     * Bytes per checked buffer; readDeviceInfo and reportBufferSupport set it to
     * maxBufferSizeLimit when the device allows at least that much, otherwise to half the device's
     * size, and reportCurrentBufferSize may replace it.
     */
    private int currentMaxBufferSize = 256;
    /**
     * Chunk size inside one checked buffer on the Bee update path, replaced from the device reply
     * in reportBufferSupport.
     */
    private int bufferCheckMtuSize = 16;
    /**
     * Bytes per data packet on the plain upload paths, from the parameters.
     */
    private int maxPacketSize = 20;
    private int maxBufferSizeLimit = 256;
    /**
     * Work mode from the parameters: 0 goes through the enter-OTA-mode step, the connection
     * parameter update and a possible second pass in run; 2 uses the resume packet layout; any
     * non-zero mode skips entering OTA mode at the start.
     */
    private int workMode;
    /**
     * When true, run activates the image itself at the end; when false it stops at status 266 and
     * activation is left to activateImage.
     */
    private boolean checkEnabled;

    // BLE Scan callbacks
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        // Matches scan results like scanCallback: while the process status is 263, which
        // scanForSpecialDevice sets, a device matches by the payload of its manufacturer data;
        // while it is 259, which scanForTargetDevice sets, it matches by its own address. Any
        // other status ignores the result.
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            if (!scanning) {
                Logger.warn(true, "is already stop the le scan, do nothing");
                return;
            }
            boolean matchDevice = false;
            if (status == 263) {
                // match the device by the address carried in its manufacturer specific data
                AdvertisementParser specScanRecord = AdvertisementParser.parseFromBytes(scanRecord);
                Logger.v(specScanRecord.toString());

                // Manufacturer data is looked up under the device's vendor id when DeviceInfo
                // holds a positive one, otherwise under 93.
                int vendorId = 93;
                if (getDeviceInfo().getVendorId() > 0) {
                    vendorId = getDeviceInfo().getVendorId();
                }
                Logger.v("vendorId=" + vendorId);

                byte[] manufacturerSpecificData = specScanRecord.getManufacturerSpecificData(vendorId);
                if (manufacturerSpecificData == null) {
                    return;
                }
                Logger.v("manufacturerSpecificData=" + HexUtils.formatHex(manufacturerSpecificData));

                // For icType 4 and 5 the payload must equal the six MAC bytes read by
                // readRemoteMacAddress byte for byte; other types turn the payload into an address
                // string and compare it with deviceAddress.
                if ((getDeviceInfo().icType == 5) || (getDeviceInfo().icType == 4)) {
                    Logger.info(true, "deviceMac= " + HexUtils.bytes2Hex(getDeviceInfo().getDeviceMac()));
                    if (Arrays.equals(getDeviceInfo().getDeviceMac(), manufacturerSpecificData)) {
                        matchDevice = true;
                    } else {
                        matchDevice = false;
                    }
                } else {
                    String manufacturerAddr = AddressParser.toAddress(manufacturerSpecificData);
                    Logger.v("manufacturerAddr= " + manufacturerAddr + ", mDeviceAddress= " + deviceAddress);
                    if (manufacturerAddr != null && manufacturerAddr.equals(deviceAddress)) {
                        matchDevice = true;
                    } else {
                        matchDevice = false;
                    }
                }
            } else if (status == 259) {
                if (deviceAddress == null || !deviceAddress.equals(device.getAddress()))
                    matchDevice = false;
                else matchDevice = true;
            } else {
                Logger.w("ignore process state: " + status);
                return;
            }

            if (matchDevice) {
                // Get name
                deviceName = device.getName();
                // Get address
                foundDeviceAddress = device.getAddress();
                Logger.e(true, "find target device: name=" + deviceName + " addr=" + foundDeviceAddress);

                // Scanning is switched off before the waiter wakes, so later results are ignored
                // and cannot overwrite foundDeviceAddress.
                if (scanning)
                    setScanning(false);

                // deviceFound is set under scanLock; the scan methods test it under the same lock
                // before waiting, so a match that comes first is not missed.
                synchronized (scanLock) {
                    deviceFound = true;
                    scanLock.notifyAll();
                }
            }
        }
    };

    /**
     * Callback given to the ScanManager in initialize and setScanning; its matches end the waits
     * in scanForTargetDevice and scanForSpecialDevice.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(ScanResult2 result) {
            super.onScanResult(result);

            if (!scanning) {
                Logger.warn(true, "is already stop the le scan, do nothing");
                return;
            }

            if (result == null) {
                return;
            }

            BluetoothDevice device = result.getDevice();
            // A record that cannot be parsed is ignored in the 263 branch only; the 259 branch
            // needs just the device address.
            AdvertisementParser specScanRecord = AdvertisementParser.parseFromBytes(result.getScanRecord());
            boolean matchDevice = false;
            if (status == 263) {
                if (specScanRecord == null) {
                    Logger.i("ignore , specScanRecord is null");
                    return;
                }

                Logger.v(specScanRecord.toString());

                int vendorId = 93;
                if (getDeviceInfo().getVendorId() > 0) {
                    vendorId = getDeviceInfo().getVendorId();
                }
                Logger.v("vendorId=" + vendorId);

                byte[] manufacturerSpecificData = specScanRecord.getManufacturerSpecificData(vendorId);
                if (manufacturerSpecificData == null)
                    return;
                Logger.v("manufacturerSpecificData=" + HexUtils.formatHex(manufacturerSpecificData));

                if ((getDeviceInfo().icType == 5)
                        || (getDeviceInfo().icType == 4)) {
                    Logger.info(true, "deviceMac= " + HexUtils.bytes2Hex(getDeviceInfo().getDeviceMac()));
                    if (Arrays.equals(getDeviceInfo().getDeviceMac(), manufacturerSpecificData)) {
                        matchDevice = true;
                    } else {
                        matchDevice = false;
                    }
                } else {
                    String manufacturerAddr = AddressParser.toAddress(manufacturerSpecificData);
                    Logger.v("manufacturerAddr= " + manufacturerAddr + ", mDeviceAddress= " + deviceAddress);
                    if (manufacturerAddr != null && manufacturerAddr.equals(deviceAddress)) {
                        matchDevice = true;
                    } else {
                        matchDevice = false;
                    }
                }
            } else if (status == 259) {
                if (deviceAddress == null || !deviceAddress.equals(device.getAddress()))
                    matchDevice = false;
                else matchDevice = true;
            } else {
                Logger.w("ignore process state: " + status);
                return;
            }

            if (matchDevice) {
                // Get name
                deviceName = result.getName();
                // Get address
                foundDeviceAddress = device.getAddress();
                Logger.e(true, "find target device: name=" + deviceName + " addr=" + foundDeviceAddress);

                if (scanning)
                    setScanning(false);

                synchronized (scanLock) {
                    deviceFound = true;
                    scanLock.notifyAll();
                }
            }
        }

        @Override
        public void onScanError(int errorCode) {
            super.onScanError(errorCode);
        }
    };

    /**
     * Each handler stores its outcome in shared fields and notifies the monitor that this thread
     * waits on; errors are stored in state as 0x800 | status for connections and 0x400 | status
     * for reads and writes.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            // The parameter named status hides the process status field, which is why the process
            // status is read below as DfuThread.this.status.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    updateStep(2);
                    // start discovering services for dfu service
                    Logger.d(true, "Attempting to start service discovery...");
                    // When discovery starts, the method returns without waking connectGatt, which
                    // keeps waiting until onServicesDiscovered reports; if discovery cannot start,
                    // state becomes 258 and the waiter is woken.
                    boolean result = gatt.discoverServices();
                    Logger.d(true, "discoverServices " + (result ? "succeed" : "failed"));

                    if (!result) {
                        state = 258;
                    } else {
                        return;
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // A drop during upload (process status 265, set by uploadImage) is stored as
                    // an error; with GATT status 0 state becomes 0x800, i.e. 2048, which carries
                    // the connection flag that run retries.
                    if (DfuThread.this.status == 265) {
                        state = 0x800 | status;
                        Logger.e(true, "disconnect in OTA process, mErrorState: " + state);
                    }

                    updateStep(0);
                }
            } else {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    updateStep(0);
                }
                // Any failed status becomes 0x800 | status; for example 133 gives 0x885 (2181),
                // and connectRetry removes the flag again to recognise 133.
                state = 0x800 | status;
            }
            // Reached for discovery that could not start, for disconnects and for errors;
            // connectGatt and waitUntilDisconnected both wait on this monitor.
            synchronized (connectLock) {
                connectCallbackReceived = true;
                connectLock.notifyAll();
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Both services are looked up here and again inside the discover methods; their
                // return codes are ignored, and validateDfuService checks the DFU fields later.
                otaService = gatt.getService(OtaServiceConstants.OTA_SERVICE_UUID);
                dfuService = gatt.getService(dfuServiceUuid);
                discoverOtaCharacteristics(gatt);
                discoverDfuCharacteristics(gatt);
                discoverBatteryService(gatt);
                discoverDeviceInfoService(gatt);

                // Step 3 is what connectGatt needs to report success and what readCharacteristic,
                // readNotificationResponse and writeCharacteristicWithRetry need before they wait.
                updateStep(3);
            } else {
                state = 0x800 | status;
            }
            // Notify waiting thread
            synchronized (connectLock) {
                connectCallbackReceived = true;
                connectLock.notifyAll();
            }
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                readValue = characteristic.getValue();
            } else {
                // Read failures become 0x400 | status; without the 0x800 flag run reports them
                // instead of making another pass.
                state = 0x400 | status;
                Logger.e("Characteristic read error: " + state);
            }
            // Notify waiting thread
            synchronized (readLock) {
                readCallbackReceived = true;
                readLock.notifyAll();
            }
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Only data characteristic writes move the byte count, and only when this callback
                // arrives, so progress follows confirmed writes; updateUploadState then sets
                // aborted once the image is complete, which ends the upload loops.
                characteristicWritten = true;
                if (dataUuid.equals(characteristic.getUuid())) {
                    //increase the number of written bytes
                    getConfig().advance(characteristic.getValue().length);
                    updateUploadState();
                }
            } else if (status == BluetoothGatt.GATT_FAILURE
                    || status == BluetoothGatt.GATT_CONNECTION_CONGESTED) {

                // A failed data write leaves characteristicWritten false, so
                // writeCharacteristicWithRetry sends it again; control-point writes with these
                // statuses are simply left unconfirmed and retried the same way.
                if (dataUuid.equals(characteristic.getUuid())) {
                    characteristicWritten = false;
                    Logger.d(true, "write image packet error, status=" + status + ", please retry.");

                    // on congestion the packet is counted as sent and no resend is done
                    if (status == BluetoothGatt.GATT_CONNECTION_CONGESTED) {
                        resendPending = false;
                        getConfig().advance(characteristic.getValue().length);
                        updateUploadState();
                    }
                }
            } else {
                // Other write failures are stored as 0x400 | status, and
                // writeCharacteristicWithRetry throws them after it wakes.
                state = 0x400 | status;
                Logger.warn(true, "Characteristic write error: " + state);
            }
            // Notify waiting thread
            synchronized (writeLock) {
                writeCallbackReceived = true;
                writeLock.notifyAll();
            }
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Only the client configuration descriptor counts, so setNotification waits for
                // that write alone.
                if (OtaUuids.clientConfigUuid.equals(descriptor.getUuid())) {
                    // Called as a result of enabling or disabling notifications.
                    descriptorWritten = true;
                }
            } else {
                state = 0x400 | status;
            }
            wakeWaiters();
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Logger.v("mtu=" + mtu);
            mtuChanged = true;

            wakeWaiters();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            handleNotification(characteristic.getValue());
        }

        // Replies have the form 16, request opcode, data. Anything shorter than two bytes or with
        // another first byte is dropped, so a waiter then times out. A 0x07 reply only wakes the
        // waiter, a 0x08 reply updates the busy flag, and every other opcode is stored whole.
        // Example: 10 03 01 is stored, and validateFwImage then reads status 1 from its third
        // byte.
        private synchronized void handleNotification(byte[] value) {
            if (value == null || value.length < 2) {
                Logger.w("notification data invalid");
                return;
            }

            final int responseType = value[0] & 0xff;
            final int requestOpCode = value[1] & 0xff;
            Logger.d(true, "responseType = " + responseType + ", requestOpCode = " + requestOpCode);
            if (responseType == 16) {
                switch (requestOpCode) {
                    case 7:
                        synchronized (lock) {
                            Logger.i("ignore connection parameters notification");
                            notificationReceived = true;
                            lock.notifyAll();
                        }
                        break;
                    case 8:
                        byte busyMode = 0;
                        // A busy notification without a third byte counts as busyMode 0 and so
                        // clears the busy flag.
                        if (value.length >= 3) {
                            busyMode = value[2];
                        }
                        Logger.d("remote state changed, busyMode=" + busyMode);
                        synchronized (busyLock) {
                            remoteBusy = (busyMode == 1) ? true : false;
                            busyLock.notifyAll();
                        }
                        break;
                    default:
                        synchronized (lock) {
                            notificationValue = value;
                            notificationReceived = true;
                            lock.notifyAll();
                        }
                        break;
                }
            }
        }
    };

    /**
     * Parameters are applied before initialize; notified is cleared last, so isActive reports true
     * until the process is aborted.
     */
    public DfuThread(final Context context, OtaCallback callback, DfuParams dfuParams) {
        super(context, callback);
        applyDfuParams(dfuParams);
        initialize();

        notified = false;
    }

    /**
     * Creates a DeviceInfo on first use, so the scan callbacks and upload code always get an
     * object, even before prepareOtaEnvironment replaces it.
     */
    private DeviceInfo getDeviceInfo() {
        if (deviceInfo == null) {
            deviceInfo = new DeviceInfo(2);
        }
        return deviceInfo;
    }

    /**
     * A null parameter object reports 4114 and keeps the defaults; any exception while copying,
     * such as a string UUID.fromString rejects, also reports 4114, and fields set before the
     * failure keep their new values.
     */
    private void applyDfuParams(DfuParams dfuParams) {
        if (dfuParams == null) {
            notifyError(4114);
            return;
        }

        try {
            Logger.d(dfuParams.toString());
            this.dfuParams = dfuParams;
            dfuServiceUuid = UUID.fromString(dfuParams.getServiceUuid());
            dataUuid = UUID.fromString(dfuParams.getDataUuid());
            controlPointUuid = UUID.fromString(dfuParams.getControlPointUuid());

            deviceAddress = dfuParams.getAddress();
            workMode = dfuParams.getWorkMode();
            imageFilePath = dfuParams.getFilePath();
            // currentStep and retryCount are reused to hold the file indicator and the version
            // check mechanism, which reloadImageStreams passes on to ImageFactory.loadImages.
            currentStep = dfuParams.getFileIndicator();
            retryCount = dfuParams.getVersionCheckMechanism();

            maxPacketSize = dfuParams.getMaxPacketSize();
            maxBufferSizeLimit = dfuParams.getMaxBufferCheckSize();
            throttle = new Throttle(maxPacketSize,
                    dfuParams.getControlSpeed(), dfuParams.isSpeedControlEnabled());

            encryptionKey = dfuParams.getKeyData();
            checkEnabled = dfuParams.isCheckEnabled();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(e.toString());
            notifyError(4114);
        }
    }

    /**
     * Resets progress state and builds the scanner and AES helper; cancelled becomes true only at
     * the very end, after the BluetoothManager and adapter are found, and checkPreconditions
     * refuses to run with 4114 while it is false.
     */
    private void initialize() {
        updateStatus(257);
        cancelled = false;

        connectionManager = ConnectionManager.getInstance();
        aesJni = new AesJni();
        final ScanSettings scanSettings = new ScanSettings(17);
        scanner = new ScanManager(mContext, scanSettings, scanCallback);
        scanner.init();

        otaStarted = false;
        otaPaused = false;
        images = new ArrayList<>();
        imageIndex = 0;
        config = new ImageProgress();
        state = 0;
        deviceInfo = new DeviceInfo(2);

        remoteBusy = false;

        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Logger.warn(true, "Unable to initialize BluetoothManager.");
                return;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Logger.warn(true, "Unable to obtain a BluetoothAdapter.");
            return;
        }

        cancelled = true;
        Logger.d("initialize success");
    }

    /**
     * Checks whether the process has not been aborted
     */
    protected boolean isActive() {
        // notified is cleared in the constructor; once set, every isActive check fails and
        // writeCharacteristicWithRetry throws 4128 before writing.
        return !notified;
    }

    /**
     * @return error code, 0 means OK
     */
    private int checkPreconditions() {
        // Checks run in this order: initialization, address format, non-empty path, .bin extension
        // in any letter case, file exists; the first failure's code is returned, so for example a
        // path ending in firmware.hex gives 4099.
        if (!cancelled) {
            Logger.w("DfuThread not initialized");
            return 4114;
        }

        if (!BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
            Logger.warn(true, "invalid address: " + deviceAddress);
            return 4112;
        }

        if (TextUtils.isEmpty(imageFilePath)) {
            Logger.warn(true, "the file path string is null");
            return 4098;
        }
        if (!"BIN".equalsIgnoreCase(FileUtils.getFileExtensionFromUrl(imageFilePath))) {
            Logger.warn(true, "the file extension is not right");
            return 4099;
        }
        if (!FileUtils.exists(imageFilePath)) {
            Logger.warn(true, "the bin file not exist, path: " + imageFilePath);
            return 4100;
        }

        return 0;
    }

    /**
     * Connects to foundDeviceAddress and makes sure the device and image state are loaded. Missing
     * DFU characteristics on that first connection throw in modes other than 0, while mode 0 falls
     * through to the OTA mode switch. The first pass reads the device and loads images in
     * prepareOtaEnvironment; later passes only reselect the image at the current index. Returns
     * false only after reporting 4097 for a missing image.
     */
    private boolean connectAndLoadDfuService() throws DfuException {
        connectDevice(foundDeviceAddress);

        int error = validateDfuService();
        if (error != 0) {
            if (workMode != 0) {
                throw new DfuException("load dfu service failed", error);
            } else {
                otaFinished = false;
            }
        }
        if (!otaStarted) {
            prepareOtaEnvironment();
        } else {
            selectCurrentImage();
        }

        if (currentImage == null) {
            notifyError(4097);
            return false;
        }

        // After the switch the device is found again by scan (process status 263) and the new link
        // must expose the DFU service or the pass throws; otaFinished then stays true, so later
        // passes skip the switch.
        if (!otaFinished) {
            enterOtaMode();
            scanForSpecialDevice();
            connectWithRetry(foundDeviceAddress);

            int error2 = validateDfuService();
            if (error2 != 0) {
                throw new DfuException("load dfu service failed", error2);
            }

            otaFinished = true;
        }
        return true;
    }

    @Override
    public void run() {
        // Each pass connects, uploads one image and validates it; the loop ends when getConfig()
        // reports the last image or after an error has been reported.
        try {
            Logger.i("DfuThread running.");
            getStatsTracker().start();

            final long time0 = System.currentTimeMillis();
            final int errorCode = checkPreconditions();
            if (errorCode != 0) {
                notifyError(errorCode);
                return;
            }
            updateStatus(258);

            boolean finished = false;
            foundDeviceAddress = deviceAddress;
            // In mode 0 the first pass goes through enterOtaMode; every other mode expects the DFU
            // service on the first connection.
            otaFinished = (workMode != 0);

            int tries = 0;
            do {
                if (!isActive()) {
                    notifyError(4128);
                    return;
                }
                try {
                    if (!connectAndLoadDfuService()) {
                        return;
                    }

                    if (!uploadImage()) {
                        return;
                    }
                    // imageIndex sums the bytes completed by each image here; the mechanism 3 test
                    // below compares that sum with the device's temporary buffer size.
                    imageIndex += getConfig().getCompleted();
                    if (getConfig().isLastImage()) {
                        Logger.d("no pendding image file to upload.");
                        getStatsTracker().end();
                        getConfig().setStatus(imageIndex);
                        finished = true;
                        // Without checkEnabled the thread stops at status 266 and activateImage
                        // does the activation later; with it, the activate-and-reset command is
                        // sent now and the status becomes 268.
                        if (!checkEnabled) {
                            updateStatus(266);
                        } else {
                            sendActiveImageReset();
                            updateStatus(268);
                        }
                    } else {
                        Logger.d("has pendding image file to upload");
                        // Mechanism 1 activates after every image and starts again from the first
                        // address with the count reset, so in mode 0 the next pass reconnects and
                        // enters OTA mode again.
                        if (getDeviceInfo().getUpdateMechanism() == 1) {
                            sendActiveImageReset();
                            foundDeviceAddress = deviceAddress;
                            otaFinished = (workMode != 0);
                            imageIndex = 0;
                        } else if (getDeviceInfo().getUpdateMechanism() == 3) {
                            // With no pending image the loop just runs another pass without
                            // changing state.
                            if (pendingImage == null) {
                                continue;
                            }
                            Logger.v(String.format(Locale.US, "nextBinSize=%d, mBytesSentBuffer=%d, otaTempBufferSize=%d",
                                    pendingImage.getRemaining(), imageIndex, getDeviceInfo().otaTempBufferSize * 1024 * 4));
                            // When bytes sent plus the next image exceed otaTempBufferSize * 1024
                            // * 4, the device is sent the activate command with mode 1 and the
                            // count restarts. Example: otaTempBufferSize 10 gives 40960, so 30000
                            // bytes sent plus a 20000-byte next image send the command.
                            if ((pendingImage.getRemaining() + imageIndex) > (getDeviceInfo().otaTempBufferSize * 1024 * 4)) {
                                Logger.i("make device to enter the ota advertiser mode, and let the app continue update imae");
                                imageIndex = 0;
                                sendActiveImageWithMode((byte) 1);
                            }
                        }
                    }

                } catch (DfuException e) {
                    Logger.e(DfuStrings.processStateToString(status) + ", " + e.toString());
                    final int error = e.getErrorCode();
                    tries++;
                    // Stops after the first error in modes other than 0, after the second error
                    // overall, or for any code without the 0x800 connection flag; otherwise the
                    // link is dropped and the next pass reconnects. Example: a drop during upload
                    // (0x800) gets one more pass in mode 0, while a read error 0x401 is reported
                    // at once.
                    if ((workMode != 0)
                            || (tries >= 2) || isNonRecoverableError(error)) {
                        // On a final error the device is told to reset and, in mode 0, the thread
                        // waits for the link to drop before reporting.
                        resetSystem();
                        if (workMode == 0) {
                            waitUntilDisconnected();
                        }
                        notifyError(error);
                        break;
                    } else {
                        terminateConnection2(gatt, error);
                    }
                }
            } while (!finished);

            closeStream(currentImage);

            Logger.e(true, "DfuThread stopped, time consuming=" + (System.currentTimeMillis() - time0) + " ms");
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(e.toString());
            // Unexpected exceptions only tear down the link and stream, because notifyError skips
            // the callback for code 0.
            notifyError(0);
        }
    }

    /**
     * Follow-up for a run that ended at status 266. It reconnects with up to three attempts when
     * the link is not at step 3, then either sends the activate-and-reset command and sets 268, or
     * sends a plain system reset, waits for the drop and reports 274 through notifyError. Returns
     * false when the status is not 266 or the reconnect fails.
     */
    public boolean activateImage(boolean isResetSystem) {
        if (status != 266) {
            Logger.w("active image failed, state not right, current state is: " + status);
            return false;
        }

        if (this.step != 3) {
            Logger.e(true, "start to re-connect the RCU which going to active image, current state is: " + this.step);
            int errorCodes = connectRetry(foundDeviceAddress, 3);
            if (errorCodes != 0) {
                Logger.e("Something error in OTA process, errorCode: " + errorCodes + "mProcessState" + status);
                notifyError(errorCodes);
                return false;
            }
        }

        if (isResetSystem) {
            sendActiveImageReset();
            updateStatus(268);
        } else {
            resetSystem();

            if (!isStateComplete()) {
                waitUntilDisconnected();
            }

            notifyError(274);
        }
        return true;
    }


    /**
     * Communication preparation
     */
    private void prepareOtaEnvironment() throws DfuException {
        // otaStarted is cleared first, so a failure below makes the next pass in run prepare
        // again.
        otaStarted = false;

        if (!isActive()) {
            notifyError(4128);
            return;
        }

        updateStatus(261);

        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // A new DeviceInfo drops values from an earlier pass; the reads fill it in this order, and
        // the MAC is read only for icType 4 or 5, tested after readDeviceInfo has parsed the OTA
        // info.
        deviceInfo = new DeviceInfo(2);
        readBatteryLevel();
        readPnpId();
        readDeviceInfo();
        if ((getDeviceInfo().icType == 5)
                || (getDeviceInfo().icType == 4)) {
            readRemoteMacAddress();
        }
        readVersions();

        Logger.d(getDeviceInfo().toString());
        if (callback != null) {
            callback.onVersionInfo(deviceInfo);
        }

        // Images are loaded only after the device info is read, because ImageFactory.loadImages
        // receives it.
        reloadImageStreams();
        //determine the size of the bin files
        int size = 0;
        // The statistics total is the sum of all image sizes, so a file with several images
        // reports one overall figure.
        if (images != null && images.size() > 0) {
            for (ImageStream is : images) {
                size += is.getImageSize();
            }
        }
        getStatsTracker().setTotalBytes(size);

        otaStarted = true;
        Logger.d("Ota Environment prepared.");
    }

    /**
     * Writes the enter-OTA-mode value, waits for the device to drop the link unless step is
     * already 0, then closes the GATT client; connectWithRetry opens a new one after the scan.
     */
    private void enterOtaMode() {
        if (!isActive()) {
            notifyError(4128);
            return;
        }

        updateStatus(262);

        sendEnterOtaMode();
        if (this.step != 0) {
            waitUntilDisconnected();
        }
        closeGatt(gatt);
    }

    /**
     * Scans for the device with the target address
     */
    private void scanForTargetDevice() throws DfuException {
        if (!isActive()) {
            notifyError(4128);
            return;
        }

        // Status 259 makes the scan callbacks match on the device's own address.
        updateStatus(259);

        state = 0;
        deviceFound = false;

        setScanning(true);

        try {
            // wait for le scan result
            synchronized (scanLock) {
                // The wait is skipped if a result already arrived; state stays 0 unless
                // interrupted, so a timeout shows as deviceFound still false after at most 31 s
                // and is thrown as 265.
                if (state == 0 && !deviceFound)
                    scanLock.wait(31000);
            }
        } catch (InterruptedException e) {
            Logger.e("scanLeDevice interrupted, e = " + e.toString());
            state = 259;
        }

        if (state == 0 && !deviceFound) {
            Logger.w("didn't find the special device");
            state = 265;
        }

        if (state != 0) {
            throw new DfuException("Error while send command", state);
        }
    }

    /**
     * Three connection attempts; on a failure other than an abort it scans for the address once
     * and makes three more, so up to six attempts run before the error is thrown.
     */
    private void connectDevice(String address) throws DfuException {
        if (!isActive()) {
            notifyError(4128);
            return;
        }

        updateStatus(260);
        int connectRet = connectRetry(address, 3);
        if (connectRet != 0) {
            if (connectRet == 4128) {
                throw new DfuException("aborted, connectRemoteDevice failed", connectRet);
            }
            scanForTargetDevice();
            connectRet = connectRetry(address, 3);
            if (connectRet != 0) {
                if (connectRet == 4128) {
                    throw new DfuException("aborted, connectRemoteDevice failed", connectRet);
                }
                throw new DfuException("connectRemoteDevice failed", connectRet);
            }
        }
    }

    /**
     * Scans for the device after it entered the OTA mode
     */
    private void scanForSpecialDevice() throws DfuException {
        if (!isActive()) {
            notifyError(4128);
            return;
        }

        // Status 263 switches the scan callbacks to matching on the manufacturer data payload, and
        // a match stores the advertiser's address in foundDeviceAddress for connectWithRetry.
        updateStatus(263);

        state = 0;
        deviceFound = false;

        setScanning(true);

        try {
            // wait for le scan result
            synchronized (scanLock) {
                if (state == 0 && !deviceFound)
                    scanLock.wait(31000);
            }
        } catch (InterruptedException e) {
            Logger.e("scanLeDevice interrupted, e = " + e.toString());
            state = 259;
        }

        if (state == 0 && !deviceFound) {
            Logger.w("didn't find the special device");
            state = 265;
        }

        if (state != 0) {
            throw new DfuException("Error while send command", state);
        }
    }

    /**
     * Any failure after three attempts is thrown as 256 in place of the code from connectRetry;
     * 256 lacks the 0x800 flag, so run does not make another pass for it.
     */
    private void connectWithRetry(String address) throws DfuException {
        if (!isActive()) {
            notifyError(4128);
            return;
        }

        updateStatus(264);
        if (connectRetry(address, 3) != 0) {
            Logger.e("An error occurred while connecting to the device, report error!!!");
            throw new DfuException("Unable to connect the device", 256);
        }
    }

    /**
     * @param address
     * @param retryTime
     * @return 0 on success, the last error code, or 4128 if aborted
     */
    private int connectRetry(String address, int retryTime) {
        // Example with retryTime 3: three failed attempts, each followed by a 1600 ms pause,
        // return the last error after about 4.8 s plus connect time; an abort seen before an
        // attempt returns 4128.
        int tries = 0;
        int err;
        final int MAX_DELAY_TIME = 1600;
        while (isActive()) {
            if ((err = connectGatt(address)) == 0) {
                return 0;
            }

            // Status 133, with the 0x800 flag removed, skips the disconnect and only closes the
            // client; other failures disconnect first.
            if ((err & ~0x800) == 133) {
                Logger.warn(true, "connect fail with GATT_ERROR, do not need disconnect");
            } else {
                disconnect2(gatt);
            }
            closeGatt(gatt);
            try {
                Thread.sleep(MAX_DELAY_TIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (++tries >= retryTime) return err;
        }
        return 4128;
    }

    /**
     * Runs the control-point exchange for the current image: enable notifications, learn the
     * device's buffer support, update connection parameters in mode 0, set up AES, report the
     * target image, start or resume, send the data with the method picked by
     * remoteOtaFunctionInfo, then move getConfig() to the next image and validate. Returns false
     * when aborted or when AES setup fails.
     */
    private boolean uploadImage() throws DfuException {
        if (!isActive()) {
            notifyError(4128);
            return false;
        }

        updateStatus(265);
        Logger.info(true, String.format("mOtaWorkMode=%s, ICType=%s",
                DfuStrings.workModeToString(workMode), DfuStrings.icTypeToString(getDeviceInfo().icType)));
        Logger.d(true, String.format(Locale.US, "mImageUpdateOffset=0x%08x(%d)",
                imageUpdateOffset, imageUpdateOffset));
        Logger.v(getConfig().toString());

        setNotification(gatt, controlPointCharacteristic, true);

        // icType up to 3 asks for the function version (giving 0 or 1) and then, for 1, the device
        // buffer size; higher types get 4 when buffer checking is off or 3 or 4 from the buffer
        // support reply.
        if (getDeviceInfo().icType <= 3) {
            remoteOtaFunctionInfo = reportOtaFunctionVersion();
            Logger.info(true, "mRemoteOtaFunctionInfo=" + remoteOtaFunctionInfo);
            if (remoteOtaFunctionInfo == 1) {
                currentMaxBufferSize = reportCurrentBufferSize();
                Logger.info(true, "mCurrentMaxBufferSize=" + currentMaxBufferSize);
            }
        } else {
            Logger.info(true, "isBufferCheckEnabled=" + getDeviceInfo().isBufferCheckEnabled());
            if (!getDeviceInfo().isBufferCheckEnabled()) {
                remoteOtaFunctionInfo = 4;
            } else {
                remoteOtaFunctionInfo = reportBufferSupport();
            }
            Logger.info(true, "mRemoteOtaFunctionInfo=" + remoteOtaFunctionInfo);
        }

        if (workMode == 0) {
            updateConnectionParameters();
        }

        if (getDeviceInfo().isAesEncryptEnabled()) {
            // aesInit receives 3 and the key from the parameters; a missing key or a failed init
            // reports 4113.
            if (encryptionKey == null || !aesJni.aesInit(3, encryptionKey)) {
                Logger.warn(true, "encrpt initial error");
                notifyError(4113);
                return false;
            }
        }

        // The reply may carry a resume offset in imageUpdateOffset; 0 means a fresh start, for
        // which startDfu first sends the image header.
        reportTargetImageInfo(getConfig().getImageId());

        if (imageUpdateOffset == 0) {
            startDfu();
        }

        // An offset past the image, after removing the 12 header bytes, leaves nothing to send, so
        // the data phase is skipped and validation follows; for example a total of 1000 and an
        // offset of 1012 skip it.
        if ((imageUpdateOffset - 12) >= getConfig().getTotal()) {
            Logger.e(true, "Last send reach the bottom");
        } else {
            Logger.v("Step 5.2 send Start OPCODE_DFU_RECEIVE_FW_IMAGE command to Control Point");
            // icType up to 3 uses the resume or default preparation by work mode; every higher
            // type uses prepareUploadFirstPacket.
            if (getDeviceInfo().icType <= 3) {
                if (workMode == 2) {
                    prepareUploadResume(getConfig().getImageId());
                } else {
                    prepareUploadDefault(getConfig().getImageId());
                }
            } else {
                if (getDeviceInfo().icType == 4) {
                    prepareUploadFirstPacket(getConfig().getImageId());
                } else if (getDeviceInfo().icType == 5) {
                    prepareUploadFirstPacket(getConfig().getImageId());
                } else {
                    prepareUploadFirstPacket(getConfig().getImageId());
                }
            }

            final long _tts = System.nanoTime();
            switch (remoteOtaFunctionInfo) {
                case 1:
                    updateImageWithCheckBuffer(gatt, dataCharacteristic, currentImage);
                    break;
                case 3:
                    updateImageWithCheckBufferForBeeUpdate(gatt, dataCharacteristic, currentImage);
                    break;
                case 4:
                    uploadFirmwareImageForBeeUpdate(gatt, dataCharacteristic, currentImage);
                    break;
                default:
                    uploadFirmwareImage(gatt, dataCharacteristic, currentImage);
                    break;
            }
            Logger.e(true, "Transfer of " + getConfig().getCompleted() + " bytes has taken " + (System.nanoTime() - _tts) + " ms");
        }
        getConfig().nextImage();
        if (workMode == 2) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        validateFwImage(getConfig().getImageId());
        return true;
    }

    private void sendActiveImageReset() {
        sendActiveImageCommand(new byte[]{4});
    }

    /**
     * Same command with a second byte; run uses mode 1 for update mechanism 3.
     */
    private void sendActiveImageWithMode(byte mode) {
        sendActiveImageCommand(new byte[]{4, mode});
    }

    /**
     * Sets status 267, writes the command while ignoring write errors, waits for the link to drop
     * if it is at step 3, then closes the GATT client and the current image stream.
     */
    private void sendActiveImageCommand(byte[] command) {
        updateStatus(267);
        try {
            Logger.d(true, "<< OPCODE_DFU_ACTIVE_IMAGE_RESET(0x04)");
            writeControlPoint(controlPointCharacteristic, command);
        } catch (DfuException e) {
            Logger.w("Send the last command have some error, ignore it, errorCode=" + e.getErrorCode());
        }

        if (this.step == 3) {
            waitUntilDisconnected();
        } else Logger.d("device already connected");

        terminateConnection2(gatt, 0);
        closeStream(currentImage);

        Logger.e(true, "image active success");
    }

    /**
     * Streams the current image in maxPacketSize packets without write response until
     * updateUploadState marks it complete through aborted. Each packet is read, cut to the bytes
     * still owed, optionally encrypted, written with retries, held while the device reports busy
     * and paced by the throttle.
     */
    private void uploadFirmwareImage(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final ImageStream inputStream) throws DfuException {
        Logger.d(String.format(Locale.US, "uploadFirmwareImage: %s",
                DfuStrings.workModeToString(workMode)));
        state = 0;
        aborted = false;
        final byte[] buffer = new byte[maxPacketSize];
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        while (!aborted) {
            if (!isActive()) {
                notifyError(4128);
                return;
            }

            Logger.v(getConfig().toString());
            int bufferSize = 0;

            // Outside mode 2, an image over 102400 bytes jumps from 104000 to 143348 bytes sent
            // and skips 39348 bytes of file, so count and stream move by the same amount (104000 +
            // 39348 = 143348).
            if (workMode != 2 && getConfig().getTotal() > 102400
                    && getConfig().getCompleted() == 104000) {
                try {
                    // Skip special position
                    getConfig().setCompleted(143348);
                    inputStream.skip(39348);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Logger.e(true, "big image reach the special size, skip some packet");
            }

            if (throttle != null) {
                throttle.start();
            }

            try {
                // In mode 2 the first packet is the 12 header bytes plus maxPacketSize - 12 image
                // bytes; later packets use readPacket2 except where the position within a 256-byte
                // block is exactly 240, where 16 bytes are read. Example: 496 % 256 = 240 reads
                // 16, while 512 (remainder 0) and 300 (remainder 44) use readPacket2.
                if (workMode == 2) {
                    final int completed = getConfig().getCompleted();
                    if (completed == 0) {
                        // the first packet starts with the image header
                        final byte[] tempData = new byte[maxPacketSize];
                        inputStream.read(tempData, maxPacketSize - 12);
                        System.arraycopy(inputStream.getHeadBuf(), 0, buffer, 0, 12);
                        System.arraycopy(tempData, 0, buffer, 12,
                                maxPacketSize - 12);
                        bufferSize = maxPacketSize;
                    } else if ((completed % 256 == 0)
                            || (((completed % 256)
                            % 240) != 0)) {
                        bufferSize = inputStream.readPacket2(buffer);
                    } else {
                        bufferSize = inputStream.read(buffer, 16);
                    }
                } else {
                    bufferSize = inputStream.read(buffer, buffer.length);
                }

                // The last packet is cut to the bytes still owed, so the count ends exactly at the
                // total; for example 7 remaining with maxPacketSize 20 sends 7 bytes.
                if (getConfig().getRemaining() < maxPacketSize) {
                    Logger.e(true, "reach the end of the file, only read some");
                    bufferSize = getConfig().getRemaining();
                }

                // A size of zero or less before completion is a read failure (257); after
                // completion it just ends the loop.
                if (bufferSize <= 0) {
                    if (!getConfig().isComplete()) {
                        Logger.e("Error while reading file with size: " + bufferSize);
                        throw new DfuException("Error while reading file", 257);
                    } else {
                        Logger.i("image file has already been send over");
                        return;
                    }
                }

                // AES works in place on 16-byte blocks from the start of the packet: mode 0
                // encrypts only the first block, other modes every whole block, and a tail under
                // 16 bytes stays plain. Example: 40 bytes in a non-zero mode encrypts offsets 0
                // and 16 and leaves the last 8.
                if (getDeviceInfo().isAesEncryptEnabled()) {
                    int encryptSize = bufferSize;
                    while (encryptSize > 0) {
                        if (encryptSize >= 16) {
                            int offset = bufferSize - encryptSize;
                            System.arraycopy(aesJni.encrypt(buffer, offset, 16),
                                    0, buffer, offset, 16);
                            //only a block of AES data
                            if (getDeviceInfo().getAesEncryptMode() == 0) {
                                break;
                            }
                            encryptSize -= 16;
                        } else {
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                throw new DfuException("Error while reading file", 257);
            }

            writeCharacteristicWithRetry(gatt, characteristic, buffer, bufferSize);
            waitIfRemoteBusy();

            if (throttle != null) {
                throttle.block();
            }
        }
    }

    /**
     * Holds the sender while the device reports busy, until a 0x08 notification notifies busyLock
     * or 60 s pass; the flag is not tested again after the wait, so the next packet follows in
     * either case.
     */
    private void waitIfRemoteBusy() {
        synchronized (busyLock) {
            if (remoteBusy) {
                Logger.w("Remote busy now, just wait!");
                try {
                    busyLock.wait(60000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Logger.d(true, "Remote idle now, just go!");
            }
        }
    }

    /**
     * Used when a device with icType up to 3 reports function version 1: reads
     * currentMaxBufferSize bytes at a time, sends them in maxPacketSize packets, then compares the
     * device's CRC16 of the buffer with the local one and reports the outcome through
     * ensureCurrentBuffer.
     */
    private void updateImageWithCheckBuffer(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final ImageStream inputStream) throws DfuException {
        Logger.d(true, "updateImageWithCheckBuffer");
        state = 0;
        aborted = false;
        final byte[] buffer = new byte[maxPacketSize];
        final byte[] checkImageBuffer = new byte[currentMaxBufferSize];
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        while (!aborted) {
            if (!isActive()) {
                notifyError(4128);
                return;
            }
            Logger.v(getConfig().toString());

            int checkImageBufferSize = 0;
            //Read image packet
            try {
                checkImageBufferSize = inputStream.read(checkImageBuffer);

                // The read size is cut to what the image still owes; a short read is only logged
                // as the last buffer.
                if (getConfig().getRemaining() < checkImageBufferSize) {
                    Logger.e(true, "File in the middle, only read some,  checkImageBufferSize: " + checkImageBufferSize);
                    checkImageBufferSize = getConfig().getRemaining();
                }

                if (checkImageBufferSize != checkImageBuffer.length) {
                    Logger.e(true, "Reach the bottom of the image, checkImageBufferSize: " + checkImageBufferSize + "<" + checkImageBuffer.length);
                }
            } catch (IOException e) {
                throw new DfuException("Error while reading file", 257);
            }

            // Send the buffer in packets, then check it with the remote device
            int retransBufferCheckTimes = 0;
            boolean bufferCheckResult = false;
            do {
                int pos = 0;
                while (pos < checkImageBufferSize) {
                    if (throttle != null) {
                        throttle.start();
                    }
                    // Example: a 256-byte buffer with 20-byte packets goes out as twelve packets
                    // of 20 and one of 16.
                    final int bufferSize = Math.min(buffer.length, checkImageBufferSize - pos);
                    System.arraycopy(checkImageBuffer, pos, buffer, 0, bufferSize);
                    pos += bufferSize;

                    // Only the first 16 bytes of each packet are encrypted, and only when the
                    // packet has at least 16; the CRC below is taken over checkImageBuffer, which
                    // still holds the bytes as read.
                    if (!getDeviceInfo().isAesEncryptEnabled() || bufferSize < 16) {
                        if (bufferSize <= 0) {
                            Logger.e("Error while reading file with bufferSize= " + bufferSize);
                            throw new DfuException("Error while reading file", 257);
                        }
                    } else {
                        System.arraycopy(aesJni.encrypt(buffer, 0, 16), 0, buffer, 0, 16);
                    }

                    //Send data packet to RCU
                    writeCharacteristicWithRetry(gatt, characteristic, buffer, bufferSize);

                    waitIfRemoteBusy();

                    if (throttle != null) {
                        throttle.block();
                    }
                }

                Logger.info(true, "pos: " + pos + ", checkImageBufferSize: " + checkImageBufferSize + ", retransBufferCheckTimes: " + retransBufferCheckTimes);
                // checkBufferCrc sends 0x0B and compares the device's CRC16 with the local CRC16
                // of the bytes in this buffer.
                bufferCheckResult = checkBufferCrc(CrcUtils.crc16(checkImageBuffer, 0, checkImageBufferSize));
                // The write callbacks already counted this buffer, so a failed check moves the
                // count back by its size before the resend pass.
                if (!bufferCheckResult) {
                    //Fall back to header position of this buffer to prepare for re-transmit
                    getConfig().advance(0 - checkImageBufferSize);
                    retransBufferCheckTimes++;

                    Logger.warn(true, "check failed, retransBufferCheckTimes: " + retransBufferCheckTimes);
                }

                // inform the RCU of the buffer check result
                ensureCurrentBuffer(bufferCheckResult);

                if (retransBufferCheckTimes >= MAX_BUFFER_CHECK_RETRANS_TIME) {
                    Logger.e("Error while buffer check, reach max try times: " + retransBufferCheckTimes + ", MAX_BUFFER_CHECK_RETRANS_TIME: " + MAX_BUFFER_CHECK_RETRANS_TIME);
                    throw new DfuException("Error while buffer check", 275);
                }

            } while (!bufferCheckResult);
        }
    }


    /**
     * Used when a device with icType above 3 reports buffer support. Each buffer of
     * currentMaxBufferSize bytes goes out in bufferCheckMtuSize chunks. checkBufferCrc2 then
     * reports its length and XOR checksum and reads back the offset the device expects next, which
     * drives realignment at the start of the following buffer.
     */
    private void updateImageWithCheckBufferForBeeUpdate(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final ImageStream inputStream) throws DfuException {
        Logger.info(true, "updateImageWithCheckBufferForBeeUpdate");
        state = 0;
        aborted = false;
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        while (!aborted) {
            if (!isActive()) {
                notifyError(4128);
                return;
            }

            final byte[] checkImageBuffer = new byte[currentMaxBufferSize];
            final byte[] miniImageBuffer = new byte[bufferCheckMtuSize];
            int retange = 0;
            boolean passed = false;
            do {
                Logger.d(String.format(Locale.US, "mImageUpdateOffset=0x%08x(%d)", imageUpdateOffset, imageUpdateOffset));
                int checkImageBufferSize = 0;
                try {
                    // When the device's next offset differs from bytes sent plus the 12 header
                    // bytes, the streams are reloaded and skipped to that offset; -1 turns this
                    // off. Example: completed 512 and offset 524 match, while offset 268 reloads
                    // and skips 256 file bytes.
                    if (imageUpdateOffset != -1 && imageUpdateOffset != getConfig().getCompleted() + 12) {
                        Logger.w("the last sent to remote may not alignment, reinstall input stream");
                        reloadImageStreams();
                        seekImage(imageUpdateOffset, true);
                    }

                    // Offset 0 builds the buffer from the header plus the first length - 12 image
                    // bytes, grows the total by 12 and restarts the count. Offset 12 reads only
                    // length - 12 image bytes into the front of the buffer. Other offsets read up
                    // to a full buffer, limited by what the stream has left.
                    if (imageUpdateOffset == 0) {
                        // the first buffer starts with the image header
                        System.arraycopy(currentImage.getHeadBuf(), 0, checkImageBuffer, 0, 12);
                        checkImageBufferSize = checkImageBuffer.length - 12;
                        final byte[] tempData = new byte[checkImageBufferSize];
                        currentImage.read(tempData, tempData.length);
                        System.arraycopy(tempData, 0, checkImageBuffer, 12, tempData.length);
                        checkImageBufferSize = checkImageBuffer.length;
                        getConfig().addTotal(12);
                        getConfig().setCompleted(0);
                    } else if (imageUpdateOffset == 12) {
                        checkImageBufferSize = checkImageBuffer.length - 12;
                        currentImage.read(checkImageBuffer, checkImageBufferSize);
                        getConfig().setCompleted(0);
                    } else {
                        checkImageBufferSize = currentImage.read(checkImageBuffer, Math.min(currentMaxBufferSize, currentImage.getRemaining()));
                        if (getConfig().getRemaining() < checkImageBufferSize) {
                            Logger.e(true, "File in the middle, only read some,  checkImageBufferSize: " + checkImageBufferSize);
                            checkImageBufferSize = getConfig().getRemaining();
                        }

                        if (checkImageBufferSize != checkImageBuffer.length) {
                            Logger.e(true, "Reach the bottom of the image: " + checkImageBufferSize);
                        }
                    }

                } catch (IOException e) {
                    throw new DfuException("Error while reading file", 257);
                }

                Logger.v(getConfig().toString());
                int pos = 0;
                while (pos < checkImageBufferSize) {
                    // Example: 244 bytes with a 16-byte chunk size go out as fifteen chunks of 16
                    // and one of 4.
                    final int bufferSize = Math.min(miniImageBuffer.length, checkImageBufferSize - pos);
                    System.arraycopy(checkImageBuffer, pos, miniImageBuffer, 0, bufferSize);
                    pos += bufferSize;

                    if (getDeviceInfo().isAesEncryptEnabled()) {
                        int encryptSize = 0;
                        while (encryptSize < bufferSize) {
                            final int blockSize = Math.min(bufferSize - encryptSize, 16);
                            if (blockSize < 16) {
                                Logger.w("encryptSize < 16, no need to encrypt:" + blockSize);
                                break;
                            }

                            // the encrypted data is kept in the check buffer for the crc
                            byte[] aesData = aesJni.encrypt(miniImageBuffer, encryptSize, 16);
                            System.arraycopy(aesData, 0, miniImageBuffer, encryptSize, 16);
                            System.arraycopy(aesData, 0, checkImageBuffer, pos - bufferSize + encryptSize, 16);
                            encryptSize += 16;

                            if (getDeviceInfo().getAesEncryptMode() == 0) {
                                break;
                            }
                        }
                    }

                    //Send data packet to RCU
                    writeCharacteristicWithRetry(gatt, characteristic, miniImageBuffer, bufferSize);

                    waitIfRemoteBusy();
                }

                // checkBufferCrc2 also updates imageUpdateOffset from the reply, which the next
                // pass of this loop uses to realign.
                passed = checkBufferCrc2(checkImageBuffer, checkImageBufferSize);
                if (!passed) {
                    retange++;
                    Logger.w("check failed, retransTimes: " + retange);
                }

                if (retange >= MAX_BUFFER_CHECK_RETRANS_TIME) {
                    Logger.e("Error while buffer check, reach max try times: " + retange + ", MAX_BUFFER_CHECK_RETRANS_TIME: " + MAX_BUFFER_CHECK_RETRANS_TIME);
                    throw new DfuException("Error while buffer check", 275);
                }

            } while (!passed);
        }
    }

    /**
     * Plain packet streaming for devices with icType above 3 without buffer checking; it works
     * like uploadFirmwareImage, except that outside mode 2 a packet read while imageUpdateOffset
     * is 0 carries the 12 header bytes.
     */
    private void uploadFirmwareImageForBeeUpdate(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final ImageStream inputStream) throws DfuException {
        Logger.d(String.format(Locale.US, "uploadFirmwareImageForBeeUpdate: %s",
                DfuStrings.workModeToString(workMode)));
        state = 0;
        aborted = false;
        final byte[] buffer = new byte[maxPacketSize];
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        while (!aborted) {
            if (!isActive()) {
                notifyError(4128);
                return;
            }

            int bufferSize = 0;

            if (workMode != 2 && getConfig().getTotal() > 102400
                    && getConfig().getCompleted() == 104000) {
                try {
                    // Skip special position
                    getConfig().setCompleted(143348);
                    inputStream.skip(39348);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Logger.e(true, "big image reach the special size, skip some packet");
            }

            if (throttle != null) {
                throttle.start();
            }

            Logger.v(getConfig().toString());
            try {
                if (workMode == 2) {
                    final int completed = getConfig().getCompleted();
                    if (completed == 0) {
                        // the first packet starts with the image header
                        final byte[] tempData = new byte[maxPacketSize];
                        inputStream.read(tempData, maxPacketSize - 12);
                        System.arraycopy(inputStream.getHeadBuf(), 0, buffer, 0, 12);
                        System.arraycopy(tempData, 0, buffer, 12,
                                maxPacketSize - 12);
                        bufferSize = maxPacketSize;
                    } else if ((completed % 256 == 0) || (((completed % 256) % 240) != 0)) {
                        bufferSize = inputStream.readPacket2(buffer);
                    } else {
                        bufferSize = inputStream.read(buffer, 16);
                    }
                } else {
                    getConfig().getCompleted();
                    if (imageUpdateOffset == 0) {
                        // the first packet starts with the image header
                        final byte[] tempData = new byte[maxPacketSize];
                        inputStream.read(tempData, maxPacketSize - 12);
                        System.arraycopy(inputStream.getHeadBuf(), 0, buffer, 0, 12);
                        System.arraycopy(tempData, 0, buffer, 12,
                                maxPacketSize - 12);
                        bufferSize = maxPacketSize;
                    } else {
                        bufferSize = inputStream.read(buffer, buffer.length);
                    }
                }

                if (getConfig().getRemaining() < maxPacketSize) {
                    Logger.e(true, "reach the end of the file, only read some");
                    bufferSize = getConfig().getRemaining();
                }

                if (bufferSize <= 0) {
                    if (!getConfig().isComplete()) {
                        Logger.e("Error while reading file with size: " + bufferSize);
                        throw new DfuException("Error while reading file", 257);
                    } else {
                        Logger.i("image file has already been send over");
                        return;
                    }

                }

                if (getDeviceInfo().isAesEncryptEnabled()) {
                    int encryptSize = bufferSize;
                    while (encryptSize > 0) {
                        if (encryptSize >= 16) {
                            int offset = bufferSize - encryptSize;
                            System.arraycopy(aesJni.encrypt(buffer, offset, 16),
                                    0, buffer, offset, 16);
                            //only a block of AES data
                            if (getDeviceInfo().getAesEncryptMode() == 0) {
                                break;
                            }
                            encryptSize -= 16;
                        } else {
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                throw new DfuException("Error while reading file", 257);
            }

            writeCharacteristicWithRetry(gatt, characteristic, buffer, bufferSize);
            waitIfRemoteBusy();

            if (throttle != null) {
                throttle.block();
            }
        }
    }

    /**
     * Builds the 0x0A command from the buffer length and a 16-bit XOR of the buffer read as
     * little-endian words, then parses the reply status and the next offset (bytes 3 to 6,
     * little-endian). Status 1 passes, 5 to 7 fail, 8 throws 0x208 and others 766. Example: 01 02
     * 03 04 gives 0x0201 ^ 0x0403 = 0x0602, swapped to 0x0206, so command bytes 3 and 4 are 06 02.
     */
    private boolean checkBufferCrc2(byte[] buffer, int bufferSize) throws DfuException {
        // xor of all 16-bit words, sent with its bytes swapped
        short localCrc16 = 0;
        for (int i = 0; i < bufferSize; i += 2) {
            final short bufferCrcItem = (short) ((short) (buffer[i + 1] << 8) | (short) (buffer[i] & 0xff));
            localCrc16 ^= bufferCrcItem;
        }
        localCrc16 = (short) (((localCrc16 & 0xff) << 8) | ((localCrc16 & 0xff00) >> 8));

        CrcUtils.crc16(buffer, 0, bufferSize);
        Logger.info(true, "<< OPCODE_DFU_REPORT_BUFFER_CRC(0x0A)");
        byte[] command = new byte[5];
        command[0] = 0x0A;
        command[1] = (byte) (bufferSize & 0xff);
        command[2] = (byte) ((bufferSize >> 8) & 0xff);
        command[3] = (byte) (localCrc16 & 0xff);
        command[4] = (byte) ((localCrc16 >> 8) & 0xff);
        writeControlPoint(controlPointCharacteristic, command);

        Logger.info(true, "... waiting OPCODE_DFU_REPORT_BUFFER_CRC(0x0A) response");
        final byte[] value = readNotification();
        // The reply must have at least 7 bytes so that the int at index 3 can be read.
        checkNotificationLength(value, 7);

        final byte status = value[2];
        // get imageUpdateOffset here
        ByteBuffer byteBuffer = ByteBuffer.wrap(value);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        imageUpdateOffset = byteBuffer.getInt(3);
        Logger.d(true, String.format(Locale.US, "mImageUpdateOffset=0x%08x(%d)", imageUpdateOffset, imageUpdateOffset));
        switch (status) {
            case 1:
                return true;
            case 5:
            case 6:
            case 7:
                return false;
            case 8:
                throw new DfuException("DFU_STATUS_FLASH_ERASE_ERROR",
                        0x200 | 8);
            default:
                throw new DfuException("ERROR_OPCODE_RESPONSE_NOT_SUPPORTED",
                        766);
        }
    }

    /**
     * Reloads the image files
     *
     * @throws DfuException
     */
    private void reloadImageStreams() throws DfuException {
        // Closes the current stream, loads every image from the file again, resets the image count
        // and reselects the image at the current index; callers that resume then call seekImage to
        // reach the device's offset. Throws 4097 when nothing loads.
        closeStream(currentImage);

        images = ImageFactory.loadImages(imageFilePath, currentStep, getDeviceInfo(), retryCount);
        if (images == null || images.size() <= 0) {
            Logger.w("pendingImageInputStreams == null || pendingImageInputStreams.size() <= 0");
            throw new DfuException("laod image bin file error", 4097);
        }

        getConfig().setImageCount(images.size());
        Logger.v(getConfig().toString());

        selectCurrentImage();

        otaPaused = true;
    }

    /**
     * Selects the current image and the next pending one
     */
    private void selectCurrentImage() {
        final int totalSize = getConfig().getImageCount();
        // Example: with 3 images and index 2 the third image is current and pendingImage is null;
        // an index of 5 is reset to 0 and pendingImage becomes the second image.
        int indexStart = getConfig().getImageIndex();
        if (indexStart < 0 || indexStart >= totalSize) {
            Logger.w("invalid mCurrentUploadImageFileIndex: " + indexStart + ", reset to 0");
            indexStart = 0;
        }

        getConfig().setImageIndex(indexStart);
        currentImage = images.get(indexStart);
        if (currentImage != null) {
            Logger.v("mCurBinInputStream's indicatorBitNumber=" + currentImage.getImageBit());
            getConfig().start(currentImage.getImageId(),
                    currentImage.getImageVersion(), currentImage.getRemaining());
        } else {
            Logger.w("mCurBinInputStream == null");
        }

        indexStart++;
        if (indexStart < totalSize) {
            pendingImage = images.get(indexStart);
        } else {
            pendingImage = null;//pending image means the next loaded image
        }
    }

    /**
     * Consumes position - 12 bytes of the current image, clamped between 0 and the total, by
     * reading them into a scratch array, and sets the completed count to the bytes read; position
     * 0 sets it to 0. Example: position 1036 reads 1024 bytes. bHead chooses between two read
     * overloads of ImageStream.
     */
    private void seekImage(int position, boolean bHead) {
        int completed = 0;

        try {
            if (position != 0) {
                final byte[] b = new byte[Math.max(getConfig().getTotal(), 0)];
                position = Math.min(Math.max(position - 12, 0), b.length);
                if (bHead) {
                    completed = currentImage.read(b, position);
                } else {
                    completed = currentImage.read(b, 0, position);
                }
            }

            getConfig().setCompleted(completed);
        } catch (IOException e) {
            Logger.e(e.toString());
        }
    }

    /**
     * Tears down the link and stream, then reports the code; once notified is set the report is
     * always 4128, and code 0 reports nothing.
     */
    private void notifyError(int errorCode) {
        Logger.d(true, "error = " + errorCode);
        terminateConnection2(gatt, errorCode);
        closeStream(currentImage);

        if (errorCode != 0 && callback != null) {
            callback.onError(notified ? 4128 : errorCode);
        }
    }

    private void updateUploadState() {
        aborted = getConfig().isComplete();

        if (callback != null) callback.onConfigRead(getConfig());
    }

    /**
     * Terminate BLE connection
     */
    private void terminateConnection2(BluetoothGatt gatt, int error) {
        // Disconnects only when step is neither 0 nor 5, then refreshes the GATT cache with force
        // set, so the bond state is not consulted, and closes the client.
        if (gatt == null) {
            return;
        }

        if (this.step != 0 && this.step != 5) {
            Logger.e(true, "is connected, with connect state: " + this.step + ", do disconnect");
            disconnect2(gatt);
        }

        refreshDeviceCache2(gatt, true);
        closeGatt(gatt);
        Logger.d(true, "terminateConnection(): error = " + error);
    }

    private void disconnect2(BluetoothGatt gatt) {
        Logger.d(true, "disconnect()");

        if (this.step == 0) return;

        if (gatt != null) {
            // Step 4 marks the disconnect as under way; the wait ends when onConnectionStateChange
            // reports the drop or after 30 s.
            updateStep(4);
            gatt.disconnect();
            waitUntilDisconnected();
        } else {
            this.updateStep(0);
        }
    }

    private void refreshDeviceCache2(BluetoothGatt gatt, boolean force) {
        if (!force && gatt.getDevice().getBondState() != BluetoothDevice.BOND_NONE)
            return;
        /*
         * There is a refresh() method in BluetoothGatt class but for now it's hidden.
         * We will call it using reflections.
         */
        try {
            Logger.d(true, "refreshDeviceCache()");
            // refresh is looked up by name at run time; any exception, including a missing method,
            // is logged and ignored.
            final Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                final boolean success = (Boolean) refresh.invoke(gatt);
                Logger.d(true, "refreshDeviceCache: " + success);
            }
        } catch (Exception e) {
            Logger.e("An exception occured while refreshing device, " + e.toString());
        }
    }

    /**
     * Closes Bluetooth connection
     */
    private void closeGatt(BluetoothGatt gatt) {
        if (gatt != null) {
            Logger.d(true, "close gatt connection: " + gatt.getDevice().getAddress());
            // With a ConnectionManager the close goes through it by address, as connectGatt opened
            // the link; step becomes 5 even when gatt is null.
            if (connectionManager != null) {
                connectionManager.close(gatt.getDevice().getAddress());
            } else {
                gatt.close();
            }
        }
        updateStep(5);
    }

    /**
     * Block current thread until the device get disconnected
     */
    private void waitUntilDisconnected() {
        try {
            synchronized (connectLock) {
                // No wait when step is already 0 or an error is stored; otherwise the thread waits
                // on connectLock, which onConnectionStateChange notifies, for at most 30 s.
                if (this.step == 0 || this.state != 0) {
                    Logger.d(true, "connection already disconnected");
                    return;
                }

                Logger.d(true, "wait for disconnect, wait for 30000ms");
                connectLock.wait(30000);
            }
        } catch (final InterruptedException e) {
            Logger.e("waitUntilDisconnected interrupted: " + e.toString());
        }
        // After a timeout step is still not 0 and only a warning is logged; callers go on either
        // way.
        if (this.step != 0) {
            Logger.warn(true, "waitUntilDisconnected timeout");
        } else {
            Logger.d(true, "connection disconnected");
        }
    }

    private void closeStream(final InputStream stream) {
        if (stream != null) {
            try {
                Logger.d(true, "closeInputStream...");
                stream.close();
            } catch (final IOException e) {
                Logger.e("closeInputStream fail: " + e.toString());
            }
        }
    }

    private byte[] readNotification() throws DfuException {
        return readNotificationResponse(10000);
    }

    /**
     * Waits for the reply to the last control-point write. notificationReceived is set true first
     * and cleared only when the thread has to wait, so a reply that came between the write and
     * this call is returned at once. No reply within the time gives 767; a reply shorter than 3
     * bytes, or none when the link is not at step 3, gives 766.
     */
    private byte[] readNotificationResponse(int maxDelayTime) throws DfuException {
        state = 0;

        notificationReceived = true;
        try {
            synchronized (lock) {
                if (state == 0 && notificationValue == null
                        && this.step == 3) {
                    notificationReceived = false;
                    Logger.info(true, "wait for notification, wait for " + maxDelayTime + "ms");
                    lock.wait(maxDelayTime);
                }
                if (state == 0 && !notificationReceived) {
                    Logger.e("wait for notification, but not come");
                    state = 767;
                }
            }
        } catch (final InterruptedException e) {
            Logger.e("readNotificationResponse interrupted, " + e.toString());
            state = 259;
        }

        if (state != 0) {
            throw new DfuException("Unable to receive notification", state);
        }
        final byte[] value = notificationValue;
        checkNotificationLength(value, 3);
        return value;
    }

    private static void checkNotificationLength(final byte[] value, final int minLength) throws DfuException {
        if (value == null || value.length < minLength) {
            Logger.w("notification too short: " + (value != null ? value.length : 0));
            throw new DfuException("Invalid notification length", 766);
        }
    }

    /**
     * @param address
     * @return <code>0</code> for connect success, other for error
     */
    private int connectGatt(String address) {
        // Opens a client for the address and waits up to 30 s on connectLock; since
        // onConnectionStateChange returns early after starting discovery, success means
        // onServicesDiscovered has moved step to 3. Codes: 259 interrupted, 260 no callback, 264
        // woken but not at step 3, or the 0x800 code a callback stored.
        updateStep(1);

        state = 0;

        connectCallbackReceived = false;
        Logger.d(true, "Connecting to the device..." + address);
        final BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
        if (connectionManager != null) {
            connectionManager.addCallback(address, gattCallback);
            gatt = connectionManager.connect(address);
        } else {
            gatt = bluetoothDevice.connectGatt(mContext, false, gattCallback);
        }
        try {
            synchronized (connectLock) {
                if (!connectCallbackReceived && state == 0) {
                    Logger.d(true, "wait for connect gatt for 30000 ms");
                    connectLock.wait(30000);
                }
            }
        } catch (final InterruptedException e) {
            Logger.e("Sleeping interrupted : " + e.toString());
            state = 259;
        }

        if (state == 0 && !connectCallbackReceived) {
            Logger.w("wait for connect, but can not connect with no callback");
            state = 260;
        }

        if (state == 0 && (gatt == null || this.step != 3)) {
            Logger.w("connect with some error, please check. mConnectionState" + this.step);
            state = 264;
        }
        // A failed attempt still at step 1 is set back to 0, so later disconnect logic treats the
        // link as down.
        if (state != 0) {
            if (this.step == 1)
                updateStep(0);
        } else {
            Logger.info(true, "connected the RCU which going to upgrade");
        }
        return state;
    }

    /**
     * Recreates the ScanManager with the same settings when it is null; the flag is set before
     * starting so the first result is accepted, and cleared before stopping so late results are
     * dropped.
     */
    private void setScanning(boolean scanning) {
        if (scanning) {
            Logger.d(true, "start le scan");
            this.scanning = true;
            if (scanner == null) {
                final ScanSettings scanSettings = new ScanSettings(17);
                scanner = new ScanManager(mContext, scanSettings, scanCallback);
                scanner.init();
            }
            scanner.scanDevice(true);
            Logger.info(true, "le scan started");
        } else {
            this.scanning = false;
            if (scanner != null) scanner.scanDevice(false);
        }
    }

    /**
     * Find all the related OTA Characteristic in here
     */
    private void discoverOtaCharacteristics(BluetoothGatt gatt) {
        otaService = gatt.getService(OtaServiceConstants.OTA_SERVICE_UUID);
        if (otaService == null) {
            Logger.warn(true, "OTA_SERVICE not found");
            return;
        }
        Logger.d("find OTA_SERVICE: " + OtaServiceConstants.OTA_SERVICE_UUID.toString());

        enterOtaModeCharacteristic = otaService.getCharacteristic(OtaServiceConstants.ENTER_OTA_MODE_CHARACTERISTIC_UUID);
        // The warning appears only in work mode 0, the only mode in which run writes this
        // characteristic at the start.
        if (enterOtaModeCharacteristic == null && workMode == 0) {
            Logger.warn(true, "OTA_CONTROL_ENTER_OTA_MODE_CHARACTERISTIC not found");
        } else {
            Logger.d("find OTA_CONTROL_ENTER_OTA_MODE_CHARACTERISTIC = " + OtaServiceConstants.ENTER_OTA_MODE_CHARACTERISTIC_UUID);
        }
        if (enterOtaModeCharacteristic != null) {
            enterOtaModeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        }

        macAddrCharacteristic = otaService.getCharacteristic(OtaServiceConstants.MAC_ADDR_CHARACTERISTIC_UUID);
        if (macAddrCharacteristic == null) {
            Logger.warn(true, "OTA_MAC_ADDR_CHARACTERISTIC_UUID not found");
        } else {
            Logger.d(true, "find OTA_MAC_ADDR_CHARACTERISTIC_UUID = " + OtaServiceConstants.MAC_ADDR_CHARACTERISTIC_UUID);
        }

        patchVersionCharacteristic = otaService.getCharacteristic(OtaServiceConstants.PATCH_VERSION_CHARACTERISTIC_UUID);
        if (patchVersionCharacteristic == null) {
            Logger.warn(true, "OTA_READ_PATCH_CHARACTERISTIC_UUID not found");
        } else {
            Logger.d("find OTA_PATCH_VERSION_CHARACTERISTIC_UUID: " + OtaServiceConstants.PATCH_VERSION_CHARACTERISTIC_UUID.toString());
        }
        appVersionCharacteristic = otaService.getCharacteristic(OtaServiceConstants.APP_VERSION_CHARACTERISTIC_UUID);
        if (appVersionCharacteristic == null) {
            Logger.warn(true, "OTA_READ_APP_CHARACTERISTIC_UUID not found");
        } else {
            Logger.d("find OTA_APP_VERSION_CHARACTERISTIC_UUID: " + OtaServiceConstants.APP_VERSION_CHARACTERISTIC_UUID.toString());
        }
        patchExtensionVersionCharacteristic = otaService.getCharacteristic(OtaServiceConstants.PATCH_EXTENSION_VERSION_CHARACTERISTIC_UUID);
        if (patchExtensionVersionCharacteristic == null) {
            Logger.warn(true, "OTA_PATCH_EXTENSION_VERSION_CHARACTERISTIC_UUID not found");
        } else {
            Logger.d("find OTA_PATCH_EXTENSION_VERSION_CHARACTERISTIC_UUID: " + OtaServiceConstants.PATCH_EXTENSION_VERSION_CHARACTERISTIC_UUID
                    .toString());
        }
        deviceInfoCharacteristic = otaService.getCharacteristic(OtaServiceConstants.DEVICE_INFO_CHARACTERISTIC_UUID);
        if (deviceInfoCharacteristic == null) {
            Logger.warn(true, "OTA_DEVICE_INFO_CHARACTERISTIC_UUID not found");
        } else {
            Logger.d("find OTA_DEVICE_INFO_CHARACTERISTIC_UUID: " + OtaServiceConstants.DEVICE_INFO_CHARACTERISTIC_UUID);
        }
        imageVersionCharacteristics = new ArrayList<>();
        // Looks up short UUIDs 0xFFE0 to 0xFFEE and stops at the first one the service lacks, so a
        // gap ends the list and at most 15 are kept.
        for (int i = 0xFFE0; i < 0xFFEF; i++) {
            final UUID uuid = GattUuids.fromShortValue(i);
            final BluetoothGattCharacteristic characteristic = otaService.getCharacteristic(uuid);

            if (characteristic == null) {
                Logger.warn(true, "not found image version characteristic:" + uuid.toString());
                break;
            } else {
                Logger.d("find image version characteristic: " + uuid.toString());

                imageVersionCharacteristics.add(characteristic);
            }
        }
    }

    /**
     * Returns 262 for a missing service and 263 for a missing characteristic; the control point
     * keeps acknowledged writes while data packets go without response.
     */
    protected int discoverDfuCharacteristics(BluetoothGatt gatt) {
        dfuService = gatt.getService(dfuServiceUuid);
        if (dfuService == null) {
            Logger.w("DFU service not found");
            return 262;
        }
        Logger.d("find DFU_SERVICE_UUID: " + dfuServiceUuid.toString());

        controlPointCharacteristic = dfuService.getCharacteristic(controlPointUuid);
        if (controlPointCharacteristic == null) {
            Logger.w("OTA characteristic not found with: " + controlPointUuid.toString());
            return 263;
        }
        Logger.d("find DFU_CONTROL_POINT_UUID: " + controlPointUuid.toString());
        controlPointCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        // DFU Data UUID
        dataCharacteristic = dfuService.getCharacteristic(dataUuid);
        if (dataCharacteristic == null) {
            Logger.w("OTA characteristic not found with: " + dataUuid.toString());
            return 263;
        }
        Logger.d("find DFU_DATA_UUID: " + dataUuid.toString());
        dataCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        return 0;
    }

    /**
     * Checks the fields again because onServicesDiscovered ignores the discovery codes; the same
     * 262 and 263 codes result.
     */
    protected int validateDfuService() {
        if (dfuService == null) {
            Logger.w("DFU service not found");
            return 262;
        }

        if (controlPointCharacteristic == null) {
            Logger.w("OTA characteristic not found with: " + controlPointUuid.toString());
            return 263;
        }
        Logger.d("find DFU_CONTROL_POINT_UUID: " + controlPointUuid.toString());

        if (dataCharacteristic == null) {
            Logger.w("OTA characteristic not found with: " + dataUuid.toString());
            return 263;
        }
        return 0;
    }

    private int discoverBatteryService(BluetoothGatt gatt) {
        final BluetoothGattService bs = gatt.getService(StandardServiceConstants.BATTERY_SERVICE_UUID);
        if (bs == null) {
            Logger.w("BATTERY_SERVICE not found");
            return 262;
        }
        Logger.d("find BATTERY_SERVICE: " + StandardServiceConstants.BATTERY_SERVICE_UUID.toString());

        batteryCharacteristic = bs.getCharacteristic(StandardServiceConstants.BATTERY_LEVEL_CHARACTERISTIC_UUID);
        if (batteryCharacteristic == null) {
            Logger.w("BATTERY_READ_CHARACTERITIC not found");
            return 263;
        }
        Logger.d("find BATTERY_READ_CHARACTERITIC: " + StandardServiceConstants.BATTERY_LEVEL_CHARACTERISTIC_UUID.toString());
        return 0;
    }

    /**
     * Read errors are swallowed here: a failed or empty read returns false, and otherwise the
     * first byte, taken unsigned, becomes DeviceInfo's extra value.
     */
    private boolean readBatteryLevel() {
        if (batteryCharacteristic == null) {
            Logger.w("no BATTERY_READ_CHARACTERITIC found.");
            return false;
        }

        Logger.d(true, "start to read remote power.");
        byte[] tempBuffer = null;
        try {
            tempBuffer = readCharacteristic(gatt, batteryCharacteristic);
        } catch (DfuException e) {
            Logger.e("ignore exception when read battery: " + e.toString());
        }

        if (tempBuffer == null || tempBuffer.length <= 0) {
            Logger.w("get battery info failed, do nothing.");
            return false;
        }

        final int power = tempBuffer[0] & 0xff;
        getDeviceInfo().setExtraValue(power);
        return true;
    }

    private int discoverDeviceInfoService(BluetoothGatt gatt) {
        final BluetoothGattService ds = gatt.getService(StandardServiceConstants.DEVICE_INFORMATION_SERVICE_UUID);
        if (ds == null) {
            Logger.w("DEVICE_INFORMATION_SERVICE not found");
            return 262;
        }
        Logger.d("find DEVICE_INFORMATION_SERVICE: " + StandardServiceConstants.DEVICE_INFORMATION_SERVICE_UUID.toString());

        pnpIdCharacteristic = ds.getCharacteristic(StandardServiceConstants.PNP_ID_CHARACTERISTIC_UUID);
        if (pnpIdCharacteristic == null) {
            Logger.w("DIS_PNP_ID_CHARACTERISTIC not found");
            return 263;
        }
        Logger.d("find DIS_PNP_ID_CHARACTERISTIC: " + StandardServiceConstants.PNP_ID_CHARACTERISTIC_UUID.toString());
        return 0;
    }

    /**
     * Read errors propagate as DfuException, while a missing characteristic or an empty value only
     * returns false.
     */
    private boolean readPnpId() throws DfuException {
        if (pnpIdCharacteristic == null) {
            Logger.w("no DIS_PNP_ID_CHARACTERISTIC found.");
            return false;
        }

        Logger.d(true, "start to read pnp_id.");
        final byte[] tempBuffer = readCharacteristic(gatt, pnpIdCharacteristic);
        if (tempBuffer == null || tempBuffer.length <= 0) {
            Logger.w("get pnp_id failed");
            return false;
        }
        getDeviceInfo().parsePnpId(tempBuffer);
        return true;
    }

    /**
     * Keeps the first six bytes, which the scan callbacks compare with manufacturer data for
     * icType 4 and 5; fewer than six bytes throw 277.
     */
    private boolean readRemoteMacAddress() throws DfuException {
        if (macAddrCharacteristic == null) {
            Logger.warn(true, "mOtaMacAddrCharacteristic not found");
            return false;
        }

        Logger.info(true, "start to read remote dev Mac Addr info");
        final byte[] receivedData = readCharacteristic(gatt, macAddrCharacteristic);
        if (receivedData == null || receivedData.length < 6) {
            Logger.e("Get remote dev Mac Addr info failed, do nothing.");
            throw new DfuException("remote dev Mac Addr info error", 277);
        }

        final byte[] deviceMac = new byte[6];
        System.arraycopy(receivedData, 0, deviceMac, 0, deviceMac.length);
        Logger.d(true, "macAddr 3: " + AddressParser.toAddress(deviceMac));
        getDeviceInfo().setDeviceMac(deviceMac);
        return true;
    }

    /**
     * With otaVersion 0 the patch, app and patch extension versions come from separate
     * characteristics as little-endian numbers: a 4-byte int for icType 5, otherwise a signed
     * short, so 34 12 gives 0x1234 and FF FF gives -1. Otherwise every image version
     * characteristic is read and the values joined in order, two 4-byte values giving 8 bytes. A
     * null read throws 272, 271 or 273.
     */
    private void readVersions() throws DfuException {
        if (getDeviceInfo().otaVersion == 0) {
            if (patchVersionCharacteristic != null) {
                Logger.v("read patch version");
                byte[] tempBuffer = readCharacteristic(gatt, patchVersionCharacteristic);
                if (tempBuffer == null) {
                    Logger.e("Get patch info failed, do nothing.");
                    throw new DfuException("Remote patch info error", 272);
                }
                try {
                    ByteBuffer byteBuffer = ByteBuffer.wrap(tempBuffer);
                    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    final int dfuTempVersion;
                    if (getDeviceInfo().icType <= 3) {
                        dfuTempVersion = byteBuffer.getShort(0);
                    } else if (getDeviceInfo().icType == 5) {
                        dfuTempVersion = byteBuffer.getInt(0);
                    } else {
                        dfuTempVersion = byteBuffer.getShort(0);
                    }
                    getDeviceInfo().setPatchVersion(dfuTempVersion);
                } catch (Exception e) {
                    Logger.e(e.toString());
                }
            }

            if (appVersionCharacteristic != null) {
                Logger.v("read app version");
                byte[] tempBuffer = readCharacteristic(gatt, appVersionCharacteristic);
                if (tempBuffer == null) {
                    Logger.e("read app image version failed");
                    throw new DfuException("Remote app image version error", 271);
                }
                try {
                    ByteBuffer byteBuffer = ByteBuffer.wrap(tempBuffer);
                    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    final int dfuTempVersion;
                    if (getDeviceInfo().icType <= 3) {
                        dfuTempVersion = byteBuffer.getShort(0);
                    } else if (getDeviceInfo().icType == 5) {
                        dfuTempVersion = byteBuffer.getInt(0);
                    } else {
                        dfuTempVersion = byteBuffer.getShort(0);
                    }
                    getDeviceInfo().setAppVersion(dfuTempVersion);
                } catch (Exception e) {
                    Logger.e(e.toString());
                }
            }

            if (patchExtensionVersionCharacteristic != null) {
                Logger.v("read patch extension version");
                byte[] tempBuffer = readCharacteristic(gatt, patchExtensionVersionCharacteristic);
                if (tempBuffer == null) {
                    Logger.e("Get patch info failed, do nothing.");
                    throw new DfuException("Remote patch info error", 272);
                }

                ByteBuffer byteBuffer = ByteBuffer.wrap(tempBuffer);
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                final short dfuTempVersion;
                dfuTempVersion = byteBuffer.getShort(0);
                getDeviceInfo().setPatchExtensionVersion(dfuTempVersion);
            }
        } else {
            byte[] tempBuffer = null;
            if (imageVersionCharacteristics != null && imageVersionCharacteristics.size() > 0) {
                for (BluetoothGattCharacteristic characteristic : imageVersionCharacteristics) {
                    Logger.info(true, "read image version : " + characteristic.getUuid().toString());
                    final byte[] imageBuffer = readCharacteristic(gatt, characteristic);
                    if (imageBuffer == null) {
                        Logger.e("Get image version failed");
                        throw new DfuException("Get image version failed", 273);
                    }

                    if (tempBuffer == null) {
                        tempBuffer = imageBuffer;
                    } else {
                        byte[] b = new byte[tempBuffer.length + imageBuffer.length];
                        System.arraycopy(tempBuffer, 0, b, 0, tempBuffer.length);
                        System.arraycopy(imageBuffer, 0, b, tempBuffer.length, imageBuffer.length);
                        tempBuffer = b;
                    }
                }

                getDeviceInfo().setImageVersionValues(tempBuffer);
            } else {
                getDeviceInfo().setImageVersionValues(null);
                Logger.w("no ImageVersionCharacteristics to read");
            }
        }
    }

    /**
     * The 0x07 reply wakes readNotification without storing a value, so readNotification ends in
     * an exception here, as does a timeout; the catch ignores it and clears state so the following
     * steps run.
     */
    private void updateConnectionParameters() throws DfuException {
        Logger.d(true, "<< OPCODE_DFU_CONNECTION_PARAMETER_UPDATE(0x07)");
        final byte[] command = new byte[]{0x07,
                0x06, 0x00, 0x11, 0x00, 0x00, 0x00, (byte) 0xf4, 0x01};
        writeControlPoint(controlPointCharacteristic, command);
        try {
            readNotification();
        } catch (DfuException e) {
            Logger.w("ignore connection parameters update exception: " + e.getMessage());
            state = 0;
        }
    }

    /**
     * Sends 0x05 and ignores write errors, so callers go on to wait for the disconnect either way.
     */
    private void resetSystem() {
        try {
            Logger.d(true, "<< OPCODE_DFU_RESET_SYSTEM (0x05)");
            final byte command[] = {0x05};
            writeControlPoint(controlPointCharacteristic, command);
        } catch (DfuException e) {
            Logger.e("Send OPCODE_DFU_RESET_SYSTEM failed, ignore it, errorcode= " + e.getErrorCode());
        }
    }

    /**
     * @param reTrans true if the buffer check passed, false if it failed
     * @throws DfuException
     */
    private void ensureCurrentBuffer(boolean reTrans) throws DfuException {
        // The byte after 0x0C is 0 for a passed check and 1 for a failed one.
        Logger.d(true, "<< OPCODE_DFU_ENSURE_CURRENT_BUFFER(0x0C)");
        final byte[] command = new byte[2];
        command[0] = 0x0C;
        command[1] = reTrans ? (byte) 0 : (byte) 1;
        writeControlPoint(controlPointCharacteristic, command);
    }

    /**
     * Does nothing without the characteristic; write errors are logged and the one-second pause
     * still runs before the scan.
     */
    private void sendEnterOtaMode() {
        if (enterOtaModeCharacteristic == null) {
            return;
        }
        try {
            Logger.d(true, "<< OPCODE_ENTER_OTA_MODE(0x01), enable RCU to enter OTA mode");
            writeControlPoint(enterOtaModeCharacteristic, OtaServiceConstants.ENTER_OTA_MODE_VALUE);
        } catch (DfuException e) {
            Logger.e("Send OPCODE_ENTER_OTA_MODE command failed, ignore it :" + e.getMessage());
        }
        try {
            Logger.info(true, "delay 1s make sure RCU enter the OTA mode, then start le scan");
            Thread.sleep(1000);
            Logger.info(true, "delay 1s reached");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private boolean readDeviceInfo() throws DfuException {
        if (deviceInfoCharacteristic == null) {
            Logger.w("no mOtaDeviceInfoCharacteristic found");
            return false;
        }
        Logger.d(true, "start to read remote dev info");
        byte[] receivedOtaInfo = readCharacteristic(gatt, deviceInfoCharacteristic);
        if (receivedOtaInfo == null) {
            Logger.e("Get dev info failed");
            throw new DfuException("get remote dev info failed", 270);
        }
        getDeviceInfo().parseOtaInfo(receivedOtaInfo);
        // Example: maxBufferChecksize 1024 with a limit of 256 gives 256; 300 with a limit of 512
        // gives 150.
        if (getDeviceInfo().maxBufferChecksize >= maxBufferSizeLimit) {
            currentMaxBufferSize = maxBufferSizeLimit;
        } else {
            currentMaxBufferSize = getDeviceInfo().maxBufferChecksize / 2;
        }
        Logger.info(true, "mCurrentMaxBufferSize=" + currentMaxBufferSize);
        return true;
    }

    /**
     * @return <code>1</code> if the remote device reports success, otherwise <code>0</code>
     * @throws DfuException
     */
    private int reportOtaFunctionVersion() throws DfuException {
        // Waits only 1.6 s for the reply; a timeout or short reply clears state and returns 0,
        // which selects the plain upload path.
        if (controlPointCharacteristic == null) {
            Logger.warn(true, "no mControlPointCharacteristic found");
            return 0;
        } else {
            Logger.d(true, "<< OPCODE_DFU_REPORT_OTA_FUNCTION_VERSION(0x09)");
        }
        writeControlPoint(controlPointCharacteristic, new byte[]{0x09});

        try {
            Logger.d(true, "Reading OPCODE_DFU_REPORT_OTA_FUNCTION_VERSION notification");
            final byte[] value = readNotificationResponse(1600);
            final byte status = value[2];
            if (status == 1) {
                ByteBuffer byteBuffer = ByteBuffer.wrap(value);
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                return 1;
            } else {
                Logger.warn(true, "reportOtaFunctionVersion failed, status: " + status);
            }
        } catch (DfuException e2) {
            Logger.e("reportOtaFunctionVersion failed, just think remote is normal function.");
            state = 0;
        }
        return 0;
    }

    /**
     * Reads the buffer check parameters of the remote device
     *
     * @return <code>3</code> if buffer check is supported, otherwise <code>4</code>
     * @throws DfuException
     */
    private int reportBufferSupport() throws DfuException {
        // The two sizes are little-endian 16-bit values at bytes 3-4 and 5-6; for example 00 02
        // gives 512, which with a limit of 256 becomes 256 and with a limit of 1024 becomes 256 by
        // halving. The MTU value goes through BufferUtils.alignMtuSize. Any failure returns 4.
        int otaFunctionInfo = 4;
        if (controlPointCharacteristic == null) {
            Logger.w("no mControlPointCharacteristic found");
            return otaFunctionInfo;
        } else {
            Logger.d(true, "<< OPCODE_DFU_REPORT_OTA_FUNCTION_VERSION(0x09)");
        }

        writeControlPoint(controlPointCharacteristic, new byte[]{0x09});
        try {
            Logger.d(true, "... Reading OPCODE_DFU_REPORT_OTA_FUNCTION_VERSION notification");
            final byte[] value = readNotificationResponse(1600);

            final byte status = value[2];
            if (status == 1) {
                checkNotificationLength(value, 7);
                ByteBuffer byteBuffer = ByteBuffer.wrap(value);
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

                final int maxBufferSize = ((short) (byteBuffer.get(4) & 0xff) << 8) | ((short) (byteBuffer.get(3) & 0xff));
                final int mtuResponse = ((short) (byteBuffer.get(6) & 0xff) << 8) | ((short) (byteBuffer.get(5) & 0xff));

                Logger.info(true, "maxBufferSize=" + maxBufferSize + ", bufferCheckMtuSize=" + mtuResponse);
                if (maxBufferSize >= maxBufferSizeLimit) {
                    currentMaxBufferSize = maxBufferSizeLimit;
                    Logger.d(true, "> mCurrentMaxBufferSize=" + currentMaxBufferSize);
                } else {
                    currentMaxBufferSize = maxBufferSize / 2;
                    Logger.d(true, "> mCurrentMaxBufferSize=" + currentMaxBufferSize);
                }
                bufferCheckMtuSize = BufferUtils.alignMtuSize(mtuResponse);
                Logger.info(true, "mCurrentMaxBufferSize=" + currentMaxBufferSize
                        + ", mBufferCheckMtuSize=" + bufferCheckMtuSize);
                return 3;
            }
        } catch (DfuException e2) {
            Logger.e("Read DFU_REPORT_OTA_FUNCTION_VERSION failed, just think remote is normal function.");
        }
        return 4;
    }

    /**
     * Returns the little-endian int at bytes 3 to 6 of a status 1 reply; a size of zero or less
     * throws 766 and another status throws 0x200 | status.
     */
    private int reportCurrentBufferSize() throws DfuException {
        Logger.d(true, "<<  OPCODE_DFU_REPORT_CURRENT_BUFFER_SIZE(0x0A)");
        writeControlPoint(controlPointCharacteristic, new byte[]{0x0A});

        Logger.d(true, "... Reading OPCODE_DFU_REPORT_CURRENT_BUFFER_SIZE notification");
        final byte[] value = readNotification();
        final byte status = value[2];
        if (status == 1) {
            checkNotificationLength(value, 7);
            ByteBuffer byteBuffer = ByteBuffer.wrap(value);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            final int bufferSize = byteBuffer.getInt(3);
            if (bufferSize <= 0) {
                Logger.e("Invalid remote buffer size: " + bufferSize);
                throw new DfuException("Get remote buffer size info failed", 766);
            }
            return bufferSize;
        } else {
            Logger.e("Get remote buffer size info failed, status: " + status);
            throw new DfuException("Get remote buffer size info failed",
                    0x200 | status);
        }
    }

    /**
     * Sends the image id little-endian after 0x06. A reply of 11 or more bytes carries the version
     * at byte 3 and the offset at byte 7, a 9- or 10-byte reply the offset at byte 5, and a
     * shorter status 1 reply leaves both as they were; any other status throws 766.
     */
    private void reportTargetImageInfo(int imgId) throws DfuException {
        Logger.info(true, "<< OPCODE_DFU_REPORT_TARGET_IMAGE_INFO(0x06)");
        final byte[] command = new byte[]{0x06,
                (byte) (imgId & 0xff), (byte) ((imgId >> 8) & 0xff)};
        writeControlPoint(controlPointCharacteristic, command);

        Logger.info(true, "... Reading OPCODE_DFU_REPORT_TARGET_IMAGE_INFO(0x06) notification");
        final byte[] value = readNotification();
        final int len = (value != null ? value.length : 0);
        final byte status = (len > 2) ? value[2] : (byte) 0xFE;
        if (status == 1) {
            ByteBuffer byteBuffer = ByteBuffer.wrap(value);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            if (len >= 11) {
                originalFwVersion = byteBuffer.getShort(3);
                imageUpdateOffset = byteBuffer.getInt(7);
            } else if (len >= 9) {
                originalFwVersion = byteBuffer.getShort(3);
                imageUpdateOffset = byteBuffer.getInt(5);
            }
            Logger.d(true, String.format(Locale.US, "mOriginalFwVersion=%d, " +
                    "mImageUpdateOffset=0x%08x(%d)", originalFwVersion, imageUpdateOffset, imageUpdateOffset));
        } else {
            Logger.e(String.format("0x%02x, Get target image info failed", 766));
            throw new DfuException("Get target image info failed", 766);
        }
    }

    /**
     * Sends 0x01 and 16 bytes: the 12-byte image header padded with four zero bytes, encrypted as
     * one AES block when encryption is on. A reply status other than 1 throws 766.
     */
    private void startDfu() throws DfuException {
        Logger.info(true, "<< OPCODE_DFU_START_DFU(0x01)");
        final byte[] header_16 = new byte[16];
        System.arraycopy(currentImage.getHeadBuf(), 0, header_16, 0, 12);
        byte[] imageHeaderData = new byte[17];

        imageHeaderData[0] = 0x01;
        if (getDeviceInfo().isAesEncryptEnabled()) {
            final byte[] aesHeader = aesJni.encrypt(header_16, 0, 16);
            System.arraycopy(aesHeader, 0, imageHeaderData, 1, 16);
        } else {
            System.arraycopy(header_16, 0, imageHeaderData, 1, 16);
        }
        writeControlPoint(controlPointCharacteristic, imageHeaderData);

        Logger.info(true, "... Reading OPCODE_DFU_START_DFU(0x01) notification");
        final byte[] value = readNotification();
        final byte status = value[2];
        if (status != 1) {
            Logger.e(String.format("0x%02x(not supported), start dfu failed", status));
            throw new DfuException("start dfu failed", 766);
        }
    }

    /**
     * A fresh start tells the device to receive from offset 12, the size of the header startDfu
     * sent; a resumed offset is sent as it is. When the local count differs from the offset, the
     * streams are reloaded and skipped to it.
     */
    private void prepareUploadDefault(final int imageId) throws DfuException {
        if (imageUpdateOffset == 0) {
            sendReceiveFwImage(imageId, 12);
        } else {
            sendReceiveFwImage(imageId, imageUpdateOffset);
        }

        if (getConfig().getCompleted() != imageUpdateOffset) {
            Logger.w("mBytesSent != mImageUpdateOffset, reload image bin file");
            otaPaused = false;
            reloadImageStreams();
            seekImage(imageUpdateOffset, false);
        }

        Logger.d(getConfig().toString());
    }

    /**
     * Example: with a local count of 0 and offset 1036, seekImage consumes 1024 file bytes, then
     * the count gains 12 to 1036 and the total gains 12, so both include the header; at offset 0
     * only the total grows.
     */
    private void prepareUploadResume(final int imageId) throws DfuException {
        sendReceiveFwImage(imageId, imageUpdateOffset);
        if (getConfig().getCompleted() != imageUpdateOffset) {
            Logger.w("mBytesSent != mImageUpdateOffset, reload image bin file");
            reloadImageStreams();
            seekImage(imageUpdateOffset, false);
        }

        if (getConfig().getCompleted() != 0) {
            getConfig().advance(12);
        }
        getConfig().addTotal(12);
        Logger.d(getConfig().toString());
    }

    /**
     * Offset 0 becomes 12, so a fresh transfer starts after the header; an offset of -1 from the
     * device skips the realignment.
     */
    private void prepareUploadFirstPacket(final int imageId) throws DfuException {
        if (imageUpdateOffset == 0) {
            imageUpdateOffset = 12;
            Logger.d(true,
                    String.format(Locale.US, "Fisrt Packet, mImageUpdateOffset=0x%08x(%d)", imageUpdateOffset, imageUpdateOffset));
        } else {
            Logger.d(true, String.format(Locale.US, "mImageUpdateOffset=0x%08x(%d)", imageUpdateOffset, imageUpdateOffset));
        }

        sendReceiveFwImage(imageId, imageUpdateOffset);
        if ((getConfig().getCompleted() != imageUpdateOffset) && (imageUpdateOffset != -1)) {
            Logger.w("mBytesSent != mImageUpdateOffset, reload image bin file");
            otaPaused = false;
            reloadImageStreams();
            seekImage(imageUpdateOffset, false);
        }
    }

    /**
     * This sends the RECEIVE_FW_IMAGE command.
     *
     * @param imageId   indicatorBitNumber
     * @param dataIndex offset to continue the transfer from
     * @throws DfuException if an error occurred while writing to the characteristic
     */
    private void sendReceiveFwImage(final int imageId, final int dataIndex) throws DfuException {
        // Command 0x02, the 16-bit image id and the 32-bit offset, all little-endian; offset
        // 0x1234 goes out as 34 12 00 00. No reply is read.
        final byte[] command = new byte[7];
        command[0] = 0x02;
        command[1] = (byte) (imageId & 0xff);
        command[2] = (byte) ((imageId >> 8) & 0xff);

        command[3] = (byte) (dataIndex & 0xff);
        command[4] = (byte) ((dataIndex >> 8) & 0xff);
        command[5] = (byte) ((dataIndex >> 16) & 0xff);
        command[6] = (byte) ((dataIndex >> 24) & 0xff);

        Logger.d(true, "<< OPCODE_DFU_RECEIVE_FW_IMAGE (0x02)");
        writeControlPoint(controlPointCharacteristic, command);
    }

    /**
     * This sends the VALIDATE FW IMAGE command.
     *
     * @param imageId indicatorBitNumber
     * @throws DfuException if writing fails or the remote device rejects the image
     */
    private void validateFwImage(final int imageId) throws DfuException {
        // Status 1 passes; 5 throws 517, which is 0x200 | 5; any other status throws 766.
        final byte[] command = new byte[3];
        command[0] = 0x03;
        command[1] = (byte) (imageId & 0xff);
        command[2] = (byte) ((imageId >> 8) & 0xff);
        Logger.d(true, "<< OPCODE_DFU_VALIDATE_FW_IMAGE (0x03)");
        writeControlPoint(controlPointCharacteristic, command);

        Logger.d(true, "... waiting DFU_VALIDATE_FW_IMAGE response");
        final byte[] value = readNotification();
        final byte status = value[2];
        if (status == 1) {
            return;
        } else if (status == 5) {
            Logger.e(String.format(
                    "0x%02x, Validate FW failed", status));
            throw new DfuException("Validate FW failed", 517);
        }
        Logger.e(String.format("0x%02x(not supported), Validate FW failed", status));
        throw new DfuException("Validate FW failed", 766);
    }

    /**
     * The device's CRC16 arrives little-endian in bytes 3 and 4 and is compared with the argument,
     * which the caller computes with CrcUtils.crc16 over the buffer; a mismatch or a status other
     * than 1 returns false without throwing.
     */
    private boolean checkBufferCrc(int length) throws DfuException {
        Logger.d(true, "<< OPCODE_DFU_CHECK_CURRENT_BUFFER(0x0B)");
        final byte[] command = new byte[1];
        command[0] = 0x0B;
        writeControlPoint(controlPointCharacteristic, command);

        Logger.d(true, "... waiting CHECK_CURRENT_BUFFER response");
        final byte[] value = readNotification();
        final byte status = value[2];
        if (status == 1) {
            checkNotificationLength(value, 5);
            final int _CRC16_L = (value[3] & 0xff);
            final int _CRC16_H = ((value[4] << 8) & 0xff00);
            final int CRC16 = _CRC16_H | _CRC16_L;
            if (CRC16 == length) {
                return true;
            } else {
                Logger.w("CRC check error, remote crc16: "
                        + length + ", local crc16: " + CRC16);
            }
        } else {
            Logger.w("check current buffer failed, status: " + status);
        }
        return false;
    }

    /**
     * Enables or disables notifications for the given characteristic.
     *
     * @param characteristic The characteristic to enable notifications to
     * @param enabled        <code>true</code> to enable characteristic notifications,
     *                       <code>false</code> to disable them.
     */
    private void setNotification(final BluetoothGatt gatt,
                                 final BluetoothGattCharacteristic characteristic, final boolean enabled)
            throws DfuException {

        // Returns quietly when the characteristic cannot notify or the descriptor already holds
        // the wanted state, a first byte above 0 and a second of 0 counting as enabled. Otherwise
        // it writes the descriptor and waits up to 15 s on lock for onDescriptorWrite; a missing
        // descriptor or no confirmation gives 266, and any stored error is thrown.
        final int properties = characteristic.getProperties();
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
            Logger.w("check properties failed: " + properties);
            return;
        }
        Logger.info(true, "setCharacteristicNotification() - uuid: " + characteristic.getUuid()
                + " enabled: " + enabled);
        state = 0;
        descriptorWritten = false;
        gatt.setCharacteristicNotification(characteristic, enabled);
        final BluetoothGattDescriptor descriptor = characteristic
                .getDescriptor(OtaUuids.clientConfigUuid);
        if (descriptor != null) {
            boolean enabledLocal = false;
            if (descriptor.getValue() != null && descriptor.getValue().length == 2) {
                if (descriptor.getValue()[0] > 0 && descriptor.getValue()[1] == 0) {
                    enabledLocal = true;
                }
            }
            Logger.d("current cccd state: " + enabledLocal);
            if (enabled && enabledLocal) {
                Logger.w("cccd already enabled");
                return;
            } else if (!enabled && !enabledLocal) {
                Logger.w("cccd already disable");
                return;
            }
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

            if (gatt.writeDescriptor(descriptor)) {
                synchronized (lock) {
                    if (state == 0 && !descriptorWritten) {
                        Logger.d(true, "wait write Characteristic Notification 15000ms");
                        try {
                            lock.wait(15000);
                        } catch (final InterruptedException e) {
                            Logger.e("wait writeDescriptor interrupted: " + e.toString());
                        }
                    }
                }
            }
        }
        if (state == 0 && !descriptorWritten) {
            Logger.e((enabled ? "Enabling " : "Disabling") + " notifications failed");
            state = 266;
        }

        if (state != 0) {
            throw new DfuException("Unable to set notifications state", state);
        }

        Logger.info(true, (enabled ? "Enabe" : "Disable") + " notifications success");
    }

    private void writeControlPoint(final BluetoothGattCharacteristic characteristic, final byte[] data) throws DfuException {
        writeCharacteristicData(gatt, characteristic, data);
    }

    /**
     * Writes the whole value to the characteristic
     *
     * @param characteristic the characteristic to write to
     * @param value          data value to be write
     * @throws DfuException
     */
    private void writeCharacteristicData(final BluetoothGatt gatt,
                                         final BluetoothGattCharacteristic characteristic,
                                         final byte[] value)
            throws DfuException {
        writeCharacteristicWithRetry(gatt, characteristic, value, value.length);
    }

    /**
     * Writes one value and waits up to 15 s for onCharacteristicWrite, repeating after a
     * one-second pause while no success is reported; the pause returns early when congestion
     * cleared resendPending. A write the stack refuses gets no callback and ends as 261. Once a
     * pass ends with tempTry above 3 the state becomes 268, so at most five writes go out; any
     * stored state is thrown.
     */
    private void writeCharacteristicWithRetry(final BluetoothGatt gatt, final BluetoothGattCharacteristic
            characteristic, final byte[] value, final int size)
            throws DfuException {

        //user aborted
        if (notified) {
            throw new DfuException("user aborted", 4128);
        }

        // A null value or a negative size returns without writing and without error.
        if (value == null || size < 0) {
            Logger.w("value == null || size < 0");
            return;
        }

        notificationValue = null;
        characteristicWritten = false;
        resendPending = true;

        int tempTry = 0;
        while (!characteristicWritten) {
            if (tempTry > 0) {
                try {
                    Logger.d(true, "re-send command just wait a while");
                    Thread.sleep(1000);
                    // the last write callback cancelled the resend
                    if (!resendPending) {
                        return;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            writeCallbackReceived = false;
            if (sendCharacteristic(gatt, characteristic, value, size)) {
                synchronized (writeLock) {
                    try {
                        if (!writeCallbackReceived && this.step == 3) {
                            writeLock.wait(15000);
                        }
                    } catch (InterruptedException e) {
                        Logger.e("mCharacteristicWriteCalledLock Sleeping interrupted,e:" + e);
                        if (state == 0) state = 259;
                    }
                }
            }
            if (state == 0 && !writeCallbackReceived) {
                Logger.e("send command but no callback");
                state = 261;
            }

            if (state == 0 && tempTry > 3) {
                Logger.e("send command reach max try time");
                state = 268;
            } else tempTry++;

            if (state != 0) {
                throw new DfuException("Error while send command", state);
            }
        }
    }

    /**
     * Copies only the first size bytes when the array is longer, so a reused packet buffer sends
     * just its filled part; returns false when gatt or the characteristic is null, otherwise the
     * result of writeCharacteristic.
     */
    private boolean sendCharacteristic(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, byte[] value, int size) {
        if (characteristic == null || gatt == null) {
            Logger.w("characteristic == null || gatt == null");
            return false;
        }
        if (value.length > size) {
            final byte[] dat = new byte[size];
            System.arraycopy(value, 0, dat, 0, size);
            value = dat;
        }
        Logger.info(true, String.format(Locale.US, "[TX]%s >> (%d)%s",
                characteristic.getUuid(), value.length, HexUtils.bytes2Hex(value)));
        characteristic.setValue(value);
        return gatt.writeCharacteristic(characteristic);
    }

    /**
     * Starts the read and waits up to 15 s on readLock unless the link is not at step 3; no
     * callback gives 261 and a failed read the 0x400 code from onCharacteristicRead, otherwise the
     * callback's value is returned.
     */
    private byte[] readCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) throws DfuException {
        state = 0;
        readValue = null;
        readCallbackReceived = false;

        gatt.readCharacteristic(characteristic);

        synchronized (readLock) {
            try {
                if (state == 0 && !readCallbackReceived && this.step == 3) {
                    readLock.wait(15000);
                }

            } catch (InterruptedException e) {
                Logger.e("mCharacteristicReadCalledLock Sleeping interrupted,e:" + e);
                state = 259;
            }
        }

        if (state == 0 && !readCallbackReceived) {
            Logger.warn(true, "read value but no callback");
            state = 261;
        }

        if (state != 0) {
            throw new DfuException("Error while send command", state);
        }
        return readValue;
    }

    // errors without the GATT connection flag (0x800) are not retried
    private boolean isNonRecoverableError(final int error) {
        return (error & 0x800) == 0;
    }
}
