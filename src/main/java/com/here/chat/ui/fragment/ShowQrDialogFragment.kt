/*
 * Shows a dialog with the signed-in user's avatar and a QR code for an invite link, plus a button
 * that opens a QR scanner. Once the view exists, loadQrCode shows a spinning loader and asks
 * InviteManager for an invite link. InviteQrGenerator turns the link into a bitmap off the main
 * thread, and the result comes back on the main thread. On success the loader is replaced by the
 * QR image. On failure a retry state appears, and the QR area becomes tappable so a tap runs
 * loadQrCode again. rotateAnimation is shared between the start of a load and both result
 * handlers.
 */
package com.here.chat.ui.fragment

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView
import com.here.chat.R
import com.here.chat.logic.login.LoginManager
import com.here.chat.logic.manager.InviteManager
import com.here.chat.stat.StatConstants
import com.here.chat.stat.StatSdk
import com.here.chat.util.CameraPermissionHelper
import com.here.chat.util.ImageLoader
import com.here.chat.util.NavigationBarUtil
import com.here.chat.util.QrCodeGenerator
import com.daltavia.utils.DaltaviaLog
import com.zhy.autolayout.utils.AutoUtils
import com.zxing.activity.CaptureActivity

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.Observable

class ShowQrDialogFragment : DialogFragment() {
    companion object {
    }

    /**
     * A new instance is created by each loadQrCode call and cancelled by whichever result handler
     * runs; it stays null until the first load.
     */
    private var rotateAnimation: Animation? = null

    init {
        // This is set in the constructor so it applies before the dialog is built; STYLE_NO_TITLE
        // removes the dialog's title bar.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Dialog_NordaDor)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout is inflated into a new RelativeLayout with attachToRoot true, so the returned
        // view is that wrapper rather than the layout root. The container argument is not used.
        val mainView = inflater.inflate(R.layout.activity_show_qr, RelativeLayout(context), true)
        //initAutoLayout need call after inflate view
        AutoUtils.auto(mainView)
        return mainView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A transparent window background lets only the layout's own background show around the
        // content.
        dialog!!.window?.setBackgroundDrawableResource(R.color.transparent)
        // This starts the first load. The QR area's tap listener set below has no effect until a
        // failure makes the area clickable.
        loadQrCode()

        val userHead = view!!.findViewById<SimpleDraweeView>(R.id.user_head)
        ImageLoader.loadImageResized(userHead, LoginManager.getHeadUrl(), 100, 100)
        view!!.findViewById<Button>(R.id.btn_scan_qr).setOnClickListener {
            // The scanner-open event is recorded before startScan, so it is logged even when
            // camera permission is then refused.
            StatSdk.trackPageEventWithContent(StatConstants.Pages.QR_CODE_PAGE, StatConstants.QRCode.OPEN_SCAN_QR, "入口[我的二维码页面]")
            startScan()
        }
        view!!.findViewById<Button>(R.id.btn_back).setOnClickListener {
            dismissAllowingStateLoss()
        }
        view!!.findViewById<RelativeLayout>(R.id.image_qr_rl).setOnClickListener {
            loadQrCode()
        }
        // The QR area starts unclickable and only the failure handler enables it, so a tap retries
        // only after a failed load.
        view!!.findViewById<RelativeLayout>(R.id.image_qr_rl).isClickable = false

        //有导航栏时调整背景布局
        if (NavigationBarUtil.hasNavigationBar(activity)) {
            // This copies bg_rl's current params, then overrides the top margin, width and height
            // with AutoUtils-scaled values of 105, 660 and 842. The left, right and bottom margins
            // become 0.
            var layoutParams = RelativeLayout.LayoutParams(view!!.findViewById<RelativeLayout>(R.id.bg_rl).layoutParams)
            layoutParams.setMargins(0, AutoUtils.getPercentWidthSize(105), 0, 0)
            layoutParams.width = AutoUtils.getPercentWidthSize(660)
            layoutParams.height = AutoUtils.getPercentWidthSize(842)
            view!!.findViewById<RelativeLayout>(R.id.bg_rl).layoutParams = layoutParams
        }
    }

    // start scan
    fun startScan() {
        // requestCameraPermission's result gates the scan. When it returns false, nothing else
        // happens and the dialog stays open.
        if (CameraPermissionHelper.requestCameraPermission(activity, getString(R.string.dialog_set_camera_title), getString(R.string.dialog_scan_permission_des))) {
            val intent = Intent(activity, CaptureActivity::class.java)
            // The scanner is started from the host activity, so its result reaches the activity's
            // onActivityResult with request code 200, not this fragment.
            activity!!.startActivityForResult(intent, 200)
            activity!!.overridePendingTransition(R.anim.slide_in_bottom, R.anim.ac_null)
            dismissAllowingStateLoss()
        }
    }

    private fun loadQrCode() {
        // This resets the view to the loading state, which matters when retrying after a failure
        // that showed the failure panel and hid the loader.
        view!!.findViewById<LinearLayout>(R.id.loading_failed).visibility = View.GONE
        view!!.findViewById<TextView>(R.id.tv_scan_info).text = getText(R.string.show_qr_loading)
        view!!.findViewById<ImageView>(R.id.iv_loading).visibility = View.VISIBLE

        // The animation is set to spin at constant speed and repeat until a result handler cancels
        // it.
        rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate_progress_bar)
        rotateAnimation!!.interpolator = LinearInterpolator()
        rotateAnimation!!.repeatCount = Animation.INFINITE
        rotateAnimation!!.repeatMode = Animation.RESTART
        val loadingView = view!!.findViewById<ImageView>(R.id.iv_loading)
        loadingView.startAnimation(rotateAnimation!!)

        // subscribeOn makes link creation and QR encoding start on the io scheduler; observeOn
        // moves both handlers to the main thread, where views may be touched.
        InviteManager.createInviteLink(InviteManager.ShareCodeType.QR)
                .flatMap(InviteQrGenerator)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    // Results that arrive after the host activity is gone or finishing are dropped
                    // without touching the views.
                    if (activity == null || activity!!.isDestroyed || activity!!.isFinishing) {
                        //界面已销毁或正在销毁，不更新UI
                    } else {
                        // The QR area stays unclickable on success, so taps on a shown code do not
                        // start another load.
                        view!!.findViewById<RelativeLayout>(R.id.image_qr_rl).isClickable = false
                        rotateAnimation!!.cancel()
                        view!!.findViewById<ImageView>(R.id.iv_loading).clearAnimation()
                        view!!.findViewById<TextView>(R.id.tv_scan_info).visibility = View.VISIBLE
                        view!!.findViewById<ImageView>(R.id.iv_loading).visibility = View.GONE
                        view!!.findViewById<SimpleDraweeView>(R.id.user_head).visibility = View.VISIBLE
                        // This clears the grey placeholder a previous failure may have set.
                        view!!.findViewById<ImageView>(R.id.image_qr).setBackgroundColor(Color.TRANSPARENT)
                        view!!.findViewById<ImageView>(R.id.image_qr).setImageBitmap(it)
                        view!!.findViewById<TextView>(R.id.tv_scan_info).text = getText(R.string.show_qr_tips)

                    }
                }, Consumer {
                    if (activity == null || activity!!.isDestroyed || activity!!.isFinishing) {
                        //界面已销毁或正在销毁，不更新UI
                    } else {
                        // The grey backdrop together with clickable true marks the empty QR area
                        // as a retry target.
                        view!!.findViewById<ImageView>(R.id.image_qr).setBackgroundColor(Color.parseColor("#E7E7E7"))
                        view!!.findViewById<RelativeLayout>(R.id.image_qr_rl).isClickable = true
                        rotateAnimation!!.cancel()
                        view!!.findViewById<ImageView>(R.id.iv_loading).clearAnimation()
                        view!!.findViewById<ImageView>(R.id.iv_loading).visibility = View.GONE
                        view!!.findViewById<LinearLayout>(R.id.loading_failed).visibility = View.VISIBLE
                        view!!.findViewById<TextView>(R.id.tv_scan_info).visibility = View.INVISIBLE
                        view!!.findViewById<SimpleDraweeView>(R.id.user_head).visibility = View.GONE
                    }
                    // The exception is logged every time, even when the UI update is skipped.
                    DaltaviaLog.logException("ShowQRFragment", it)
                })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * This stateless object is the flatMap mapper. It encodes the link synchronously, on the
     * thread that emits it, and wraps the bitmap in a single-item Observable; an exception thrown
     * by the encoder reaches the failure handler.
     */
    private object InviteQrGenerator : Function<String, Observable<Bitmap>> {
        override fun apply(inviteLink: String): Observable<Bitmap> {
            DaltaviaLog.debug("ShowQRFragment", "inviteLink : $inviteLink")
            return Observable.just(QrCodeGenerator.encodeQrCode(inviteLink, 510))
        }
    }
}
