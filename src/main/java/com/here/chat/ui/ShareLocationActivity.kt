/*
 * Runs the screen where the user starts, extends, shares or cancels a live location share. On
 * entry, initContent draws one of two layouts from the cached state in ShareLocationManager and
 * then asks the server for fresh share info to redraw it. The companion functions hold the share
 * actions. Each one calls ShareLocationManager or ShareManager off the main thread and comes back
 * on the main thread to update this activity. The instance fields loadingDialog, finishOnStop and
 * shareHours are shared between the activity and those companion functions.
 */
package com.here.chat.ui

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.here.chat.R
import com.here.chat.common.text.DisplayNameUtil
import com.here.chat.logic.login.LoginManager
import com.here.chat.logic.manager.LocationManager2
import com.here.chat.logic.manager.ShareLocationManager
import com.here.chat.logic.manager.ShareManager
import com.here.chat.logic.share.SharePlatform
import com.here.chat.logic.share.ShareCallback
import com.here.chat.stat.StatConstants
import com.here.chat.stat.StatSdk
import com.here.chat.ui.adapter.ShareAdapter
import com.here.chat.ui.adapter.ShareItem
import com.here.chat.ui.dialog.CommonDialogs
import com.here.chat.ui.dialog.PlainTextDialog2
import com.here.chat.util.ClipboardUtil
import com.here.chat.util.ErrorHandler
import com.here.chat.util.ToastUtil
import com.here.chat.util.ImageLoader
import com.daltavia.utils.DateUtils
import com.daltavia.utils.NetworkUtils
import com.daltavia.utils.DaltaviaLog
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory
import com.tencent.tencentmap.mapsdk.maps.TencentMap
import com.tencent.tencentmap.mapsdk.maps.model.LatLng
import com.tencent.tencentmap.mapsdk.maps.model.LatLngBounds
import com.tencent.tencentmap.mapsdk.maps.model.MyLocationStyle

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_share_location.*

import java.text.SimpleDateFormat
import java.util.Date

class ShareLocationActivity : BaseActivity(), BaseActivity.EntranceMarker {
    /**
     * Assigned from map_view in initContent; it must not be read before that.
     */
    lateinit var map: TencentMap
    /**
     * Created lazily by shareTo and reused on later taps; shareToPlatform dismisses it with !!, so
     * it must exist before a platform share begins.
     */
    private var loadingDialog: Dialog? = null
    /**
     * Built once, the first time showSharedLayout runs with an unexpired share; the cancel tap
     * shows it only if it already exists.
     */
    private var cancelDialog: PlainTextDialog2? = null
    /**
     * Set by shareTo when an external app is about to open, so that onStop finishes this screen
     * once the user leaves for that app.
     */
    private var finishOnStop = false

    /**
     * Registered with ShareLocationManager in initContent and unregistered in onDestroy, so
     * view-count pushes update the counter while the screen is alive.
     */
    private val viewedCountListener = { count: Int ->
        DaltaviaLog.debug(TAG, "onViewedCountChangeListener update view count = $count")
        showViewedCount(count)
    }

    /**
     * Duration picked before a share exists, in half-hour steps; shareTo and shareLink multiply it
     * by 3600 when creating a link (1.5 gives 5400).
     */
    private var shareHours = 1.0F
    override fun initContent(bundle: Bundle?) {
        setContentView(R.layout.activity_share_location)
        setTransparentStatusBar()

        // The first layout comes from the cached state so the screen is not blank; the fetch below
        // then corrects it from the server.
        if (ShareLocationManager.isShareActive()) {
            showSharedLayout(ShareLocationManager.getShareInfo()!!.expTime)
        } else {
            showDefaultLayout()
        }
        btn_back.setOnClickListener { finish() }
        // Orientation 0 is LinearLayoutManager's horizontal constant, so the share platforms
        // scroll sideways.
        shareRV.layoutManager = LinearLayoutManager(this, 0, false)
        val adapter = ShareAdapter(R.layout.item_share).apply {
            setNewData(ShareLocationManager.getSharePlatforms())
        }
        shareRV.adapter = adapter
        shareRV.addItemDecoration(object : RecyclerView.ItemDecoration() {
            // Gives the first item a left gap of 40 scaled units and every other item 60, and only
            // the last item a right gap of 40; all other right gaps are 0.
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                if (parent?.getChildAdapterPosition(view) == 0) {
                    outRect?.left = com.zhy.autolayout.utils.AutoUtils.getPercentWidthSize(40)
                } else {
                    outRect?.left = com.zhy.autolayout.utils.AutoUtils.getPercentWidthSize(60)
                }
                if (parent?.getChildAdapterPosition(view) == adapter.itemCount - 1) {
                    outRect?.right = com.zhy.autolayout.utils.AutoUtils.getPercentWidthSize(40)
                } else {
                    outRect?.right = 0
                }
            }
        })
        adapter.setOnItemClickListener { adapter, view, position ->
            val t = adapter.data[position] as ShareItem
            // Each shareType label maps to one SharePlatform constant, and the link label copies a
            // link instead; any label not listed does nothing.
            when (t.shareType) {
                "微信" -> shareTo(this@ShareLocationActivity, SharePlatform.WX)
                "朋友圈" -> shareTo(this@ShareLocationActivity, SharePlatform.WX_TIMELINE)
                "微博" -> shareTo(this@ShareLocationActivity, SharePlatform.WEI_BO)
                "QQ" -> shareTo(this@ShareLocationActivity, SharePlatform.QQ)
                "QQ空间" -> shareTo(this@ShareLocationActivity, SharePlatform.QZONE)
                "链接" -> shareLink(this@ShareLocationActivity)
            }
        }

        // Runs on the io scheduler and comes back on the main thread. On error it falls back to
        // the cached active share's expiry, or 0, which leaves the layout as it is because
        // showSharedLayout ignores times that are not in the future.
        ShareLocationManager.fetchLocationShareInfo().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    showSharedLayout(it.expTime)
                }, Consumer {
                    // The error callback can arrive after the screen has closed, so UI work is
                    // skipped once it is finishing or destroyed.
                    if (!isDestroyed && !isFinishing) {
                        ToastUtil.showShort(ErrorHandler.getErrorMessage(it, this, R.string.error_network_problem))
                        this.showSharedLayout(ShareLocationManager.getActiveShareInfo()?.expTime ?: 0)
                    }
                })
        map = map_view.map
        map.setTrafficEnabled(false)

        // The map is a fixed preview: gestures, zoom controls and the scale view are all turned
        // off.
        map.uiSettings.setAllGesturesEnabled(false)
        val locationStyle = MyLocationStyle().apply {
            myLocationType(0)
        }
        map.setMyLocationStyle(locationStyle)
        map.setMyLocationEnabled(true)
        map.uiSettings.setZoomControlsEnabled(false)
        map.uiSettings.setScaleViewEnabled(false)
        // If a last location is known, the camera fits a box of ±0.003 degrees in latitude and
        // longitude around it; with no location the camera stays where it is.
        LocationManager2.getMyLocation()?.let {
            val center = LatLng(it.latitude, it.longitude)
            val update = CameraUpdateFactory.newLatLngBoundsRect(LatLngBounds.builder().include(LatLng(center.latitude + 0.003, center.longitude + 0.003))
                    .include(LatLng(center.latitude - 0.003, center.longitude - 0.003)).build(), 0, 0, 0, 0)
            map.moveCamera(update)
        }

        ShareLocationManager.setShareDataCallback(viewedCountListener)
        btn_minus_time.setOnClickListener {
            // Allows a decrease only from 1.0 or more, so the value can reach 0.5 but not lower
            // (1.0 → 0.5, then the button does nothing).
            if (shareHours >= 1.0f) {
                shareHours -= 0.5f
                share_location_des.text = String.format(getString(R.string.share_location_des), shareHours.toString().formatHours())
            }
        }
        btn_add_time.setOnClickListener {
            // Increases in 0.5 steps while below 359999; the label is redrawn through formatHours,
            // so 2.0 is shown as "2".
            if (shareHours < 359999f) {
                shareHours += 0.5f
                share_location_des.text = String.format(getString(R.string.share_location_des), shareHours.toString().formatHours())
            }
        }
    }

    /**
     * Acts only when expTime is in the future. Passing 0 or a past time is a no-op and does not
     * switch to the default layout. It reads getShareInfo()!!, so cached share info must exist
     * whenever expTime is valid.
     */
    private fun showSharedLayout(expTime: Long) {
        if (expTime - System.currentTimeMillis() > 0) {
            updateTimeoutText()

            share_location_title.text = getString(R.string.sharing_location_title)
            shareTitleTv.text = getString(R.string.share_to_more_friend)
            my_location_view.visibility = View.GONE
            hadShareLy.visibility = View.VISIBLE
            // The timer counts down to expTime; when it runs out, the screen falls back to the
            // default layout and shows a toast.
            shareTimerTv.setExpireTime(expTime)
            val font = Typeface.createFromAsset(assets, "fonts/share_location.ttf")
            shareTimerTv.typeface = font
            shareTimerTv.setOnTimeOutListener {
                DaltaviaLog.debug(TAG, "shareTimerTv onTimeOutListener ")
                showDefaultLayout()
                ToastUtil.showShort(getString(R.string.toast_share_location_time_out))
            }
            shareTimerTv.start()

            val shareInfo = ShareLocationManager.getShareInfo()!!
            showViewedCount(shareInfo.viewedCount)

            // delayShare is asynchronous, so updateTimeoutText here shows the cached expiry at
            // once. The success path of delayShare redraws the whole layout with the new time.
            shareDelayTimeTv.setOnClickListener {
                delayShare(this)
                updateTimeoutText()
            }

            cancelShareTv.setOnClickListener {
                cancelDialog?.showSafely(supportFragmentManager)
                StatSdk.trackPageEvent(StatConstants.Pages.SHARING_LOCATION, StatConstants.SharingLocation.CANCEL_SHARE)
            }

            // The guard keeps repeated calls to showSharedLayout (after a delay, cancel or share
            // callbacks) from rebuilding the dialog.
            if (cancelDialog == null) {
                cancelDialog = PlainTextDialog2()
                cancelDialog?.let {
                    it.setTitle(getString(R.string.share_location_cancle_title, "\uD83D\uDE48"))
                    it.setOkText(getString(R.string.share_location_cancel))
                    it.setCancelText(getString(R.string.share_location_cancel_wait))
                    it.setListener { di: DialogInterface?, which: Int ->
                        when (which) {
                            //确认按钮 结束分享
                            DialogInterface.BUTTON_POSITIVE -> {
                                cancelShare(this@ShareLocationActivity)
                            }
                            //取消按钮
                            DialogInterface.BUTTON_NEGATIVE -> {
                                StatSdk.trackPageEvent(StatConstants.Pages.SHARING_LOCATION, StatConstants.SharingLocation.DIALOG_NOT_CANCEL_SHARE)
                                di?.dismiss()
                            }
                        }
                    }
                }
            }
        }
    }

    private fun showViewedCount(i: Int) {
        shareBeLookCountTv.text = getString(R.string.share_location_viewed_count, i)
    }

    /**
     * Shows only the time when the expiry falls on today, and the month and day plus the time
     * otherwise. Nothing changes when expTime is 0 or less.
     */
    private fun updateTimeoutText() {
        val shareInfo = ShareLocationManager.getShareInfo()!!
        if (shareInfo.expTime > 0) {
            val date = Date(ShareLocationManager.getShareInfo()!!.expTime)
            val dateFormat = if (DateUtils.isSameDay(date, Date(System.currentTimeMillis()))) SimpleDateFormat("HH:mm")
                else SimpleDateFormat("MM月dd日 HH:mm")
            subtitle.text = String.format(getString(R.string.share_location_timeout_str), dateFormat.format(Date(ShareLocationManager.getShareInfo()!!.expTime)))
        }
    }

    /**
     * The message includes the nickname, cut to at most 9 characters by DisplayNameUtil.
     */
    private fun shareText() = getString(R.string.share_location_text, DisplayNameUtil.ellipsizeWithLimit(LoginManager.getNickName(), 9))

    /**
     * Needs an active share (uses !!). It redraws the shared layout, then copies the share title,
     * the app name between two emoji and the share name to the clipboard.
     */
    private fun copyShareLink() {
        val shareInfo = ShareLocationManager.getActiveShareInfo()!!
        showSharedLayout(shareInfo.expTime)
        ClipboardUtil.copyText("${ShareLocationManager.getShareInfo()?.shareTitle
                ?: ""}\uD83C\uDF6D${getString(R.string.app_name)}\uD83C\uDF6D ${ShareLocationManager.getShareName()}")
        ToastUtil.showShort(getString(R.string.share_location_copy_line))
    }

    /**
     * The loading dialog is dismissed before ShareManager hands off to the target app. The
     * callbacks decide what this screen shows afterwards.
     */
    private fun shareToPlatform(shareName: String, platform: SharePlatform, url: String) {
        val logoBitmap = BitmapFactory.decodeResource(resources, R.drawable.logo_with_bg)
        val content = getString(R.string.share_location_share_desc, getString(R.string.app_name))
        loadingDialog!!.dismiss()
        ShareManager.getInstance().share(this, platform, url, content, shareName, logoBitmap, object : ShareCallback() {
            override fun onShareSuccess() {
                DaltaviaLog.debug(TAG, "shareSuccess")
                ToastUtil.showShort(getString(R.string.toast_share_location_success))
            }

            // After reporting the error, the current screen is redrawn and a fresh instance of
            // this activity is also started.
            override fun onShareError(e: Throwable) {
                ShareManager.getInstance().handleShareError(e)
                DaltaviaLog.logException(TAG, e)
                this@ShareLocationActivity.showSharedLayout(ShareLocationManager.getActiveShareInfo()?.expTime
                        ?: 0)
                this@ShareLocationActivity.startActivity(Intent(this@ShareLocationActivity, ShareLocationActivity::class.java))
            }

            override fun onShareCancel() {
                DaltaviaLog.debug(TAG, "shareCancel")
                this@ShareLocationActivity.showSharedLayout(ShareLocationManager.getActiveShareInfo()?.expTime
                        ?: 0)
            }
        }, ShareManager.StatShareScene.LOCATION_SHARE)
    }

    companion object {
        private const val TAG = "ShareLocationActivity"

        /**
         * Trims trailing zeros and then a trailing dot, but only when the dot is not the first
         * character. "2.0" becomes "2", "10.0" becomes "10" and "1.5" is unchanged.
         */
        private fun String.formatHours(): String {

            return if (this.indexOf(".") > 0) {
                //正则表达
                this.replace("0+?$".toRegex(), "")
                        .replace("[.]$".toRegex(), "")
            } else {
                this
            }
        }

        /**
         * Extends the share only when getRemainingTime returns 5 or more, passing that same value
         * to delayShareTime. The layout is redrawn from the updated active share info on success.
         */
        fun delayShare(activity: ShareLocationActivity) {
            val remaining = ShareLocationManager.getRemainingTime()
            if (remaining >= 5) {
                ShareLocationManager.delayShareTime(remaining)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Consumer {
                            activity.showSharedLayout(ShareLocationManager.getActiveShareInfo()?.expTime
                                    ?: 0)
                            StatSdk.trackPageEvent(StatConstants.Pages.SHARING_LOCATION, StatConstants.SharingLocation.DELAY_SHARE)
                        }, Consumer {
                            if (!activity.isDestroyed && !activity.isFinishing) {
                                ToastUtil.showShort(ErrorHandler.getErrorMessage(it, activity, R.string.error_network_problem))
                            }
                        })
            }
        }

        /**
         * Checks the network before calling the server. On success it resets the timer and sets
         * the duration back to 1 hour before finishing, and the tracking event is sent only on
         * success.
         */
        fun cancelShare(activity: ShareLocationActivity) {
            if (!NetworkUtils.isNetworkUseable(activity)) {
                ToastUtil.showStringRes(R.string.error_network_problem)
            } else {
                ShareLocationManager.cancelShare(ShareLocationManager.getShareInfo()?.shareId
                        ?: "").subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Consumer {
                            DaltaviaLog.debug(TAG, "cancelShareLocation suc")
                            activity.shareTimerTv.reset()
                            activity.shareHours = 1.0f
                            StatSdk.trackPageEvent(StatConstants.Pages.SHARING_LOCATION, StatConstants.SharingLocation.DIALOG_CONFIRM_CANCEL_SHARE)
                            activity.finish()
                        }, Consumer {
                            if (!activity.isDestroyed && !activity.isFinishing) {
                                ToastUtil.showShort(ErrorHandler.getErrorMessage(it, activity, R.string.error_network_problem))
                            }
                        })
            }
        }

        /**
         * Order matters: a platform that is not installed is reported and the method returns
         * before any network check, loading dialog or finishOnStop flag.
         */
        fun shareTo(activity: ShareLocationActivity, platform: SharePlatform) {
            if (!ShareManager.getInstance().isInstalled(platform, activity)) {
                DaltaviaLog.warn(TAG, "shareLocation ----- $platform not install")
                ShareManager.getInstance().handleShareError(ShareManager.getInstance().notInstalledError(platform))
                return
            }
            if (!NetworkUtils.isNetworkUseable(activity)) {
                DaltaviaLog.warn(TAG, "network unavailable")
                ToastUtil.showShort(activity.getString(R.string.error_network_problem))
            } else {
                if (activity.loadingDialog == null) {
                    activity.loadingDialog = CommonDialogs.showLoadingDialog(activity, activity.getString(R.string.dlg_text_start_other_app), true)
                }
                activity.loadingDialog!!.show()
                activity.finishOnStop = true
                // With an active share, its existing title is passed as the url and statShare gets
                // true. Otherwise a new link is created for shareHours and statShare gets false.
                if (ShareLocationManager.isShareActive()) {
                    activity.shareToPlatform(ShareLocationManager.getShareName(), platform, ShareLocationManager.getShareInfo()!!.shareTitle)
                    ShareLocationManager.statShare(platform, true)
                } else {
                    ShareLocationManager.createShareLink(activity.shareText(), (activity.shareHours * 60 * 60).toLong()).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(Consumer {
                                if (!activity.isDestroyed && !activity.isFinishing) {
                                    ShareLocationManager.statShare(platform, false)
                                    // The new link's title is used as the share url; the result is
                                    // dereferenced with !!.
                                    activity.shareToPlatform(ShareLocationManager.getShareName(), platform, it!!.shareTitle)
                                    // Only for this platform is the shared layout shown right away
                                    // with the new expiry; other platforms redraw it through the
                                    // share callbacks.
                                    if (platform == SharePlatform.WEI_BO) {
                                        activity.showSharedLayout(it!!.expTime)
                                    }
                                }
                            }, Consumer {
                                if (!activity.isDestroyed && !activity.isFinishing) {
                                    // Creation failed, so the loading dialog shown earlier has to
                                    // be closed here; shareToPlatform, which would normally
                                    // dismiss it, is never reached.
                                    activity.loadingDialog!!.dismiss()
                                    ToastUtil.showShort(ErrorHandler.getErrorMessage(it, activity, R.string.error_network_problem))
                                }
                            })
                }
            }
        }

        /**
         * In both cases the link is copied and the screen closes. The only differences are whether
         * a link has to be created first and which page the tracking event is filed under.
         */
        fun shareLink(activity: ShareLocationActivity) {
            if (ShareLocationManager.isShareActive()) {
                activity.copyShareLink()
                StatSdk.trackPageEvent(StatConstants.Pages.SHARING_LOCATION, StatConstants.SharingLocation.SHARE_LINK)
                activity.finish()
            } else {
                ShareLocationManager.createShareLink(activity.shareText(), (activity.shareHours * 60 * 60).toLong()).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Consumer {
                            if (!activity.isDestroyed && !activity.isFinishing) {
                                activity.copyShareLink()
                                StatSdk.trackPageEvent(StatConstants.Pages.SHARE_LOCATION_BEFORE, StatConstants.ShareLocationBefore.SHARE_LINK)
                                activity.finish()
                            }
                        }, Consumer {
                            if (!activity.isDestroyed && !activity.isFinishing) {
                                ToastUtil.showShort(ErrorHandler.getErrorMessage(it, activity, R.string.error_network_problem))
                            }
                        })
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * Every exit path goes through here. The event is logged under the sharing page or the
     * pre-share page, depending on whether a share is active, and the slide-out animation is
     * applied.
     */
    override fun finish() {
        super.finish()
        if (ShareLocationManager.isShareActive()) {
            StatSdk.trackPageEvent(StatConstants.Pages.SHARING_LOCATION, StatConstants.SharingLocation.BACK)
        } else {
            StatSdk.trackPageEvent(StatConstants.Pages.SHARE_LOCATION_BEFORE, StatConstants.ShareLocationBefore.BACK)
        }

        overridePendingTransition(R.anim.ac_null, R.anim.slide_out_bottom)
    }

    override fun onDestroy() {
        super.onDestroy()
        // When redirected is set, the map view's lifecycle calls and the callback removal are
        // skipped; onResume and onPause check the same flag.
        if (!redirected) {
            map_view.onDestroy()
            ShareLocationManager.setShareDataCallback(null)
        }
    }

    /**
     * Redraws the pre-share layout from the current shareHours and resets the countdown timer. It
     * is called on entry and when the timer expires.
     */
    private fun showDefaultLayout() {
        subtitle.text = getString(R.string.share_location_subtitle)
        share_location_title.text = getString(R.string.share_location_title)

        shareTitleTv.text = getString(R.string.share_to_title)
        share_location_des.text = String.format(getString(R.string.share_location_des), shareHours.toString().formatHours())
        hadShareLy.visibility = View.GONE
        my_location_view.visibility = View.VISIBLE
        ImageLoader.loadCircleImageResized(iconSdv, LoginManager.getAvatar(), 76, 76)
        shareTimerTv.reset()
    }

    override fun onResume() {
        super.onResume()
        if (!redirected) {
            // The countdown runs only while visible, paused in onPause and restarted here.
            if (shareTimerTv.visibility == View.VISIBLE) {
                shareTimerTv?.start()
            }
            map_view.onResume()
        }
    }

    override fun onPause() {
        super.onPause()
        if (!redirected) {
            if (shareTimerTv.visibility == View.VISIBLE) {
                shareTimerTv?.stop()
            }
            map_view.onPause()
        }
    }

    override fun onStop() {
        DaltaviaLog.debug(TAG, "==onStop==")
        super.onStop()
        // The flag is cleared before finish so this close happens once for each share hand-off
        // started by shareTo.
        if (finishOnStop) {
            finishOnStop = false
            finish()
        }
    }
}
