/*
 * Turns raw datagram bytes into a list of type-length-value fields, each held as uppercase hex
 * text. The first 20 bytes are skipped, and the next 12 must begin with AA BB CC DD or the list
 * stays empty. Each field is one type byte, one length byte, then that many message bytes. Reading
 * ends at a type of 00 or when a part would reach the end of the text, so a short or broken packet
 * gives an empty or partial list.
 */
package com.belvevex.network.discovery;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

class PacketParser {
    /**
     * get PacketField list from UDP packet data
     */
    static List<PacketField> parseFields(byte[] data) {
        List<PacketField> fields = new ArrayList<>();
        char[] hex = "0123456789ABCDEF".toCharArray();
        int index = 0;

        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // Masking with 0xF0 before the shift keeps negative bytes from sign-extending: byte
            // 0xAA gives "AA".
            sb.append(hex[(b & 0xF0) >> 4]);
            sb.append(hex[b & 0x0F]);
        }

        // 40 hex characters are the 20 skipped bytes.
        if (sb.length() <= 40) {
            return fields;
        }

        sb.delete(0, 40);
        if (sb.length() <= 24) {
            return fields;
        }

        // The 24-character head is the 12-byte header, which is dropped after the magic check.
        String fieldHead = sb.substring(0, 24);
        if (!fieldHead.startsWith("AABBCCDD")) {
            return fields;
        }

        sb.delete(0, 24);

        for (; ; ) {
            PacketField field = new PacketField();
            // At least three more characters must remain for the loop to read a type.
            if (index + 2 >= sb.length()) {
                break;
            }
            String type = sb.substring(index, index + 2);
            index += 2;

            if (TextUtils.isEmpty(type) || "00".equals(type)) {
                break;
            }
            field.setType(type);

            // The index moves past the length byte first, so it is read from the two characters
            // just behind the index.
            index += 2;
            if (index >= sb.length()) {
                break;
            }
            String lengthStr = sb.substring(index - 2, index);

            int length = Integer.parseInt(lengthStr, 16);
            field.setLength(length);

            // The length counts bytes, so the message spans twice as many hex characters: length
            // 04 gives 8. A message that would end at or past the end of the text is dropped.
            if (index + length * 2 >= sb.length()) {
                break;
            }
            String message = sb.substring(index, index + length * 2);
            index += length * 2;
            field.setMessage(message);

            fields.add(field);
        }

        return fields;
    }
}
