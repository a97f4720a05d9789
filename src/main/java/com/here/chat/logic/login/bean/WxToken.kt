/*
 * Gson target for an OAuth-style token reply holding access and refresh tokens, the open id and
 * expires_in, which stays 0 when missing.
 */
package com.here.chat.logic.login.bean

import com.google.gson.annotations.SerializedName

class WxToken {

    @SerializedName("access_token")
    var accessToken:String? = null
    @SerializedName(value="openid")
    var openId: String? = null
    @SerializedName(value="refresh_token")
    var refreshToken: String? = null
    @SerializedName(value="expires_in")
    var expiresIn: Long = 0
}
