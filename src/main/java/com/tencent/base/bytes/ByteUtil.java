package com.tencent.base.bytes;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Big-endian byte helpers for the WNS packet header ("wns\0", length, version, crypt, flags, appId,
 * uin, key length, key ...).
 */
public final class ByteUtil {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static byte[] intToBytes(int v) {
        return new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }

    public static byte[] shortToBytes(short v) {
        return new byte[] {(byte) (v >>> 8), (byte) v};
    }

    public static byte[] longToBytes(long v) {
        byte[] b = new byte[8];
        for (int i = 7; i >= 0; i--) {
            b[i] = (byte) v;
            v >>>= 8;
        }
        return b;
    }

    public static int bytesToInt(byte[] b) {
        return readInt(b, 0);
    }

    public static long bytesToLong(byte[] b) {
        long v = 0;
        for (int i = 0; i < 8; i++) v = (v << 8) | (b[i] & 0xff);
        return v;
    }

    public static int twoBytesToInt(byte[] b) {
        return ((b[0] & 0xff) << 8) | (b[1] & 0xff);
    }

    public static int readInt(byte[] b, int off) {
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    /** Length of a TLV chunk (mode 1): the first four bytes. */
    public static int readPacketLength(byte[] b) {
        return readInt(b, 0);
    }

    /** Length of a "wns\0" packet: the four bytes after the magic. */
    public static long readWnsPacketLength(byte[] b) {
        return readInt(b, 4) & 0xffffffffL;
    }

    /** Length of the key field at offset 26. */
    public static int readExtraLength(byte[] b) {
        return ((b[26] & 0xff) << 8) | (b[27] & 0xff);
    }

    public static byte[] readFourBytes(InputStream in) throws IOException {
        byte[] b = new byte[4];
        readBytes(in, b, 4);
        return b;
    }

    public static void readBytes(InputStream in, byte[] b, int len) throws IOException {
        int off = 0;
        while (off < len) {
            int n = in.read(b, off, len - off);
            if (n < 0) throw new IOException("stream ended after " + off + " of " + len + " bytes");
            off += n;
        }
    }

    public static boolean bytesEqual(byte[] a, byte[] b) {
        return java.util.Arrays.equals(a, b);
    }

    public static String bytesToString(byte[] b) {
        return b == null ? "" : new String(b, Charset.forName("UTF-8"));
    }

    public static String toHexString(byte[] b) {
        return b == null ? "" : toHexString(b, b.length);
    }

    public static String toHexString(byte[] b, int len) {
        if (b == null) return "";
        len = Math.min(len, b.length);
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = 0; i < len; i++) sb.append(HEX[(b[i] >> 4) & 0xf]).append(HEX[b[i] & 0xf]);
        return sb.toString();
    }

    public static String toAsciiString(byte[] b, int len) {
        return b == null ? "" : new String(b, 0, Math.min(len, b.length), Charset.forName("US-ASCII"));
    }

    public static byte[] fromHexString(String s) {
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return out;
    }

    public static String bytesToDotted(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) sb.append(i == 0 ? "" : ".").append(b[i] & 0xff);
        return sb.toString();
    }
}
