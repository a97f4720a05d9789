/*
 * Gson bean pairing a contact phone hash with a nickname.
 */
package com.here.chat.common.hereapi.bean;

import com.google.gson.annotations.SerializedName;

public final class ContactNickBean
{
    /** 通讯录的手机 */
    @SerializedName("contact_phone_hash")
    public String contactPhoneHash;

    /** 昵称 */
    @SerializedName("nick_name")
    public String nickName;
}
