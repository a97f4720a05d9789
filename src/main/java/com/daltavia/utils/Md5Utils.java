/*
 * Computes MD5 digests of strings or file contents and returns them as 32-character lowercase hex.
 * The result is null when the digest or the file read fails, and the failure is logged through
 * DaltaviaLog.
 */
package com.daltavia.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {
    private static final String md5UtilsTag = Md5Utils.class.getSimpleName();

    private static String digestHex(byte[] paramArrayOfByte) {
        try {
        MessageDigest localMessageDigest = MessageDigest
                    .getInstance("MD5");
            // The whole array is hashed in one update.
            localMessageDigest.update(paramArrayOfByte, 0,
                    paramArrayOfByte.length);
            return toHex(localMessageDigest.digest());
        } catch (NoSuchAlgorithmException localNoSuchAlgorithmException) {
            DaltaviaLog.logException(md5UtilsTag, localNoSuchAlgorithmException);
        }
        // This is only reached when the MD5 algorithm is not available.
        return null;
    }

    public static String fileMd5(File file) {
        String md5 = null;
        FileInputStream fs = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            fs = new FileInputStream(file);
            byte[] buffer = new byte[4096];
            int length;
            // The file is read in 4096-byte chunks, so memory use does not grow with file size.
            while ((length = fs.read(buffer)) != -1)
                md.update(buffer, 0, length);
            // Any failure before this point leaves md5 as null.
            md5 = toHex(md.digest());
        } catch (NoSuchAlgorithmException e1) {
            DaltaviaLog.logException(md5UtilsTag, e1);
        } catch (FileNotFoundException e2) {
            DaltaviaLog.logException(md5UtilsTag, e2);
        } catch (IOException e4) {
            DaltaviaLog.logException(md5UtilsTag, e4);
        } finally {
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException e5) {
                }
            }

        }

        return md5;
    }

    public static String stringMd5(String paramString) {
        // getBytes uses the platform's default charset, so the hash of non-ASCII text depends on
        // it. A null string throws NullPointerException.
        return digestHex(paramString.getBytes());
    }

    // Lowercase hex encoding.
    private static String toHex(byte[] data) {
        char[] highDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
                '9', 'a', 'b', 'c', 'd', 'e', 'f' };
        char[] chars = new char[data.length * 2];

        for (int i = 0; i < data.length; i++) {
            byte value = data[i];
            // The byte is widened to an int with its sign, so the mask keeps only four bits. For
            // example, 0xA7 (-89) gives 'a' here and '7' below.
            chars[i * 2] = highDigits[(value >>> 4 & 0xF)];
            chars[(1 + i * 2)] = highDigits[(value & 0xF)];
        }

        return new String(chars);
    }
}
