package com.tencent.wns.util;

import com.tencent.wns.util.crypto.Cryptor;

/** The last reply's sequence and crypt setting, which the TLV chunks that follow it share. */
public final class SessionContext {
    private final Parser parser;
    public int seqNo;
    public byte cryptType;
    public long cryptKey;

    public SessionContext(Parser parser) {
        this.parser = parser;
    }

    public void set(int seqNo, byte cryptType, long uin) {
        this.seqNo = seqNo;
        this.cryptType = cryptType;
        this.cryptKey = uin;
    }

    public Cryptor createCryptor(byte cryptType, long uin) {
        return parser.createCryptor(cryptType, uin);
    }
}
