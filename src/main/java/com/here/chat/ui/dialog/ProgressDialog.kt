/*
 * Shows message in a loading dialog that ignores outside touches; back closes it unless
 * blockBackPress is true. message is read only in onCreate, so it must be set before the first
 * show.
 */
package com.here.chat.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.TextView

import com.here.chat.R

class ProgressDialog (context: Context): Dialog(context, R.style.Theme_Dialog_NordaDor) {

    internal var message: String? = null
    internal var blockBackPress = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_progress_loading)
        findViewById<TextView>(R.id.tv_title).text = message
        setCanceledOnTouchOutside(false)
        com.zhy.autolayout.utils.AutoUtils.auto(window!!.decorView)
    }

    override fun onBackPressed() {
        if (!blockBackPress) {
            super.onBackPressed()
        }
    }
}
