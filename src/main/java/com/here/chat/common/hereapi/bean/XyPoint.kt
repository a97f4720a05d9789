/*
 * Planar coordinate pair mapped by Gson from "x" and "y".
 */
package com.here.chat.common.hereapi.bean

import com.google.gson.annotations.SerializedName

/**
 * X，Y坐标
 */

class XyPoint(
    x: Double,
    y: Double
) {
    @SerializedName("x")
    var xCoord: Double = x
    @SerializedName("y")
    var yCoord: Double = y

    override fun toString(): String {
        return "x = $xCoord,y = $yCoord"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is XyPoint) return false

        // Double.compareTo treats NaN as equal to NaN and 0.0 as unequal to -0.0, which matches
        // the doubleToLongBits values used by hashCode, so equal points always hash alike.
        return xCoord.compareTo(other.xCoord) == 0 &&
                yCoord.compareTo(other.yCoord) == 0

    }

    override fun hashCode(): Int {
        var temp = java.lang.Double.doubleToLongBits(xCoord)
        var result = (temp xor temp.ushr(32)).toInt()
        temp = java.lang.Double.doubleToLongBits(yCoord)
        result = 31 * result + (temp xor temp.ushr(32)).toInt()
        return result
    }


}
