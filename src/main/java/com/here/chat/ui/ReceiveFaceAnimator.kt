/*
 * Plays the receiving face animation for a friend, choosing the style by the chat sheet's state
 * and the face count. In states 2 and 4, faces grow and fade at the friend's marker point from
 * getFriendMarkerPoint. A count above 1 builds several face objects that are driven by value
 * animators through per-frame listeners, while a count of 1 or less animates one AnimateObject
 * directly. In state 3 the work goes to FaceAnimatePlayer's own play methods with no marker point,
 * and any other state plays nothing.
 */
package com.here.chat.ui

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.graphics.drawable.Drawable
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator

import com.here.chat.R
import com.here.chat.ui.view.AnimateObject
import com.here.chat.ui.view.FaceAnimatePlayer
import com.here.chat.ui.view.random
import com.daltavia.utils.DaltaviaLog

class ReceiveFaceAnimator(private val activity: HomeActivity) : (String, Int, Drawable) -> Unit {
    override fun invoke(friendId: String, num: Int, drawable: Drawable) {
        DaltaviaLog.verbose("HomeActivity", "===============> PlayReceiveFaceAnim")

        // Face size in pixels from DimensionHolder, shared by every branch.
        val faceAvatarSize = DimensionHolder.getSixtyDpPx(activity)

        when (activity.chatSheetBehavior.state) {
            2, 4 -> {
                // Without a marker point nothing is played.
                val initPoint = getFriendMarkerPoint(activity, friendId) ?: return

                if (num > 1) {
                    val faceAnimatePlayer = activity.findViewById<FaceAnimatePlayer>(R.id.face_animate_player)
                    faceAnimatePlayer.faceSize = faceAvatarSize

                    // Reseeds the random object imported from the view package with the current
                    // time before buildFaces runs.
                    random.setSeed(System.currentTimeMillis())
                    DaltaviaLog.verbose("FaceAnimatePlayer", "recvMultiple num: $num init point: $initPoint")

                    // Builds num face objects from the drawable and initPoint. The value animators
                    // below reach them only through the update listeners.
                    val faceObjects = faceAnimatePlayer.buildFaces(num, drawable, initPoint)

                    // Group timeline in ms: alpha goes 0.2 to 1 over 0-100 and 1 to 0 over
                    // 800-1000, while scale goes 0.4 to 3.0 across 0-1000, so everything ends at
                    // 1000.
                    val alphaInAnimator = ValueAnimator.ofPropertyValuesHolder(PropertyValuesHolder.ofFloat("alpha", 0.2f, 1.0f)).apply {
                        interpolator = LinearInterpolator()
                        duration = 100
                        addUpdateListener(FaceAnimatePlayer.AlphaInUpdateListener(faceObjects))
                    }
                    val alphaOutAnimator = ValueAnimator.ofPropertyValuesHolder(PropertyValuesHolder.ofFloat("alpha", 1.0f, 0f)).apply {
                        setInterpolator(LinearInterpolator())
                        setDuration(200)
                        startDelay = 800
                        addUpdateListener(FaceAnimatePlayer.AlphaOutUpdateListener(faceObjects))
                    }

                    val scaleAnimator = ValueAnimator.ofPropertyValuesHolder(PropertyValuesHolder.ofFloat("scale", 0.4f, 3.0f))
                            .apply {
                                interpolator = LinearInterpolator()
                                duration = 1000
                                addUpdateListener(FaceAnimatePlayer.ScaleUpdateListener(faceObjects))
                            }
                    val animatorSet = AnimatorSet()
                    animatorSet.playTogether(scaleAnimator, alphaInAnimator, alphaOutAnimator)
                    // The listener receives the set and the face list, and it is attached before
                    // start so it sees the whole run.
                    animatorSet.addListener(FaceAnimatePlayer.MultiFaceAnimatorListener(faceAnimatePlayer, animatorSet, faceObjects))
                    animatorSet.start()
                } else {
                    val faceAnimatePlayer = activity.findViewById<FaceAnimatePlayer>(R.id.face_animate_player)

                    DaltaviaLog.verbose("FaceAnimatePlayer", "recvSingle  init point: $initPoint")

                    faceAnimatePlayer.faceSize = faceAvatarSize

                    val faceObject = AnimateObject(faceAnimatePlayer, drawable, initPoint)

                    // Single-face timeline in ms: fade in over 0-100, a decelerating scale from
                    // 0.6 to 9.0 over 0-600, and a fade out over 300-600, so the face is gone as
                    // scaling ends.
                    val alphaInAnimatorSet = ObjectAnimator.ofPropertyValuesHolder(faceObject, PropertyValuesHolder.ofFloat("alpha", 0f, 1.0f))
                            .apply {
                                duration = 100
                                setInterpolator(LinearInterpolator())
                            }

                    val alphaOutAnimatorSet = ObjectAnimator.ofPropertyValuesHolder(faceObject, PropertyValuesHolder.ofFloat("alpha", 1.0f, 0f))
                            .apply {
                                duration = 300
                                setInterpolator(LinearInterpolator())
                                startDelay = 300
                            }

                    val scaleAnimator = ObjectAnimator.ofPropertyValuesHolder(faceObject, PropertyValuesHolder.ofFloat("scale", 0.6f, 9.0f))
                            .apply {
                                duration = 600
                                setInterpolator(DecelerateInterpolator())
                            }

                    val animatorSet = AnimatorSet()
                    animatorSet.playTogether(scaleAnimator, alphaInAnimatorSet, alphaOutAnimatorSet)
                    animatorSet.addListener(FaceAnimatePlayer.SingleFaceAnimatorListener(faceAnimatePlayer, faceObject, animatorSet))
                    animatorSet.start()
                }
            }
            // State 3 uses the player's own methods, which take no marker point; a count above 1
            // goes to playMultiple.
            3 -> if (num > 1) {
                activity.findViewById<FaceAnimatePlayer>(R.id.face_animate_player).playMultiple(drawable, faceAvatarSize, num)
            } else {
                FaceAnimatePlayer.playSingle(activity.findViewById(R.id.face_animate_player), drawable, faceAvatarSize)
            }
        }
    }
}
