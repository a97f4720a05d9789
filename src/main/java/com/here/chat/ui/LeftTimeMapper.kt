package com.here.chat.ui

import com.here.chat.common.hereapi.bean.PathInfo
import com.here.chat.logic.login.LoginManager
import com.here.chat.logic.manager.GuardManager
import io.reactivex.functions.Function
import io.reactivex.Observable

/**
 * Maps each tick of the refresh interval to a fresh fetch of the guarded path. A failed fetch is
 * skipped, so polling continues with the next interval.
 */
class LeftTimeMapper : Function<Long, Observable<PathInfo>> {
    override fun apply(t: Long): Observable<PathInfo> {
        return GuardManager.fetchGuardedPathInfo(LoginManager.getUid()).onErrorResumeNext(Observable.empty<PathInfo>())
    }
}
