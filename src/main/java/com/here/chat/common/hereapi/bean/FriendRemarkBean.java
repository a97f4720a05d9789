/*
 * Gson bean carrying a remark string and the uid of the user it applies to.
 */
package com.here.chat.common.hereapi.bean;

import com.google.gson.annotations.SerializedName;

public final class FriendRemarkBean
{
    /**
     * 友情备注
     */
    @SerializedName("remark")
    public String remark;
    /**
     * 被设置备注的用户uid
     */
    @SerializedName("uid")
    public String uid;
}
