/*
 * Gson request body sending one push token under the key token.
 */
package com.here.chat.common.hereapi.bean

import com.google.gson.annotations.SerializedName

data class BindPushTokenReq(
	@SerializedName("token") private var token: String) {

	private constructor() : this("")
}
