/*
 * Gson request bean reporting the battery level.
 */
package com.here.chat.common.hereapi.bean;

import com.google.gson.annotations.SerializedName;
import com.here.chat.common.support.BatteryMonitor;

public final class UserProfileReq
{
    // 电池电量
    @SerializedName("battery")
    public Float battery;

    /**
     * Reads the current level and casts it to float, so a bean built here never has a null
     * battery.
     */
    public static UserProfileReq create()
    {
        UserProfileReq req = new UserProfileReq();
        req.battery = (float)BatteryMonitor.INSTANCE.getBatteryLevel();
        return req;
    }

    @Override
    public final String toString()
    {
        return "UserProfileReq{" + "battery='" + battery + "}";
    }
}
