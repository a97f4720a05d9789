/*
 * Gson bean holding a signature string and its expiry time.
 */
package com.here.chat.common.hereapi.bean;

import com.google.gson.annotations.SerializedName;

public final class ImSigData
{
    // 签名
    @SerializedName("sig")
    public String sig;

    // 过期时间
    @SerializedName("expire_time")
    public long expireTime;
}
