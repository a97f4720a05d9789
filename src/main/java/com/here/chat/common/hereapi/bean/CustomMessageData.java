/*
 * Gson bean for a custom message, made of a type string and a BlockInfo payload read from the
 * capitalized JSON keys Type and Content; equality compares only the type.
 */
package com.here.chat.common.hereapi.bean;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CustomMessageData
{
    /**
     * The JSON keys Intro, Desc and Count are capitalized while the rest are lowercase, so each
     * annotation must match its key exactly.
     */
    public static final class BlockInfo
    {
        @SerializedName("Intro")
        public String intro;
        @SerializedName("Desc")
        public String desc;

        @SerializedName("uid")
        public String uid;
        @SerializedName("rank")
        public ArrayList<Integer> rank;
        @SerializedName("Count")
        public int count;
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
     * 消息类型
     */
    @SerializedName("Type")
    public String type;

    /**
     * 消息内容
     */
    @SerializedName("Content")
    public BlockInfo content;

    /**
     * Two messages are equal when their type strings are equal, whatever their content; this.type
     * must be non-null, or the call throws NullPointerException.
     */
    @Override
    public boolean equals(Object obj)
    {
        if(obj == null || !(obj instanceof CustomMessageData))
        {
            return false;
        }
        CustomMessageData item = (CustomMessageData)obj;
        return this.type.equals(item.type);
    }
}
