/*
 * Gson bean carrying a single sid string under the JSON key sid.
 */
package com.here.chat.common.hereapi.bean;

import com.google.gson.annotations.SerializedName;

public final class UserData
{
    @SerializedName("sid")
    public String sid;
}
