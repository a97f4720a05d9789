package com.here.numbertest

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import java.util.Random

/**
 * The count badge of repeated faces on the home screen: it rises, shakes with each new count and
 * fades out once no count came for a while.
 */
class FaceCountView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {
    val random = Random()
    var duration = 100L
    var animateTranslationY = false
    var maxTranslationY = 0f
    var baseTranslationY = 0f
    var currentTranslationX = 0f
    var currentTranslationY = 0f
    var currentRotation = 0f
    var currentScale = 1f
    var translationYAnimator: ObjectAnimator? = null
    val translationYInterpolator: TimeInterpolator = DecelerateInterpolator()
    val translationYUpdateListener = ValueAnimator.AnimatorUpdateListener { currentTranslationY = it.animatedValue as Float }
    /** When the rise ends the shakes move around its top, and the idle countdown starts. */
    val translationYAnimatorListener = object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            baseTranslationY = maxTranslationY
            animateTranslationY = true
            reset()
        }
    }
    /** Fades the badge out after an idle second and puts it back at rest. */
    val idleAnimator: ValueAnimator = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f).apply {
        startDelay = 1000
        duration = 300
        addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                if (alpha == 0f) {
                    visibility = View.GONE
                    translationX = 0f; translationY = 0f; rotation = 0f
                    currentTranslationX = 0f; currentTranslationY = 0f; currentRotation = 0f; currentScale = 1f
                    baseTranslationY = 0f
                }
            }
        })
    }

    /** Restarts the idle countdown. */
    fun reset() {
        idleAnimator.cancel()
        alpha = 1f
        idleAnimator.start()
    }
}
