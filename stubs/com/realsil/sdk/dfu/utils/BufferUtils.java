// Stand-in for the OTA SDK's buffer helper (com.realsil.sdk.dfu.utils.BufferUtils), written from its
// caller: the check-buffer packet size from the MTU the device reports, rounded down to a multiple of
// 16 (the AES block) and never below 16, since it sizes a buffer.
package com.realsil.sdk.dfu.utils;

public final class BufferUtils {

    public static int alignMtuSize(int mtu) {
        return Math.max(16, (mtu / 16) * 16);
    }
}
