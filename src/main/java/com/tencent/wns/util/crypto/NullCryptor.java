package com.tencent.wns.util.crypto;

/** Passes data through (crypt type 0). */
public class NullCryptor extends Cryptor {
    @Override
    public byte[] encrypt(byte[] data) {
        return data;
    }

    @Override
    public byte[] decrypt(byte[] data) {
        return data;
    }

    @Override
    public byte getType() {
        return 0;
    }
}
