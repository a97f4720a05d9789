/*
 * Gson request bean for a phone number, its region code and a uid.
 */
package com.here.chat.common.hereapi.bean;

import com.google.gson.annotations.SerializedName;

public final class PhoneRegionBean
{
    @SerializedName("region_code")
    public String regionCode;

    /** 手机号 */
    @SerializedName("phone_number")
    public String phoneNumber;

    /** 登录uid */
    @SerializedName("uid")
    public String uid;

    /**
     * Always sets the region code to "86", whatever the number; a caller needing another code must
     * overwrite the field afterwards.
     */
    public PhoneRegionBean(String phoneNumber, String uid)
    {
        super();
        this.phoneNumber = phoneNumber;
        regionCode = "86"; // todo 目前默认中国local
        this.uid = uid;
    }
}
