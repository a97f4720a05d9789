// Stand-in for the symmetric cipher library that the WNS code calls (not served by any registry).
// AES-128/CBC/PKCS5 from the JDK, keyed by the MD5 of the given key, with a random IV sent before the ciphertext.
package crypto.cipher.util;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SymmetricCipher {
    private static final SecureRandom random = new SecureRandom();

    private static Cipher cipher(int mode, byte[] key, byte[] iv) throws Exception {
        byte[] k = MessageDigest.getInstance("MD5").digest(key);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(iv));
        return c;
    }

    /** Returns IV + ciphertext, or null when the data or key is missing or encryption fails. */
    public static byte[] encrypt(byte[] data, int len, byte[] key) {
        if (data == null || key == null) return null;
        try {
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            byte[] enc = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data, 0, len);
            byte[] out = new byte[16 + enc.length];
            System.arraycopy(iv, 0, out, 0, 16);
            System.arraycopy(enc, 0, out, 16, enc.length);
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    /** Returns the plaintext, or null when the data is not IV + ciphertext under this key. */
    public static byte[] decrypt(byte[] data, int len, byte[] key) {
        if (data == null || key == null || len < 32) return null;
        try {
            byte[] iv = new byte[16];
            System.arraycopy(data, 0, iv, 0, 16);
            return cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(data, 16, len - 16);
        } catch (Exception e) {
            return null;
        }
    }
}
