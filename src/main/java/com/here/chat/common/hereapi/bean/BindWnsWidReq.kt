/*
 * Gson request body sending a single wid value under key wid.
 */
package com.here.chat.common.hereapi.bean

import com.google.gson.annotations.SerializedName

data class BindWnsWidReq(
	@SerializedName( "wid") private var wid: String) {

	private constructor() : this("")
}
