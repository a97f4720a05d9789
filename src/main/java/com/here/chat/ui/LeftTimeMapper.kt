package com.here.chat.ui

import com.here.chat.common.hereapi.bean.PathInfo
import com.here.chat.logic.login.LoginManager
import com.here.chat.logic.manager.GuardManager
import io.reactivex.c.h
import io.reactivex.l

/**
 * Maps each tick of the refresh interval to a fresh fetch of the guarded path.
 */
class LeftTimeMapper : h<Long, l<PathInfo>> {
    override fun apply(t: Long): l<PathInfo> {
        return GuardManager.fetchGuardedPathInfo(LoginManager.getUid())
    }
}
