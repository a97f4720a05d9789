/*
 * Shows a guarded friend's recent track on a map, with an avatar badge pinned to the newest point
 * and a panel of location, time, battery and remaining guard time. Setup loads the guarded member,
 * configures the map and registers listeners, then loadGuardData shows any cached track before
 * fetching a fresh one. showGuardInfo starts timed polling and frames the camera. Every refresh
 * goes through updateLocations, which rebuilds the sorted point lists, redraws the polyline and
 * markers and refreshes the panel. The timeout flag and firstLocationSelected are shared by every
 * drawing method and decide marker icons, line colour and which point the panel describes.
 */
package com.here.chat.ui

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.here.chat.R
import com.here.chat.common.hereapi.bean.ApiResponse
import com.here.chat.common.hereapi.bean.TrackInfo
import com.here.chat.common.hereapi.bean.TrackInfo.TrackPoint
import com.here.chat.common.support.NetworkMonitor
import com.here.chat.logic.manager.ConfigManager
import com.here.chat.logic.manager.FriendManager
import com.here.chat.logic.manager.GuardManager
import com.here.chat.logic.manager.GuardManager.GuardType
import com.here.chat.logic.manager.LocationConverter
import com.here.chat.logic.manager.GeoAddressApi as ReverseGeocoder
import com.here.chat.stat.StatConstants
import com.here.chat.stat.StatSdk
import com.here.chat.ui.dialog.CommonDialogs
import com.here.chat.util.ErrorHandler
import com.here.chat.util.ImageLoader
import com.here.chat.util.ToastUtil
import com.daltavia.utils.NetworkUtils
import com.daltavia.utils.DaltaviaLog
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
import com.zhy.autolayout.utils.AutoUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_protect_friend_map.*
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Guard data arrives from a one-shot load, a periodic poll and reconnect reloads. All of it is
 * handled on the main thread, because every subscription observes on
 * AndroidSchedulers.mainThread().
 */
class ProtectFriendMapActivity : BaseActivity(), BaseActivity.EntranceMarker {
    private val TAG = "ProtectFriendMapActivity"

    /**
     * Filled from the launch intent in initContent before any lookup or fetch, since every
     * GuardManager call is keyed by it.
     */
    private var uid: String = ""
    private var headImgUrl: String = ""
    private var friendName: String = ""

    /**
     * Latest TrackInfo received. updateLocations reads it for remaining time and battery, so
     * callers assign it before calling that method.
     */
    private var guardedInfo: TrackInfo? = null
    /**
     * Map coordinates of the track, in time order. The entry at each index matches the entry at
     * the same index of guardLocations.
     */
    private val latLngs = ArrayList<LatLng>()
    /**
     * Raw track points kept beside latLngs, so the panel can use a point's time when the first or
     * last point is selected.
     */
    private val guardLocations = ArrayList<TrackPoint>()
    /**
     * Formatted address text keyed by a point's time, so reselecting a point already geocoded
     * skips the network request.
     */
    private val locationInfoCache = HashMap<Long, String>()

    private var loadingDialog: Dialog? = null

    /**
     * Avatar badge laid over the map. It is positioned by hand in screen pixels in
     * updateMarkerPosition, not added as a map marker.
     */
    private var markerView: View? = null

    private lateinit var map: TencentMap

    /**
     * Track line and its two end markers. They are removed and re-added on every drawTrack, so at
     * most one of each is on the map.
     */
    private var polyline: Polyline? = null
    private var startMarker: Marker? = null
    private var endMarker: Marker? = null

    /**
     * Pending reverse-geocode request. It is disposed before a new one starts, so a slow answer
     * for an earlier selection cannot overwrite the text.
     */
    private var locationInfoDisposable: Disposable? = null

    /**
     * Camera padding in pixels, scaled to the screen by AutoUtils. The large bottom value leaves
     * the track clear of the panel at the bottom.
     */
    private var boundsPaddingSide = 0
    private var boundsPaddingTop = 0
    private var boundsPaddingBottom = 0

    /**
     * True when the user tapped the start marker. The panel then describes the oldest point, and
     * the start marker gets the big icon.
     */
    private var firstLocationSelected = false
    /**
     * Only read in showGuardInfo, where false lets polling and camera framing run.
     */
    private var locationFinished = false
    /**
     * Set once the guard time runs out or the guard ends. Once true it stays true and switches
     * line and marker styling to the timeout resources.
     */
    private var timeout = false

    /**
     * Handle for the polling stream. It is disposed before restarting and in onDestroy.
     */
    private var locationDisposable: Disposable? = null

    companion object {
        const val KEY_UID = "key_uid"

        /**
         * Passes the friend's uid as the only extra. initContent reads it back under KEY_UID.
         */
        fun start(activity: android.app.Activity, uid: String) {
            activity.startActivity(android.content.Intent(activity, ProtectFriendMapActivity::class.java).putExtra(KEY_UID, uid))
        }
    }

    override fun initContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_protect_friend_map)
        setTransparentStatusBar()

        uid = intent.getStringExtra(KEY_UID)

        // The percentages are resolved here once, before any camera move uses the padding fields.
        boundsPaddingSide = AutoUtils.getPercentWidthSize(140)
        boundsPaddingTop = AutoUtils.getPercentHeightSize(240)
        boundsPaddingBottom = AutoUtils.getPercentHeightSize(780)

        val tvTimeLeft = findViewById<TextView>(R.id.tv_protect_left_time)
        // Each panel line starts as its template filled with an empty value, until data arrives.
        tvTimeLeft.text = getString(R.string.protect_friend_map_left_time, "")
        val tvLocationTime = findViewById<TextView>(R.id.tv_location_time)
        tvLocationTime.text = getString(R.string.protect_friend_map_loc_time, "")
        val tvLocation= findViewById<TextView>(R.id.tv_location)
        tvLocation.text = getString(R.string.protect_friend_map_loc_info, "")
        val tvPhonePower = findViewById<TextView>(R.id.tv_phone_power)
        tvPhonePower.text = getString(R.string.protect_friend_map_left_power, "")

        val guardInfoData = GuardManager.findGuardedMember(uid);
        // When no guarded member exists, the activity finishes and map setup and loading are
        // skipped.
        if (guardInfoData == null) {
            DaltaviaLog.error(TAG, "guardInfoData == null ??")
            finish()
            return
        } else {
            headImgUrl = guardInfoData.headImageUrl

            val friend = FriendManager.getFriendBean(uid)
            // The friend list's display name wins when it is non-empty. Otherwise the guarded
            // member's nickname is used.
            friendName = if (!TextUtils.isEmpty(friend?.showName)) {
                friend?.showName!!
            } else {
                guardInfoData.nickName
            }

            val tvName = findViewById<TextView>(R.id.tv_friend_name)
            tvName.visibility = View.VISIBLE
            tvName.text = friendName

            // Inflated into rl_avatar without attaching, then added by hand. It stays hidden until
            // showGuardInfo has a position to pin it to.
            markerView = layoutInflater.inflate(R.layout.view_defend_map_marker, rl_avatar, false)
            rl_avatar.addView(markerView)
            AutoUtils.auto(
                markerView, 3,
                3
            )
            val iconView = markerView!!.findViewById<SimpleDraweeView>(R.id.sd_icon)
            ImageLoader.loadCircleImageResized(iconView, headImgUrl, AutoUtils.getPercentWidthSize(96),
                    AutoUtils.getPercentWidthSize(96)
            )
            markerView?.visibility = View.GONE
        }

        map = map_view.map
        map.isTrafficEnabled = false
        val myLocationStyle = MyLocationStyle()
        // Location type 0 is passed straight to the map SDK's MyLocationStyle.
        myLocationStyle.myLocationType(0)
        map.setMyLocationStyle(myLocationStyle)
        map.isMyLocationEnabled = true
        map.uiSettings.isZoomControlsEnabled = false
        map.uiSettings.isScaleViewEnabled = false
        // The badge is a plain view, not a map marker, so it has to be moved again on every camera
        // change to stay over the last point.
        map.setOnCameraChangeListener(CameraChangeListener())
        map.setOnMarkerClickListener(MarkerClickListener())

        // 守护状态改变
        GuardManager.addFinishedListener(guardStateListener)

        // Reconnect listener. It reloads only while no track has been received yet; see
        // commonCallback.
        NetworkMonitor.getInstance().addConnectedListener(commonCallback)

        close_iv.setOnClickListener(CloseClickListener())
        iv_take_phone.setOnClickListener(TakePhoneClickListener())

        // Runs last, so the map, markerView and listeners already exist when the cached data is
        // drawn.
        loadGuardData()
    }

    private fun loadGuardData() {
        // Cached data is drawn at once. The network result then replaces it, so showGuardInfo can
        // run twice for one load.
        val cacheGuardedInfo = GuardManager.getCachedGuardedInfo(uid)
        if (cacheGuardedInfo != null) {
            showGuardInfo(cacheGuardedInfo)
        }

        // The loading dialog is built once and reused on reconnect reloads.
        if (loadingDialog == null) {
            loadingDialog = CommonDialogs.showLoadingDialog(this, R.string.dlg_txt_loading, false)
        } else {
            loadingDialog!!.show()
        }
        GuardManager.fetchGuardedInfo(uid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    // Results that arrive after the activity is finishing or destroyed are
                    // dropped, so no views are touched after teardown.
                    if (!isDestroyed && !isFinishing) {
                        dismissDialog()
                        showGuardInfo(it)
                    }
                }, Consumer {
                    if (!isDestroyed && !isFinishing) {
                        val text = ErrorHandler.getErrorMessage(it, this, R.string.error_network_problem)
                        var toast = text
                        // The generic error message is kept unless the HTTP error carries status
                        // CODE_1305, which swaps in the guard-finished text.
                        val apiResponse = ErrorHandler.parseHttpError(it)
                        if (apiResponse != null) {
                            val status = apiResponse.status
                            // 已被关闭
                            if (status == ApiResponse.CODE_1305) {
                                toast = getString(R.string.safe_guard_finished)
                            }
                        }
                        ToastUtil.showShort(toast)
                        DaltaviaLog.logException(TAG, it)
                        dismissDialog()
                    }
                })
    }

    private fun showGuardInfo(guardInfoData: TrackInfo) {
        guardedInfo = guardInfoData
        // Rebuilds the lists before the camera code below, which reads latLngs.
        updateLocations(guardInfoData)

        if (!locationFinished) {
            // Restarting here means each call resets the poll timer. The first poll comes one
            // refresh interval after the latest showGuardInfo.
            startFetchLocationData()
            if (latLngs.size != 0) {
                val builder = LatLngBounds.builder()
                var bounds: LatLngBounds
                // One point gives an empty bounds box. Padding it by 0.0002 degrees each way gives
                // a box to zoom to: a point at (30.0, 120.0) becomes the corners (30.0002,
                // 120.0002) and (29.9998, 119.9998).
                if (latLngs.size == 1) {
                    builder.include(LatLng(latLngs[0].latitude + 0.0002,
                            latLngs[0].longitude + 0.0002))
                    builder.include(LatLng(latLngs[0].latitude - 0.0002,
                            latLngs[0].longitude - 0.0002))
                    bounds = builder.build()
                } else {
                    latLngs.forEach {
                        builder.include(it)
                    }
                    bounds = builder.build()
                }

                // Moves without animation. Left and right use the same side padding.
                val update = CameraUpdateFactory.newLatLngBoundsRect(bounds, boundsPaddingSide, boundsPaddingSide, boundsPaddingTop, boundsPaddingBottom)
                map.moveCamera(update)

                // Sets the badge anchor right away, so the next updateMarkerPosition places the
                // avatar at the newest point.
                lastLatLng = latLngs.last()
            }

            val tvTypeDesc = markerView!!.findViewById<TextView>(R.id.tv_doing_type)
            tvTypeDesc.visibility = View.VISIBLE
            val type = guardedInfo!!.type
            // Compares type names as strings. Any value that is not TAXI, STRANGER or WALKALONE
            // falls through to the generic text.
            val typeDesc = if (type == GuardType.TAXI.name) {
                getString(R.string.start_defend_taking_taxi)
            } else if (type == GuardType.STRANGER.name){
                getString(R.string.start_defend_meet_stranger)
            } else if (type == GuardType.WALKALONE.name) {
                getString(R.string.start_defend_style_go_in_night)
            } else {
                getString(R.string.start_defend_doing_others)
            }
            tvTypeDesc.text = typeDesc

            markerView?.visibility = View.VISIBLE
        }
    }

    private fun startFetchLocationData() {
        // Disposes any earlier poll first, so only one polling stream is ever running.
        locationDisposable?.dispose()
        // interval waits one full refresh period before the first fetch, so the initial data must
        // come from loadGuardData. An error from a single fetch is logged and skipped, so polling
        // continues with the next interval.
        locationDisposable = Observable.interval(ConfigManager.refreshInterval.toLong(), TimeUnit.MILLISECONDS)
                .flatMap {
                    GuardManager.fetchGuardedInfo(uid)
                            .doOnError { e -> DaltaviaLog.logException(TAG, e) }
                            .onErrorResumeNext(Observable.empty<TrackInfo>())
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    // Poll results update data and drawing but do not move the camera, so the
                    // user's own panning is kept.
                    if (!isDestroyed && !isFinishing) {
                        guardedInfo = it
                        updateLocations(it)
                    }
                }, Consumer {
                    DaltaviaLog.logException(TAG, it)
                })
    }

    private fun updateLocations(guardInfoData: TrackInfo) {
        // Both lists are rebuilt from scratch on each update, so points dropped by the server also
        // vanish from the map.
        latLngs.clear()
        guardLocations.clear()
        // Sorting by time makes index 0 the oldest point and the last index the newest, which the
        // start and end markers rely on.
        guardInfoData.path.sortedBy {
            it.time
        }.forEach {
            DaltaviaLog.debug(TAG, "${it.time} la = ${it.latitude} ,lo = ${it.longitude}")
            // Passing through Float rounds each coordinate to single precision before it is stored
            // as a Double.
            latLngs.add(LatLng(it.latitude.toFloat().toDouble(), it.longitude.toFloat().toDouble()))
            guardLocations.add(it)
        }

        // Reads the field, not the parameter. With no stored info, the time and panel text are
        // left unchanged, but the track is still drawn.
        guardedInfo?.let {
            val left = it.remainingSeconds
            val leftMilSeconds = left * 1000
            // Triggers only on the first non-positive reading. Later readings fall into the else
            // branch, where the !timeout check stops the countdown text coming back.
            if (leftMilSeconds <= 0 && !timeout) {
                timeout = true
                findViewById<TextView>(R.id.tv_protect_left_time).text = getString(R.string.protect_friend_map_timeout)
                showTimeoutState()
            } else {
                if (!timeout) {
                    val protectTime= findViewById<TextView>(R.id.tv_protect_left_time)
                    protectTime.text = getString(R.string.protect_friend_map_left_time,
                            ((leftMilSeconds / 60 / 1000 + 0.5).toInt()).let {
                                val hour = it / 60
                                val minute = it % 60
                                val timeText  = if (hour == 0) {
                                    "$minute 分"
                                } else {
                                    "$hour 小时 $minute 分"
                                }
                                timeText
                            })

                }
            }

            // Refreshes the panel each update, so the current-location mode tracks the newest
            // point as new data comes in.
            updateLocationInfo()
        }

        // Drawn after the timeout check, so a timeout found in this update already uses the
        // timeout colour and icons.
        drawTrack(latLngs)
        updateMarkerPosition()
    }

    private fun updateLocationInfo() {
        // With no points, all three panel lines show a fixed placeholder and no geocoding is
        // tried.
        if (guardLocations.isEmpty()) {
            DaltaviaLog.error(TAG, "locationLatlons is empty ??? ")

            val tvPhonePower = findViewById<TextView>(R.id.tv_phone_power)
            tvPhonePower.text = getString(R.string.protect_friend_map_left_power,
                    "未知")

            val tvLocationTime= findViewById<TextView>(R.id.tv_location_time)
            tvLocationTime.text = getString(R.string.protect_friend_map_loc_time,
                    "未知")

            val tvLocation= findViewById<TextView>(R.id.tv_location)
            tvLocation.text = getString(R.string.protect_friend_map_loc_info,
                    "未知")
            return
        }

        // The panel describes the oldest point when the start marker is selected, and the newest
        // otherwise.
        val selcetPath = if (firstLocationSelected) {
            guardLocations.firstOrNull()
        } else {
            guardLocations.lastOrNull()
        }

        selcetPath?.let {
            // A cache hit sets the text synchronously. A miss starts a request whose result is
            // stored under the same point time.
            if (locationInfoCache.containsKey(it.time)) {
                findViewById<TextView>(R.id.tv_location).text = locationInfoCache[it.time]
            } else {
                 // 获取地址信息
               locationInfoDisposable?.dispose()

                DaltaviaLog.debug(TAG, "get location info")
               // Coordinates go through Float before being turned into strings, matching the
               // precision used for the track.
               locationInfoDisposable = ReverseGeocoder.fetchAddress(it.latitude.toFloat().toString(),
                        it.longitude.toFloat().toString()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer { resp ->
                   if (!isDestroyed && !isFinishing) {
                       val locationInfo = LocationConverter.fromGeocodeResult(resp)
                       // The address is province, then city, with district used when the city is
                       // empty, then street.
                       val info = getString(R.string.protect_friend_map_loc_info,
                               locationInfo.province +
                                       (if(TextUtils.isEmpty(locationInfo.city)) locationInfo.district else locationInfo.city) +
                                       locationInfo.street)

                       findViewById<TextView>(R.id.tv_location).text = info
                       locationInfoCache[it.time] = info
                       DaltaviaLog.debug(TAG, "get location info success ${locationInfo.toString()}")
                   }
               },
               Consumer {
                   DaltaviaLog.debug(TAG, "get location info failed")
                   DaltaviaLog.logException(TAG, it)
               })
            }
        }

        if (selcetPath == null) {
            DaltaviaLog.error(TAG, " updateLocationInfo selcetPath is null ???????")
            return
        }

        // First-location mode hides battery, because it describes the current device state and not
        // the old point, and shows an absolute timestamp.
        if (firstLocationSelected) {
            findViewById<TextView>(R.id.tv_title).text = getString(R.string.protect_friend_map_title_first_loc)

            val tvPhonePower = findViewById<TextView>(R.id.tv_phone_power)
            tvPhonePower.visibility = View.INVISIBLE

            val calendar = Calendar.getInstance()
            // Calendar.MONTH is zero-based, hence the +1 below. Minutes and seconds are
            // zero-padded, but the hour is not.
            calendar.time = Date(selcetPath.time)

            val tvLocationTime= findViewById<TextView>(R.id.tv_location_time)
            tvLocationTime.text = getString(R.string.protect_friend_map_loc_time,
                    "${calendar[Calendar.MONTH]+1}月${calendar[Calendar.DAY_OF_MONTH]}日 " +
                            "${calendar[Calendar.HOUR_OF_DAY]}:${calendar[Calendar.MINUTE].formatTwoDigits()}:${calendar[Calendar.SECOND].formatTwoDigits()}")

        } else {
            findViewById<TextView>(R.id.tv_title).text = getString(R.string.protect_friend_map_title_current_loc)

            val tvPhonePower = findViewById<TextView>(R.id.tv_phone_power)
            tvPhonePower.visibility = View.VISIBLE
            // Battery is shown only in current-location mode. guardedInfo is set by every caller
            // path before this runs.
            tvPhonePower.text = getString(R.string.protect_friend_map_left_power,
                    "${guardedInfo!!.battery}%")

            // Whole minutes since the point. The chain below picks a unit by threshold: 150
            // minutes is under 1440, so 150/60 = 2 hours; 3000 minutes is under 10080, so
            // 3000/60/24 = 2 days. Zero minutes gets its own fixed text.
            val different = (System.currentTimeMillis() - selcetPath.time) / 1000 / 60
            val dt = (different + 0.5).toInt()
            val dtText = if (dt == 0) {
                "刚刚"
            } else if (dt< 60) {
                "$dt 分钟前"
            } else if (dt < 1440) {
                "${dt / 60} 小时前"
            } else if (dt < 10080) {
                "${dt / 60 / 24} 天前"
            } else if (dt < 43200){
                "${dt / 60 / 24 / 7} 周前"
            } else {
                "${dt / 60 / 24 / 30} 个月前"
            }

            val tvLocationTime= findViewById<TextView>(R.id.tv_location_time)
            tvLocationTime.text = getString(R.string.protect_friend_map_loc_time,
                    dtText)
        }
    }

    /**
     * Pads single-digit values with a leading zero: 7 becomes "07", while 12 stays "12".
     */
    private fun Int.formatTwoDigits(): String {
        return if (this < 10) {
            "0$this"
        } else {
            this.toString()
        }
    }

    private fun dismissDialog() {
        loadingDialog?.dismiss()
    }

    private fun dialPhone(phoneNumber: String) {
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber"))
        // The dial intent only opens the dialer with the number filled in. The user still places
        // the call.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /**
     * Turns the badge background, both end markers and the line styling inputs grey, and shows the
     * timeout hint. The line itself is recoloured only on the next drawTrack.
     */
    private fun showTimeoutState() {
        val rl_icon= markerView!!.findViewById<View>(xyz.nordador.R.id.rl_icon)
        rl_icon.setBackgroundResource(R.drawable.bg_defend_map_marker_timeout)

        startMarker?.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_defend_map_marker_gray))
        endMarker?.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_defend_map_marker_gray))

        findViewById<TextView>(R.id.tv_timeout_send_safe_desc).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.iv_tip_line).visibility = View.VISIBLE
    }

    /**
     * Final state once the guard has ended. It hides the timeout hint and replaces the
     * remaining-time text with the finished title.
     */
    private fun showTimeoutView() {
        findViewById<TextView>(R.id.tv_timeout_send_safe_desc).visibility = View.GONE
        findViewById<ImageView>(R.id.iv_tip_line).visibility = View.GONE
        findViewById<TextView>(R.id.tv_protect_left_time).text = getString(R.string.protect_friend_map_finish_title)
    }

    /**
     * Map position the avatar badge is pinned to. It is set by showGuardInfo and by drawTrack to
     * the newest track point.
     */
    private var lastLatLng: LatLng? = null

    /**
     * Returns early while the map has no projection, since screen coordinates cannot be computed
     * yet.
     */
    private fun updateMarkerPosition() {
        if (map.projection == null) {
            return
        }
        if (lastLatLng != null && markerView != null) {
            val point = map.projection.toScreenLocation(lastLatLng)
            // Pins the badge's bottom centre to the point: a point at (500, 800) with a 120×150
            // badge gives x = 440 and y = 650.
            markerView!!.x = point.x.toFloat() - markerView!!.width / 2
            markerView!!.y = point.y.toFloat() - markerView!!.height
        }
    }

    /**
     * The marker is created first and its icon set afterwards, so the icon follows the current
     * timeout state and selection.
     */
    private fun addMarker(latLng: LatLng, start: Boolean): Marker {
        val markerOptions = MarkerOptions(latLng)
        val marker = map.addMarker(markerOptions)
        marker.setIcon(BitmapDescriptorFactory.fromResource(getMarkerIcon(start)))
        return marker
    }

    /**
     * The big icon marks the selected end, and grey variants replace the normal ones once timeout
     * is set.
     */
    private fun getMarkerIcon(start: Boolean): Int {
        if (timeout) {
            if (start) {
                return R.drawable.ic_defend_map_marker_gray_big
            } else {
                return R.drawable.ic_defend_map_marker_gray
            }
        } else {
            if (start) {
                return R.drawable.ic_defend_map_marker_big
            } else {
                return R.drawable.ic_defend_map_marker
            }
        }
    }

    /**
     * An empty track leaves any earlier line and markers on the map unchanged.
     */
    private fun drawTrack(latLngs: ArrayList<LatLng>) {
        if (latLngs.isEmpty()) {
            return
        }

        // The old line is removed before adding the new one, so each refresh shows a single
        // polyline.
        polyline?.remove()

        var color = resources.getColor(R.color.defend_map_location_line)
        if (timeout) {
            color = resources.getColor(R.color.defend_map_location_line_timeout)
        }
        polyline = map.addPolyline(PolylineOptions()
                .addAll(latLngs)
                .color(color)
                .width(AutoUtils.getPercentHeightSize(6).toFloat()))

        val first = latLngs.firstOrNull()
        DaltaviaLog.debug(TAG, "first la = ${first?.latitude} , lo = ${first?.longitude}")
        startMarker?.remove()
        // The start marker gets the big icon only when the oldest point is selected. The end
        // marker below gets it otherwise, so exactly one end is enlarged.
        startMarker = addMarker(first!!, firstLocationSelected)

        endMarker?.remove()
        lastLatLng = latLngs.lastOrNull()
        DaltaviaLog.debug(TAG, "last la = ${lastLatLng?.latitude} , lo = ${lastLatLng?.longitude}")

        endMarker = addMarker(lastLatLng!!, firstLocationSelected.not())
    }

    override fun onResume() {
        super.onResume()
        // Map view lifecycle calls are forwarded only when the base class's redirected flag is
        // false.
        if (!redirected) {
            map_view.onResume()
        }
    }

    override fun onPause() {
        super.onPause()
        if (!redirected) {
            map_view.onPause()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (!redirected) {
            map_view.onDestroy()
            dismissDialog()
            // Stops polling and unregisters both listeners, so no callback reaches this activity
            // after destroy.
            locationDisposable?.dispose()
            GuardManager.removeFinishedListener(guardStateListener)
            NetworkMonitor.getInstance().removeConnectedListener(commonCallback)
        }
    }

    /**
     * Acts only when a guard stops (started is false) for this screen's uid. The lambda parameter
     * uid shadows the field, hence the qualified reference.
     */
    private val guardStateListener: (Boolean, String) -> Unit = { started, uid ->
          if (!started && uid == this@ProtectFriendMapActivity.uid) {
              // If timeout styling is already applied, only the finished view is needed.
              if (timeout) {
                  showTimeoutView()
              } else {
                  // Otherwise it sets the flag first, so drawTrack recolours the line grey, then
                  // shows the finished view.
                  timeout = true
                  showTimeoutState()
                  drawTrack(latLngs)
                  showTimeoutView()
              }
          }
    }

    private val commonCallback = object: NetworkMonitor.ConnectedListener {
        override fun onConnected() {
            if (NetworkUtils.isNetworkUseable(this@ProtectFriendMapActivity)) {
                // Reloads only while no track points exist. Once data has loaded, polling handles
                // refreshes.
                if (latLngs.size == 0) {
                    loadGuardData()
                }
            }
        }
    }

    /**
     * Finishes the screen and then records the close event.
     */
    private inner class CloseClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            finish()
            StatSdk.trackPageEvent(StatConstants.Pages.PROTECT_FRIEND_MAP, StatConstants.ProtectFriendMap.CLOSE)
        }
    }

    /**
     * Does nothing until guard info has loaded, since the number comes from guardedInfo.
     */
    private inner class TakePhoneClickListener: View.OnClickListener {
        override fun onClick(v: View?) {
            if (guardedInfo == null) {
                return
            }

            val phoneNumber = guardedInfo!!.phoneNumber
            dialPhone(phoneNumber)

            StatSdk.trackPageEvent(StatConstants.Pages.PROTECT_FRIEND_MAP, StatConstants.ProtectFriendMap.TAKE_PHONE)
        }
    }

    /**
     * Tapping the start marker selects the oldest point. Tapping the end marker switches back to
     * the newest point only if the oldest was selected.
     */
    private inner class MarkerClickListener: TencentMap.OnMarkerClickListener {
        override fun onMarkerClick(marker: Marker): Boolean {
            var changed = false
            // Selecting the start marker again still refreshes the panel and icons and records the
            // event, but gives the same result.
            if (marker == startMarker) {
                firstLocationSelected = true
                changed = true

                updateLocationInfo()

                startMarker?.setIcon(BitmapDescriptorFactory.fromResource(getMarkerIcon(true)))
                endMarker?.setIcon(BitmapDescriptorFactory.fromResource(getMarkerIcon(false)))

                StatSdk.trackPageEvent(StatConstants.Pages.PROTECT_FRIEND_MAP, StatConstants.ProtectFriendMap.SELECT_FRIST)
            } else if (marker == endMarker) {
                // The SELECT_LAST event is recorded only when the selection actually changed.
                if (firstLocationSelected) {
                    changed = true
                    firstLocationSelected = false
                    updateLocationInfo()

                    startMarker?.setIcon(BitmapDescriptorFactory.fromResource(getMarkerIcon(false)))
                    endMarker?.setIcon(BitmapDescriptorFactory.fromResource(getMarkerIcon(true)))
                }

                if (changed) {
                    StatSdk.trackPageEvent(StatConstants.Pages.PROTECT_FRIEND_MAP, StatConstants.ProtectFriendMap.SELECT_LAST)
                }
            }

            // Returning true consumes every marker click, so the map's default marker handling
            // does not run.
            return true
        }
    }

    /**
     * Both in-progress and finished camera changes reposition the badge, so it follows the map
     * during a drag or zoom.
     */
    private inner class CameraChangeListener : TencentMap.OnCameraChangeListener {
        override fun onCameraChangeFinished(cameraPosition: CameraPosition) {
             updateMarkerPosition()
        }

        override fun onCameraChange(cameraPosition: CameraPosition?) {
            updateMarkerPosition()
        }
    }
}
