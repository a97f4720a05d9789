/*
 * Gson bean for a verification request: phone hash, number, region code, uid, signature and a
 * captcha, which is an int here.
 */
package com.here.chat.common.hereapi.bean;

import com.google.gson.annotations.SerializedName;

public final class VerifyRequest
{
    /** 手机号hash */
    @SerializedName("phone_hash")
    public String phoneHash;

    /** 手机号 */
    @SerializedName("phone_number")
    public String phoneNumber;

    /** 地区代码(如中国:86，美国:1) */
    @SerializedName("region_code")
    public String regionCode;

    @SerializedName("uid")
    public String uid;

    @SerializedName("captcha")
    public int captcha;

    /** 签名 */
    @SerializedName("sig")
    public String sig;
}
