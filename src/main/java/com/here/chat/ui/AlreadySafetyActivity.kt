/*
 * Shows how many times the user has been protected, with their avatar and emergency contact name,
 * and lets them share a snapshot of that screen. Tapping share runs an RxJava chain: it builds a
 * QR code bitmap on an io thread, then on the main thread puts it into the layout, captures the
 * share layout to a JPEG file and opens a ShareDialog. The loading dialog, share dialog and saved
 * image path are fields on the activity that the nested listeners and companion helpers read and
 * write. The share data for the dialog is built only when the dialog asks for it, so the image
 * must be saved first.
 */
package com.here.chat.ui

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.here.chat.R
import com.here.chat.common.utils.ImageUtils
import com.here.chat.logic.login.LoginManager
import com.here.chat.logic.manager.GuardManager
import com.here.chat.logic.manager.ShareManager
import com.here.chat.logic.share.ShareCallback
import com.here.chat.stat.StatConstants
import com.here.chat.stat.StatSdk
import com.here.chat.ui.dialog.CommonDialogs
import com.here.chat.ui.dialog.ShareDialog
import com.here.chat.util.BitmapUtils
import com.here.chat.util.DrawableFactory
import com.here.chat.util.ErrorHandler
import com.here.chat.util.ImageLoader
import com.here.chat.util.QrCodeGenerator
import com.here.chat.util.NavigationBarUtil
import com.here.chat.util.ToastUtil
import com.daltavia.utils.DaltaviaLog
import com.zhy.autolayout.AutoRelativeLayout
import com.zhy.autolayout.utils.AutoUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Callable

class AlreadySafetyActivity : BaseActivity(), BaseActivity.EntranceMarker {

    override fun initContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_already_safety)
        setTransparentStatusBar()

        // If the extra is missing, the count defaults to 1.
        val defendCount = intent.getIntExtra(KEY_DEFEND_COUNT,1)

        findViewById<TextView>(R.id.tv_defend_count).text = getString(R.string.already_safety_defend_count,defendCount)

        val tvDefendCountShare =findViewById<TextView>(R.id.tv_defend_count_share)
        // Stays empty when the emergency contact info, its data or its name is null, so the share
        // text still formats.
        var contactName:String = ""
        GuardManager.getEmergencyContactInfo()?.data?.name?.let {
            contactName = it
        }
        tvDefendCountShare.text = getString(R.string.already_safety_defend_share_count,contactName,defendCount)

        val ivIconShare = findViewById<SimpleDraweeView>(R.id.iv_icon_share)
        ImageLoader.loadCircleImageResized(ivIconShare,LoginManager.getAvatarUrl(),110,110)
        val ivIcon = findViewById<SimpleDraweeView>(R.id.iv_icon)
        ImageLoader.loadCircleImageResized(ivIcon,LoginManager.getAvatarUrl(),110,110)

        // Move the avatar block down on devices that show a navigation bar
        val hasNavigationBar = NavigationBarUtil.hasNavigationBar(this) == true
        // The copied params keep the current width, height and rules. Only the top margin and
        // horizontal centering are set, and AutoUtils.auto then runs on the view with its new
        // params.
        if(hasNavigationBar) {
            val layoutParams = AutoRelativeLayout.LayoutParams(findViewById<RelativeLayout>(R.id.rl_icon).layoutParams)
            layoutParams.topMargin = 150
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
            findViewById<RelativeLayout>(R.id.rl_icon).layoutParams = layoutParams
            AutoUtils.auto(findViewById<RelativeLayout>(R.id.rl_icon))
        }

        findViewById<TextView>(R.id.tv_share).setOnClickListener(ShareClickListener(this))

        findViewById<ImageView>(R.id.close_iv).setOnClickListener(CloseClickListener(this))
    }

    /**
     * Created on the first share tap and reused after that; it stays null if the user never
     * shares.
     */
    private var loadingDialog: Dialog? = null

    private fun dismissLoadingDialog() {
        loadingDialog?.dismiss()
    }

    override fun onResume() {
        super.onResume()
        if (!redirected) {
        }
    }

    override fun onPause() {
        super.onPause()
        if (!redirected) {
        }
    }

    override fun onStop() {
        super.onStop()
        // Closes the share dialog when the activity leaves the screen, but only after the dialog
        // reports that a share happened.
        if (!redirected && shareDialog?.shared == true) {
            dismissShareDialog()
        }
    }

    /**
     * Dismisses both dialogs so no window stays attached to a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (!redirected) {
            dismissLoadingDialog()
            dismissShareDialog()
        }
    }

    private fun dismissShareDialog() {
        // Uses the state-loss variant because this is called from onStop and onDestroy, after the
        // activity state may already be saved.
        shareDialog?.dismissAllowingStateLoss()
    }

    /**
     * Empty until ShareImageCallable saves a capture; ShareDialogCallable reads it later.
     */
    private var shareImagePath: String = ""

    private var shareDialog: ShareDialog? = null
    /**
     * One listener per activity, handed to the dialog in each ShareData.
     */
    private val shareListener = ShareResultListener()

    inner class ShareResultListener : ShareCallback() {
        override fun onShareCancel() {
            DaltaviaLog.debug(TAG, "shareCancel")

        }

        override fun onShareFailure(e: Throwable) {
            DaltaviaLog.debug(TAG, "shareFailure")
            DaltaviaLog.logException(TAG, e)

            // A failed share shows the dialog again so the user can retry, unless the activity is
            // going away.
            if (!isDestroyed && !isFinishing) {
                shareDialog?.showSafely(supportFragmentManager)
            }
        }

        override fun onShareSuccess() {
            DaltaviaLog.debug(TAG, "shareSuccess")
            // A successful share needs no further UI work here; the early return only guards
            // against a dying activity.
            if (isDestroyed || isFinishing) {
                return
            }
        }
    }

    class CloseClickListener : View.OnClickListener {

        private var activity: AlreadySafetyActivity

        constructor(activity: AlreadySafetyActivity) {
            this.activity = activity
        }

        override fun onClick(v: View?) {
            // The close event is tracked after finish(); finish() only schedules teardown, so the
            // call still runs.
            activity.finish()
            StatSdk.trackPageEvent(StatConstants.Pages.ALREADY_SAFETY, StatConstants.AlreadySafety.CLOSE)
        }
    }

    class ShareClickListener : View.OnClickListener {
        private var activity:AlreadySafetyActivity
        constructor(activity: AlreadySafetyActivity) {
            this.activity = activity
        }
        override fun onClick(v: View?) {
            showLoadingDialog(activity)
            // Order matters: the QR code is created on an io thread, then each later step runs on
            // the main thread. The code is placed in the view before the layout is captured, and
            // the dialog opens only after the file is saved. An error at any step skips the rest
            // and goes to ShareErrorConsumer.
            Observable.just(1)
                    .flatMap(InviteLinkMapper).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).map(QrCodeDisplayer())
                    .observeOn(AndroidSchedulers.mainThread()).flatMap(ShareImageSaver())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(ShareStatConsumer(), ShareErrorConsumer())
        }

        /**
         * Declared as an object because it holds no state, so one instance serves every tap.
         */
        object InviteLinkMapper : Function<Int, Observable<Bitmap>> {
            @Throws(Exception::class)
            override fun apply(t: Int): Observable<Bitmap> {
                DaltaviaLog.verbose(TAG, "inviteLink : " + "http://invite.example/app")
                // Runs on the io thread chosen by subscribeOn, keeping QR encoding off the main
                // thread.
                return Observable.just(QrCodeGenerator.encodeQrCode("http://invite.example/app",400))
            }
        }

        /**
         * Runs on the main thread, so it can touch views. Its Unit result only signals the next
         * step to capture the layout.
         */
        inner class QrCodeDisplayer : Function<Bitmap, Unit> {
            @Throws(Exception::class)
            override fun apply(t: Bitmap) {
                DaltaviaLog.debug(TAG, "getInviteLink " + Thread.currentThread())
                activity.findViewById<ImageView>(R.id.iv_code).setImageBitmap(t)
                val bgShape = DrawableFactory.createRoundedDrawable(Color.WHITE, AutoUtils.getPercentWidthSizeBigger(10), 0, Color.parseColor("#FFC1C1C1"))
                activity.findViewById<ImageView>(R.id.iv_code).background = bgShape
                activity.findViewById<ImageView>(R.id.iv_code).setImageBitmap(t)
            }
        }

        inner class ShareImageSaver : Function<Unit, Observable<Unit>> {
            @Throws(Exception::class)
            override fun apply(t: Unit): Observable<Unit> {
                // fromCallable puts off the capture until subscription. With no subscribeOn here,
                // it stays on the main thread chosen by the observeOn before it.
                return Observable.fromCallable( ShareImageCallable())
            }

            inner class ShareImageCallable : Callable<Unit> {
                @Throws(Exception::class)
                override fun call() {
                    DaltaviaLog.debug(TAG, "prepareForShare " + Thread.currentThread())

                    val imgPath = saveShareBitmap(activity)
                    // Stored on the activity because the share dialog reads the path later, from
                    // ShareDialogCallable.
                    setShareImagePath(activity,imgPath)
                }
            }
        }

        inner class ShareStatConsumer : Consumer<Unit> {
            @Throws(Exception::class)
            override fun accept(t: Unit) {
                StatSdk.trackPageEvent(StatConstants.Pages.ALREADY_SAFETY, StatConstants.AlreadySafety.SHARE)
                // The dialog opens first and the loading dialog is dismissed after, so the screen
                // is never left without either.
                showShareDialog(activity)
                dismissLoading(activity)
            }

        }

        inner class ShareErrorConsumer : Consumer<Throwable> {
            @Throws(Exception::class)
            override fun accept(t: Throwable) {
                DaltaviaLog.logException(TAG, t)
                // Loading is dismissed before the toast so the user is not left waiting on a
                // failed share.
                dismissLoading(activity)

                val fallbackErrorMessage = activity.getString(R.string.toast_request_failed) ?: ""
                // Uses the handler's message for this error if it has one, otherwise the generic
                // request-failed text.
                val errorMessage = ErrorHandler.getErrorMessageOrDefault(t, activity, fallbackErrorMessage)
                ErrorHandler.reportException(t)

                ToastUtil.showShort(errorMessage)
            }
        }
    }
    companion object {
        private const val TAG = "AlreadySafetyActivity"
        private const val KEY_DEFEND_COUNT = "key_defend_count"

         private fun showLoadingDialog(activity: AlreadySafetyActivity){
            // Reuses the dialog from an earlier tap rather than creating a second one.
            if (activity.loadingDialog == null) {
                activity.loadingDialog = CommonDialogs.showLoadingDialog(activity, activity.getString(R.string.dlg_text_start_other_app), true)
            } else {
                activity.loadingDialog?.show()
            }
        }

        private fun dismissLoading(activity: AlreadySafetyActivity){
            activity.dismissLoadingDialog()
        }

         private fun setShareImagePath(activity: AlreadySafetyActivity, imgPath: String) {
            activity.shareImagePath = imgPath
        }

         private fun saveShareBitmap(activity: AlreadySafetyActivity):String {
            // Captures rl_share_layout as it is drawn now, including the QR code set just before.
            val bitmap = BitmapUtils.viewToBitmap(activity.findViewById<RelativeLayout>(R.id.rl_share_layout))
            DaltaviaLog.verbose("AlreadySafetyActivity", "loadBitmapFromView result is null -> " + (bitmap == null))
            // The name is the current time in milliseconds under /tmp/ in external storage, so
            // each share writes a new file.
            val shareFile = Environment.getExternalStorageDirectory().absolutePath + "/tmp/" + System.currentTimeMillis() + ".jpg"
            ImageUtils.saveBitmap(bitmap, shareFile, Bitmap.CompressFormat.JPEG)
            DaltaviaLog.verbose(TAG, "share image path = $shareFile")
            return shareFile
        }

         private fun showShareDialog(activity: AlreadySafetyActivity) {
            // The dialog is created once, but every field below is set again on each share. That
            // way a reused dialog gets the current settings and data source.
            if (activity.shareDialog == null) {
                activity.shareDialog = ShareDialog()
            }
            activity.shareDialog!!.statShareScene = ShareManager.StatShareScene.SHARE_DEFEND_COUNT
            activity.shareDialog!!.showLinkOption = false
            activity.shareDialog!!.title = activity.getString(R.string.already_safety_share_defend)
            activity.shareDialog!!.shareMode = 1
            // Passes a deferred source, so the image path is read when the dialog subscribes, not
            // when this line runs.
            activity.shareDialog?.shareDataObservable = Observable.fromCallable(ShareDialogCallable(activity))
            activity.shareDialog!!.showSafely(activity.getSupportFragmentManager())

        }
    }

    /**
     * Builds the ShareData when the dialog subscribes. It relies on showShareDialog having already
     * set shareDialog, and on the image path that ShareImageCallable saved earlier.
     */
    class ShareDialogCallable :Callable<ShareDialog.ShareData>{

        private var activity:AlreadySafetyActivity
        constructor(activity: AlreadySafetyActivity) {
            this.activity = activity
        }
        override fun call(): ShareDialog.ShareData {

            // Only the callback and the image path are given; the other parameters keep their defaults
            return activity.shareDialog!!.ShareData(content = activity.shareListener, imagePath = activity.shareImagePath)
        }
    }
}
