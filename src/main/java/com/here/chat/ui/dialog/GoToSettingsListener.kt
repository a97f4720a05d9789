/*
 * Turns a dialog click into navigation. The positive button starts the system Settings activity
 * from the held activity, and any other button does nothing. In every case the optional wrapped
 * listener is then called with the same arguments.
 */
package com.here.chat.ui.dialog

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings

internal class GoToSettingsListener constructor(
        private val activity: Activity,
        private val clickListener: ((DialogInterface, Int) -> Unit)?) : (DialogInterface, Int) -> Unit {
    override fun invoke(di: DialogInterface, i: Int) {
        when (i) {
            DialogInterface.BUTTON_POSITIVE -> {
                val mIntent = Intent(Settings.ACTION_SETTINGS)
                activity.startActivity(mIntent)
            }
            else -> {
            }
        }
        clickListener?.invoke(di, i)
    }
}
