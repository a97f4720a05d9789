/*
 * Gson bean for a message whose Content object holds a user profile; toDisplayBean copies that
 * profile into a GuardResponse.Guard.
 */
package com.here.chat.common.hereapi.bean;

import com.google.gson.annotations.SerializedName;

public class GuardStartData
{
    public final static class ProfileBean
    {
        /**
         * 头像
         */
        @SerializedName("head_image_url")
        public String headImageUrl;
        /**
         * 昵称
         */
        @SerializedName("nick_name")
        public String nickName;
        /**
         * 用户uid
         */
        @SerializedName("uid")
        public String uid;
    }

    @SerializedName("Content")
    public ProfileBean content;

    /**
     * Copies only the head image URL, nickname and uid; data and data.content must be non-null, or
     * a NullPointerException is thrown.
     */
    public static GuardResponse.Guard toDisplayBean(GuardStartData data)
    {
        GuardResponse.Guard bean = new GuardResponse.Guard();
        bean.headImageUrl = data.content.headImageUrl;
        bean.nickName = data.content.nickName;
        bean.uid = data.content.uid;
        return bean;
    }
}
