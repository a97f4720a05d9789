/*
 * Shows a user's face count screen and builds an image to share through a send chooser. After
 * layout, it renders two collages of the user's top face icon: one into the visible container and
 * one into bitmap_container, and only the second sets canShare. Tapping share fetches an invite
 * link, turns it into a QR code, draws bitmap_root to a saved file and opens the chooser. If the
 * second collage is not ready yet, it sets pendingShare, and addFaceBitmaps finishes the share
 * later. The companion functions share state through the activity's private fields: isSharing,
 * canShare, pendingShare, loadingDialog and shareUri.
 */
package com.here.chat.ui

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.Path
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView
import com.here.chat.R
import com.here.chat.logic.login.LoginManager
import com.here.chat.logic.manager.FaceManager
import com.here.chat.logic.manager.InviteManager
import com.here.chat.stat.StatConstants
import com.here.chat.stat.StatSdk
import com.here.chat.ui.dialog.CommonDialogs
import com.here.chat.util.BitmapRounder
import com.here.chat.util.BitmapUtils
import com.here.chat.util.DrawableFactory
import com.here.chat.util.ErrorHandler
import com.here.chat.util.ImageLoader
import com.here.chat.util.ToastUtil
import com.here.chat.view.StrokeTextView
import com.daltavia.utils.DaltaviaLog

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Random

class ShareFaceActivity : BaseActivity() {
    companion object {
        /**
         * Intent extra keys, both read with a default of 0: total fills the count fields and is
         * sent with the share event, and friend_count fills the description.
         */
        val extraTotal = "total"
        val extraFriendCount = "friend_count"
        /**
         * Log tag, also used by ErrorLogger and InviteLinkQrMapper.
         */
        val tag = "ShareFaceActivity"

        /**
         * Reads the container's width and height inside the map, so it must run after layout;
         * initContent posts it for that reason. The bitmap is built on an io thread, and a new
         * ImageView holding it is added on the main thread. When mask is true, the two lowest rows
         * of icons are left out.
         */
        fun addFaceBitmaps(activity: ShareFaceActivity, slots: FaceManager.FaceTopSlots, container: ViewGroup, mask: Boolean) {
            Observable.just(1)
                    .map {
                        val topSlot = slots.first
                        val w = container.width
                        val h = container.height
                        val res = activity.resources
                        // A negative slot falls back to face_101. Any other value is used directly
                        // as a drawable resource id.
                        var drawableId = topSlot
                        if (drawableId < 0) {
                            drawableId = R.drawable.face_101
                        }
                        val topBmp = BitmapFactory.decodeResource(res, drawableId)

                        if (topBmp == null) {
                            // The map emits an Observable, not a bitmap, so a failed decode
                            // passes an empty one downstream; the subscriber unwraps it to null.
                            return@map Observable.empty<Bitmap>()
                        } else {
                            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                            val canvas = Canvas(bitmap)

                            // Turns on anti-aliasing and bitmap filtering for every draw on this
                            // canvas, including the scaled icons.
                            val drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                            val paint = Paint()
                            paint.isAntiAlias = true
                            // Each scattered icon gets a target width of minW plus nextInt(circleR
                            // - minW), so circleR must exceed minW. The scale is that width
                            // divided by iconW. Example: minW 50, circleR 120 and iconW 200 give
                            // widths from 50 to 119 and scales from 0.25 to 0.595.
                            val circleR = com.zhy.autolayout.utils.AutoUtils.getPercentHeightSizeBigger(120)
                            val minW = com.zhy.autolayout.utils.AutoUtils.getPercentHeightSizeBigger(50)

                            val iconW = topBmp.width
                            val iconH = topBmp.height

                            // Gap between columns and between rows. With minW 50 it is 35.
                            val gap = minW * 0.7f

                            canvas.drawFilter = drawFilter

                            // Path radii go in corner order top-left, top-right, bottom-right,
                            // bottom-left, so the top corners stay square and only the bottom two
                            // are rounded, with radius 36.
                            val radii = floatArrayOf(0f, 0f, 0f, 0f, 18 * 2f, 18 * 2f, 18 * 2f, 18 * 2f)
                            val rectF = RectF(0f, 0f, w.toFloat(), h.toFloat())
                            val clipRoundPath = Path()
                            clipRoundPath.addRoundRect(rectF, radii, Path.Direction.CW)
                            canvas.clipPath(clipRoundPath)


                            // Scatter randomly sized face icons in columns from right to left
                            var random = Random()
                            // Columns start past the right edge and go on until x is no longer
                            // above -circleR, so icons that hang over either side still cover both
                            // edges.
                            val mw = w + circleR
                            var x = mw.toFloat()
                            while (x > -circleR) {
                                x -= gap
                                // Rows step up from just below the bottom and stop once y reaches
                                // 3 * gap. Example: h 400 and gap 35 give rows at y 400, 365 and
                                // so on up to 85. With mask, startY is 365, so the rows run from
                                // 330 to 85.
                                var startY = h + gap
                                if (mask) {
                                    startY -= 2f * gap
                                }
                                var y = startY.toFloat()
                                while (y > gap * 3) {
                                    y -= gap
                                    BitmapUtils.drawScaledRotatedBitmap(canvas, random, x, iconW, y, iconH, topBmp, paint, (minW + random.nextInt(circleR - minW)) * 1f / iconW)
                                }
                            }
                            // Two larger icons sit near the top-left and top-right corners. Their
                            // width is 2 * minW plus nextInt(circleR - 2 * minW), which needs
                            // circleR to exceed 2 * minW. With 50 and 120 the width falls between
                            // 100 and 119.
                            BitmapUtils.drawScaledRotatedBitmap(canvas, random, 30f, iconW, minW * 1.2f, iconH, topBmp, paint, (minW + minW + random.nextInt(circleR - minW - minW)) * 1f / iconW)
                            BitmapUtils.drawScaledRotatedBitmap(canvas, random, w - 30f, iconW, minW * 1.4f, iconH, topBmp, paint, (minW + minW + random.nextInt(circleR - minW - minW)) * 1f / iconW)
                            return@map Observable.just(bitmap)
                        }
                    }
                    .subscribeOn(Schedulers.io())
                    .run {
                        observeOn(AndroidSchedulers.mainThread())
                    }
                    .run {
                        subscribe({
                            // Returns at once, since the inner Observable is a single just or empty.
                            val o = it.blockingIterable().firstOrNull()
                            val imageView = ImageView(activity)
                            com.zhy.autolayout.utils.AutoUtils.auto(imageView)
                            container.addView(imageView)
                            if (o != null) {
                                imageView.setImageBitmap(o)
                            }
                            // Only the collage in bitmap_container marks the share image as ready.
                            // The visible collage just shows.
                            if (container == activity.findViewById<RelativeLayout>(R.id.bitmap_container)) {
                                activity.canShare = true
                                // The share was tapped before this bitmap existed, so the image
                                // is saved again with the faces and the chooser opens now instead.
                                if (activity.pendingShare) {
                                    activity.pendingShare = false
                                    // bitmap_root must be visible for viewToBitmap to draw it.
                                    // saveShareImage hides it again.
                                    activity.findViewById<RelativeLayout>(R.id.bitmap_root).visibility = View.VISIBLE
                                    // Saving runs on the main thread because it reads and changes
                                    // views.
                                    Observable.just(1)
                                            .map { saveShareImage(activity) }
                                            .subscribeOn(AndroidSchedulers.mainThread())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe({ launchShareChooser(activity) }, { onShareError(activity, it) })
                                }
                            }
                        }, {
                            // Render errors are only logged, and canShare is not set.
                            ErrorLogger.accept(it)
                        })
                    }
        }

        /**
         * Draws bitmap_root into a bitmap, hides the root again and stores the saved file's Uri in
         * shareUri for launchShareChooser. It is called on the main thread, so runOnUiThread hides
         * the root at once.
         */
        private fun saveShareImage(activity: ShareFaceActivity) {
            val bitmap = BitmapUtils.viewToBitmap(activity.findViewById(R.id.bitmap_root))
            DaltaviaLog.verbose(tag, "loadBitmapFromView result is null -> " + (bitmap == null))
            activity.runOnUiThread {
                activity.findViewById<RelativeLayout>(R.id.bitmap_root).visibility = View.INVISIBLE
            }
            // If this is null, launchShareChooser ends the share without opening a chooser.
            activity.shareUri =  BitmapUtils.saveBitmap(bitmap, activity)
            DaltaviaLog.verbose(tag, "shareUri = " + activity.shareUri)
        }

        /**
         * isSharing blocks repeat taps until launchShareChooser or onShareError clears it. The
         * loading dialog stays up until one of those two runs.
         */
        private fun startShare(activity: ShareFaceActivity) {
            if (!activity.isSharing) {
                // Sends the total extra, default 0, as the share event's content.
                StatSdk.trackPageEventWithContent(StatConstants.Pages.SHARE_FACE, StatConstants.ShareFace.SHARE, "${activity.intent.getIntExtra(
                        extraTotal, 0)}")
                DaltaviaLog.info(tag, "canShare = " + activity.canShare)
                // Keeps the share layout hidden while the invite link and QR code load.
                activity.findViewById<RelativeLayout>(R.id.bitmap_root).visibility = View.INVISIBLE
                activity.isSharing = true
                val message = activity.getString(R.string.dlg_text_start_other_app)
                activity.loadingDialog = CommonDialogs.showLoadingDialog(activity, message, true)
                // Fetches the invite link and encodes the QR code on an io thread, then fills the
                // views on the main thread.
                InviteManager.createInviteLink(InviteManager.ShareCodeType.EMOJI)
                        .flatMap(InviteLinkQrMapper)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .run {
                            subscribe({
                                // Shows bitmap_root so the QR code and its rounded background are
                                // drawn into the saved image.
                                activity.findViewById<RelativeLayout>(R.id.bitmap_root).visibility = View.VISIBLE
                                val qrShape = DrawableFactory.createRoundedDrawable(Color.WHITE, com.zhy.autolayout.utils.AutoUtils.getPercentWidthSizeBigger(10), 0, Color.parseColor("#FFC1C1C1"))
                                activity.findViewById<ImageView>(R.id.code).background = qrShape
                                activity.findViewById<ImageView>(R.id.code).setImageBitmap(it)
                                // Saving runs on the main thread, after the code is laid out. The
                                // chooser only opens once the face bitmap is ready; until then
                                // pendingShare defers it.
                                Observable.just(1)
                                        .map {
                                            saveShareImage(activity)
                                        }
                                        .subscribeOn(AndroidSchedulers.mainThread())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .run {
                                            subscribe({
                                                // canShare becomes true only after the
                                                // bitmap_container collage has been added.
                                                if (activity.canShare) {
                                                    launchShareChooser(activity)
                                                } else {
                                                    activity.pendingShare = true
                                                }
                                            }, {
                                                onShareError(activity, it)
                                            })
                                        }

                            }, {
                                onShareError(activity, it)
                            })
                        }

            }

        }

        /**
         * Clears isSharing and dismisses the dialog before it checks shareUri, so a null Uri ends
         * the share with no chooser and no message.
         */
        private fun launchShareChooser(activity: ShareFaceActivity) {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "image/*"
            activity.isSharing = false
            activity.loadingDialog?.dismiss()
            if (activity.shareUri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, activity.shareUri)
                activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_to)))
            }
        }

        /**
         * Resets the same state as launchShareChooser, then logs and reports the error. It shows
         * the handler's message, or toast_request_failed as the default.
         */
        private fun onShareError(activity: ShareFaceActivity, it: Throwable) {
            activity.loadingDialog?.dismiss()
            activity.isSharing = false
            DaltaviaLog.logException(tag, it)
            val errorMsg = ErrorHandler.getErrorMessageOrDefault(it, activity,
                    activity.getString(R.string.toast_request_failed) ?: "")
            ErrorHandler.reportException(it)
            ToastUtil.showShort(errorMsg)
        }
    }

    /**
     * Set in startShare and cleared by launchShareChooser or onShareError. While set, it also
     * blocks the back button.
     */
    private var isSharing = false
    /**
     * Set once the face bitmap is added to bitmap_container. Nothing in this class clears it.
     */
    private var canShare = false
    /**
     * Set when the share image was saved before canShare. addFaceBitmaps clears it, saves again
     * and opens the chooser.
     */
    private var pendingShare = false
    private var loadingDialog: Dialog? = null
    /**
     * Written by saveShareImage and read by launchShareChooser.
     */
    private var shareUri: Uri? = null

    @SuppressLint("StringFormatInvalid")
    override fun initContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.share_face_activity)
        setTransparentStatusBar()

        val uid = LoginManager.getUid()
        val slots = FaceManager.getFaceTopSlots(uid)

        // post waits until the containers have been measured, since addFaceBitmaps sizes its
        // bitmap from their width and height. Both collages use the same slots.
        findViewById<LinearLayout>(R.id.container).post {
            addFaceBitmaps(this, slots, findViewById<LinearLayout>(R.id.container), false)
            addFaceBitmaps(this, slots, findViewById<RelativeLayout>(R.id.bitmap_container), true)
        }
        val total = intent.getIntExtra(extraTotal, 0)
        val friendCount = intent.getIntExtra(extraFriendCount, 0)
        findViewById<TextView>(R.id.desc).text = getString(R.string.share_face_desc, friendCount)
        findViewById<StrokeTextView>(R.id.count).text = total.toString()
        findViewById<StrokeTextView>(R.id.count_show).text = total.toString()
        findViewById<TextView>(R.id.share_btn).setOnClickListener {
            startShare(this)
        }
        findViewById<Button>(R.id.btn_back).setOnClickListener {
            DaltaviaLog.verbose(tag, "close_iv")
            finish()
            // Slide-out animation set right after finish.
            overridePendingTransition(R.anim.ac_null, R.anim.ac_slide_right_out)
        }
        findViewById<ImageView>(R.id.over_bg).setImageBitmap(BitmapRounder.roundCorners(BitmapFactory.decodeResource(resources, R.drawable.share_face_bg), com.zhy.autolayout.utils.AutoUtils.getPercentWidthSize(36)))
        findViewById<StrokeTextView>(R.id.bitmap_count).text = total.toString()
        findViewById<StrokeTextView>(R.id.bitmap_count_show).text = total.toString()
        val userIcon = findViewById<SimpleDraweeView>(R.id.bitmap_icon)
        ImageLoader.loadImage(userIcon, LoginManager.getAvatarUrl())
        // Translucent rounded shape with corner radius 40.
        val roundShape = DrawableFactory.createRoundedDrawable(Color.parseColor("#19000000"), 20 * 2, 0, Color.parseColor("#FFC1C1C1"))
        findViewById<ImageView>(R.id.corner_image).setImageDrawable(roundShape)
        val userName = findViewById<TextView>(R.id.bitmap_nick_name_tv)
        userName.text = LoginManager.getNickName()


        // The stroke image is set only for a slot above 0, and both copies get the same resource.
        // Otherwise the layout's own image stays.
        if (slots.first > 0) {
            val topResId = FaceManager.resolveStrokeRes(slots.first)
            findViewById<ImageView>(R.id.top).setImageResource(topResId)
            findViewById<ImageView>(R.id.bitmap_top).setImageResource(topResId)
        }

        // nextInt(100) gives 0 to 99. An even value picks fit_me and an odd value picks fit_me_2,
        // the same for both copies, so each has about an even chance.
        val hitMe = Random().nextInt(100)
        if (hitMe % 2 == 0) {
            findViewById<ImageView>(R.id.fit_me).setImageResource(R.drawable.fit_me)
            findViewById<ImageView>(R.id.bitmap_fit_me).setImageResource(R.drawable.fit_me)
        } else {
            findViewById<ImageView>(R.id.fit_me).setImageResource(R.drawable.fit_me_2)
            findViewById<ImageView>(R.id.bitmap_fit_me).setImageResource(R.drawable.fit_me_2)
        }


    }

    /**
     * Back is ignored while a share is in progress.
     */
    override fun onBackPressed() {
        if (!isSharing) {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Sends the close event each time the activity is destroyed.
        StatSdk.trackPageEvent(StatConstants.Pages.SHARE_FACE, StatConstants.ShareFace.CLOSE)
    }
}
