/*
 * Asks for a duration as a whole number and accepts only values from 1 to 24: the confirm listener
 * trims and parses the input, toasts a warning when it is out of range, and otherwise dismisses
 * (if dismissOnClick) and calls listener with BUTTON_POSITIVE.
 */
package com.here.chat.ui.dialog

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import com.here.chat.R
import com.here.chat.util.ToastUtil

/**
 * 自定义时长输入对话框
 *
 */
class CustomTImeInputDialog(mContext: Context) : InputDialog(mContext) {

    override val layoutId: Int
        get() = R.layout.dialog_custom_time_input

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.dialog_btn_yes).setOnClickListener(ConfirmClickListener(this))
    }

    private class ConfirmClickListener(private val dialog: CustomTImeInputDialog) : View.OnClickListener {

        override fun onClick(v: View) {
            // Empty input does nothing, not even a toast; "0" or "25" toasts and keeps the dialog
            // open, while " 8 " trims to 8 and passes. The listener gets only the dialog and the
            // button code, not the parsed number.
            val numStr = dialog.inputText.trim()
            if (!TextUtils.isEmpty(numStr)) {
                val num = Integer.parseInt(numStr)
                if (num <= 0 || num > 24) {
                    ToastUtil.showShort(dialog.context.getString(R.string.toast_custom_input_time_wrong))
                    return
                }
                if (dialog.dismissOnClick) {
                    dialog.dismiss()
                }
                dialog.listener?.invoke(dialog, DialogInterface.BUTTON_POSITIVE)
            }
        }
    }
}
