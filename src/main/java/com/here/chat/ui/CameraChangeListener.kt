/*
 * Reacts to camera movement on the home map. While the camera moves it only repositions the marker
 * views. When a move settles it does four things: logs zoom changes, recomputes the locate-button
 * state, splits friend markers into on-screen and off-screen sets, and sends the visible friends'
 * uids to LocationManager2 with a location scene chosen by zoom. refreshLocateState compares the
 * current camera with two cameras stored on HomeActivity: myLocationCamera, set by
 * centerMeOfMyFriendsOnMap, and lastCameraPosition, set by showAllFriendsOnMap.
 */
package com.here.chat.ui

import android.util.DisplayMetrics
import com.here.chat.logic.manager.ConfigManager
import com.here.chat.logic.manager.LocationManager2
import com.here.chat.stat.StatConstants
import com.here.chat.stat.StatSdk
import com.daltavia.utils.DaltaviaLog
import com.tencent.map.geolocation.TencentLocationUtils
import com.tencent.tencentmap.mapsdk.maps.TencentMap
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition

class CameraChangeListener(private val activity: HomeActivity) : TencentMap.OnCameraChangeListener {
    /**
     * Friend and user markers are plain views over the map, so they are re-projected on every
     * change callback to follow the map.
     */
    override fun onCameraChange(cameraPosition: CameraPosition?) {
        HomeSheetActions.refreshMarkerPositions(activity)
    }

    override fun onCameraChangeFinished(cameraPosition: CameraPosition?) {
        DaltaviaLog.verbose("HomeActivity", "onCameraChangeFinish")
        HomeSheetActions.refreshMarkerPositions(activity)
        // lastTouchY holds the last logged zoom, and a negative value means none is recorded. For
        // example, a stored 15.0 and a new zoom of 16.0 logs a zoom change and stores 16.0. A null
        // position stores -1, so the next settle logs again.
        if (activity.lastTouchY < 0f || cameraPosition != null && activity.lastTouchY != cameraPosition!!.zoom) {
            StatSdk.trackPageEvent(StatConstants.Pages.HOME_MAP, StatConstants.HomeMap.ZOOM_CHANGE)
            activity.lastTouchY = if (cameraPosition != null) cameraPosition!!.zoom else -1f
        }
        // Any pan or zoom may leave the framed "me" or "all friends" view, so the state is
        // recomputed after every settle.
        val newLocateState = refreshLocateState(activity)
        HomeSheetActions.setLocateState(activity, newLocateState)
        val windowManager = activity.windowManager
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // The filter also runs side effects: markers inside the screen refresh their location,
        // markers outside get onOutOfScreen, and only the inside ones are kept. A marker without a
        // LatLng counts as off screen.
        val friendsInScreen = activity.friendMarkerViews.filter { f ->
            val pos = f.latLng
            val inScreen = if (pos == null) {
                false
            } else {
                val screenPos = activity.map!!.projection.toScreenLocation(pos)
                val windowManager = activity.windowManager
                val displayMetrics = DisplayMetrics()
                windowManager.defaultDisplay.getMetrics(displayMetrics)
                val screenWidthPixels = displayMetrics.widthPixels
                val screenHeightPixels = displayMetrics.heightPixels
                // The bounds are inclusive, so a point exactly on the right or bottom pixel edge
                // still counts as visible.
                val is_in_screen = (screenPos.x >= 0 && screenPos.y >= 0 && screenPos.x <= screenWidthPixels && screenPos.y <= screenHeightPixels)
                if (!is_in_screen) {
                    DaltaviaLog.debug("isInSreen", "latitude ${pos.latitude}" + "longitude ${pos.longitude}")
                }
                is_in_screen
            }
            if (inScreen) {
                f.refreshLocation()
            } else {
                f.onOutOfScreen()
            }
            inScreen
        }.also { f2M ->
            val locateDisplayFriendsUids = ArrayList(f2M.map { it.uid })
            // Nothing is sent when no friend is visible. Exactly max zoom gives the accurate
            // scene, a zoom above 14 gives medium, and anything else gives extensive. With max 20,
            // zoom 16 gives MEDIUM and zoom 14 gives EXTENSIVE.
            if (locateDisplayFriendsUids.isNotEmpty()) {
                // Location accuracy follows the zoom level
                if (activity.map!!.getCameraPosition().zoom == activity.map!!.getMaxZoomLevel()) {
                    LocationManager2.setMapScene(locateDisplayFriendsUids, ConfigManager.LocScene.SCENE_SCALE_ACCURATE)
                } else {
                    if (activity.map!!.getCameraPosition().zoom > 14f) {
                        LocationManager2.setMapScene(locateDisplayFriendsUids, ConfigManager.LocScene.SCENE_SCALE_MEDIUM)
                    } else {
                        LocationManager2.setMapScene(locateDisplayFriendsUids, ConfigManager.LocScene.SCENE_SCALE_EXTENSIVE)
                    }
                }
            }
        }

        // At maximum zoom the user's own marker ignores taps. At any other zoom, or with a null
        // position, it gets the activity's shared marker click listener back.
        if (cameraPosition != null && cameraPosition!!.zoom == activity.map!!.maxZoomLevel) {
            activity.myMarkerView?.setClickListener(null)
        } else {
            activity.myMarkerView?.setClickListener(activity.markerClickListener)
        }
    }

    // Compares the current camera with the last "me" and "all friends" cameras
    internal fun refreshLocateState(activity: HomeActivity): HomeActivity.LocateState {
        val cameraPosition = activity.map!!.getCameraPosition()
        // The first check needs the same zoom (within 1e-6), bearing and tilt as the saved "me"
        // camera. The targets are then compared in screen pixels, allowing a vertical offset of
        // half the difference between bottom and top camera padding. For example, with bottom 600
        // and top 200 the margin is 200, so current y 1000 against saved y 800 matches and gives
        // MAP_SHOW_PART.
        if (activity.myLocationCamera != null && cameraPosition != null
            && Math.abs(cameraPosition.zoom - activity.myLocationCamera!!.zoom) <= 1e-6
            && cameraPosition.bearing == activity.myLocationCamera!!.bearing
            && cameraPosition.tilt == activity.myLocationCamera!!.tilt) {
            val topScreenY1 = activity.map!!.projection.toScreenLocation(cameraPosition.target).y
            val bottomScreenY1 = activity.map!!.projection.toScreenLocation(activity.myLocationCamera!!.target!!).y
            val marginY1 = (activity.getCameraPaddingBottom() - activity.getCameraPaddingTop2()) / 2
            if (Math.abs(topScreenY1 - bottomScreenY1 - marginY1) <= 1) {
                return HomeActivity.LocateState.MAP_SHOW_PART
            }
            // At max zoom a current target within 2 meters of the saved "me" target also counts as
            // MAP_SHOW_PART.
            if (cameraPosition.zoom == activity.map!!.getMaxZoomLevel()
                && TencentLocationUtils.distanceBetween(cameraPosition.target.latitude, cameraPosition.target.longitude,
                                                        activity.myLocationCamera!!.target.latitude,
                                                        activity.myLocationCamera!!.target.longitude) <= 2) {
                return HomeActivity.LocateState.MAP_SHOW_PART
            }
        }
        // Otherwise the same pixel test runs against lastCameraPosition and gives MAP_SHOW_ALL.
        // Anything else, including a missing saved camera, is MAP_SHOW_FREE. The "me" match is
        // checked first, so it wins when both would match.
        return if (activity.lastCameraPosition != null && cameraPosition != null
            && Math.abs(cameraPosition.zoom - activity.lastCameraPosition!!.zoom) <= 1e-6
            && cameraPosition.bearing == activity.lastCameraPosition!!.bearing && cameraPosition.tilt == activity.lastCameraPosition!!.tilt) {
            val topScreenY2 = activity.map!!.projection.toScreenLocation(cameraPosition.target).y
            val bottomScreenY2 = activity.map!!.projection.toScreenLocation(activity.lastCameraPosition!!.target!!).y
            val marginY2 = (activity.getCameraPaddingBottom() - activity.getCameraPaddingTop2()) / 2
            if (Math.abs(topScreenY2 - bottomScreenY2 - marginY2) <= 1) {
                HomeActivity.LocateState.MAP_SHOW_ALL
            } else {
                HomeActivity.LocateState.MAP_SHOW_FREE
            }
        } else {
            HomeActivity.LocateState.MAP_SHOW_FREE
        }
    }
}
