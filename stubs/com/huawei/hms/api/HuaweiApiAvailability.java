// Stand-in for the Huawei HMS SDK (com.huawei.hms): whether a connection error can be fixed by the user (by
// installing or updating HMS). This stand-in's connections never fail, so there is nothing to resolve.
package com.huawei.hms.api;

import android.app.Activity;

public class HuaweiApiAvailability {
    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    public void resolveError(Activity activity, int errorCode, int requestCode) {
    }
}
