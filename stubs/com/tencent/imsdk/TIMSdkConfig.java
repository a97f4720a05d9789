// Stand-in for the IM SDK (the maker's SDK is not served by any registry): in-memory, one process.
package com.tencent.imsdk;

public class TIMSdkConfig {
    final int appId;
    boolean crashReport = true;
    boolean logPrint = true;
    TIMLogLevel logLevel = TIMLogLevel.DEBUG;

    public TIMSdkConfig(int appId) {
        this.appId = appId;
    }

    public TIMSdkConfig enableCrashReport(boolean enabled) {
        crashReport = enabled;
        return this;
    }

    public TIMSdkConfig enableLogPrint(boolean enabled) {
        logPrint = enabled;
        return this;
    }

    public TIMSdkConfig setLogLevel(TIMLogLevel level) {
        logLevel = level;
        return this;
    }
}
