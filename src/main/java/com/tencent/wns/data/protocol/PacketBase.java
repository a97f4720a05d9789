/*
 * Holds the header fields for outgoing packets: sequence, flag, version, timestamp, key, body and
 * extra bytes, plus values shared by the whole class. The app id and global info are read from
 * WnsGlobal once, when the class loads, so they reflect the client at that moment; setAppId can
 * later replace the app id. RequestManager.onRecv compares the first four bytes of each received
 * payload with the magic array before it parses anything else.
 */
package com.tencent.wns.data.protocol;

import com.tencent.wns.service.WnsGlobal;

public class PacketBase {

    private static String streamTag = "Stream";
    public static int appId = WnsGlobal.getClient().getAppId();

    final public static byte[] magic = { (byte) 'w', (byte) 'n', (byte) 's',
            (byte) 0 };

    protected static String globalInfo = WnsGlobal.getGlobalInfo();

    public static String getGlobalInfo() {
        return globalInfo;
    }

    protected int sequence = 0;
    protected char flag = 0;
    protected byte version = 2;
    protected int extraSize = 0;
    protected long timestamp = 0;
    protected byte[] body = null;
    protected byte[] extra = null;
    protected String key = "";


    final public int getSequence() {
        return sequence;
    }

    final public void setSequence(final int sequence) {
        this.sequence = sequence;
    }

    final public void markFlag() {
        // This assigns rather than ORs, so flag ends up as exactly 4 and any bit set earlier is
        // cleared.
        this.flag = 1 << 2;
    }

    final public void setExtraSize(int extraSize) {
        this.extraSize = extraSize;
    }

    public static int getAppId() {
        return appId;
    }

    public static void setAppId(final int appId) {
        PacketBase.appId = appId;
    }

    final public long getTimestamp() {
        return timestamp;
    }


    /**
     * 设置Stamp
     */
    final public void setTimestamp(long stamp) {
        this.timestamp = stamp;
    }

    final public String getKey() {
        return key;
    }

    public final void setKey(final String key) {
        this.key = key;
    }

    public final void setExtra(final byte[] extra) {
        this.extra = extra;
    }

    public final void setBody(final byte[] body) {
        this.body = body;
    }

    public final void setVersion(byte version) {
        this.version = version;
    }
}
