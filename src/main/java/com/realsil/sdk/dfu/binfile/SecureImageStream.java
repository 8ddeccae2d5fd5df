/*
 * Decodes the 12-byte head of a secure-format image and reports the remaining payload length. As
 * with the bin format, the head has two layouts, chosen by whether a header with a nonzero
 * otaVersion was parsed. Unlike the bin format, imageSize here is a byte count.
 */
package com.realsil.sdk.dfu.binfile;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

import com.realsil.sdk.core.logger.Logger;

public class SecureImageStream extends ImageStream {

    public SecureImageStream(InputStream inputStream) throws IOException {
        super(inputStream);
    }

    @Override
    protected void parseHeadBuf() {
        super.parseHeadBuf();

        final ByteBuffer split = ByteBuffer.wrap(headBuf, 0, 12);
        split.order(ByteOrder.LITTLE_ENDIAN);
        // In this layout the head holds icType, a secure version, a 16-bit control flag, the id,
        // the CRC and a 32-bit payload length. Only icType and crc16 are stored; the rest go to
        // locals for logging, so the id, version and size stay as the mp header set them.
        if ((otaVersion != 0) && hasHeader()) {
            icType = split.get();
            byte secureVersion = split.get();
            short controlFlag = split.getShort();
            short imageId = split.getShort();
            crc16 = split.getShort();
            int payloadLen = split.getInt();

            Logger.v(String.format(Locale.US, "icType=0x%02x, secure_version=0x%02x, ctrl_flag=0x%04x, " +
                            "imageId=0x%04x, crc16=0x%04x, payload_len=0x%08x(%d)",
                    icType, secureVersion, (int) controlFlag, (int) imageId, crc16, payloadLen, payloadLen));
        } else {
            // The legacy layout is the same as the bin head.
            icType = split.get();
            otaFlag = split.get();
            imageId = split.getShort();
            imageVersion = split.getShort();
            crc16 = split.getShort();
            imageSize = split.getInt();

            Logger.d(String.format(Locale.US, "icType=0x%02x, otaFlag=0x%02x, imageId=0x%04x, " +
                            "imageVersion=0x%04x, crc16=0x%04x, imageSize=0x%08x(%d)",
                    icType, otaFlag, imageId, imageVersion, crc16, imageSize, imageSize));
        }
    }

    @Override
    public int getRemaining() {
        int remaining;
        if (hasDataLength) {
            // dataLength includes the 12-byte head, so 2060 with 48 bytes read leaves 2000.
            remaining = dataLength - 12 - bytesRead;
        } else {
            // imageSize counts bytes here, not 4-byte words as in the bin and flash formats.
            remaining = imageSize - bytesRead;
        }
        return remaining;
    }
}
