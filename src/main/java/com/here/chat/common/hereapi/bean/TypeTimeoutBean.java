/*
 * Gson bean pairing a type string with an integer timeout.
 */
package com.here.chat.common.hereapi.bean;

import com.google.gson.annotations.SerializedName;

public final class TypeTimeoutBean
{
    @SerializedName("type")
    public String type;

    @SerializedName("timeout")
    public int timeout;
}
