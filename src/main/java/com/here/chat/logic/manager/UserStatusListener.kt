/*
 * Forwards TIM user-status events to LoginManager.handleImStatus. A forced offline becomes
 * FORCE_OFFLINE, and an expired user signature becomes USER_SIG_INVALID.
 */
package com.here.chat.logic.manager

import com.here.chat.logic.login.LoginManager
import com.tencent.imsdk.TIMUserStatusListener

class UserStatusListener : TIMUserStatusListener {

    override fun onForceOffline() {
        LoginManager.handleImStatus(IMSDKManager.LOGIN_STATUS.FORCE_OFFLINE)
    }

    override fun onUserSigExpired() {
        LoginManager.handleImStatus(IMSDKManager.LOGIN_STATUS.USER_SIG_INVALID)
    }
}
