package com.tencent.base.os.info;

import android.content.Context;
import android.os.PowerManager;

import com.tencent.base.AppContext;

public final class ScreenState {
    public static boolean isScreenOn() {
        PowerManager pm = (PowerManager) AppContext.getContext().getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isScreenOn();
    }
}
