/*
 * Pairs the platform with its user profile; QQ logins pass a null WxToken.
 */
package com.here.chat.logic.login

import com.here.chat.logic.login.bean.UserInfo2
import com.here.chat.logic.login.bean.WxToken

class SnsLoginResult(val snsPlatform: SNSPlatform,
                     val token: WxToken?,
                     val userInfo: UserInfo2)
