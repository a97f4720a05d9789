/*
 * Payload of a push, carrying a friend location, top3 data, the user's remark and a frequence
 * setting, each nullable. Equality and hashing treat each field the same way: two nulls match, a
 * null against a value does not, and otherwise the field's own equals decides; nulls hash as 0.
 */
package com.here.chat.common.hereapi.bean

import com.google.gson.annotations.SerializedName

class WnsPushData private constructor() {
    @SerializedName("location")
    var location: FriendLocation? = null
    @SerializedName("top3")
    var top3: FaceTopData? = null
    @SerializedName("my_remark")
    var myRemark: MyRemark? = null
    @SerializedName("frequence")
    var frequence: LocationSetting? = null


    override fun equals(o: Any?): Boolean {
        if (this === o) return true

        if (o !is WnsPushData) return false

        val that = o as WnsPushData?

        if (if (location != null) location != that!!.location else that!!.location != null) return false
        if (if (top3 != null) top3 != that.top3 else that.top3 != null) return false
        if (if (myRemark != null) myRemark != that.myRemark else that.myRemark != null) return false
        return if (frequence != null) frequence == that.frequence else that.frequence == null

    }

    override fun hashCode(): Int {
        var result = if (location != null) location!!.hashCode() else 0
        result = 31 * result + if (top3 != null) top3!!.hashCode() else 0
        result = 31 * result + if (myRemark != null) myRemark!!.hashCode() else 0
        result = 31 * result + if (frequence != null) frequence!!.hashCode() else 0
        return result
    }

    override fun toString(): String {
        return "WnsPushData(location=$location, top3=$top3, myRemark=$myRemark, frequence=$frequence)"
    }
}
