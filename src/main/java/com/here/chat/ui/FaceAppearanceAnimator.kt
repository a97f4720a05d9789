/*
 * Animates a face drawable flying toward a friend's marker and, for repeat counts of two or more,
 * drives the on-screen counter view. Both parts depend on the point from getFriendMarkerPoint, and
 * nothing runs without it. The counter stores its last offset, rotation and scale in its own
 * fields, so each jitter continues from where the previous one stopped. The flying face's end
 * listener is given a callback that makes the relevant marker beat.
 */
package com.here.chat.ui

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.RelativeLayout

import com.here.chat.R
import com.here.chat.ui.view.AnimateObject
import com.here.chat.ui.view.FaceAnimatePlayer
import com.here.chat.ui.view.FriendMarkerView
import com.here.numbertest.FaceCountView
import com.daltavia.utils.DaltaviaLog

class FaceAppearanceAnimator(private val activity: HomeActivity) : (String, Drawable, PointF, PointF, Int) -> Unit {

    override fun invoke(friendId: String, drawable: Drawable, initPoint: PointF, startPoint: PointF, num: Int) {
        // 60 dp converted to pixels, e.g. 180 px at density 3.0.
        val faceAvatarSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60f, activity.resources.displayMetrics).toInt()
        // Returns before touching the counter or starting any animation when the friend has no
        // marker point.
        val toPoint = getFriendMarkerPoint(activity, friendId) ?: return

        // A count of exactly 2 resets the counter and lifts it once, counts of 3 or more jitter
        // it, and counts of 1 or less leave the counter untouched.
        if (num == 2) {
            with(activity.findViewById<FaceCountView>(R.id.face_count_view)) {
                val translationValuePx = com.zhy.autolayout.utils.AutoUtils.getPercentHeightSize(120)

                DaltaviaLog.debug("FaceCountView", "startAppearanceAnimate")

                reset()
                text = num.toString()
                idleAnimator.cancel()
                visibility = View.VISIBLE
                scaleX = 1f
                scaleY = 1f
                alpha = 1f
                // Cleared here, so later jitters leave translationY out of their set until
                // something sets the flag again.
                animateTranslationY = false
                maxTranslationY = translationValuePx.toFloat()
                // Drop any previous translation animation before starting a new one
                if (translationYAnimator != null) {
                    translationYAnimator!!.cancel()
                    translationYAnimator!!.removeAllListeners()
                }
                // Rises from 0 to maxTranslationY over 1000 ms, using the counter's own
                // interpolator and listeners.
                translationYAnimator = ObjectAnimator.ofFloat(this, "translationY", 0f, maxTranslationY).setDuration(1000)
                translationYAnimator!!.interpolator = translationYInterpolator
                translationYAnimator!!.addUpdateListener(translationYUpdateListener)
                translationYAnimator!!.addListener(translationYAnimatorListener)
                translationYAnimator!!.start()
            }
        } else if (num > 2) {
            with (activity.findViewById<FaceCountView>(R.id.face_count_view)) {
                text = num.toString()
                // 抖动
                val translationX = (random.nextInt(60) - 30).toFloat()
                // The nextInt(60) - 30 draws give x in -30..29, y within -30..29 of
                // baseTranslationY, and rotation in -10..9 degrees.
                val translationY = (baseTranslationY + random.nextInt(60) - 30).toFloat()
                val rotation = (random.nextInt(20) - 10).toFloat()

                // Scale grows linearly with the count and is capped at 100. Num 3 gives 1 +
                // 0.67*3/100 = 1.0201, num 50 gives 1.335, and any num of 100 or more gives 1.67.
                val scale = (1.0 + 0.67 * (if (num > 100) 100 else num) / 100.0).toFloat()

                val animatorSet = AnimatorSet()
                // Each animator starts from the value stored by the previous burst, not from the
                // view's live property, so the stored fields must match what was last animated.
                val translationYAnimatorX = ObjectAnimator.ofFloat(this, "translationY", currentTranslationY, translationY)
                val translationXAnimator = ObjectAnimator.ofFloat(this, "translationX", currentTranslationX, translationX)
                val rotationAnimator = ObjectAnimator.ofFloat(this, "rotation", currentRotation, rotation)
                val scaleAnimatorX = ObjectAnimator.ofFloat(this, "scaleX", currentScale, scale)
                val scaleAnimatorY = ObjectAnimator.ofFloat(this, "scaleY", currentScale, scale)

                if (animateTranslationY) {
                    animatorSet
                            .play(translationYAnimatorX)
                            .with(translationXAnimator)
                            .with(rotationAnimator)
                            .with(scaleAnimatorX)
                            .with(scaleAnimatorY)
                } else {
                    animatorSet
                            .play(translationXAnimator)
                            .with(rotationAnimator)
                            .with(scaleAnimatorX)
                            .with(scaleAnimatorY)
                }
                animatorSet.duration = duration
                animatorSet.start()

                // Saved right after start, so the next call begins from these targets even while
                // this set is still running.
                currentTranslationX = translationX
                currentTranslationY = translationY
                currentRotation = rotation
                currentScale = scale

                reset()
            }
        }

        val faceAnimatePlayer = activity.findViewById<FaceAnimatePlayer>(R.id.face_animate_player)

        // Handed to the end listener below. It beats the selected marker if there is one;
        // otherwise it beats the invalid-location marker only when that marker's uid equals
        // friendId.
        val startScalingAnimation: () -> Unit = {
            if (activity.selectedFriendMarker != null) {
                activity.selectedFriendMarker?.startFastHeartBeat()
            } else if (activity.findViewById<RelativeLayout>(R.id.layout_chat_invalid_friend).findViewById<FriendMarkerView>(R.id.fmv_invalid_location).uid == friendId) {
                activity.findViewById<RelativeLayout>(R.id.layout_chat_invalid_friend).findViewById<FriendMarkerView>(R.id.fmv_invalid_location).startFastHeartBeat()
            }
        }

        faceAnimatePlayer.faceSize = faceAvatarSize

        val sentFaceObject = AnimateObject(
                faceAnimatePlayer,
                drawable,
                initPoint
        )

        // tx and ty get one value each, so they start from the object's current values and end at
        // the marker minus startPoint. For example, start (100, 800) and marker (300, 200) end at
        // tx 200, ty -600.
        val translationAnimator = ObjectAnimator.ofPropertyValuesHolder(sentFaceObject, PropertyValuesHolder.ofFloat("tx", toPoint.x - startPoint.x), PropertyValuesHolder.ofFloat("ty", toPoint.y - startPoint.y))
                .apply {
                    duration = 500
                    interpolator = AccelerateInterpolator()
                }
        // Timeline in ms: the move runs 0-500, the scale goes 0.8 to 1.6 over 0-300 and then to
        // 0.8 over 300-500, and the fade to 0 runs 300-500, so all four end together at 500.
        val alphaAnimator = ObjectAnimator.ofFloat(sentFaceObject, "alpha", 0f)
                .apply {
                    duration = 200
                    startDelay = 300
                    interpolator = AccelerateInterpolator()
                }
        val scaleAnimator = ObjectAnimator.ofPropertyValuesHolder(sentFaceObject, PropertyValuesHolder.ofFloat("scale", 0.8f, 1.6f))
                .apply {
                    duration = 300
                    interpolator = AccelerateInterpolator()
                }
        // Given a single value, so its start scale is read from the object rather than fixed.
        val scale2Animator: Animator = ObjectAnimator.ofPropertyValuesHolder(sentFaceObject, PropertyValuesHolder.ofFloat("scale", 0.8f))
                .apply {
                    startDelay = 300
                    duration = 200
                    interpolator = AccelerateInterpolator()
                }
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(translationAnimator, scaleAnimator, alphaAnimator, scale2Animator)
        animatorSet.addListener(FaceAnimatePlayer.FaceEndAnimatorListener(faceAnimatePlayer, sentFaceObject, animatorSet, startScalingAnimation))
        animatorSet.start()
    }
}
