/*
 * Shows a summary of how often the user was peeked at by friends, using counts and a fraction
 * passed in as intent extras, and lets the user share it as an image. Every value is written
 * twice: once into the on-screen views and once into a matching "bitmap_" view set under
 * bitmap_root, which is what gets captured. Sharing runs as a chain: fetch an invite link, encode
 * it as a QR code, capture bitmap_root into a saved image, then open a share chooser. The sharing
 * flag, progressDialog and shareUri are held on the activity and passed between these companion
 * helpers.
 */
package com.here.chat.ui

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.here.chat.R
import com.here.chat.logic.login.LoginManager
import com.here.chat.logic.manager.InviteManager
import com.here.chat.stat.StatConstants
import com.here.chat.stat.StatSdk
import com.here.chat.ui.dialog.CommonDialogs
import com.here.chat.util.BitmapUtils
import com.here.chat.util.ErrorHandler
import com.here.chat.util.QrCodeGenerator
import com.here.chat.util.ToastUtil
import com.daltavia.utils.DaltaviaLog

import io.reactivex.Observable

class SharePeekActivity : BaseActivity() {
    companion object {
        private val TAG = "ShareFaceActivity"

        /**
         * Intent extra keys read in initContent; each missing extra falls back to 0, so an empty
         * intent renders zero counts and hides the percent line.
         */
        val friendCountExtra = "friend_count"

        val totalExtra = "total"

        val totalTodayExtra = "total_today"

        val percentExtra = "percent"

        /**
         * Does nothing while a share is already running, so repeated taps on the share button
         * start only one chain. The invite link is fetched and QR-encoded on the io scheduler, and
         * the result is delivered back on the main thread.
         */
        private fun startShare(activity: SharePeekActivity) {
            if (!activity.sharing) {
                StatSdk.trackPageEventWithContent(StatConstants.Pages.SHARE_PEEK, StatConstants.SharePeek.SHARE,
                        activity.intent.getIntExtra(totalExtra, 0).toString())
                // bitmap_root stays hidden until the QR bitmap arrives; the success branch makes
                // it visible again just before capture.
                activity.findViewById<RelativeLayout>(R.id.bitmap_root)!!.visibility = View.INVISIBLE
                activity.sharing = true
                val message = activity.getString(R.string.dlg_text_start_other_app)
                activity.progressDialog = CommonDialogs.showLoadingDialog(activity, message, true)
                InviteManager.createInviteLink(InviteManager.ShareCodeType.PEEK)
                        .flatMap({ inviteLink ->
                            DaltaviaLog.verbose(TAG, "inviteLink : $inviteLink")
                            // The QR image is encoded at a size argument of 200 from the invite
                            // link, then handed on to the main thread.
                            Observable.just(QrCodeGenerator.encodeQrCode(inviteLink as String, 200))
                        })
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe({ bitmap ->
                            activity.findViewById<RelativeLayout>(R.id.bitmap_root)!!.visibility = View.VISIBLE
                            // The code image must be set before captureBitmap runs, or the saved
                            // image would lack the QR code.
                            activity.findViewById<ImageView>(R.id.code)!!.setImageBitmap(bitmap as Bitmap)
                            // Capturing runs on the main thread after the QR bitmap is set there,
                            // so the view already holds the code when it is drawn into a bitmap.
                            Observable.just(1)
                                    .map({ captureBitmap(activity) })
                                    .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                    .subscribe({ shareImage(activity) }, { e -> onShareError(activity, e as Throwable) })
                        }, { e -> onShareError(activity, e as Throwable) })
            }
        }

        /**
         * Common failure path for both the link/QR step and the capture step. It clears sharing so
         * the back button and share button work again, then shows the mapped error text, falling
         * back to the generic request-failed string.
         */
        private fun onShareError(activity: SharePeekActivity, e: Throwable) {
            if (activity.progressDialog != null) {
                activity.progressDialog!!.dismiss()
            }
            activity.sharing = false
            DaltaviaLog.logException(TAG, e)
            val text = activity.getString(R.string.toast_request_failed) ?: ""
            val errMsgToShow = ErrorHandler.getErrorMessageOrDefault(e, activity, text)
            ErrorHandler.reportException(e)
            ToastUtil.showShort(errMsgToShow)
        }

        /**
         * Draws bitmap_root into a bitmap, hides bitmap_root again, and stores the saved image's
         * Uri in shareUri for shareImage to read. A null bitmap is only logged, not treated as an
         * error here.
         */
        private fun captureBitmap(activity: SharePeekActivity) {
            val view = activity.findViewById<RelativeLayout>(R.id.bitmap_root)

            val bmp = BitmapUtils.viewToBitmap(view)
            DaltaviaLog.verbose(TAG, "loadBitmapFromView result is null -> " + (bmp == null))

            // View visibility may only change on the UI thread.
            activity.runOnUiThread { activity.findViewById<RelativeLayout>(R.id.bitmap_root)!!.visibility = View.INVISIBLE }

            activity.shareUri = BitmapUtils.saveBitmap(bmp, activity)
            DaltaviaLog.verbose(TAG, "shareUri = " + activity.shareUri)
        }

        /**
         * Always clears sharing and dismisses the dialog first. If shareUri is null, no chooser
         * opens and the user gets no message.
         */
        private fun shareImage(activity: SharePeekActivity) {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "image/*"

            activity.sharing = false
            if (activity.progressDialog != null) {
                activity.progressDialog!!.dismiss()
            }

            if (activity.shareUri != null) {
                shareIntent.putExtra(Intent.EXTRA_STREAM, activity.shareUri)
                activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share_to)))
            }
        }
    }

    /**
     * True from the start of a share until shareImage or onShareError ends it; while it is true,
     * back presses are ignored.
     */
    private var sharing = false

    private var progressDialog: Dialog? = null

    /**
     * Set by captureBitmap and read by shareImage; a later share overwrites it.
     */
    private var shareUri: Uri? = null

    override fun initContent(savedInstanceState: Bundle?) {

        setContentView(R.layout.activity_share_peek)

        val peekDesc = getString(R.string.peek_by_friend, intent.getIntExtra(friendCountExtra, 0))
        val peekTotal = getString(R.string.total_peek_count, intent.getIntExtra(totalExtra, 0))

        val total = intent.getIntExtra(totalTodayExtra, 0)

        // The percent extra is a fraction, so 0.456 becomes 46 after scaling and rounding.
        val percent = Math.round(intent.getFloatExtra(percentExtra, 0f) * 100)

        findViewById<TextView>(R.id.desc_part_1)!!.text = peekDesc
        findViewById<TextView>(R.id.bitmap_desc_part_1)!!.text = peekDesc

        findViewById<TextView>(R.id.peek_total)!!.text = peekTotal
        findViewById<TextView>(R.id.bitmap_peek_total)!!.text = peekTotal

        findViewById<TextView>(R.id.bitmap_name)!!.text = LoginManager.getNickName()

        findViewById<TextView>(R.id.btn_share)!!.setOnClickListener { startShare(this@SharePeekActivity) }

        findViewById<Button>(R.id.btn_close)!!.setOnClickListener {
            finish()
            overridePendingTransition(R.anim.ac_null, R.anim.ac_slide_right_out)
        }

        //  默认两个数字都不显示
        findViewById<ImageView>(R.id.number_1)!!.visibility = View.GONE
        findViewById<ImageView>(R.id.number_2)!!.visibility = View.GONE

        findViewById<ImageView>(R.id.bitmap_number_1)!!.visibility = View.GONE
        findViewById<ImageView>(R.id.bitmap_number_2)!!.visibility = View.GONE

        //  根据不同数字显示不同的背景样式，以及确定当前显示数字的两个数字的位置
        if (total > 99) {   //  三位数以上
            findViewById<ImageView>(R.id.peek_bg)!!.setImageResource(R.drawable.share_peek_bg_more)
            findViewById<ImageView>(R.id.bitmap_peek_bg)!!.setImageResource(R.drawable.share_peek_bg_more)
        } else {    //  两位、一位数
            findViewById<ImageView>(R.id.peek_bg)!!.setImageResource(R.drawable.share_peek_bg_less)
            findViewById<ImageView>(R.id.bitmap_peek_bg)!!.setImageResource(R.drawable.share_peek_bg_less)

            findViewById<ImageView>(R.id.number_1)!!.visibility = View.VISIBLE
            findViewById<ImageView>(R.id.bitmap_number_1)!!.visibility = View.VISIBLE

            // For a two-digit value, e.g. total = 37, slot one gets 37 / 10 = 3 and slot two gets
            // 37 % 10 = 7.
            if (total > 9) {    //  两位数
                findViewById<ImageView>(R.id.number_2)!!.visibility = View.VISIBLE
                findViewById<ImageView>(R.id.bitmap_number_2)!!.visibility = View.VISIBLE

                findViewById<ImageView>(R.id.number_1)!!.setImageResource(BitmapUtils.getPeekNumberDrawableRes(total / 10))    //  十位
                findViewById<ImageView>(R.id.number_2)!!.setImageResource(BitmapUtils.getPeekNumberDrawableRes(total % 10))    //  个位

                findViewById<ImageView>(R.id.bitmap_number_1)!!.setImageResource(BitmapUtils.getPeekNumberDrawableRes(total / 10))    //  十位
                findViewById<ImageView>(R.id.bitmap_number_2)!!.setImageResource(BitmapUtils.getPeekNumberDrawableRes(total % 10))    //  个位
            } else {    // 一位数
                // For a single digit, total % 10 equals total, e.g. 5 gives 5. A negative total
                // also lands here, and its remainder would be negative.
                findViewById<ImageView>(R.id.number_1)!!.setImageResource(BitmapUtils.getPeekNumberDrawableRes(total % 10))
                findViewById<ImageView>(R.id.bitmap_number_1)!!.setImageResource(BitmapUtils.getPeekNumberDrawableRes(total % 10))
            }
        }

        DaltaviaLog.verbose(TAG, "percent = $percent")

        // One bitmap is created and set on both the visible view and the capture view.
        val peekCountBitmap = BitmapUtils.createNumberBitmap(total, resources, false)
        findViewById<ImageView>(R.id.peek_count)!!.setImageBitmap(peekCountBitmap)
        findViewById<ImageView>(R.id.bitmap_peek_count)!!.setImageBitmap(peekCountBitmap)

        // Values above 100 are clamped, so a fraction of 1.3 (130) is shown as 100. INVISIBLE
        // rather than GONE keeps the space of the third line when it is hidden.
        if (percent > 0) {    //  0%不显示
            val newPercent = if (percent > 100) 100 else percent

            findViewById<LinearLayout>(R.id.desc_part_3)!!.visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.bitmap_desc_part_3)!!.visibility = View.VISIBLE

            val peekPercentBitmap = BitmapUtils.createNumberBitmap(newPercent, resources, true)
            findViewById<ImageView>(R.id.peek_percent)!!.setImageBitmap(peekPercentBitmap)
            findViewById<ImageView>(R.id.bitmap_peek_percent)!!.setImageBitmap(peekPercentBitmap)
        } else {
            //  去掉第三段描述
            findViewById<LinearLayout>(R.id.desc_part_3)!!.visibility = View.INVISIBLE
            findViewById<LinearLayout>(R.id.bitmap_desc_part_3)!!.visibility = View.INVISIBLE
        }

    }

    /**
     * Blocks leaving the screen while a share chain is still running, so the chain's callbacks
     * still find a live activity.
     */
    override fun onBackPressed() {
        if (!sharing) super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Records the close event every time the activity is destroyed, whatever the reason.
        StatSdk.trackPageEvent(StatConstants.Pages.SHARE_PEEK, StatConstants.SharePeek.CLOSE)
    }


}
