package com.tencent.wns.client.data;

/** One pushed message on the service side, before it is sent to the app's PushService. */
public final class PushMessage {
    public long time;
    public byte[] data;
    public String msgTag;

    public static PushMessage obtain() {
        PushMessage m = new PushMessage();
        m.time = System.currentTimeMillis();
        return m;
    }
}
