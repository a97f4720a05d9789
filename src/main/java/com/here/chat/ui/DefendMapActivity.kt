/*
 * Shows the user's running guard session on a map: the tracked path as a polyline with start and
 * end markers, an avatar view pinned over the newest point, a countdown to expiry, and buttons for
 * help, location sharing and ending the guard. initContent reads the guard from GuardManager and
 * starts a one-second countdown. loadGuardedData then draws any cached path, fetches the server
 * path and, on success, starts periodic polling and the share spotlight guide. applyPath rebuilds
 * pathPoints and drawPath redraws line and markers from them, while camera moves and redraws
 * reposition the avatar through lastLatLng. The network, battery and SOS listeners registered at
 * the end of initContent are removed in onDestroy, together with the timer and polling
 * subscriptions.
 */
package com.here.chat.ui

import android.app.Dialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import com.facebook.drawee.view.SimpleDraweeView
import com.here.chat.R
import com.here.chat.common.hereapi.bean.GuardStartResult
import com.here.chat.common.hereapi.bean.PathInfo
import com.here.chat.common.hereapi.bean.GuardStopResult as SafeResult
import com.here.chat.common.support.BatteryMonitor
import com.here.chat.common.support.NetworkMonitor
import com.here.chat.common.text.CipherKeys
import com.here.chat.common.text.PrefsManager
import com.here.chat.logic.login.LoginManager
import com.here.chat.logic.manager.ConfigManager
import com.here.chat.logic.manager.GuardManager
import com.here.chat.logic.manager.ShareManager
import com.here.chat.logic.share.ShareCallback
import com.here.chat.stat.StatConstants
import com.here.chat.stat.StatSdk
import com.here.chat.ui.dialog.CommonDialogs
import com.here.chat.ui.dialog.PlainTextDialog
import com.here.chat.ui.dialog.ShareDialog
import com.here.chat.util.ErrorHandler
import com.here.chat.util.ImageLoader
import com.here.chat.util.SpotlightHelper
import com.here.chat.util.ToastUtil
import com.daltavia.utils.DaltaviaLog
import com.daltavia.utils.NetworkUtils
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory
import com.tencent.tencentmap.mapsdk.maps.TencentMap
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition
import com.tencent.tencentmap.mapsdk.maps.model.LatLng
import com.tencent.tencentmap.mapsdk.maps.model.LatLngBounds
import com.tencent.tencentmap.mapsdk.maps.model.Marker
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions
import com.tencent.tencentmap.mapsdk.maps.model.MyLocationStyle
import com.tencent.tencentmap.mapsdk.maps.model.Polyline
import com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions
import com.wooplr.spotlight.shape.HighLight
import com.wooplr.spotlight.target.ViewTarget
import io.reactivex.Observable
import kotlinx.android.synthetic.main.activity_defend_map.*
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

class DefendMapActivity : BaseActivity(), BaseActivity.EntranceMarker {
    companion object {
        private var TAG: String = "DefendMapActivity"
    }

    /**
     * Countdown subscription; cancelTimer disposes it, and showTimeout calls cancelTimer, so ticks
     * stop once the guard has expired.
     */
    private var timerDisposable: io.reactivex.disposables.Disposable? = null
    /**
     * Polling subscription from startPathUpdates; disposed before each restart and in onDestroy.
     */
    private var pathDisposable: io.reactivex.disposables.Disposable? = null

    /**
     * Read from the key_is_start extra; showShareGuide offers the spotlight only when this is
     * true.
     */
    private var isStart: Boolean = false
    /**
     * True while the share guide is scheduled but not yet shown; the close, help, share and safety
     * click handlers return early while it is set.
     */
    private var isGuiding: Boolean = false
    /**
     * Set together with isGuiding when the guide is scheduled; onResume calls showShareGuide again
     * while it is still true, so a guide skipped while paused is retried.
     */
    private var pendingGuide: Boolean = false
    /**
     * Kept by onResume and onPause; the delayed guide runnable shows the spotlight only when this
     * is true.
     */
    private var isResumed: Boolean = false

    private var loadingDialog: Dialog? = null
    private lateinit var map: TencentMap

    private var pathLine: Polyline? = null
    private var startMarker: Marker? = null
    private var endMarker: Marker? = null

    /**
     * Avatar view laid over the map inside rl_avatar rather than a map marker, so
     * updateMarkerPositions has to move it by hand whenever the camera or the path changes.
     */
    private var markerView: View? = null
    /**
     * Newest path point; updateMarkerPositions does nothing while it is null.
     */
    private var lastLatLng: LatLng? = null

    /**
     * Pixel paddings derived from design sizes in initContent and passed to moveCameraToBounds, so
     * the fitted path keeps clear of the screen edges, most of all at the bottom.
     */
    private var paddingH = 0
    private var paddingTop = 0
    private var paddingBottom = 0

    /**
     * Points currently drawn, in time order; applyPath clears and refills it, and networkListener
     * reloads only while it is empty.
     */
    private val pathPoints = ArrayList<LatLng>()

    /**
     * Guard taken from GuardManager.getStartGuard; initContent finishes the activity when it is
     * null, so later methods dereference it with !!.
     */
    private var guardedData: GuardStartResult? = null
    private var shareDialog: ShareDialog? = null

    /**
     * On reconnection the path is reloaded only when nothing has been drawn yet, so a failed first
     * load is retried while an existing path is not fetched again.
     */
    private val networkListener = object : NetworkMonitor.ConnectedListener {
        override fun onConnected() {
            if (NetworkUtils.isNetworkUseable(this@DefendMapActivity) && pathPoints.size == 0) {
                loadGuardedData()
            }
        }
    }

    /**
     * Registered with GuardManager.addSendSOSListener; each call refreshes the help button text.
     */
    private val batteryCallback: (value: Any?) -> Unit = { this.updateHelpText() }

    /**
     * Passed into the share data; on failure the share dialog is shown again unless the activity
     * is going away, while cancel and success only log.
     */
    private val shareListener = object : ShareCallback() {
        override fun onShareCancel() {
            DaltaviaLog.debug(TAG, "shareCancel")
        }

        override fun onShareFailure(throwable: Throwable) {
            DaltaviaLog.debug(TAG, "shareFailure")
            DaltaviaLog.logException(TAG, throwable)
            if (isDestroyed || isFinishing) {
                return
            }
            shareDialog?.showSafely(supportFragmentManager)
        }

        override fun onShareSuccess() {
            DaltaviaLog.debug(TAG, "shareSuccess")
            if (isDestroyed || isFinishing) {
                return
            }
        }
    }

    /**
     * Any power connect, disconnect or level change re-evaluates the low battery notice.
     */
    private val connectionListener = object : BatteryMonitor.BatteryListener {
        override fun onPowerConnected() {
            updateLowBatteryView()
        }

        override fun onPowerDisconnected() {
            updateLowBatteryView()
        }

        override fun onBatteryLevelChanged() {
            updateLowBatteryView()
        }
    }

    /**
     * Order matters here: map and markerView must exist before updateMarkerPositions runs, and
     * guardedData must be set before the countdown and loadGuardedData, which dereference it.
     */
    override fun initContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_defend_map)
        setTransparentStatusBar()

        readIntentExtras()

        map = map_view.map
        map.setTrafficEnabled(false)
        val myLocationStyle = MyLocationStyle()
        myLocationStyle.myLocationType(0)
        map.setMyLocationStyle(myLocationStyle)
        map.setMyLocationEnabled(true)
        map.uiSettings.setZoomControlsEnabled(false)
        map.uiSettings.setScaleViewEnabled(false)

        // Both in-progress and finished camera changes move the avatar, so it follows the map
        // during panning and zooming, not only after it.
        map.setOnCameraChangeListener(object : TencentMap.OnCameraChangeListener {
            override fun onCameraChangeFinished(p0: CameraPosition?) {
                updateMarkerPositions()
            }

            override fun onCameraChange(p0: CameraPosition?) {
                updateMarkerPositions()
            }
        })

        // Inflated with rl_avatar as parent for its layout params but attached by hand, since
        // attachToRoot is false.
        markerView = layoutInflater.inflate(R.layout.view_defend_map_marker, rl_avatar, false)
        rl_avatar.addView(markerView)

        com.zhy.autolayout.utils.AutoUtils.auto(markerView, 3, 3)
        val avatar: SimpleDraweeView = markerView!!.findViewById(R.id.sd_icon) as SimpleDraweeView
        ImageLoader.loadCircleImageResized(avatar, LoginManager.getAvatarUrl(), com.zhy.autolayout.utils.AutoUtils.getPercentWidthSize(96), com.zhy.autolayout.utils.AutoUtils.getPercentWidthSize(96))

        // Stays hidden until applyPath has drawn a path.
        markerView?.visibility = View.GONE

        updateMarkerPositions()

        paddingH = com.zhy.autolayout.utils.AutoUtils.getPercentWidthSize(140)
        paddingTop = com.zhy.autolayout.utils.AutoUtils.getPercentHeightSize(250)
        paddingBottom = com.zhy.autolayout.utils.AutoUtils.getPercentHeightSize(680)

        guardedData = GuardManager.getStartGuard()

        // With no guard info this activity finishes and skips the rest of its setup.
        if (guardedData == null) {
            DaltaviaLog.error(TAG, "guarded is null ???")
            finish()
            return
        } else {
            // State is set at once, so the text or timeout is visible without waiting for the
            // first tick.
            if (GuardManager.isStartGuardExpired()) {
                showTimeout()
            } else {
                updateLeftTimeText()
            }

            cancelTimer()
            // Ticks every 1000 ms with the first tick after one second; each tick either shows the
            // timeout, which disposes this subscription, or refreshes the remaining time.
            timerDisposable = Observable.interval(1000L, TimeUnit.MILLISECONDS)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe({
                        if (GuardManager.isStartGuardExpired()) {
                            showTimeout()
                        } else {
                            updateLeftTimeText()
                        }
                    }, NoopErrorCallback())

            updateHelpText()

            // The red dot on the share button stays until the user has once tapped share; the flag
            // lives in preferences, so it survives restarts.
            if (isShareGuideClicked) {
                iv_share_red.visibility = View.GONE
            } else {
                iv_share_red.visibility = View.VISIBLE
            }

            updateLowBatteryView()
        }

        // Reached only when a guard exists, since the null branch returned.
        loadGuardedData()

        close_iv.setOnClickListener {
            if (isGuiding) {
                return@setOnClickListener
            }
            finish()
            StatSdk.trackPageEvent(StatConstants.Pages.DEFEND_MAP, StatConstants.GuardMap.CLOSE)
        }
        tv_one_key_help.setOnClickListener {
            if (isGuiding) {
                return@setOnClickListener
            }
            startActivity(Intent(this, OneKeyHelpActivity::class.java))
            val trackPageEventWithContent = StatConstants.Pages.DEFEND_MAP

            val one_key_help = StatConstants.GuardMap.ONE_KEY_HELP
            // The content string sent with the event is one of two, chosen by whether an SOS is
            // being sent.
            StatSdk.trackPageEventWithContent(trackPageEventWithContent, one_key_help, if (GuardManager.hasSosSending()) "\u5df2\u6c42\u6551" else "\u5c1a\u672a\u6c42\u6551")
        }
        tv_send_location.setOnClickListener {
            // guardedData is also required because the share data uses its url.
            if (isGuiding || guardedData == null) {
                return@setOnClickListener
            }
            showShareDialog()
            // Tapping share counts as completing the guide for good and hides the red dot at once.
            markShareGuideClicked()
            iv_share_red.visibility = View.GONE
            StatSdk.trackPageEvent(StatConstants.Pages.DEFEND_MAP, StatConstants.GuardMap.SHARE_LOCATION)
        }
        tv_send_safety.setOnClickListener {
            if (isGuiding) {
                return@setOnClickListener
            }
            // The loading dialog is hidden only on error; on success the activity finishes
            // instead.
            showLoadingDialog()

            GuardManager.stopGuard2()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe({ apiResponse ->
                        if (isDestroyed || isFinishing) {
                            return@subscribe
                        }
                        val intent = Intent(this@DefendMapActivity, AlreadySafetyActivity::class.java)
                        // defendCount is passed on to AlreadySafetyActivity, falling back to 1
                        // when the response carries no data; data is cast to GuardStopResult,
                        // imported here as SafeResult.
                        intent.putExtra("key_defend_count", if (apiResponse.data != null) (apiResponse.data as SafeResult).defendCount else 1)
                        startActivity(intent)
                        finish()
                        val trackPageEventWithContent = StatConstants.Pages.DEFEND_MAP

                        val i_safe = StatConstants.GuardMap.I_SAFE
                        StatSdk.trackPageEventWithContent(trackPageEventWithContent, i_safe, "\u70b9\u51fb <\u6211\u5df2\u5b89\u5168>")
                    }, { th ->
                        if (isDestroyed || isFinishing) {
                            return@subscribe
                        }
                        ToastUtil.showShort(ErrorHandler.getErrorMessage(th, this@DefendMapActivity, R.string.error_network_problem))
                        DaltaviaLog.logException(TAG, th)
                        hideLoadingDialog()
                    })
        }
        // Explains the low battery notice; unlike the other buttons this one does not check
        // isGuiding.
        tv_lower_battery.setOnClickListener {
            val dialog = PlainTextDialog(this@DefendMapActivity)
            dialog.setTitleText(getString(R.string.defend_map_lower_power_title))
            dialog.setDescription(getString(R.string.defend_map_lower_power_desc))
            dialog.setYesButtonText(getString(R.string.defend_map_lower_power_btn))
            dialog.show()
        }

        // Reached only after a guard was found, because the null branch returned before this
        // point.
        GuardManager.addSendSOSListener(batteryCallback)
        NetworkMonitor.getInstance().addConnectedListener(networkListener)
        BatteryMonitor.addListener(connectionListener)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        readIntentExtras()
    }


    /**
     * Sets isStart from key_is_start, defaulting to false, and records a notification stat when
     * key_is_from_notification is true.
     */
    private fun readIntentExtras() {
        val isFromNotification = getIntent().getBooleanExtra("key_is_from_notification", false)
        isStart = getIntent().getBooleanExtra("key_is_start", false)
        if (isFromNotification) {
            DaltaviaLog.debug(TAG, "is form notification")
            StatSdk.trackPageEvent(StatConstants.Pages.NOTIFICATION, StatConstants.Notification.GUARDED)
        }
    }

    /**
     * Runs only for a fresh start and only before the user has ever tapped share. After 1500 ms
     * the spotlight is shown on the share button if the activity is resumed, and both flags are
     * cleared; otherwise they stay set and onResume schedules another attempt.
     */
    private fun showShareGuide() {
        if (isStart) {
            if (!isShareGuideClicked) {
                isGuiding = true
                pendingGuide = true
                // Posted to the main looper, so the view work runs on the UI thread; each call
                // posts a new runnable.
                Handler(Looper.getMainLooper()).postDelayed({
                    if (isResumed) {
                        val view: View = tv_send_location
                        val light = HighLight(ViewTarget(view), false).setType(HighLight.Type.ARC_RECT)
                                .setLineHeight(144).setPadding(-30, 0, 20, 20)
                                .setHeadText(view.context.getString(R.string.defend_map_share_guide))
                                .setGravityRight(22).setLineDown(true)
                        val highLights = ArrayList<HighLight>()
                        highLights.add(light)
                        SpotlightHelper.showSpotlight(highLights, null, SpotlightHelper.findActivity(view))
                        isGuiding = false
                        pendingGuide = false
                    }
                }, 1500)
            }
        }
    }

    /**
     * Uses the same preference key that isShareGuideClicked reads.
     */
    private fun markShareGuideClicked() {
        PrefsManager.putBoolean("guide_defend_map_click_share", true)
    }

    private val isShareGuideClicked: Boolean
        get() = PrefsManager.getBoolean("guide_defend_map_click_share")

    private fun cancelTimer() {
        timerDisposable?.dispose()
    }

    /**
     * Remaining time is expireAt minus now in ms; for example, an expiry ten minutes away gives
     * 600000, which CipherKeys.formatLeftTime turns into text, while zero or less switches to the
     * timeout state.
     */
    private fun updateLeftTimeText() {
        val leftTime = guardedData!!.expireAt - System.currentTimeMillis()
        if (leftTime <= 0) {
            DaltaviaLog.debug(TAG, "update left time timeout")
            showTimeout()
        } else {
            val formatLeftTime = CipherKeys.formatLeftTime(leftTime)
            tv_defend_time.setText(getString(R.string.defend_map_left_time, formatLeftTime))
        }
    }

    /**
     * A cached path is drawn first so the map is not empty, then the server path is always
     * fetched. Success redraws, refits the camera, hides the loading dialog, starts polling and
     * may show the guide; an error only shows a toast, and polling is not started.
     */
    private fun loadGuardedData() {
        val pathInfo = GuardManager.getCachedPathInfo(LoginManager.getUid())
        if (pathInfo != null) {
            applyPath(pathInfo)
            moveCameraToBounds(pathPoints)
            updateMarkerPositions()
        }

        // Shown even when a cached path is already on screen, until the fetch completes.
        showLoadingDialog()

        GuardManager.fetchGuardedPathInfo(LoginManager.getUid())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe({ info ->
                    if (isDestroyed || isFinishing) {
                        return@subscribe
                    }
                    applyPath(info)
                    moveCameraToBounds(pathPoints)
                    updateMarkerPositions()
                    hideLoadingDialog()
                    startPathUpdates()
                    showShareGuide()
                }, { e ->
                    if (isDestroyed || isFinishing) {
                        return@subscribe
                    }
                    ToastUtil.showShort(ErrorHandler.getErrorMessage(e, this@DefendMapActivity, R.string.error_network_problem))
                    DaltaviaLog.logException(TAG, e)
                    hideLoadingDialog()
                })
    }

    /**
     * The first poll is aligned to one refresh interval after the guard was created. For example,
     * with a 60000 ms interval and a guard created 20000 ms ago, the first fetch comes after 40000
     * ms and then every 60000 ms; an older guard waits the full interval first.
     */
    private fun startPathUpdates() {
        pathDisposable?.dispose()

        var defaultDelayL = ConfigManager.refreshInterval

        val currentTimeMillis = System.currentTimeMillis()
        val startTime = guardedData!!.createdAt

        if (currentTimeMillis - startTime < ConfigManager.refreshInterval) {
            defaultDelayL = ConfigManager.refreshInterval - (currentTimeMillis - startTime)
        }

        // LeftTimeMapper turns each fetch failure into an empty result, so a failed fetch does not
        // end the polling.
        pathDisposable = Observable.interval(defaultDelayL, ConfigManager.refreshInterval, TimeUnit.MILLISECONDS)
                .flatMap(LeftTimeMapper())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe({ info ->
                    if (isDestroyed || isFinishing) {
                        return@subscribe
                    }
                    DaltaviaLog.debug(TAG, "startUpdatePathOb success")

                    // Polling redraws the path but does not move the camera, so the user's own
                    // panning is kept.
                    applyPath(info)
                    updateMarkerPositions()
                }, { th ->
                    if (isDestroyed || isFinishing) {
                        return@subscribe
                    }
                    DaltaviaLog.logException(TAG, th)
                })
    }

    /**
     * Points are sorted by time through PathPointComparator and converted to LatLng, then drawn,
     * and the avatar is shown.
     */
    private fun applyPath(info: PathInfo) {
        pathPoints.clear()
        DaltaviaLog.debug(TAG, "initLocationPath server path size " + info.path.size + " ")

        var pathList: List<PathInfo.PathPoint> = info.path.sortedWith(PathPointComparator())

        // Within the first refresh interval after the start, only the first point is shown.
        if (System.currentTimeMillis() - guardedData!!.createdAt < ConfigManager.refreshInterval) {
            DaltaviaLog.debug(TAG, "getGuardedPathInfoFromNet , time is too early\uff0c now loc size = " + info.path.size)
            val firstPoint: PathInfo.PathPoint? = pathList.firstOrNull()
            val firstOnly = java.util.ArrayList<PathInfo.PathPoint>()
            // With an empty server path, pathList stays empty and nothing is added.
            firstPoint?.let {
                firstOnly.add(it)
                pathList = firstOnly
            }
        }


        for (pathPoint in pathList) {
            val latLng = LatLng(pathPoint.latitude.toDouble(), pathPoint.longitude.toDouble())
            pathPoints.add(latLng!!)
        }


        drawPath(pathPoints)

        markerView?.visibility = View.VISIBLE
    }

    /**
     * A single dialog is created on first use and shown again afterwards.
     */
    private fun showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = CommonDialogs.showLoadingDialog(this, R.string.dlg_txt_loading, false)
        } else {
            loadingDialog!!.show()
        }
    }

    private fun hideLoadingDialog() {
        loadingDialog?.dismiss()
    }

    override fun onStop() {
        super.onStop()
        // This check and the ones in onResume, onPause and onDestroy skip the rest when the
        // redirected flag is set.
        if (redirected) return

        // Once the share dialog reports that something was shared, it is dismissed when the
        // activity stops.
        if (shareDialog?.shared == true) {
            dismissShareDialog()
        }
    }

    private fun dismissShareDialog() {
        shareDialog?.let {
            // dismissAllowingStateLoss is used because this runs from onStop and onDestroy, after
            // the state may have been saved.
            if (it.getFragmentManager() != null && !it.isDetached) {
                it.dismissAllowingStateLoss()
            }
        }
    }

    /**
     * Converts lastLatLng to screen pixels and places the avatar with its bottom center on the
     * point: for example, a point at (500, 800) with a 100 by 120 view gives x 450 and y 680.
     */
    private fun updateMarkerPositions() {
        if (map.projection == null || lastLatLng == null || markerView == null) {
            return
        }

        val screenLocation = map.projection.toScreenLocation(lastLatLng)

        markerView?.x = screenLocation.x.toFloat() - markerView!!.width / 2
        markerView?.y = screenLocation.y.toFloat() - markerView!!.height
    }

    /**
     * The icon depends on expiry and position: the end point gets the big variant, and an expired
     * guard gets the gray variant.
     */
    private fun addEndpointMarker(lng: LatLng, isEnd: Boolean): Marker {
        val marker = map.addMarker(MarkerOptions(lng))
        marker.setIcon(BitmapDescriptorFactory.fromResource(
                if (GuardManager.isStartGuardExpired()) {
                    if (isEnd) R.drawable.ic_defend_map_marker_gray_big else R.drawable.ic_defend_map_marker_gray
                } else {
                    if (isEnd) R.drawable.ic_defend_map_marker_big else R.drawable.ic_defend_map_marker
                }))
        return marker
    }

    /**
     * The polyline is replaced on each call. The start marker is created only once from the first
     * point and kept, while the end marker is replaced at the last point, which also becomes
     * lastLatLng. An expired guard draws with the timeout colour.
     */
    private fun drawPath(pathList: ArrayList<LatLng>) {
        var lineColor = this.resources.getColor(R.color.defend_map_location_line);
        if (GuardManager.isStartGuardExpired()) {
            lineColor = this.resources.getColor(R.color.defend_map_location_line_timeout);
        }

        pathLine?.remove();
        pathLine = map.addPolyline(PolylineOptions().addAll(pathList)
                .color(lineColor)
                .width(com.zhy.autolayout.utils.AutoUtils.getPercentHeightSize(6).toFloat()));

        if (startMarker == null) {
            // When no start marker exists yet and the list is empty, this returns before any end
            // marker handling.
            val lng = pathList.firstOrNull() ?: return
            startMarker = addEndpointMarker(lng, false)
            DaltaviaLog.debug(TAG, "first la = " + lng.latitude + " , lo = " + lng.longitude)
        }

        endMarker?.remove()

        pathList.lastOrNull()?.let {
            lastLatLng = it
            DaltaviaLog.debug(TAG, "lastLatLng la = " + lastLatLng?.latitude + " , lo = " + lastLatLng?.longitude)

            endMarker = addEndpointMarker(it, true)
        }
    }

    /**
     * Fits the camera to all points using the stored paddings; an empty list leaves the camera
     * unchanged.
     */
    private fun moveCameraToBounds(pathList: ArrayList<LatLng>) {
        if (pathList.size == 0) {
            return
        }
        val bounds: LatLngBounds
        if (pathList.size == 1) {
            // A single point gets a small box around it so that the camera can fit it.
            val lng = pathList[0]
            val builder = LatLngBounds.builder()
            // For example, a point at 39.9, 116.4 gives corners 39.9002, 116.4002 and 39.8998,
            // 116.3998.
            builder.include(LatLng(lng.latitude + 0.0002, lng.longitude + 0.0002))
            builder.include(LatLng(lng.latitude - 0.0002, lng.longitude - 0.0002))
            bounds = builder.build()
        } else {
            val builder = LatLngBounds.builder()
            for (latLng in pathList) {
                builder.include(latLng)
            }
            bounds = builder.build()
        }

        val update = CameraUpdateFactory.newLatLngBoundsRect(bounds, paddingH, paddingH, paddingTop, paddingBottom)
        map.moveCamera(update)

        // Keeps the avatar on the newest point after the camera jump.
        lastLatLng = pathList.last()
    }


    /**
     * Stops the countdown, swaps the time text for the timeout text, recolors the avatar
     * background and both markers, and shows the timeout hint.
     */
    private fun showTimeout() {
        cancelTimer();

        tv_defend_timeout.visibility = View.VISIBLE;
        tv_defend_time.visibility = View.GONE;

        val view: View? = markerView?.findViewById(xyz.nordador.R.id.rl_icon);
        // Relies on markerView, which initContent inflates before any call to this method.
        view!!.setBackgroundResource(R.drawable.bg_defend_map_marker_timeout);

        startMarker?.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_defend_map_marker_gray));
        endMarker?.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_defend_map_marker_gray));

        tv_timeout_send_safe_desc.visibility = View.VISIBLE;
        iv_tip_line.visibility = View.VISIBLE;

        if (!pathPoints.isEmpty()) {
            // The redraw applies the timeout line colour and recreates the end marker with the
            // expired icon.
            drawPath(pathPoints)
        }
    }

    /**
     * Only switches to the sent text; nothing here sets it back.
     */
    private fun updateHelpText() {
        if (GuardManager.hasSosSending()) {
            tv_one_key_help.text = getString(R.string.defend_map_sended_help)
        }
    }

    /**
     * The low battery notice follows GuardManager.isPowerLowerMode.
     */
    private fun updateLowBatteryView() {
        if (GuardManager.isPowerLowerMode()) {
            tv_lower_battery.visibility = View.VISIBLE
        } else {
            tv_lower_battery.visibility = View.GONE
        }
    }

    /**
     * One ShareDialog is reused. Its share data is built in Observable.fromCallable when
     * subscribed, not here, from the logo bitmap, shareTitle, a description, the guard url and
     * shareListener.
     */
    private fun showShareDialog() {
        if (shareDialog == null) {
            shareDialog = ShareDialog()
        }

        shareDialog!!.title = getString(R.string.defend_share_location)
        shareDialog!!.statShareScene = ShareManager.StatShareScene.DEFEND_LOCATION_SHARE
        shareDialog!!.shareDataObservable = Observable.fromCallable(Callable {
            shareDialog!!.ShareData(BitmapFactory.decodeResource(resources, R.drawable.logo_with_bg), shareTitle, getString(R.string.defend_map_share_desc), guardedData!!.url, shareListener)
        })
        shareDialog!!.showSafely(supportFragmentManager)
    }

    /**
     * The guard type is matched by enum name against taxi, walk alone and stranger; any other type
     * uses the other title with a symbol argument.
     */
    private val shareTitle: String
        get() {
            val guardType = guardedData!!.type
            return if (guardType == GuardManager.GuardType.TAXI.name) {
                getString(R.string.defend_map_share_title, getString(R.string.start_defend_taking_taxi))
            } else if (guardType == GuardManager.GuardType.WALKALONE.name) {
                getString(R.string.defend_map_share_title, getString(R.string.start_defend_style_go_in_night))
            } else if (guardType == GuardManager.GuardType.STRANGER.name) {
                getString(R.string.defend_map_share_title, getString(R.string.start_defend_meet_stranger))
            } else {
                getString(R.string.defend_map_share_other_title, "\ud83d\udee1")
            }
        }

    override fun onResume() {
        super.onResume()
        if (redirected) return

        isResumed = true
        map_view.onResume()

        // Retries a guide that came due while the activity was not resumed.
        if (pendingGuide) {
            showShareGuide()
        }
    }

    override fun onPause() {
        super.onPause()
        if (redirected) return

        isResumed = false
        map_view.onPause()
    }

    /**
     * Releases the map view, dialogs, countdown, the three listeners and the polling subscription.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (redirected) return

        map_view.onDestroy()
        hideLoadingDialog()
        cancelTimer()
        dismissShareDialog()

        NetworkMonitor.getInstance().removeConnectedListener(networkListener)
        GuardManager.removeSendSOSListener(batteryCallback)
        BatteryMonitor.listeners.remove(connectionListener)

        pathDisposable?.dispose()
    }
}
