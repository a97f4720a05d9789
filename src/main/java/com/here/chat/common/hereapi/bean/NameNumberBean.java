/*
 * Gson bean pairing a name with a phone number.
 */
package com.here.chat.common.hereapi.bean;

import com.google.gson.annotations.SerializedName;

public final class NameNumberBean
{
    /** 通讯录好友姓名 */
    @SerializedName("name")
    public String name;

    @SerializedName("phone_number")
    public String phoneNumber;
}
