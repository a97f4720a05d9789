package com.tencent.wns.util.compress;

/** Compresses packet bodies; null means failure. */
public interface Compression {
    byte[] compress(byte[] data);

    byte[] decompress(byte[] data);
}
