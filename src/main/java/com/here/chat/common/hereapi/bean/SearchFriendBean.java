/*
 * Gson bean for a user returned by search: hdid, uid, nickname, phone hash and head image URL.
 */
package com.here.chat.common.hereapi.bean;

import com.google.gson.annotations.SerializedName;

public final class SearchFriendBean
{
    @SerializedName("hdid")
    public String hdid;

    @SerializedName("uid")
    public String uid;

    /** 昵称 */
    @SerializedName("nick_name")
    public String nickName;

    @SerializedName("phone_hash")
    public String phoneHash;

    /** 被搜索用户头像 */
    @SerializedName("head_img_url")
    public String headImgUrl;
}
