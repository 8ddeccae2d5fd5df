// Stand-in for the OTA SDK's advertisement parser (com.realsil.sdk.core.scan.AdvertisementParser),
// written from its callers: it reads the AD structures (length, type, data) of a scan record and
// keeps the service UUIDs (types 0x02-0x07) and the manufacturer data (type 0xFF: a little-endian
// company id, then the data). parse and parseFromBytes do the same; both give null for a null or
// malformed record.
package com.realsil.sdk.core.scan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;
import java.util.UUID;

public class AdvertisementParser {
    private final List<UUID> serviceUuids = new ArrayList<>();
    private final Map<Integer, byte[]> manufacturerData = new LinkedHashMap<>();

    public static AdvertisementParser parse(byte[] record) {
        return parseFromBytes(record);
    }

    public static AdvertisementParser parseFromBytes(byte[] record) {
        if (record == null) {
            return null;
        }
        AdvertisementParser parser = new AdvertisementParser();
        int pos = 0;
        while (pos < record.length) {
            int len = record[pos] & 0xff;
            if (len == 0) {
                break; // the rest is padding
            }
            if (pos + 1 + len > record.length) {
                return null;
            }
            int type = record[pos + 1] & 0xff;
            int start = pos + 2;
            int dataLen = len - 1;
            switch (type) {
                case 0x02:
                case 0x03:
                    parser.addUuids(record, start, dataLen, 2);
                    break;
                case 0x04:
                case 0x05:
                    parser.addUuids(record, start, dataLen, 4);
                    break;
                case 0x06:
                case 0x07:
                    parser.addUuids(record, start, dataLen, 16);
                    break;
                case 0xFF:
                    if (dataLen >= 2) {
                        int companyId = (record[start] & 0xff) | ((record[start + 1] & 0xff) << 8);
                        parser.manufacturerData.put(companyId,
                                Arrays.copyOfRange(record, start + 2, start + dataLen));
                    }
                    break;
                default:
                    break;
            }
            pos += 1 + len;
        }
        return parser;
    }

    private void addUuids(byte[] record, int start, int dataLen, int size) {
        for (int i = start; i + size <= start + dataLen; i += size) {
            if (size == 16) {
                long lsb = 0, msb = 0;
                // 128-bit UUIDs are sent little-endian
                for (int k = 7; k >= 0; k--) lsb = (lsb << 8) | (record[i + k] & 0xff);
                for (int k = 15; k >= 8; k--) msb = (msb << 8) | (record[i + k] & 0xff);
                serviceUuids.add(new UUID(msb, lsb));
            } else {
                long value = 0;
                for (int k = size - 1; k >= 0; k--) value = (value << 8) | (record[i + k] & 0xff);
                serviceUuids.add(new UUID((value << 32) | 0x1000L, 0x800000805f9b34fbL));
            }
        }
    }

    public List<UUID> getServiceUuids() {
        return serviceUuids;
    }

    /** The data after the company id, or null when the record holds none for that company. */
    public byte[] getManufacturerSpecificData(int companyId) {
        return manufacturerData.get(companyId);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("AdvertisementParser{serviceUuids=").append(serviceUuids);
        for (Map.Entry<Integer, byte[]> entry : manufacturerData.entrySet()) {
            sb.append(String.format(Locale.US, ", manufacturer 0x%04X=%s", entry.getKey(),
                    Arrays.toString(entry.getValue())));
        }
        return sb.append('}').toString();
    }
}
