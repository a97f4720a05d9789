package com.here.chat.ui

import android.app.Activity
import android.widget.TextView
import android.widget.Toast

/**
 * Toast with one of the toast_* layouts (a TextView) as its view.
 */
class BaseToast(private val activity: Activity) : Toast(activity) {
    fun setContentView(layoutRes: Int, text: String) {
        val textView = activity.layoutInflater.inflate(layoutRes, null) as TextView
        textView.text = text
        view = textView
        duration = Toast.LENGTH_SHORT
    }
}
