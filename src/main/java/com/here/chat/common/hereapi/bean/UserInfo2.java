/*
 * Gson bean for a user's uid, hdid, phone number, nickname, head image URL and optional block
 * information.
 */
package com.here.chat.common.hereapi.bean;

import com.google.gson.annotations.SerializedName;

public class UserInfo2
{
    /**
     * A non-static inner class, so creating one with new requires an enclosing UserInfo2 instance;
     * expireAt is kept as a raw string, not parsed.
     */
    public final class BlockInfo
    {
        /**
         * 封禁原因
         */
        @SerializedName("reason")
        public String reason;
        /**
         * 封禁到期时间
         */
        @SerializedName("expire_at")
        public String expireAt;
        /**
         * 申述
         */
        @SerializedName("appeal")
        public String appeal;
    }

    /**
     * 用户ID
     */
    @SerializedName("uid")
    public String uid;

    /**
     * 用户HDID
     */
    @SerializedName("hdid")
    public String hdid;

    /**
     * 用户手机号码
     */
    @SerializedName("phone_number")
    public String phoneNumber;

    /**
     * 用户昵称
     */
    @SerializedName("nick_name")
    public String nickName;

    /**
     * 用户头像
     */
    @SerializedName("head_img_url")
    public String headImgUrl;

    /**
     * 封禁信息
     */
    @SerializedName("block")
    public BlockInfo block;
}
