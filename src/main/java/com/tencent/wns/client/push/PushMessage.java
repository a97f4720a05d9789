package com.tencent.wns.client.push;

/** One pushed message as the app's PushService receives it. */
public class PushMessage {
    public long time;
    public byte[] data;
    public String msgTag;

    public static PushMessage create() {
        return new PushMessage();
    }
}
