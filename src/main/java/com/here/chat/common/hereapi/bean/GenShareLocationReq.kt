/*
 * Gson body to create a location share; the no-arg default is an empty title and a 3600 timeout.
 */
package com.here.chat.common.hereapi.bean

import com.google.gson.annotations.SerializedName

data class GenShareLocationReq(
		@SerializedName( "title") private var title: String,
		@SerializedName( "timeout") private var timeout: Long
) {
	private constructor() : this("", 3600L)
}
