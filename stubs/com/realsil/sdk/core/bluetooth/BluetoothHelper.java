// Stand-in for the OTA SDK's Bluetooth helper (com.realsil.sdk.core.bluetooth.BluetoothHelper), written
// from its caller: six MAC bytes as "AA:BB:CC:DD:EE:FF" (in array order); null gives null.
package com.realsil.sdk.core.bluetooth;

public final class BluetoothHelper {

    public static String formatAddress(byte[] mac) {
        if (mac == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mac.length; i++) {
            if (i > 0) sb.append(':');
            sb.append(String.format("%02X", mac[i] & 0xff));
        }
        return sb.toString();
    }
}
