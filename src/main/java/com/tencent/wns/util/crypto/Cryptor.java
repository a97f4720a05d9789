package com.tencent.wns.util.crypto;

/**
 * Encrypts packet bodies and stored tickets. getType is the crypt type written in the packet
 * header: 0 none, 1 B2 ticket, 2 plain, 3 ST ticket.
 */
public abstract class Cryptor {
    public abstract byte[] encrypt(byte[] data);

    public abstract byte[] decrypt(byte[] data);

    public abstract byte getType();
}
