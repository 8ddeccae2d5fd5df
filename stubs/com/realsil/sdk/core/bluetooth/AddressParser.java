// Stand-in for the OTA SDK's address parser (com.realsil.sdk.core.bluetooth.AddressParser), written
// from its callers: the first six bytes of advertised manufacturer data as an "AA:BB:CC:DD:EE:FF"
// address, in array order (the byte order is not implied by the code); null for fewer than six bytes.
package com.realsil.sdk.core.bluetooth;

import java.util.Arrays;

public final class AddressParser {

    public static String toAddress(byte[] data) {
        if (data == null || data.length < 6) {
            return null;
        }
        return BluetoothHelper.formatAddress(Arrays.copyOf(data, 6));
    }
}
