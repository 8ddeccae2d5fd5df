// Stand-in for the OTA SDK's OTA-service UUIDs (com.realsil.sdk.dfu.profile.OtaServiceConstants),
// written from its caller DfuThread. The code implies no UUID values, only that this service also
// holds the image-version characteristics at the short values 0xFFE0.. on the SIG base; the values
// below are picked on that base (0xFFD0 for the service, 0xFFD1..0xFFD6 for its characteristics), and
// a peer must offer the same ones. ENTER_OTA_MODE_VALUE is {0x01}, as DfuThread's log "(0x01)" implies.
package com.realsil.sdk.dfu.profile;

import java.util.UUID;

public final class OtaServiceConstants {
    public static final UUID OTA_SERVICE_UUID = UUID.fromString("0000ffd0-0000-1000-8000-00805f9b34fb");
    public static final UUID ENTER_OTA_MODE_CHARACTERISTIC_UUID = UUID.fromString("0000ffd1-0000-1000-8000-00805f9b34fb");
    public static final UUID MAC_ADDR_CHARACTERISTIC_UUID = UUID.fromString("0000ffd2-0000-1000-8000-00805f9b34fb");
    public static final UUID PATCH_VERSION_CHARACTERISTIC_UUID = UUID.fromString("0000ffd3-0000-1000-8000-00805f9b34fb");
    public static final UUID APP_VERSION_CHARACTERISTIC_UUID = UUID.fromString("0000ffd4-0000-1000-8000-00805f9b34fb");
    public static final UUID PATCH_EXTENSION_VERSION_CHARACTERISTIC_UUID = UUID.fromString("0000ffd5-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_INFO_CHARACTERISTIC_UUID = UUID.fromString("0000ffd6-0000-1000-8000-00805f9b34fb");

    public static final byte[] ENTER_OTA_MODE_VALUE = {0x01};
}
