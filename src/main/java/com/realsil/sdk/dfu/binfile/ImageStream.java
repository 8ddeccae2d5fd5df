/*
 * Base class for an OTA image read from a file. During construction it reads the image head, first
 * unwrapping a 512-byte mp header of tagged blocks if the signature is present. After that it
 * serves payload reads and counts the bytes for progress. Subclasses decode the 12-byte head in
 * parseHeadBuf and compute getRemaining from the fields that parseHeadBuf and parseMpHeader fill.
 * Because the constructor calls the overridable parseHeadBuf, subclass overrides run before any
 * subclass field initializers.
 */
package com.realsil.sdk.dfu.binfile;

import com.realsil.sdk.core.logger.Logger;
import com.realsil.sdk.core.utility.DataConverter;
import com.realsil.sdk.dfu.DfuConstants;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;

public abstract class ImageStream extends BufferedInputStream {

    protected static boolean DEBUG = DfuConstants.DEBUG;

    protected int bitMask = 0xff;
    /**
     * Counts payload bytes read through read(byte[], int). Header reads bypass it, and reset sets
     * it back to 0.
     */
    protected int bytesRead;
    /**
     * Read size used by readPacket2; the one-argument constructor sets it to 20.
     */
    protected final int packetSize;
    protected final byte[] headBuf;
    protected short crc16;
    protected int imageVersion;
    protected int imageSize;
    protected byte icType;
    protected byte otaFlag;

    /**
     * Holds the whole 512-byte mp header: the first 12 bytes already read plus 500 more.
     */
    private final byte[] mpHeaderBuf;
    private List<DataBlock> headerEntries;

    protected int binId;
    protected int dataLength;
    protected String partNumber;
    public int otaVersion = 0;

    protected int imageId;
    protected int flashAddr;
    protected int secureVersion;
    protected int imageBit = -1;

    /**
     * Set only when the mp header had a data length block of at least 4 bytes. Subclasses then
     * compute the remaining bytes from dataLength rather than imageSize.
     */
    protected boolean hasDataLength;

    public ImageStream(InputStream inputStream, int packetSize) throws IOException {
        // The given stream is wrapped in a second BufferedInputStream, and this class buffers on
        // top of that.
        super(new BufferedInputStream(inputStream));
        this.packetSize = packetSize;

        // The buffers are allocated before readHeader runs, because the header reads fill them.
        this.mpHeaderBuf = new byte[512];
        this.headBuf = new byte[12];
        this.bytesRead = 0;

        this.readHeader();
    }

    public ImageStream(InputStream inputStream) throws IOException {
        this(inputStream, 20);
    }

    private void readHeader() throws IOException {
        // The three-argument inherited read does not touch bytesRead, so header bytes never count
        // as payload.
        read(headBuf, 0, 12);
        // an mp header starts with 01 00 02 and is followed by the real head
        if ((headBuf[0] == 0x01) && (headBuf[1] == 0x00) && (headBuf[2] == 0x02)) {
            // When the signature matches, the 12 bytes just read are the start of the mp header.
            // Reading 500 more bytes completes it, and the next 12 bytes are the real image head.
            System.arraycopy(headBuf, 0, mpHeaderBuf, 0, 12);
            read(mpHeaderBuf, 12, 500);
            read(headBuf, 0, 12);
            parseMpHeader();
        }
        // parseHeadBuf runs after parseMpHeader, so subclasses can test otaVersion and hasHeader.
        parseHeadBuf();
    }

    protected boolean hasHeader() {
        return headerEntries != null && headerEntries.size() > 0;
    }

    protected void parseMpHeader() {
        Logger.c(DEBUG, "mpHeaderBuf=" + DataConverter.bytes2Hex(mpHeaderBuf));
        headerEntries = DataBlock.parse(mpHeaderBuf);
        if ((headerEntries != null) && (headerEntries.size() > 0)) {
            for (DataBlock blockEntry : headerEntries) {
                byte[] data = blockEntry.getData();
                if ((data != null) && (data.length > 0)) {
                    int definedId = blockEntry.getDefinedId();
                    switch (definedId) {
                        case 1:
                            if (data.length >= 2) {
                                // Block fields are little-endian: bytes 0x34 0x12 give binId
                                // 0x1234. Masking each shifted byte stops sign extension, so 0xFF
                                // in data[1] contributes 0xFF00 rather than a negative value. A
                                // block shorter than its field is ignored, and the field keeps its
                                // previous value.
                                binId = ((data[0] & 0xff) + ((data[1] << 8) & 0xff00));
                            }
                            break;
                        case 3:
                            partNumber = decodeAscii(data);
                            break;
                        case 4:
                            if (data.length >= 4) {
                                dataLength = ((data[0] & 0xff) + ((data[1] << 8) & 0xff00)
                                        + ((data[2] << 16) & 0xff0000) + ((data[3] << 24) & 0xff000000));
                                hasDataLength = true;
                            }
                            break;
                        case 17:
                            // Only the first byte is used. A nonzero value makes the bin and
                            // secure streams keep the id, version and size from this header
                            // instead of the head.
                            otaVersion = data[0] & 0xff;
                            break;
                        case 18:
                            if (data.length >= 2) {
                                imageId = ((data[0] & 0xff) + ((data[1] << 8) & 0xff00));
                            }
                            break;
                        case 19:
                            if (data.length >= 4) {
                                flashAddr = ((data[0] & 0xff) + ((data[1] << 8) & 0xff00)
                                        + ((data[2] << 16) & 0xff0000) + ((data[3] << 24) & 0xff000000));
                            }
                            break;
                        case 20:
                            if (data.length >= 4) {
                                imageSize = ((data[0] & 0xff) + ((data[1] << 8) & 0xff00)
                                        + ((data[2] << 16) & 0xff0000) + ((data[3] << 24) & 0xff000000));
                            }
                            break;
                        case 21:
                            if (data.length >= 2) {
                                secureVersion = ((data[0] & 0xff) + ((data[1] << 8) & 0xff00));
                            }
                            break;
                        case 22:
                            if (data.length >= 4) {
                                imageVersion = ((data[0] & 0xff) + ((data[1] << 8) & 0xff00)
                                        + ((data[2] << 16) & 0xff0000) + ((data[3] << 24) & 0xff000000));
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            Logger.d(String.format(Locale.US, "MpHeader: binId=0x%04x, partNumber=%s, dataLength=0x%08x(%d), otaVersion=0x%02x",
                    binId, partNumber, dataLength, dataLength, otaVersion));

            if (otaVersion > 0) {
                Logger.d(String.format(Locale.US, "MpHeader: imageId=0x%04x, flashAddr=0x%08x, imageSize=0x%08x(%d), secureVersion=0x%04x, imageVersion=0x%08x(%d)",
                        imageId, flashAddr, imageSize, imageSize, secureVersion, imageVersion, imageVersion));
            }
        } else {
            Logger.w("not found mp header");
        }
    }

    protected void parseHeadBuf() {
        Logger.c(DEBUG, "headBuf=" + DataConverter.bytes2Hex(headBuf));
    }

    @Override
    public synchronized void reset() throws IOException {
        // Also clears bytesRead, so getRemaining counts from the full payload again.
        super.reset();
        bytesRead = 0;
    }


    /**
     * Single-byte reads are not supported.
     */
    @Override
    public int read() {
        throw new UnsupportedOperationException("Use readPacket() method instead");
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        // Asks for the whole buffer and adds the bytes read to bytesRead, unlike the inherited
        // three-argument read.
        return read(buffer, buffer.length);
    }

    public int readPacket2(byte[] buffer) throws IOException {
        // Reads at most packetSize bytes. A buffer shorter than packetSize makes the inherited
        // read throw IndexOutOfBoundsException.
        return read(buffer, packetSize);
    }

    public int read(byte[] buffer, int length) throws IOException {
        int len = read(buffer, 0, length);
        // Only positive counts are added, so end of stream (-1) leaves bytesRead unchanged.
        if (len > 0) {
            bytesRead += len;
        }
        return len;
    }

    /**
     * Returns the payload bytes left to read, which each subclass derives from the header fields
     * and bytesRead.
     */
    public abstract int getRemaining();

    public byte[] getHeadBuf() {
        return headBuf;
    }

    public int getBinId() {
        return binId;
    }

    public int getImageId() {
        return imageId;
    }

    public int getImageVersion() {
        return imageVersion;
    }

    public int getImageSize() {
        return imageSize;
    }

    public int getImageBit() {
        return imageBit;
    }

    public void setImageBit(int imageBit) {
        this.imageBit = imageBit;
    }

    /**
     * Trims trailing 0x00 and 0xFF padding before decoding, so 'A','B',0x00,0xFF gives "AB". It
     * returns null only if the ascii charset is unavailable.
     */
    private String decodeAscii(byte[] buffer) {
        int size = buffer.length;
        for (int i = (buffer.length - 1); i >= 0; i--) {
            if ((buffer[i] == (byte) 0xff) || (buffer[i] == 0x00)) {
                size--;
            } else {
                break;
            }
        }
        try {
            return new String(buffer, 0, size, "ascii");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }
}
