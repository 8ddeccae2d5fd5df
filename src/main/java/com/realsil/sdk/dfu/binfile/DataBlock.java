/*
 * Splits a byte array into tagged records, each a 2-byte little-endian id, a 1-byte length and
 * that many data bytes. DataBlock holds one record, and the static parse walks the array from the
 * start and returns the records in the order found.
 */
package com.realsil.sdk.dfu.binfile;

import com.realsil.sdk.core.utility.ByteUtil;
import com.realsil.sdk.core.logger.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class DataBlock {
    // DEFINED ID        2 bytes
    // LENGTH            1 byte
    private int definedId;
    private int length;
    private byte[] data;

    public DataBlock(int definedId, int length, byte[] data) {
        this.definedId = definedId;
        this.length = length;
        this.data = data;
    }

    public int getDefinedId() {
        return definedId;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "definedId:0x%04X, data: (%d) %s", definedId, length, ByteUtil.toHexString(data));
    }

    public static List<DataBlock> parse(byte[] blocks) {
        List<DataBlock> list = new ArrayList<>();
        DataBlock block = null;
        int position = 0;

        // Each pass needs at least three bytes left for an id and a length. The loop stops at an
        // id outside 1..254 and skips zero-length records. If the copy throws, parsing ends and
        // the records already found are kept. For 01 00 02 AA BB it yields id 0x0001 with data AA
        // BB.
        while (position + 2 < blocks.length) {
            int definedId = (blocks[position + 1] << 8 & 0xFF00) | blocks[position] & 0xFF;
            position += 2;
            if (definedId <= 0 || definedId >= 255) {
                break;
            }
            byte length = blocks[position];
            position++;

            if (length == 0) {
                continue;
            }
            //dataBlock: Min is 1byte, Max is 127bytes once
            position = position + length;
            try {
                byte[] data = Arrays.copyOfRange(blocks, position - length, position);
                block = new DataBlock(definedId, length, data);
                list.add(block);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e(e.toString());
                break;
            }
        }
        return list;
    }

}
