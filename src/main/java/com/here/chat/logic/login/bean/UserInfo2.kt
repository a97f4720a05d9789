/*
 * Open base for third-party user profiles; Gson fills openid, nickname, sex, headimgurl and age,
 * while QqUserInfo sets the same fields manually.
 */
package com.here.chat.logic.login.bean

import com.google.gson.annotations.SerializedName

open class UserInfo2 {

    @SerializedName(value = "openid")
    var openId: String? = null
    @SerializedName(value = "nickname")
    var nickname: String? = null
    @SerializedName(value = "sex")
    var sex: Int = 0
    @SerializedName(value = "headimgurl")
    var headImgUrl: String? = null
    @SerializedName(value = "age")
    var age: Int = 0

}
