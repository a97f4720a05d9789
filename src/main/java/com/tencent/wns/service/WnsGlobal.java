package com.tencent.wns.service;

import com.tencent.wns.data.Client;
import com.tencent.wns.data.Const;

/** Process-wide WNS state: the client, the business type and whether the app is in front. */
public final class WnsGlobal {
    public enum RuntimeState {Foreground, Background, PowerSaving}

    private static final WnsGlobal instance = new WnsGlobal();
    private static volatile Client client;
    private static volatile RuntimeState runtimeState = RuntimeState.Foreground;
    private volatile Const.BusinessType business = Const.BusinessType.SIMPLE;

    public static WnsGlobal getInstance() {
        return instance;
    }

    public static Client getClient() {
        return client;
    }

    public static void setClient(Client c) {
        client = c;
    }

    /** The client identity string that goes into packets (PacketBase.getGlobalInfo). */
    public static String getGlobalInfo() {
        Client c = client;
        return c == null ? "" : c.getAppId() + "|" + c.getVersion() + "|" + c.getChannelId();
    }

    public static RuntimeState getRuntimeState() {
        return runtimeState;
    }

    public static void setRuntimeState(RuntimeState state) {
        runtimeState = state;
    }

    public static boolean isForeground() {
        return runtimeState == RuntimeState.Foreground;
    }

    /** In power-saving the service takes no wake locks. */
    public static boolean isSuspended() {
        return runtimeState == RuntimeState.PowerSaving;
    }

    public Const.BusinessType getBusiness() {
        return business;
    }

    public void setBusiness(Const.BusinessType business) {
        this.business = business;
    }
}
