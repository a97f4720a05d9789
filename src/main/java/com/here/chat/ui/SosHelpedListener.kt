/*
 * Callback for an SOS-help result. The result string is ignored. If the home one-key-help view is
 * visible, its text is changed to the helped message; otherwise nothing happens.
 */
package com.here.chat.ui

import android.view.View

class SosHelpedListener(private val activity: com.here.chat.ui.HomeActivity) : (String) -> Unit {
    override fun invoke(result: String) {
        if (activity.findViewById<com.here.chat.view.HomeOneKeyHelpView>(com.here.chat.R.id.one_key_help_view).visibility == View.VISIBLE) {
            activity.findViewById<com.here.chat.view.HomeOneKeyHelpView>(com.here.chat.R.id.one_key_help_view)
                    .setText(activity.resources.getString(com.here.chat.R.string.home_one_key_helped))
        }
    }
}
