/*
 * Gson bean carrying a single uid under the JSON key uid.
 */
package com.here.chat.common.hereapi.bean;

import com.google.gson.annotations.SerializedName;

public final class UidBean
{
    @SerializedName("uid")
    public String uid;
}
