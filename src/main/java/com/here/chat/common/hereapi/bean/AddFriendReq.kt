package com.here.chat.common.hereapi.bean

import com.google.gson.annotations.SerializedName

/** One friend request (POST relation/add, relation/multipleadd). */
class AddFriendReq {
    @SerializedName("uid")
    var uid: String = ""
    @SerializedName("type")
    var type: Int = 0
    @SerializedName("desc")
    var desc: String? = null
    @SerializedName("intro")
    var intro: String? = null
}
