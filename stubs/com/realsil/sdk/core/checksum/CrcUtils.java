// Stand-in for the OTA SDK's checksum helper (com.realsil.sdk.core.checksum.CrcUtils), written from its
// caller: a 16-bit CRC over buf[off, off+len), value 0..0xFFFF, compared with the one the device
// reports. The code does not imply which CRC-16 variant the device uses; this one is
// CRC-16/CCITT-FALSE (polynomial 0x1021, initial value 0xFFFF, no reflection, no final xor).
package com.realsil.sdk.core.checksum;

public final class CrcUtils {

    public static int crc16(byte[] buf, int off, int len) {
        int crc = 0xFFFF;
        for (int i = off; i < off + len; i++) {
            crc ^= (buf[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }
}
