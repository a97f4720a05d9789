package com.tencent.wns.util.crypto;

/** Crypt type 2: the body goes as it is, before a session key exists (handshake, getwid). */
public class PlainCryptor extends NullCryptor {
    @Override
    public byte getType() {
        return 2;
    }
}
