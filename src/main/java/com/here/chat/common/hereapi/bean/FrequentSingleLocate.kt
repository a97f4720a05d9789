/*
 * Location config whose frequency is fixed at 4 and duration at 20, plus mutable accuracy and
 * power thresholds.
 */
package com.here.chat.common.hereapi.bean

class FrequentSingleLocate : LocationConfig {

	var enabled = false
	var minLocationAccuracy = 60
	private var minModePower = 30

	override fun getFrequency() = 4 // Fixed frequency

	override fun getDuration() = 20

	/**
	 * Leaves enabled out of the output.
	 */
	override fun toString(): String {
		return "FrequentSingleLocate(minLocationAccuracy=$minLocationAccuracy, minModePower=$minModePower)"
	}

	companion object
}
