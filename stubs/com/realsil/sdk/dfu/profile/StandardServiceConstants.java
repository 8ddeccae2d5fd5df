// Stand-in for the OTA SDK's standard GATT UUIDs (com.realsil.sdk.dfu.profile.StandardServiceConstants),
// written from its caller DfuThread: the Bluetooth SIG values the names imply (Battery service
// 0x180F / Battery Level 0x2A19, Device Information service 0x180A / PnP ID 0x2A50).
package com.realsil.sdk.dfu.profile;

import java.util.UUID;

public final class StandardServiceConstants {
    public static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_INFORMATION_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID PNP_ID_CHARACTERISTIC_UUID = UUID.fromString("00002a50-0000-1000-8000-00805f9b34fb");
}
