/*
 * Opens the system Settings screen from HomeActivity. Any exception from startActivity, such as
 * ActivityNotFoundException, is logged instead of propagating.
 */
package com.here.chat.ui

import android.content.Intent
import android.provider.Settings
import android.view.View
import com.daltavia.utils.DaltaviaLog

class OpenSettingsClickListener(private val activity: com.here.chat.ui.HomeActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        try {
            val intent = Intent(Settings.ACTION_SETTINGS)
            activity.startActivity(intent)
        } catch (e: Exception) {
            DaltaviaLog.logException("HomeActivity", e)
        }
    }
}
