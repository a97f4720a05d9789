/*
 * Envelope for server replies that Gson fills: a timestamp, a status, an optional message and a
 * generic data payload. The constructor is private, so only the class itself can call it; Gson
 * uses it when decoding.
 */
package com.here.chat.common.hereapi.bean

import com.google.gson.annotations.SerializedName

open class ApiResponse<T> private constructor(){

	@SerializedName("timestamp")
	val timestamp = 0L

	@SerializedName( "status")
	val status = STATUS_OK

	@SerializedName( "message")
	val message : String? = null

	@SerializedName( "data")
	var data: T? = null

	companion object {

		/**
		 * Initial status value, so a reply with no status key still reads as 200.
		 */
		private const val STATUS_OK = 200

		private const val CODE_9001 = 9001
		private const val CODE_9002 = 9002
		private const val CODE_400000 = 400000

		var CODE_1001 = 1001
		var CODE_1002 = 1002
		var CODE_1003 = 1003

		var CODE_1201 = 1201

		var CODE_1302 = 1302

		var CODE_1304 = 1304

		var CODE_301022 = 301022

		var CODE_301023 = 301023

		var CODE_301024 = 301024

		var CODE_301025 = 301025

		var CODE_301026 = 301026

		var CODE_301016 = 301016

		var CODE_1004 = 1004
		var CODE_1301 = 1301
		var CODE_1303 = 1303
		var CODE_1305 = 1305
		var CODE_403100 = 403100
	}
}
