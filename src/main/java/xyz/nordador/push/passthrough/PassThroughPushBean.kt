/*
 * Gson-mapped pass-through push payload; absent fields keep type -1 and time 0.
 */
package xyz.nordador.push.passthrough

import com.google.gson.annotations.SerializedName

data class PassThroughPushBean(
    @SerializedName("type") var type: Int = -1,
    @SerializedName("time") var time: Long = 0
)
