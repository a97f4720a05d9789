/*
 * Builds, configures and shows common dialogs in one call from the given activity or context. The
 * PlainTextDialog factories differ only in which title, description and button texts they set and
 * which click listener they attach. Every method returns the shown dialog except
 * showGoToSettingsDialog.
 */
package com.here.chat.ui.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import com.here.chat.R

object CommonDialogs {
    fun showGoToSettingsDialog(activity: Activity, title: String, desc: String) {
        val d = PlainTextDialog(activity)
        d.setTitleText(title)
        d.setDescription(desc)
        val yesButtonText = activity.getString(R.string.go_to_setting)
        val noButtonText = activity.getString(R.string.go_to_cancel)
        d.setYesButtonText(yesButtonText)
        d.noButtonText = noButtonText
        // A positive press opens the system settings screen. The null argument means no extra
        // callback runs after that.
        d.listener = GoToSettingsListener(activity, null)
        d.show()
    }

    fun showOkDialog(activity: Activity, title: String): PlainTextDialog {
        val d = PlainTextDialog(activity)
        d.setTitleText(title)
        d.setYesButtonText(R.string.dialog_text_ok)
        // Only the yes button text is set, with no listener attached.
        d.listener = null
        d.show()
        return d
    }

    fun showOkDialogWithDesc(activity: Activity, title: String, desc: String): PlainTextDialog {
        val d = PlainTextDialog(activity)
        d.setTitleText(title)
        d.setYesButtonText(R.string.dialog_text_ok)
        d.setDescription(desc)
        d.listener = null
        d.show()
        return d
    }

    fun showConfirmDialog(activity: Activity, title: String, listener: ((DialogInterface, Int) -> Unit)?): PlainTextDialog {
        val d = PlainTextDialog(activity)
        d.setTitleText(title)
        d.setYesButtonText(R.string.dlg_btn_txt_ok)
        d.setNoButtonText(R.string.dlg_btn_txt_cancel)
        // The caller's listener, possibly null, gets the raw button-press callbacks of this
        // two-button dialog.
        d.listener = listener
        d.show()
        return d
    }

    /**
     * Resolves the string resource, then delegates to the String overload, so both overloads build
     * and show the same LoadingDialog.
     */
    fun showLoadingDialog(activity: Activity, messageRes: Int, portrait: Boolean): Dialog {
        val message = activity.getString(messageRes)
        return showLoadingDialog(activity, message, portrait)
    }

    fun showLoadingDialog(activity: Activity, message: String, portrait: Boolean): Dialog {
        val d = LoadingDialog(activity, message, portrait)
        d.show()
        return d
    }

    fun showProgressDialog(context: Context, title: String): ProgressDialog {
        val d = ProgressDialog(context)
        d.message = title
        // The message and blockBackPress are set before show is called. The returned reference is
        // how the caller reaches this dialog later.
        d.blockBackPress = true
        d.show()
        return d
    }
}
