/*
 * Shows a dialog that a touch outside does not close; its confirm button passes BUTTON_POSITIVE to
 * an optional callback, then closes the dialog.
 */
package com.here.chat.ui.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.zhy.autolayout.utils.AutoUtils
import xyz.nordador.R

/**
 * describe : 自启动设置弹窗
 */
class AutostartSettingDialog(mContext: Context) : Dialog(mContext) {

    /**
     * If this is null, the confirm button only dismisses the dialog.
     */
    var confirmListener: ((dialog: DialogInterface, which: Int) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_autostart_setting)
        // This runs after setContentView, so the inflated layout exists for AutoUtils to adjust.
        AutoUtils.auto(window!!.decorView)
        setCanceledOnTouchOutside(false)
        val confirmButton = findViewById<TextView>(R.id.dialog_btn_yes)
        confirmButton.setOnClickListener(ConfirmClickListener(this))
    }

    private class ConfirmClickListener(private val dialog: AutostartSettingDialog) : View.OnClickListener {

        override fun onClick(v: View) {
            dialog.confirmListener?.invoke(dialog, DialogInterface.BUTTON_POSITIVE)
            // The dialog is dismissed after the callback, so the callback runs while the dialog is
            // still showing.
            dialog.dismiss()
        }
    }
}
