/*
 * Gson-mapped entry pairing a uid with its list of rank integers; either may be null.
 */
package com.here.chat.common.hereapi.bean

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class FaceTopData private constructor(
    @SerializedName("rank") var rank: ArrayList<Int>? = null,
    @SerializedName("uid") var uid: String? = null,
)
