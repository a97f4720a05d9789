/*
 * Login failure carrying a code, an optional sub-code and a description that also becomes the
 * exception message. getUserNotifyMsg turns the code into user-facing text, and toExceptionEvent
 * turns the same data into an ExceptionEvent.
 */
package com.here.chat.logic.login

import android.content.Context

import com.here.chat.R
import com.here.chat.common.stat.ExceptionEvent

class LoginException constructor(val code : Int = ERROR_NO_SELECTED_SNS_PLATFORM, val subCode : Int = 0, val description : String = "")
	: Exception(description) {

	constructor(code : Int, message : String) : this(code, 0, message)

	/**
	 * Returns null when context is null. Codes with no branch, such as ERROR_LOGIN_TIM_TIMEOUT,
	 * fall back to the generic login-failed string; the TIM branch passes subCode as a format
	 * argument.
	 */
	fun getUserNotifyMsg(context : Context?) : String? {
		return when(code) {
			ERROR_NO_SELECTED_SNS_PLATFORM -> context?.getString(R.string.error_no_selected_sns_platform)
			ERROR_NO_WEXIN_TOKEN -> context?.getString(R.string.error_no_wexin_token)
			ERROR_NO_QQ_TOKEN -> context?.getString(R.string.error_no_qq_token)
			ERROR_NO_QQ_TICKET -> context?.getString(R.string.error_no_qq_ticket)
			ERROR_LOGIN_TIM -> context?.getString(R.string.error_login_tim, subCode)
			ERROR_NO_WEIXIN_OPENID -> context?.getString(R.string.error_no_wexin_token)
			ERROR_LOGIN_TIM_KICKED_BY_OTHERS -> context?.getString(R.string.error_no_wexin_token)
			else -> context?.getString(R.string.error_login_failed)
		}
	}

	fun toExceptionEvent() : ExceptionEvent {
		val exceptionEvent = ExceptionEvent()
		exceptionEvent.exceptionName = "LoginException"
		exceptionEvent.exceptionCode = code
		// Only the TIM case folds the sub-code into the text, e.g. code 5 with subCode 3 gives
		// "login tim error. sub code : 3. description: " followed by the description.
		if (code == ERROR_LOGIN_TIM) {
			exceptionEvent.exceptionDescription = "login tim error. sub code : $subCode. description: $description"
		} else {
			exceptionEvent.exceptionDescription = description
		}
		return exceptionEvent
	}

	companion object {

		var ERROR_NO_SELECTED_SNS_PLATFORM = 1
		var ERROR_NO_WEXIN_TOKEN = 2
		var ERROR_NO_QQ_TOKEN = 3
		private var ERROR_NO_QQ_TICKET = 4
		var ERROR_LOGIN_TIM = 5
		var ERROR_NO_WEIXIN_OPENID = 6
		var ERROR_LOGIN_TIM_KICKED_BY_OTHERS = 7
		var ERROR_LOGIN_TIM_TIMEOUT = 8
		var ERROR_WEXIN_TOKEN_FRESH_FAILED = 9
	}
}
