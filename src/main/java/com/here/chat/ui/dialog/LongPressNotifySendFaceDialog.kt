/*
 * Shows a hint that the user can close only by tapping its text: back is ignored and outside
 * touches do nothing, and the tap stores false under is_should_show_long_press_notify before
 * dismissing.
 */
package com.here.chat.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.here.chat.R
import com.here.chat.common.text.PrefUtils

class LongPressNotifySendFaceDialog(context: Context) : Dialog(context, R.style.Theme_Dialog_NormalTheme) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_longpress_notify)
        com.zhy.autolayout.utils.AutoUtils.auto(window!!.decorView)
        setCanceledOnTouchOutside(false)
        findViewById<TextView>(R.id.notify_text).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                PrefUtils.putBoolean("is_should_show_long_press_notify", false)
                dismiss()
            }

        })
    }

    override fun onBackPressed() {
        // 屏蔽返回键，只能点击提示关闭
    }
}
