/*
 * Wraps a friend's location fix, read by Gson, and grades it into a LocationType from its robot
 * flag, accuracy, privacy mode and age. getLocationType does the grading and isLocatable reduces
 * it to valid or not. copy and clone build a new instance with the location fields, and ofUid
 * builds a placeholder whose time marks it as having no fix.
 */
package com.here.chat.common.hereapi.bean

import com.google.gson.annotations.SerializedName

class FriendLocation : BaseLocation(), Cloneable {

    @SerializedName("uid")
    lateinit var uid: String

    @SerializedName("xyPoint")
    var xyPoint: XyPoint? = null

    @SerializedName("privacy_mode")
    var privacyMode: String? = null


    @SerializedName("isRobot")
    var isRobot: Boolean = false



    public override fun clone(): Any {
        return copy()
    }

    fun getLocationType(): LocationType {
        var type = LocationType.INVALID

        if (isRobot) {
            type = LocationType.ACCURATE
        } else {
            val age = System.currentTimeMillis() - time
            // Age becomes whole minutes. When time is negative and the subtraction overflowed to a
            // negative value, as with time = Long.MIN_VALUE, age is replaced by Long.MAX_VALUE, so
            // minutes lands far above 4320 and the result is INVALID. In the checks below, 1440
            // minutes is one day and 4320 is three days.
            val minutes = (if (age < 0 && time < 0) Long.MAX_VALUE else age) / 1000L / 60L

            //精度判定
            if (accuracy < 30 && minutes < 1440) {
                //高精度，未过期
                type = LocationType.ACCURATE
            } else if (accuracy >= 30 && minutes < 1440 ||
                (isFuzzy && minutes < 1440)) {
                //粗略位置，未过期
                type = LocationType.ROUGH
            } else if (minutes >= 1440 && minutes < 4320) {
                //滞后位置
                type = LocationType.LAG

            }
        }

        return type
    }

    val isFuzzy: Boolean
        get() = "FUZZY" == privacyMode

    /**
     * 位置类型是否有效
     */
    fun isLocatable(): Boolean {
        return getLocationType() != LocationType.INVALID
    }

    fun copy(): FriendLocation {
        val that = FriendLocation()
        that.privacyMode = privacyMode
        that.uid = uid

        that.latitude = latitude
        that.longitude = longitude
        that.provider = provider
        that.accuracy = accuracy
        that.altitude = altitude
        that.address = address
        that.time = time

        // The XyPoint object is shared with the source, not duplicated.
        that.xyPoint = xyPoint
        return that
    }


    companion object{
        fun ofUid(uid: String) = FriendLocation().also {
            it.uid = uid
            // Long.MIN_VALUE marks no fix, which getLocationType reports as INVALID; check the type before
            // relying on it.
            it.time = Long.MIN_VALUE
        }
    }
}
