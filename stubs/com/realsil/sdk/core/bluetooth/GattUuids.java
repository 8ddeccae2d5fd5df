// Stand-in for the OTA SDK's UUID helper (com.realsil.sdk.core.bluetooth.GattUuids), written from its
// caller: a 16-bit value on the Bluetooth SIG base UUID 0000xxxx-0000-1000-8000-00805f9b34fb.
package com.realsil.sdk.core.bluetooth;

import java.util.UUID;

public final class GattUuids {

    public static UUID fromShortValue(int value) {
        return new UUID(((long) (value & 0xffff) << 32) | 0x1000L, 0x800000805f9b34fbL);
    }
}
