/*
 * GATT UUIDs used to find the OTA service, its control, data and version characteristics, and the
 * client configuration descriptor.
 */
package com.realsil.sdk.dfu.ota;

import java.util.UUID;

public class OtaUuids {
    /**
     * UUID.fromString parses each constant at class initialization, so a malformed string would
     * fail the first access to this class.
     */
    public static final UUID otaServiceUuid = UUID.fromString("00006287-3c17-d293-8e48-14fe2e4da212");

    public static final UUID otaControlUuid = UUID.fromString("00006387-3c17-d293-8e48-14fe2e4da212");

    public static final UUID otaDataUuid = UUID.fromString("00006487-3c17-d293-8e48-14fe2e4da212");

    public static final UUID otaVersionUuid = UUID.fromString("00006587-3c17-d293-8e48-14fe2e4da212");

    public static final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
