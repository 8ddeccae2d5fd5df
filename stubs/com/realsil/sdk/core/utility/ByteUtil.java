// Stand-in for the OTA SDK's byte helper (com.realsil.sdk.core.utility.ByteUtil), written from its
// caller: bytes as space-separated hex pairs ("01 A0 FF"); null gives "null".
package com.realsil.sdk.core.utility;

public final class ByteUtil {

    public static String toHexString(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) sb.append(' ');
            sb.append(String.format("%02X", data[i] & 0xff));
        }
        return sb.toString();
    }
}
