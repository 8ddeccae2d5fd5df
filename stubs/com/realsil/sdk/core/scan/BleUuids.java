// Stand-in for the OTA SDK's UUID table (com.realsil.sdk.core.scan.BleUuids), written from its
// callers. HOGP_SERVICE_UUID is the HID service 0x1812, as its name implies. The code implies no
// value for SERVICE_UUID (it only sets a flag nothing reads); the DFU service UUID that DfuParams
// uses by default is taken for it.
package com.realsil.sdk.core.scan;

import java.util.UUID;

public final class BleUuids {
    public static final UUID HOGP_SERVICE_UUID = UUID.fromString("00001812-0000-1000-8000-00805f9b34fb");

    public static final UUID SERVICE_UUID = UUID.fromString("00006287-3c17-d293-8e48-14fe2e4da212");
}
