// Stand-in for the OTA SDK's data converter (com.realsil.sdk.core.utility.DataConverter), written from
// its callers: bytes to one hex string ("01A0FF"); null input gives "null".
package com.realsil.sdk.core.utility;

public final class DataConverter {

    public static String bytes2Hex(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
