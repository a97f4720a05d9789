package com.tencent.wns.data;

/**
 * The login ticket that "wnscloud.getwid" issues: B2 is sent with requests, its GT key encrypts
 * them.
 */
public final class B2Ticket {
    private long uin;
    private byte[] b2;
    private byte[] b2Gt;
    private byte[] uid;
    private int a2Hash;
    private int version;
    private byte[] stKey;

    public B2Ticket() {
    }

    public B2Ticket(long wid, byte[] b2, byte[] b2Gt) {
        this.uin = wid;
        this.b2 = b2;
        this.b2Gt = b2Gt;
    }

    public long getUin() {
        return uin;
    }

    public void setUin(long uin) {
        this.uin = uin;
    }

    public byte[] getB2() {
        return b2;
    }

    public void setB2(byte[] b2) {
        this.b2 = b2;
    }

    public byte[] getB2Gt() {
        return b2Gt;
    }

    public void setB2Gt(byte[] b2Gt) {
        this.b2Gt = b2Gt;
    }

    public byte[] getUid() {
        return uid;
    }

    public void setUid(byte[] uid) {
        this.uid = uid;
    }

    public int getA2Hash() {
        return a2Hash;
    }

    public void setA2Hash(int a2Hash) {
        this.a2Hash = a2Hash;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public byte[] getStKey() {
        return stKey;
    }

    public void setStKey(byte[] stKey) {
        this.stKey = stKey;
    }
}
