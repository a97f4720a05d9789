/*
 * Declares, as a Module, a dialog contract that binds to an Activity or application Context,
 * reports its state and passes strings to an optional callback.
 */
package com.here.chat.common.callback

import android.app.Activity
import android.content.Context

interface ChatDialogView : Module {
    fun init()
    fun attach(activity: Activity)
    fun attachContext(applicationContext: Context)
    fun setCallback(call: ((String) -> Unit)?)
    fun getName(): String
    fun isActive(): Boolean
    fun isReady(): Boolean
    fun isVisible(): Boolean
    fun dismiss()
}
