/*
 * Decodes the fixed 12-byte head of a flash-format image into the shared ImageStream fields and
 * works out the remaining bytes from a word count. icType is always set to 3 here and is never
 * read from the head.
 */
package com.realsil.sdk.dfu.binfile;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

import com.realsil.sdk.core.logger.Logger;

public class FlashImageStream extends ImageStream {

    public FlashImageStream(InputStream inputStream) throws IOException {
        super(inputStream);
    }

    @Override
    protected void parseHeadBuf() {
        super.parseHeadBuf();

        final ByteBuffer split = ByteBuffer.wrap(headBuf, 0, 12);
        split.order(ByteOrder.LITTLE_ENDIAN);
        icType = 3;
        // Bytes 0 to 9 hold five little-endian shorts: flash address, id, version, CRC and size.
        // Bytes 10 and 11 hold otaFlag and an extension length, and these two are read by index.
        flashAddr = split.getShort();
        imageId = split.getShort();
        imageVersion = split.getShort();
        crc16 = split.getShort();
        // The mask keeps the size unsigned, so 0xFFFF stays 65535 rather than -1.
        imageSize = split.getShort() & 0xFFFF;
        otaFlag = headBuf[10];
        byte otaExtensionLen = headBuf[11];

        Logger.v(String.format(Locale.US, "flashAddr=0x%04x, imageId=0x%04x, imageVersion=0x%04x, " +
                        "crc16=0x%04x, imageSize=0x%04x(%d), otaFlag=0x%02x",
                flashAddr, imageId, imageVersion, crc16, imageSize, imageSize, otaFlag));
    }

    @Override
    public int getRemaining() {
        // Size counts 4-byte words, and bytesRead counts only payload reads made after the head.
        // For example, imageSize 100 with 40 bytes read leaves 360.
        return (imageSize * 4) - bytesRead;
    }
}
