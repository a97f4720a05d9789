/*
 * Gson bean carrying a single count under the JSON key guarded_count.
 */
package com.here.chat.common.hereapi.bean;

import com.google.gson.annotations.SerializedName;

public final class GuardedCountBean
{
    @SerializedName("guarded_count")
    public int guardedCount;
}
