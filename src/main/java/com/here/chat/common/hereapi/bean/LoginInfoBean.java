/*
 * Gson bean for login data: account ids and tokens, profile fields such as nickname, sex, age and
 * location, the login type, and for phone login a number and a captcha. The ints sex and age
 * default to 0 when absent; the string fields stay null.
 */
package com.here.chat.common.hereapi.bean;

import com.google.gson.annotations.SerializedName;

public final class LoginInfoBean
{
    /**
     * openId
     */
    @SerializedName("open_id")
    public String openId;

    /**
     * unionId
     */
    @SerializedName("union_id")
    public String unionId;

    /**
     * access_token
     */
    @SerializedName("access_token")
    public String accessToken;

    /**
     * refresh_token
     */
    @SerializedName("refresh_token")
    public String refreshToken;

    /**
     * 用户昵称
     */
    @SerializedName("nick_name")
    public String nickName;

    /**
     * 用户性别
     */
    @SerializedName("sex")
    public int sex;

    /**
     * 用户头像
     */
    @SerializedName("head_img_url")
    public String headImgUrl;

    /**
     * 登录方式
     */
    @SerializedName("login_type")
    public String loginType;

    /**
     * age, language, city, province and country map to JSON keys with the same names.
     */
    @SerializedName("age")
    public int age;
    @SerializedName("language")
    public String language;
    @SerializedName("city")
    public String city;
    @SerializedName("province")
    public String province;
    @SerializedName("country")
    public String country;
    /** Phone login: the phone number and the SMS code sent to it */
    @SerializedName("phone_number")
    public String phoneNumber;
    @SerializedName("captcha")
    public String captcha;
}
