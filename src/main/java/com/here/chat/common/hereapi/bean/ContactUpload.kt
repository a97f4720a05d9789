package com.here.chat.common.hereapi.bean

import com.google.gson.annotations.SerializedName

/** A phone contact sent to the server (POST relation/contacts): hash of the number and its name. */
class ContactUpload {
    @SerializedName("phone_hash")
    var hash: String? = null
    @SerializedName("name")
    var name: String? = null
}
