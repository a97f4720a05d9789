/*
 * Gson-mapped reply holding a friends list of OthersFriendBean entries, null if not set.
 */
package com.here.chat.common.hereapi.bean

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class GetOthersFriendsResp (@SerializedName( "friends") var friends: ArrayList<OthersFriendBean>? = null)
