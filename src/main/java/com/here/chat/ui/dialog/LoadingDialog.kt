/*
 * Shows a modal spinner with a message: onCreate picks the gray or pink loading image and sets the
 * text, onAttachedToWindow starts an endless linear rotation on that image, and
 * onDetachedFromWindow cancels it.
 */
package com.here.chat.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView

import com.here.chat.R

class LoadingDialog(mContext: Context, private val message: String, private val gray: Boolean) : Dialog(mContext, R.style.Theme_Dialog_NordaDor) {
    private var animation: Animation? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_loading)
        com.zhy.autolayout.utils.AutoUtils.auto(window!!.decorView)
        if (gray) {
            (findViewById<View>(R.id.iv_loading) as ImageView).setImageResource(R.drawable.ic_loading_gray)
        } else {
            (findViewById<View>(R.id.iv_loading) as ImageView).setImageResource(R.drawable.ic_loading_pink)
        }

        // Neither outside touches nor the back key close it (see setCancelable below), so the code
        // that shows it must also dismiss it.
        setCanceledOnTouchOutside(false)
        (findViewById<View>(R.id.tv_tip_text) as TextView).text = message
        setCancelable(false)

    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Loaded anew on every attach, so a dialog shown again starts a fresh rotation instead of
        // reusing the cancelled one.
        animation = AnimationUtils.loadAnimation(context, R.anim.rotate_progress_bar)
        animation!!.interpolator = LinearInterpolator()
        animation!!.repeatCount = Animation.INFINITE
        animation!!.repeatMode = Animation.RESTART
        val imageView = findViewById<View>(R.id.iv_loading) as ImageView
        imageView.startAnimation(animation!!)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        if (animation != null) {
            animation!!.cancel()
        }
    }
}
