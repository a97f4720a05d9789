/*
 * Gson bean for a started session's creation time, remaining seconds, type and URL, plus an expiry
 * time computed on the device.
 */
package com.here.chat.common.hereapi.bean;

import com.google.gson.annotations.SerializedName;

public final class GuardStartResult
{
    @SerializedName("created_at")
    public long createdAt;

    @SerializedName("remaining_seconds")
    public int remainingSeconds;

    /**
     * Has no annotation; refreshExpireAt fills it from the device clock.
     */
    public long expireAt;

    @SerializedName("type")
    public String type;

    @SerializedName("url")
    public String url;

    /**
     * Counts from the moment of the call, so a later call moves the expiry. Example: 90 remaining
     * seconds at clock time t gives t + 90000 ms.
     */
    public final void refreshExpireAt()
    {
        expireAt = System.currentTimeMillis() + remainingSeconds * 1000;
    }

    /**
     * expireAt is not copied to the display bean.
     */
    public static GuardResponse.Guarded toDisplayBean(GuardStartResult data)
    {
        GuardResponse.Guarded bean = new GuardResponse.Guarded();
        bean.createdAt = data.createdAt;
        bean.remainingSeconds = data.remainingSeconds;
        bean.type = data.type;
        bean.url = data.url;
        return bean;
    }
}
