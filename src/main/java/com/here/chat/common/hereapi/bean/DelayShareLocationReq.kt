/*
 * Gson request body carrying a location-sharing delay; the no-arg default is zero.
 */
package com.here.chat.common.hereapi.bean

import com.google.gson.annotations.SerializedName

data class DelayShareLocationReq(
	@SerializedName( "delay") private var delay: Long) {

	private constructor() : this(0L)
}
