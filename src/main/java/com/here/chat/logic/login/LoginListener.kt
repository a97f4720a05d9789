/*
 * Receives an interactive login's outcome: cancellation, a successful result, or an error message.
 */
package com.here.chat.logic.login

interface LoginListener {
    fun onCancel()
    fun onSuccess(result: SnsLoginResult)
    fun onError(msg: String?)
}
