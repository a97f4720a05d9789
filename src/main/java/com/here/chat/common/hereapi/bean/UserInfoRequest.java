/*
 * Gson request bean carrying a nickname and a URL.
 */
package com.here.chat.common.hereapi.bean;

import com.google.gson.annotations.SerializedName;

public final class UserInfoRequest
{
    @SerializedName("nick_name")
    public String nickName;

    @SerializedName("url")
    public String url;
}
