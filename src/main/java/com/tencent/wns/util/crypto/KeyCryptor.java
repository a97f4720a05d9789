package com.tencent.wns.util.crypto;

import crypto.cipher.util.SymmetricCipher;

/** Encrypts with the symmetric cipher under a fixed key. */
public class KeyCryptor extends Cryptor {
    private final byte type;
    private final byte[] key;

    public KeyCryptor(byte type, byte[] key) {
        this.type = type;
        this.key = key;
    }

    @Override
    public byte[] encrypt(byte[] data) {
        return data == null ? null : SymmetricCipher.encrypt(data, data.length, key);
    }

    @Override
    public byte[] decrypt(byte[] data) {
        return data == null ? null : SymmetricCipher.decrypt(data, data.length, key);
    }

    @Override
    public byte getType() {
        return type;
    }
}
