/*
 * Parses the header of a merged file that packs several sub files: a 44-byte main header, then one
 * 12-byte header per sub file, then the sub file contents. Construction checks the size and
 * signature, builds one SubFileInfo per set bit of the sub file indicator, and then closes the
 * stream. Later access goes through each SubFileInfo, which reopens the file at its own offset.
 * Callers use open(), which returns null when the constructor throws an IOException.
 */
package com.realsil.sdk.dfu.binfile;

import com.realsil.sdk.core.logger.Logger;
import com.realsil.sdk.dfu.DfuConstants;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class MergedBinInputStream extends BufferedInputStream {
    private String filePath;
    private int mode;

    //data from file header
    private int signature = 0;
    private int sizeOfMergedFile = 0;
    private byte[] fileHeader = null;
    private int extension = 0;
    private int extensionByte = 0;
    private long subFileIndicator = 0;

    private ArrayList<SubFileInfo> subFiles = null;

    /**
     * @param path file path
     * @param mode work mode
     */
    private MergedBinInputStream(String path, int mode) throws IOException {
        super(new BufferedInputStream(new FileInputStream(path)));
        // Inputs with fewer than 44 bytes available, the size of the main header, are rejected,
        // and the stream is closed before throwing.
        if (this.available() < 44) {
            this.close();
            throw new IOException("The input file size is less to 44, please check!");
        }
        filePath = path;
        this.mode = mode;
        parseHeader();
    }

    public static MergedBinInputStream open(String path, int mode) {
        MergedBinInputStream binInputStream = null;
        try {
            binInputStream = new MergedBinInputStream(path, mode);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return binInputStream;
    }

    //SIGNATURE             2Bytes, LITTLE ENDIAN
    //SIZE OF MERGED FILE   4Bytes, LITTLE ENDIAN
    //FILE HEADER           32Bytes
    //EXTENSION             2Bytes, LITTLE ENDIAN
    //SUB FILE INDICATOR    4Bytes, LITTLE ENDIAN
    // 44Bytes, followed by a 12Bytes header for each sub file
    private void parseHeader() throws IOException {
        //Parse the main header
        byte[] buffer = new byte[44];
        this.read(buffer, 0, 44);

        signature = ( (buffer[0] & 0x00FF) | ((buffer[1] << 8) & 0xFF00) ) & 0xFFFF;
        if (signature != 0x4D47) {
            this.close();
            throw new IOException(String.format("The signature(0x%04x) is not right", signature));
        }

        sizeOfMergedFile = (buffer[5] << 24) & 0xFF000000 | (buffer[4] << 16) & 0xFF0000 | (buffer[3] << 8) & 0xFF00 | buffer[2] & 0xFF;
        fileHeader = new byte[32];
        System.arraycopy(buffer, 6, fileHeader, 0, 32);

        extension = ((buffer[38] & 0x00FF) | ((buffer[39] << 8) & 0xFF00)) & 0xFFFF;
        // Only the high byte of extension is kept; for example, 0x1234 gives 0x12.
        extensionByte = (extension >> 8) & 0x000000FF;

        int high = (buffer[43] << 24) & 0xFF000000 | (buffer[42] << 16) & 0xFF0000 | (buffer[41] << 8) & 0xFF00;
        // The mask keeps the indicator unsigned in a long. Bit 31 therefore cannot make it
        // negative, and the right shifts in both loops below always reach zero.
        subFileIndicator = (high | (buffer[40] & 0xFF)) & 0xFFFFFFFFL;
        int subFileTotalCount = 0;

        long temp = subFileIndicator;
        // Counts the set bits, where each set bit marks one sub file that is present.
        while (temp != 0) {
            if ((temp & 0x1) != 0) {
                subFileTotalCount++;
            }
            temp = temp >> 1;
        }

        Logger.d("signature=" + String.format("0x%04x", signature) +
                ", sizeOfMergedFile=" + String.format(Locale.US, "0x%08x(%d)", sizeOfMergedFile, sizeOfMergedFile) +
                ", extension=" + String.format("0x%04x", extension) +
                ", subFileIndicator=" + String.format("0x%08x", subFileIndicator) +
                ", subFileTotalCount=" + subFileTotalCount);

        //Parse the sub header
        subFiles = new ArrayList<>();
        SubFileInfo subFileInfo = null;
        int index = 0;
        // Sub file data starts after the main header and all sub headers. With indicator 0x05,
        // bits 0 and 2 are set, giving two sub files with bitNumber 0 and 2. The first starts at
        // 44 + 2*12 = 68 and the second at 68 plus the first one's size.
        int startOffset = 44 + subFileTotalCount * 12;

        long sign = subFileIndicator;
        while (sign != 0) {
            if ((sign & 0x1) != 0) {
                Logger.debug(false, "startOffset=" + startOffset);
                //Image in file
                buffer = new byte[12];
                // Sub headers are read in bit order, so the nth set bit takes the nth 12-byte
                // header.
                this.read(buffer, 0, 12);

                subFileInfo = SubFileInfo.create(mode,
                        filePath,
                        index,
                        startOffset,
                        buffer);
                Logger.v(subFileInfo.toString());
                subFiles.add(subFileInfo);
                startOffset += subFileInfo.size;
            }
            sign = sign >> 1;
            index++;
        }

        // The stream is closed here, so further reads on this object throw. Data is reached
        // through the SubFileInfo list instead.
        this.close();
    }

    /**
     * Opens a new ImageStream for the first sub file whose bit position equals bitNumber. Returns
     * null if that bit was not set in the indicator or if opening fails.
     */
    public ImageStream getBinInputStreamByType(int bitNumber) {
        Logger.debug(DfuConstants.DEBUG, "getBinInputStreamByType bitNumber: " + bitNumber);
        for (SubFileInfo subFileInfo : subFiles) {
            if (subFileInfo.bitNumber == bitNumber) {
                return subFileInfo.openInputStream(mode);
            }
        }
        Logger.warn(DfuConstants.DEBUG, "no found image, bitNumber=" + bitNumber);
        return null;
    }

    public ArrayList<SubFileInfo> getSubFiles() {
        return subFiles;
    }

}
