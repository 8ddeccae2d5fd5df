/*
 * Reads the 12-byte little-endian head of a bin-format image and reports how many payload bytes
 * are still to send. The ImageStream constructor reads the head first, skipping an mp header if
 * one is present, and then calls parseHeadBuf here. So every field set in this class is ready by
 * the time construction returns.
 */
package com.realsil.sdk.dfu.binfile;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

import com.realsil.sdk.core.logger.Logger;

public class BinImageStream extends ImageStream {

    public BinImageStream(InputStream inputStream) throws IOException {
        super(inputStream);
    }

    @Override
    protected void parseHeadBuf() {
        super.parseHeadBuf();

        final ByteBuffer split = ByteBuffer.wrap(headBuf, 0, 12);
        split.order(ByteOrder.LITTLE_ENDIAN);
        // When an mp header with a nonzero otaVersion was parsed, the image id, version and size
        // already came from its blocks. The head's copies are read into locals only for logging,
        // so they never overwrite those fields.
        if ((otaVersion != 0) && hasHeader()) {
            icType = split.get();
            otaFlag = split.get();
            short imageId = split.getShort();
            short imageVersion = split.getShort();
            crc16 = split.getShort();
            int imageSize = split.getInt();

            Logger.d(String.format(Locale.US, "binHeader: icType=0x%02x, otaFlag=0x%02x, " +
                    "imageId=0x%04x, imageVersion=0x%04x, crc16=0x%04x, imageSize=0x%08x(%d)",
                    icType, otaFlag, (int) imageId, (int) imageVersion, crc16, imageSize, imageSize));
        } else {
            // Without such a header the head is the only source: icType byte, otaFlag byte, 16-bit
            // id, version and CRC, then a 32-bit size. The shorts are sign-extended into the int
            // fields, so 0x8001 becomes negative.
            icType = split.get();
            otaFlag = split.get();
            imageId = split.getShort();
            imageVersion = split.getShort();
            crc16 = split.getShort();
            imageSize = split.getInt();

            Logger.d(String.format(Locale.US, "binHeader: icType=0x%02x, otaFlag=0x%02x, " +
                    "imageId=0x%04x, imageVersion=0x%04x, crc16=0x%04x, imageSize=0x%08x(%d)",
                    icType, otaFlag, imageId, imageVersion, crc16, imageSize, imageSize));
        }
    }

    @Override
    public int getRemaining() {
        int remaining;
        // dataLength from the mp header includes the 12-byte head, so that is subtracted. For
        // example, dataLength 1036 with 24 bytes read leaves 1000.
        if (hasDataLength) {
            remaining = dataLength - 12 - bytesRead;
        } else {
            // Here imageSize counts 4-byte words, so imageSize 256 with nothing read gives 1024.
            remaining = (imageSize * 4) - bytesRead;
        }
        return remaining;
    }
}
