// Stand-in for the OTA SDK's formatter (com.realsil.sdk.dfu.utils.DataFormatter), written from its
// caller DeviceInfo.toString: bytes as space-separated hex pairs; null gives "null".
package com.realsil.sdk.dfu.utils;

import com.realsil.sdk.core.utility.ByteUtil;

public final class DataFormatter {

    public static String formatBytes(byte[] data) {
        return ByteUtil.toHexString(data);
    }
}
