/*
 * Gson target for an IM login reply, mapping the uid, im_sig, expiration_time and app_id JSON
 * keys; the numeric fields stay 0 when absent.
 */
package com.here.chat.logic.login.bean

import com.google.gson.annotations.SerializedName

class ImLoginInfo {

    @SerializedName("uid")
    var uid: String? = null
    @SerializedName("im_sig")
    var imSig: String? = null
    @SerializedName("expiration_time")
    var expirationTime: Long = 0
    @SerializedName(value = "app_id")
    var appId: Int = 0
}
