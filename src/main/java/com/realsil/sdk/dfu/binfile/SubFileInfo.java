/*
 * Describes one sub file inside a merged file: its bit position, byte offset, download address and
 * size, taken from its 12-byte sub header. create() decodes the header and then calls parse(),
 * which opens the sub file through ImageFactory to read its version and bin id. openInputStream()
 * reopens the sub file on demand.
 */
package com.realsil.sdk.dfu.binfile;

import com.realsil.sdk.core.logger.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.util.Locale;

public class SubFileInfo {
    public int mode;
    public String filePath;
    public int bitNumber;
    public int startOffset;
    public int downloadAddr;
    // Size of the sub file header+sub file data
    public int size;
    public int reserved;

    public int binId;
    public int version = -1;

    private SubFileInfo(int mode, String path, int bitNumber, int startOffset, int downloadAddr, int size, int reserved) {
        this.mode = mode;
        this.filePath = path;
        this.bitNumber = bitNumber;
        this.startOffset = startOffset;
        this.downloadAddr = downloadAddr;
        this.size = size;
        this.reserved = reserved;
    }

    /**
     * Bytes 0-3 of the sub header hold the download address and bytes 4-7 the size, both
     * little-endian. For example, size bytes 00 10 00 00 give 0x1000.
     */
    public static SubFileInfo create(int mode, String path, int bitNumber, int startOffset, byte[] buffer) {
        //case: get the SUB FILE DOWNLOAD ADDR
        int downloadAddr =
                (buffer[3] << 24) & 0xFF000000 | (buffer[2] << 16) & 0xFF0000 | (buffer[1] << 8) & 0xFF00 | buffer[0] & 0xFF;

        //case: get the SUB FILE SIZE
        int size = (buffer[7] << 24) & 0xFF000000 | (buffer[6] << 16) & 0xFF0000 | (buffer[5] << 8) & 0xFF00 | buffer[4] & 0xFF;

        // Bytes 8-11 are not decoded, and reserved is always 0.
        SubFileInfo item = new SubFileInfo(mode, path, bitNumber, startOffset, downloadAddr, size, 0);
        item.parse();

        return item;
    }

    /**
     * Errors are only logged. Any field not yet read keeps its default: version -1 and binId 0. A
     * null stream leaves both unchanged.
     */
    public void parse() {
        ImageStream stream;
        try {
            stream = openInputStream(mode);
            if (stream != null) {
                version = stream.getImageVersion();
                binId = stream.getBinId();
                stream.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Logger.e(e.toString());
        } catch (BufferUnderflowException e) {
            e.printStackTrace();
            Logger.e(e.toString());
        } catch (IOException e) {
            e.printStackTrace();
            Logger.e(e.toString());
        }
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "bitNumber=%d, binId=0x%04x, startAddr=%d, downloadAddr=0x%08x, size(include mp header+data)=0x%08x(%d), reserved=%d",
                bitNumber,
                binId,
                startOffset,
                downloadAddr,
                size,
                size,
                reserved);
    }

    /**
     * Each call reopens the file at startOffset through ImageFactory and returns null if that
     * throws an IOException. The returned stream is not kept here, so the caller closes it.
     */
    public ImageStream openInputStream(int mode) {
        ImageStream stream = null;
        try {
            stream = ImageFactory.openImageAt(filePath, startOffset, mode, bitNumber);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stream;
    }
}
