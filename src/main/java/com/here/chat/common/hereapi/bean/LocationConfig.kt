/*
 * Contract for location schedules that expose a duration and a frequency.
 */
package com.here.chat.common.hereapi.bean

interface LocationConfig {

	fun getDuration() : Int
	fun getFrequency() : Int
}
