package com.tencent.wns.client.inte;

/**
 * What the app tells WNS at init: its app id, version, channel, quick-verification mode, DNS
 * choice, and an optional debug access server (host and port).
 */
public final class AppInfo {
    public int appId;
    public String version;
    public String channelId;
    public boolean quickVerification;
    public int whichDns;
    public String host;
    public int port;
}
