package com.tencent.wns.util.crypto;

/** Crypt type 1 or 3: the body is encrypted with the ticket's key (GTKEY_B2 or the ST key). */
public class TicketCryptor extends KeyCryptor {
    public TicketCryptor(byte type, byte[] key) {
        super(type, key);
    }
}
