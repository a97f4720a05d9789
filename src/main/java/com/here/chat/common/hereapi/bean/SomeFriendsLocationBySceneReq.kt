/*
 * Request body asking for friend locations by uid and an integer scene code, with equality and
 * hashing over both fields.
 */
package com.here.chat.common.hereapi.bean

import com.google.gson.annotations.SerializedName

class SomeFriendsLocationBySceneReq(
    @field:SerializedName("uid")
    var uid: String,
    @field:SerializedName("scene")
    var sceneType: Int) {


    /**
     * Private no-argument constructor that produces an empty uid and scene 0.
     */
    private constructor() : this("", 0)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is SomeFriendsLocationBySceneReq) return false

        val that = other as SomeFriendsLocationBySceneReq?
        return uid == that!!.uid && sceneType == that.sceneType

    }

    override fun hashCode(): Int {
        var result = uid.hashCode()
        result = 31 * result + sceneType
        return result
    }

    override fun toString(): String {
        return "SomeFriendsLocationBySceneReq(uid=$uid, sceneType=$sceneType)"
    }
}
