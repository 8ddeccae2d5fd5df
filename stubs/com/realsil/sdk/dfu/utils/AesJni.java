// Stand-in for the OTA SDK's native AES helper (com.realsil.sdk.dfu.utils.AesJni), written from its
// callers: aesInit(mode, key) with the 32-byte key, then encrypt(buf, off, 16) giving one encrypted
// 16-byte block. Done with javax.crypto "AES/ECB/NoPadding" (AES-256 for a 32-byte key). The code
// does not show what the mode argument (3 at every call) selects; it is accepted as given. Whether
// this matches a real device's decryption is not shown by the code.
package com.realsil.sdk.dfu.utils;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesJni {
    private Cipher cipher;

    public AesJni() {
    }

    public boolean aesInit(int mode, byte[] key) {
        if (key == null || (key.length != 16 && key.length != 24 && key.length != 32)) {
            return false;
        }
        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return true;
        } catch (Exception e) {
            cipher = null;
            return false;
        }
    }

    /** Encrypts buf[off, off+len) (len a multiple of 16); the input is returned unchanged when not initialised. */
    public byte[] encrypt(byte[] buf, int off, int len) {
        if (cipher == null) {
            return Arrays.copyOfRange(buf, off, off + len);
        }
        try {
            return cipher.doFinal(buf, off, len);
        } catch (Exception e) {
            return Arrays.copyOfRange(buf, off, off + len);
        }
    }
}
