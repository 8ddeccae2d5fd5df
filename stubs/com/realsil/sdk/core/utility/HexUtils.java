// Stand-in for the OTA SDK's hex helper (com.realsil.sdk.core.utility.HexUtils), written from its
// callers: formatHex gives "(len) 01 A0 FF", bytes2Hex gives "01A0FF"; null input gives "null".
package com.realsil.sdk.core.utility;

public final class HexUtils {

    public static String formatHex(byte[] data) {
        if (data == null) {
            return "null";
        }
        return "(" + data.length + ") " + ByteUtil.toHexString(data);
    }

    public static String bytes2Hex(byte[] data) {
        return DataConverter.bytes2Hex(data);
    }
}
