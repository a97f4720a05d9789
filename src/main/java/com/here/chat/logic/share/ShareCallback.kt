package com.here.chat.logic.share

/**
 * Outcome of a share; a failure is reported to onShareFailure, which hands it to onShareError.
 */
abstract class ShareCallback {
    open fun onShareSuccess() {}
    open fun onShareCancel() {}
    open fun onShareFailure(e: Throwable) = onShareError(e)
    open fun onShareError(e: Throwable) {}
}
