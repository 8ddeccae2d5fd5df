package com.belvevex.network.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a text's UTF-8 bytes as 32 lower-case hex characters; "" if MD5 is unavailable.
 */
public class DigestUtils {

    /**
     * Used for the serial number check, which reads the result in hex byte pairs.
     */
    public static String hexDigest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Used as the local broker password derived from the mesh id.
     */
    public static String digest(String text) {
        return hexDigest(text);
    }
}
