/*
 * Gson bean for a flag on a user: uid, content, an int type and a boxed Long flag time that stays
 * null when absent.
 */
package com.here.chat.common.hereapi.bean;

import com.google.gson.annotations.SerializedName;

public final class UserFlagBean
{
    @SerializedName("uid")
    public String uid;

    @SerializedName("content")
    public String content;

    @SerializedName("type")
    public int type;

    /** 标记时间 */
    @SerializedName("flag_time")
    public Long flagTime;
}
