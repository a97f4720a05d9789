package com.tencent.base.util;

import java.io.Closeable;
import java.security.MessageDigest;

public final class Digest {
    /** MD5 of the bytes, or null when MD5 is unavailable. */
    public static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            return null;
        }
    }

    public static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }
}
