package com.here.chat.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.view.View
import android.view.ViewGroup

/**
 * Slides a content view (the chat's face panel) up into a container and back down. While not
 * active it stays hidden.
 */
class BottomSlidePanel(private val context: Context, private val container: ViewGroup, private val content: View) {
    private var animating = false
    private var active = true

    init {
        container.addView(content, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        content.visibility = View.GONE
    }

    fun isAnimating(): Boolean = animating

    fun setActive(active: Boolean) {
        this.active = active
        if (!active) hide(false)
    }

    fun show(anim: Boolean) {
        if (!active) return
        content.visibility = View.VISIBLE
        if (!anim) return
        content.translationY = content.height.toFloat()
        slide(0f, null)
    }

    fun hide(anim: Boolean) {
        if (!anim || content.visibility != View.VISIBLE) {
            content.visibility = View.GONE
            return
        }
        slide(content.height.toFloat()) { content.visibility = View.GONE; content.translationY = 0f }
    }

    private fun slide(to: Float, end: (() -> Unit)?) {
        animating = true
        content.animate().translationY(to).setDuration(200).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                animating = false
                end?.invoke()
            }
        }).start()
    }
}
