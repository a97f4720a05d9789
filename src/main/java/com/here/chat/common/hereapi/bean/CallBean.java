/*
 * Gson bean carrying a single call identifier under the JSON key call_id.
 */
package com.here.chat.common.hereapi.bean;

import com.google.gson.annotations.SerializedName;

public final class CallBean
{
    @SerializedName("call_id")
    public String callId;
}
