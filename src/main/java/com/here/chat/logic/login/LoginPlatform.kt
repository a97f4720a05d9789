/*
 * Base class for social login providers. It offers an interactive login that reports to a
 * LoginListener and a reactive login from a Context, plus an availability check, logout and
 * forwarding of activity results.
 */
package com.here.chat.logic.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import io.reactivex.Observable

abstract class LoginPlatform {
    abstract fun login(activity: Activity, listener: LoginListener)
    abstract fun logout()
    abstract fun isAvailable(activity: Activity): Boolean
    abstract fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent)
    abstract fun login(context: Context): Observable<SnsLoginResult>
}
