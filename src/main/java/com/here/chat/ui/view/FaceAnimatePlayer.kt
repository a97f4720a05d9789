package com.here.chat.ui.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator

/**
 * Full-screen overlay that draws the flying faces (AnimateObject) over the home map.
 */
class FaceAnimatePlayer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var faceSize: Int = 0
    private val faces = ArrayList<AnimateObject>()

    fun add(faces: List<AnimateObject>) { this.faces.addAll(faces); invalidate() }

    fun remove(faces: List<AnimateObject>) { this.faces.removeAll(faces); invalidate() }

    /** Faces around the point, each with its own direction to spread out in as it grows. */
    fun buildFaces(num: Int, drawable: Drawable, point: PointF): List<AnimateObject> =
            (0 until Math.min(num, 20)).map {
                AnimateObject(this, drawable.constantState?.newDrawable()?.mutate() ?: drawable, point).apply {
                    randomOffsetStepX = nextRandomInt(-faceSize / 2, faceSize / 2)
                    randomOffsetStepY = nextRandomInt(-faceSize / 2, faceSize / 2)
                }
            }

    fun playMultiple(drawable: Drawable, size: Int, num: Int) {
        faceSize = size
        val faceObjects = buildFaces(num, drawable, PointF(width / 2f, height / 2f))
        val alphaOut = ValueAnimator.ofPropertyValuesHolder(PropertyValuesHolder.ofFloat("alpha", 1.0f, 0f)).apply {
            startDelay = 800; duration = 200; addUpdateListener(AlphaOutUpdateListener(faceObjects))
        }
        val scale = ValueAnimator.ofPropertyValuesHolder(PropertyValuesHolder.ofFloat("scale", 0.4f, 3.0f)).apply {
            interpolator = LinearInterpolator(); duration = 1000; addUpdateListener(ScaleUpdateListener(faceObjects))
        }
        val set = AnimatorSet()
        set.playTogether(scale, alphaOut)
        set.addListener(MultiFaceAnimatorListener(this, set, faceObjects))
        set.start()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (face in faces) {
            val half = (faceSize * face.scale / 2).toInt()
            val cx = ((face.startPoint?.x ?: 0f) + face.x + face.tx).toInt()
            val cy = ((face.startPoint?.y ?: 0f) + face.y + face.ty).toInt()
            face.drawable.setBounds(cx - half, cy - half, cx + half, cy + half)
            face.drawable.alpha = (face.alpha * 255).toInt()
            face.drawable.draw(canvas)
        }
    }

    class AlphaInUpdateListener(private val faces: List<AnimateObject>) : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animation: ValueAnimator) {
            val alpha = animation.getAnimatedValue("alpha") as Float
            faces.forEach { it.alpha = alpha }
        }
    }

    class AlphaOutUpdateListener(private val faces: List<AnimateObject>) : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animation: ValueAnimator) {
            val alpha = animation.getAnimatedValue("alpha") as Float
            faces.forEach { it.alpha = alpha }
        }
    }

    /** Grows the faces and moves each along its own direction in step with the scale. */
    class ScaleUpdateListener(private val faces: List<AnimateObject>) : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animation: ValueAnimator) {
            val scale = animation.getAnimatedValue("scale") as Float
            faces.forEach {
                it.scale = scale
                it.x = (it.randomOffsetStepX * scale).toInt()
                it.y = (it.randomOffsetStepY * scale).toInt()
            }
        }
    }

    /** Shows the faces while the set runs and drops them when it ends or is cancelled. */
    open class FacesAnimatorListener(private val player: FaceAnimatePlayer, private val set: AnimatorSet,
                                     private val faces: List<AnimateObject>) : AnimatorListenerAdapter() {
        override fun onAnimationStart(animation: Animator) { player.add(faces) }
        override fun onAnimationEnd(animation: Animator) {
            player.remove(faces)
            set.removeAllListeners()
        }
    }

    class MultiFaceAnimatorListener(player: FaceAnimatePlayer, set: AnimatorSet, faces: List<AnimateObject>)
        : FacesAnimatorListener(player, set, faces)

    class SingleFaceAnimatorListener(player: FaceAnimatePlayer, face: AnimateObject, set: AnimatorSet)
        : FacesAnimatorListener(player, set, listOf(face))

    class FaceEndAnimatorListener(player: FaceAnimatePlayer, face: AnimateObject, set: AnimatorSet,
                                  private val onEnd: () -> Unit) : FacesAnimatorListener(player, set, listOf(face)) {
        override fun onAnimationEnd(animation: Animator) {
            super.onAnimationEnd(animation)
            onEnd()
        }
    }

    companion object {
        @JvmStatic
        fun playSingle(player: FaceAnimatePlayer, drawable: Drawable, size: Int) {
            player.faceSize = size
            val face = AnimateObject(player, drawable, PointF(player.width / 2f, player.height / 2f))
            val alpha = ValueAnimator.ofFloat(1f, 0f).apply {
                startDelay = 300; duration = 300; addUpdateListener { face.alpha = it.animatedValue as Float }
            }
            val scale = ValueAnimator.ofFloat(0.6f, 9f).apply {
                duration = 600; interpolator = DecelerateInterpolator(); addUpdateListener { face.scale = it.animatedValue as Float }
            }
            val set = AnimatorSet()
            set.playTogether(scale, alpha)
            set.addListener(SingleFaceAnimatorListener(player, face, set))
            set.start()
        }
    }
}
