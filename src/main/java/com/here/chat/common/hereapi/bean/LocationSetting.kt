/*
 * Location schedule that Gson fills from the flag, frequent and duration keys and exposes through
 * LocationConfig.
 */
package com.here.chat.common.hereapi.bean

import com.google.gson.annotations.SerializedName

/**
 *
 * 上报/下发位置配置
 *
 */

class LocationSetting private constructor() : LocationConfig {

	@JvmField
	@SerializedName( "flag")
	var flag = -1

	@JvmField
	@SerializedName( "frequent")
	var frequent = 0

	@JvmField
	@SerializedName( "duration")
	var duration = 0

	@JvmField
	var lastUpdated = 0L

	override fun getDuration() = duration

	override fun getFrequency() = frequent
}
