/*
 * The two social platforms a login can use: QQ and WECHAT.
 */
package com.here.chat.logic.login

enum class SNSPlatform {
	QQ,
	WECHAT
}
