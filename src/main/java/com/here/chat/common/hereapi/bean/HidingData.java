/*
 * Gson bean for a mode string and an optional DISABLE expiry. setDisable stores the expiry and
 * turns its relative seconds into an absolute time in milliseconds, which isActive checks.
 */
package com.here.chat.common.hereapi.bean;

import com.google.gson.annotations.SerializedName;

public final class HidingData
{
    @SerializedName("mode")
    public String mode;

    @SerializedName("DISABLE")
    public ExpireInfo disable;

    public final void setDisable(ExpireInfo disable)
    {
        this.disable = disable;
        refreshDisableExpiry();
    }

    /**
     * Updates expireAt only when expire is positive. Gson sets fields directly, so after parsing
     * this must be called explicitly. Example: expire 60 gives now + 60000 ms.
     */
    public final void refreshDisableExpiry()
    {
        if (disable != null && disable.expire > 0)
        {
            disable.expireAt = System.currentTimeMillis() + disable.expire * 1000L;
        }
    }

    public static final class ExpireInfo
    {
        @SerializedName("expire")
        public long expire;

        public long expireAt;

        /**
         * Stays false while expireAt is still 0, which is the case before any refresh.
         */
        public final boolean isActive()
        {
            return expireAt > System.currentTimeMillis();
        }
    }
}
