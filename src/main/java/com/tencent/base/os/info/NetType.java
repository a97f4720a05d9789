package com.tencent.base.os.info;

/** The network kind with the mobile generation. */
public final class NetType {
    public enum Kind {NONE, MOBILE_2G, MOBILE_3G, MOBILE_4G, WIFI, ETHERNET}

    public final Kind type;

    NetType(Kind type) {
        this.type = type;
    }
}
