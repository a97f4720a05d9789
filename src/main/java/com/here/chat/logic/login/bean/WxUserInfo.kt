/*
 * Adds city, country, province, unionid and language to the UserInfo2 fields; Gson also fills the
 * inherited fields through their own key mappings.
 */
package com.here.chat.logic.login.bean

import com.google.gson.annotations.SerializedName

class WxUserInfo: UserInfo2() {

    @SerializedName(value="city")
    var city: String? = null
    @SerializedName(value="country")
    var country:String? = null
    @SerializedName(value="province")
    var province:String? = null
    @SerializedName(value="unionid")
    var unionId:String? = null
    @SerializedName(value="language")
    var language:String? = null
}
