/*
 * Holds the home map's marker and camera logic as stateless functions that read and write fields
 * on the HomeActivity passed in. Friend markers are Android views added to the map view and placed
 * by projecting their LatLng to pixels, so refreshMarkerPositions has to run after every camera
 * change. The framing functions build padded LatLngBounds and save the resulting camera on the
 * activity for CameraChangeListener to compare against. They then jump the zoom closer to the
 * target and animate the rest of the way. Selecting a friend calls saveCameraState first so that
 * restoreCameraState can return to that view, and draw order is changed by removing and re-adding
 * marker views.
 */
package com.here.chat.ui

import android.graphics.Point
import android.support.design.widget.BottomSheetBehavior
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import com.here.chat.R
import com.here.chat.logic.manager.ChatStateManager
import com.here.chat.logic.manager.FriendManager
import com.here.chat.logic.manager.IMSDKManager
import com.here.chat.logic.manager.LocationManager2
import com.here.chat.logic.manager.RobotManager
import com.here.chat.logic.manager.SkipTrackManager
import com.here.chat.stat.StatConstants
import com.here.chat.stat.StatSdk
import com.here.chat.ui.view.FriendMarkerView
import com.here.chat.ui.view.InterceptRelativeLayout
import com.here.chat.view.MainMarkerView
import com.here.chat.util.MapZoomUtils
import com.here.chat.util.ToastUtil
import com.here.chat.util.selectKth
import com.daltavia.utils.DaltaviaLog
import com.tencent.map.geolocation.TencentLocationUtils
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory
import com.tencent.tencentmap.mapsdk.maps.MapView
import com.tencent.tencentmap.mapsdk.maps.Projection
import com.tencent.tencentmap.mapsdk.maps.TencentMap
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition
import com.tencent.tencentmap.mapsdk.maps.model.LatLng
import com.tencent.tencentmap.mapsdk.maps.model.LatLngBounds
import java.util.ArrayList
import java.util.HashMap

object HomeSheetActions {
    /**
     * Does nothing unless the uid is a friend with a stored, locatable location. A missing marker
     * is created, added and the list re-sorted by uid. With a chat to this friend open, the camera
     * zooms to a small box around the marker; otherwise only the marker's screen position is
     * updated.
     */
    fun centerOnFriend(activity: HomeActivity, friendUid: String) {
        if (FriendManager.isFriend(friendUid)) {
            if (LocationManager2.containsFriendLocation(friendUid)) {
                val friendLocation = LocationManager2.getFriendLocation(friendUid)
                if (friendLocation != null && friendLocation.isLocatable()) {
                    val latLng = LatLng(friendLocation.latitude, friendLocation.longitude)
                    var friendMarkerView = activity.friendMarkerViews.firstOrNull { it.uid == friendUid }
                    if (friendMarkerView == null) {
                        friendMarkerView = createFriendMarker(activity, friendUid)
                        activity.friendMarkerViews.add(friendMarkerView)
                    }
                    if (activity.friendMarkerViews.size > 1) {
                        activity.friendMarkerViews.sortWith(compareBy { it.uid })
                    }
                    if (ChatStateManager.isChattingWith(friendUid)) {
                        // Only when the invalid-friend panel is showing is it hidden, with this
                        // marker selected and stored as the activity's selected marker.
                        if (activity.findViewById<RelativeLayout>(R.id.layout_chat_invalid_friend).visibility == View.VISIBLE) {
                            activity.findViewById<RelativeLayout>(R.id.layout_chat_invalid_friend).visibility = View.GONE
                            friendMarkerView.select()
                            activity.selectedFriendMarker = friendMarkerView
                        }
                        friendMarkerView.updateLocationInfo()
                        animateToBounds(activity, boundsAround(friendMarkerView.latLng), null)
                    } else {
                        val projection = activity.map!!.projection
                        positionFriendMarker(activity, friendMarkerView, projection)
                    }
                }
            }
        }
    }

    /**
     * hasLocatedOnce makes this run once. With more than 3 friend markers it frames the user plus
     * nearby and unread friends; with 3 or fewer it frames the user and all friends. The flag is
     * set even when the framing call returned early.
     */
    fun initMapCamera(activity: HomeActivity) {
        if (!activity.hasLocatedOnce) {
            if (activity.friendMarkerViews.size > 3) {
                centerMeOfMyFriendsOnMap(activity)
            } else {
                showAllFriendsOnMap(activity)
            }
            DaltaviaLog.debug("HomeActivity", "init map camera ----------- friendMarkerViewList size = ${activity.friendMarkerViews.size}")
            activity.hasLocatedOnce = true
        }
    }

    /**
     * Runs only when a VF robot exists. It refreshes the three fixed robot uids and then runs each
     * through centerOnFriend, which creates their markers if they are missing.
     */
    fun reportVfStatus(activity: HomeActivity) {
        if (RobotManager.hasVfRobot()) {
            LocationManager2.updateRobotLocation("DALTAVIA_VF_X001")
            LocationManager2.updateRobotLocation("DALTAVIA_VF_X002")
            LocationManager2.updateRobotLocation("DALTAVIA_VF_X003")
            centerOnFriend(activity, "DALTAVIA_VF_X001")
            centerOnFriend(activity, "DALTAVIA_VF_X002")
            centerOnFriend(activity, "DALTAVIA_VF_X003")
        }
    }
    /**
     * Re-projects every friend marker and the user's marker against one projection. It is called
     * from the camera callbacks and after a guided animation finishes.
     */
    fun refreshMarkerPositions(activity: HomeActivity) {
        if (activity.map!!.projection != null) {
            val projection = activity.map!!.projection
            activity.friendMarkerViews.forEach { positionFriendMarker(activity, it, projection) }
            positionMyMarker(activity, activity.myMarkerView, projection)
        }
    }

    /**
     * A null screen point is only logged, and the marker keeps its previous X and Y.
     */
    private fun positionFriendMarker(activity: HomeActivity, markerView: FriendMarkerView, projection: Projection) {
        val distanceTopPx: Point? = projection.toScreenLocation(markerView.latLng)
        if (distanceTopPx == null) {
            DaltaviaLog.error("HomeActivity", "moveFriendMarkerView -> toScreenLocation  should not is null,check why ????????")
        } else {
            // Marker size is the bound dimen scaled by the autolayout percent helpers. For
            // example, 100 x 120 px gives an offset of (-50, -60) from the projected point.
            val markerWidthPx = com.zhy.autolayout.utils.AutoUtils.getPercentWidthSize(activity.resources.getDimensionPixelSize(R.dimen.marker_bound_width))
            val markerHeightPx = com.zhy.autolayout.utils.AutoUtils.getPercentHeightSize(activity.resources.getDimensionPixelSize(R.dimen.marker_bound_height))
            // Center the marker on its screen point
            distanceTopPx.offset(-markerWidthPx / 2, -markerHeightPx / 2)
            markerView.setX(distanceTopPx.x.toFloat())
            markerView.setY(distanceTopPx.y.toFloat())
        }
    }

    /**
     * Uses the same placement as friend markers, but is skipped when the user's marker or its
     * LatLng is missing.
     */
    fun positionMyMarker(activity: HomeActivity, markerView: MainMarkerView?, projection: Projection) {
        if (markerView != null && markerView.latLng != null) {
            val markerWidthPx = com.zhy.autolayout.utils.AutoUtils.getPercentWidthSize(activity.resources.getDimensionPixelSize(R.dimen.marker_bound_width))
            val markerHeightPx = com.zhy.autolayout.utils.AutoUtils.getPercentHeightSize(activity.resources.getDimensionPixelSize(R.dimen.marker_bound_height))
            val distanceTopPx = projection.toScreenLocation(markerView.latLng)
            if (distanceTopPx != null) {
                distanceTopPx.offset(-markerWidthPx / 2, -markerHeightPx / 2)
                markerView.setX(distanceTopPx.x.toFloat())
                markerView.setY(distanceTopPx.y.toFloat())
            }
        }
    }

    /**
     * Rebuilds friendMarkerViews from LocationManager2's stored locations, creating one new marker
     * view per location. It then sorts them by uid so the list order matches centerOnFriend's.
     */
    fun reloadFriendMarkers(activity: HomeActivity) {
        val tmpList = LocationManager2.getFriendLocationList()
        DaltaviaLog.debug("HomeActivity", "init location, size ${tmpList.size}")
        DaltaviaLog.debug("HomeActivity", "init location, location size " + LocationManager2.getFriendLocationList().toString())
        DaltaviaLog.debug("HomeActivity", "friends size = " + FriendManager.friendsCopy().size)
        activity.friendMarkerViews.clear()
        for (loc in tmpList) {
            val latLng = LatLng(loc.latitude, loc.longitude)
            activity.friendMarkerViews.add(createFriendMarker(activity, loc.uid))
        }

        if (activity.friendMarkerViews.size > 1) {
            activity.friendMarkerViews.sortWith(compareBy { it.uid })
        }
    }

    /**
     * Creates a marker view, wires the activity's shared listeners, loads the avatar and attaches
     * the view to the map view at wrap-content size. Callers still add it to friendMarkerViews and
     * position it.
     */
    private fun createFriendMarker(activity: HomeActivity, friendUid: String): FriendMarkerView {
        val friendMarkerView = FriendMarkerView(activity)
        friendMarkerView.onAddressUpdateListener = activity.onFriendAddressUpdateListener
        friendMarkerView.uid = friendUid
        friendMarkerView.loadAvatar(FriendManager.getFriendAvatarUrl(friendUid))
        val params = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        activity.findViewById<MapView>(R.id.map_view).addView(friendMarkerView, params)
        friendMarkerView.setClickListener(activity.markerClickListener)
        friendMarkerView.setOnAvatarBigClickListener(activity.onFriendClickListener)
        friendMarkerView.updateTopIcons()
        return friendMarkerView
    }

    /**
     * Stores the state on the activity and picks the matching locate-button icon, one icon for
     * each of PART, ALL and FREE.
     */
    fun setLocateState(activity: HomeActivity, state: HomeActivity.LocateState) {
        activity.locateState = state
        if (activity.locateState == HomeActivity.LocateState.MAP_SHOW_PART) {
            activity.findViewById<ImageView>(R.id.iv_locate_me).setImageResource(R.drawable.ic_locate)
        }
        if (activity.locateState == HomeActivity.LocateState.MAP_SHOW_ALL) {
            activity.findViewById<ImageView>(R.id.iv_locate_me).setImageResource(R.drawable.ic_locate_all_friends)
        }
        if (activity.locateState == HomeActivity.LocateState.MAP_SHOW_FREE) {
            activity.findViewById<ImageView>(R.id.iv_locate_me).setImageResource(R.drawable.ic_locate_free)
        }
    }

    /**
     * Returns false with a toast when the user's own position is unknown; the message depends on
     * whether locating failed. Otherwise the bounds cover the user and every friend marker. Each
     * friend's LatLng is force-unwrapped below, so every marker here needs a location.
     */
    fun showAllFriendsOnMap(activity: HomeActivity): Boolean {
        if (activity.myMarkerView == null || activity.myMarkerView!!.latLng == null) {
            if (!LocationManager2.isLocateFailed()) {
                ToastUtil.showShort(activity.getString(com.here.chat.R.string.locating_me))
            } else {
                ToastUtil.showShort(activity.getString(com.here.chat.R.string.locating_me_error))
            }
            return false
        }
        val builder = LatLngBounds.builder()
            .include(activity.myMarkerView!!.latLng)
        for (friendMarkerView in activity.friendMarkerViews) {
            builder.include(friendMarkerView.latLng)
            val distanceBetween = TencentLocationUtils.distanceBetween(
                friendMarkerView.latLng!!.latitude, friendMarkerView.latLng!!.longitude,
                activity.myMarkerView!!.latLng!!.latitude, activity.myMarkerView!!.latLng!!.longitude)
            DaltaviaLog.debug("HomeActivity", "showAllFriendsOnMap distanceBetween = ${distanceBetween} , friend = ${FriendManager.getFriendBean(friendMarkerView.uid)?.displayName}")
            if (!(distanceBetween >= 10000) && activity.friendMarkerViews.size <= 20) {
                activity.friendMarkerViews.size
            }
        }
        val update = CameraUpdateFactory.newLatLngBoundsRect(builder.build(),
            activity.getCameraPaddingLeftRight(), activity.getCameraPaddingLeftRight(),
            activity.getCameraPaddingTop2(), activity.getCameraPaddingBottom())
        // The bounds center and the zoom MapZoomUtils computes become lastCameraPosition, the
        // reference refreshLocateState uses for MAP_SHOW_ALL. It is stored before the animation,
        // so the settle after the animation can match it.
        val target = update.params.newLatLngBounds_dimension_bounds!!.center
        val targetZoom = MapZoomUtils.calculateZoomLevel(activity.map!!, update.params)
        DaltaviaLog.debug("showAllFriendsOnMap", "target ${target.toString()}")
        DaltaviaLog.debug("showAllFriendsOnMap", "targetZoom ${targetZoom.toString()}")
        activity.lastCameraPosition = CameraPosition(target, targetZoom, 0f, 0f)
        val onscreenBounds = update.params.newLatLngBounds_dimension_bounds!!
        adjustZoomToBounds(activity, targetZoom, onscreenBounds)
        activity.map!!.animateCamera(update)
        return true
    }

    /**
     * Skipped while the chat sheet is visible, and toasts when the user's position is unknown. It
     * frames the user, up to 20 of the nearest friends within 10 km, and every friend with unread
     * messages at any distance.
     */
    fun centerMeOfMyFriendsOnMap(activity: HomeActivity) {
        if (activity.getBottomSheetBehavior().state != BottomSheetBehavior.STATE_HIDDEN) {
            DaltaviaLog.debug("HomeActivity", "center Me OfMyFriendsOnMap ,but chat view is showed!")
            return
        }
        if (activity.myMarkerView == null || activity.myMarkerView!!.latLng == null) {
            if (!LocationManager2.isLocateFailed()) {
                ToastUtil.showShort(activity.getString(com.here.chat.R.string.locating_me))
            } else {
                ToastUtil.showShort(activity.getString(com.here.chat.R.string.locating_me_error))
            }
            return
        }
        // Robot locations and markers are refreshed first, so they can be part of the nearby set
        // chosen below.
        reportVfStatus(activity)
        val builder = LatLngBounds.builder()
            .include(activity.myMarkerView!!.latLng)
        DaltaviaLog.verbose("HomeActivity", "mylocation: latlng:" + activity.myMarkerView!!.latLng)

        // Starts as all peers with unread messages. Each friend already included as nearby is
        // removed, leaving only the unread peers that still need adding to the bounds.
        val displayedConversations = IMSDKManager.getUnreadConversationPeers().toMutableSet()
        // Keep at most the 20 nearest friends within 10 km
        activity.friendMarkerViews.filter { f ->
            TencentLocationUtils.distanceBetween(f.latLng!!.latitude, f.latLng!!.longitude,
                activity.myMarkerView!!.latLng!!.latitude, activity.myMarkerView!!.latLng!!.longitude) < 10000
        }.toMutableList().selectKth(20) { a, b ->
            val distanceA = TencentLocationUtils.distanceBetween(a.latLng!!.latitude, a.latLng!!.longitude,
                activity.myMarkerView!!.latLng!!.latitude, activity.myMarkerView!!.latLng!!.longitude)
            val distanceB = TencentLocationUtils.distanceBetween(b.latLng!!.latitude, b.latLng!!.longitude,
                activity.myMarkerView!!.latLng!!.latitude, activity.myMarkerView!!.latLng!!.longitude)
            // The comparator orders by distance from the user; take(20) then caps the count.
            distanceA.compareTo(distanceB)
        }.take(20)
                .onEach { friendMarkerView ->
                    DaltaviaLog.verbose("HomeActivity", "centerMeOfMyFriendsOnMap: friend:" + friendMarkerView.uid + " latlng:" + friendMarkerView.latLng)
                    displayedConversations.remove(friendMarkerView.uid)
                }
                .also { friendMarkerViews ->
                    friendMarkerViews.forEach { builder.include(it.latLng) }
                }
        // Peers without a marker come back as null and are dropped, as are markers without a
        // LatLng.
        val unReadFriendsMarkerView = displayedConversations.map { fId ->
            DaltaviaLog.verbose("HomeActivity", " friend " + fId + " have unread timMessage. so we have to display")
            findFriendMarker(activity, fId)
        }
        val friendMarkerViews = unReadFriendsMarkerView.filterNotNull()
        friendMarkerViews.forEach { if (it.latLng != null) builder.include(it.latLng) }
        var update = CameraUpdateFactory.newLatLngBoundsRect(builder.build(),
            activity.getCameraPaddingLeftRight(), activity.getCameraPaddingLeftRight(),
            activity.getCameraPaddingTop2(), activity.getCameraPaddingBottom())
        // During the welcome guide, before any marker is selected, the side and top paddings are
        // scaled by 9/5 while the bottom padding stays. For example, 50 px becomes 90 px, leaving
        // more room around the framed markers.
        if (activity.shouldShowWelcomeGuide && !activity.isMarkerSelected) {
            update = CameraUpdateFactory.newLatLngBoundsRect(builder.build(),
                activity.getCameraPaddingLeftRight() * 9 / 5, activity.getCameraPaddingLeftRight() * 9 / 5,
                activity.getCameraPaddingTop2() * 9 / 5, activity.getCameraPaddingBottom())
        }
        DaltaviaLog.verbose("HomeActivity", "star to animate camera. paddingBottom:" + activity.getCameraPaddingBottom() + " mapViewHeight:" + activity.findViewById<MapView>(R.id.map_view).height + " locate.y:" + activity.findViewById<ImageView>(R.id.iv_locate_me).y)
        val target = update.params.newLatLngBounds_dimension_bounds!!.center
        val targetZoom = MapZoomUtils.calculateZoomLevel(activity.map!!, update.params)
        // The saved "me" camera comes from the final update, so it matches whichever padding was
        // used, which refreshLocateState relies on.
        activity.myLocationCamera = CameraPosition(target, targetZoom, 0f, 0f)
        val onscreenBounds = update.params.newLatLngBounds_dimension_bounds!!
        adjustZoomToBounds(activity, targetZoom, onscreenBounds)
        // On the guide path, touches are intercepted for the length of the animation, and
        // isMarkerSelected is set so this path is not taken again. onFinish repositions the
        // markers, starts the tour and releases touches. onCancel releases touches and clears the
        // flag, so a later call can try the guide again.
        if (activity.shouldShowWelcomeGuide && !activity.isMarkerSelected) {
            activity.findViewById<InterceptRelativeLayout>(R.id.myFitRelativeLayout).setInterceptAllEvent(true)
            activity.isMarkerSelected = true
            activity.map!!.animateCamera(update, object : TencentMap.CancelableCallback {
                override fun onFinish() {
                    DaltaviaLog.debug("HomeActivity", "vf robot camera . finish")
                    refreshMarkerPositions(activity)
                    activity.tourGuide()
                    activity.findViewById<InterceptRelativeLayout>(R.id.myFitRelativeLayout).setInterceptAllEvent(false)
                }

                override fun onCancel() {
                    DaltaviaLog.debug("HomeActivity", "vf robot camera . cancel")
                    activity.findViewById<InterceptRelativeLayout>(R.id.myFitRelativeLayout).setInterceptAllEvent(false)
                    activity.isMarkerSelected = false
                }
            })
            return
        }
        activity.map!!.animateCamera(update)
    }

    /**
     * Moves only when the current zoom is more than 2 levels from the target. It then jumps,
     * without animation, to the bounds center 2 levels short of the target. For example, current 8
     * and target 15 jumps to 13; current 17 and target 12 jumps to 14.
     */
    private fun adjustZoomToBounds(activity: HomeActivity, targetZoom: Float, onscreenBounds: LatLngBounds) {
        val currentZoom = activity.map!!.getCameraPosition().zoom
        val zoomBreathingRoom = 2f
        // Jump close to the target zoom first so the animation stays short
        if (Math.abs(currentZoom - targetZoom) > zoomBreathingRoom) {
            val zoomToBreath = if (targetZoom > currentZoom) targetZoom - zoomBreathingRoom else targetZoom + zoomBreathingRoom
            val pos = CameraUpdateFactory.newLatLngZoom(onscreenBounds.center, zoomToBreath)
            activity.map!!.moveCamera(pos)
        }
    }

    /**
     * Uses no side padding, a top padding from resources, and a bottom padding of half the screen
     * height plus a scaled 200. The bounds therefore land in the upper part of the map. The
     * duration comes from getCameraAnimDuration.
     */
    private fun animateToBounds(activity: HomeActivity, onscreenBounds: LatLngBounds, cancelableCallback: TencentMap.CancelableCallback?) {
        val updateZoom = CameraUpdateFactory.newLatLngBoundsRect(onscreenBounds, 0, 0,
            activity.resources.getDimensionPixelOffset(R.dimen.map_center_friend_camera_padding_top),
            activity.halfScreenHeight + com.zhy.autolayout.utils.AutoUtils.getPercentHeightSize(200))
        activity.map!!.animateCamera(updateZoom, getCameraAnimDuration(activity), cancelableCallback)
    }

    /**
     * Removing and re-adding at index -1 appends the view as the map view's last child, which
     * draws it above the other markers.
     */
    fun bringMarkerToFront(activity: HomeActivity, markView: View) {
        activity.findViewById<MapView>(R.id.map_view).removeView(markView)
        activity.findViewById<MapView>(R.id.map_view).addView(markView, -1)
    }

    /**
     * Hides the invalid-friend panel, clears the current selection and the uid's pending-push
     * wait, and saves the camera. It then centers on the friend's marker, or calls
     * showInvalidLocationFriend when the uid has no marker.
     */
    fun removeFriendMarker(activity: HomeActivity, uid: String) {
        if (activity.findViewById<RelativeLayout>(R.id.layout_chat_invalid_friend).visibility == View.VISIBLE) {
            activity.findViewById<RelativeLayout>(R.id.layout_chat_invalid_friend).visibility = View.GONE
        }
        activity.selectedFriendMarker?.deselect()
        LocationManager2.removeWaitPushUid(uid)
        val marker = activity.friendMarkerViews.firstOrNull() { it.uid == uid }
        // The camera is saved before any animation, so restoreCameraState can later return to the
        // view from before the selection.
        saveCameraState(activity)
        if (marker != null) {
            centerFriendOfMap(activity, marker)
        } else {
            showInvalidLocationFriend(activity, uid)
        }
    }

    fun centerFriendOfMap(activity: HomeActivity, markView: FriendMarkerView) {
        // Nothing happens on cancel. Selection, chat opening and raising the marker all wait until
        // the camera has reached the friend.
        animateToBounds(activity, boundsAround(markView.latLng), object : TencentMap.CancelableCallback {
            override fun onFinish() {
                DaltaviaLog.verbose("HomeActivity", "centerFriendOfMap finish. try to set select friend to display face anim")
                activity.selectedFriendMarker = markView
                activity.selectedFriendMarker!!.let { marker ->
                    LocationManager2.removeWaitPushUid(marker.uid)
                    marker.select()
                    // When a conversation with this peer exists, the marker's unread count is set
                    // to 0 and the chat opens. return@let then skips the second showChatView. A
                    // marker without a uid opens no chat.
                    IMSDKManager.getConversations().find { it.peer == marker.uid }?.also {
                        marker.unreadNumber = 0
                        showChatView(activity, marker.uid!!)
                        return@let
                    }
                    if (marker.uid != null) {
                        showChatView(activity, marker.uid!!)
                    }
                }
                // return@let leaves only the let block, so the marker is raised in every onFinish
                // path.
                bringMarkerToFront(activity, markView)
            }

            override fun onCancel() {
            }
        })
    }

    // Small box around a point, used to zoom in on a single friend
    private fun boundsAround(lng: LatLng?): LatLngBounds {
        // Offsets of 0.0002 degrees on each axis make a box 0.0004 degrees tall, about 44 m north
        // to south. A null point throws on the !! unwrap.
        return LatLngBounds.builder()
            .include(LatLng(lng!!.latitude + 0.0002, lng!!.longitude + 0.0002))
            .include(LatLng(lng!!.latitude - 0.0002, lng!!.longitude - 0.0002))
            .build()
    }

    /**
     * Runs only while the chat sheet is hidden. Conversations are walked from last to first; each
     * marker without a visible unread note is raised, so the earliest conversation's marker ends
     * on top of those. The user's marker is raised next. The unread markers are raised last, and
     * among them the latest conversation's marker ends on top.
     */
    fun updateMarkerHierarchy(activity: HomeActivity) {
        if (activity.getBottomSheetBehavior().state == BottomSheetBehavior.STATE_HIDDEN) {
            val conversations = ArrayList(activity.getConversationAdapter().data)
            val unreadMarkerViews = ArrayList<FriendMarkerView>()
            for (i in conversations.indices.reversed()) {
                val `object` = conversations[i]
                val friendMarkerView = findFriendMarker(activity, `object`.peer)
                if (friendMarkerView != null) {
                    if (friendMarkerView.isUnreadNoteVisible()) {
                        unreadMarkerViews.add(friendMarkerView)
                    } else {
                        bringMarkerToFront(activity, friendMarkerView)
                    }
                }
            }
            activity.myMarkerView?.let { myMarkerView ->
                activity.findViewById<MapView>(R.id.map_view).removeView(myMarkerView)
                activity.findViewById<MapView>(R.id.map_view).addView(myMarkerView, -1)
            }
            DaltaviaLog.debug("HomeActivity", "updateMarkerViewsHierarchy unread size = " + unreadMarkerViews.size)
            for (i in unreadMarkerViews.indices.reversed()) {
                bringMarkerToFront(activity, unreadMarkerViews[i])
            }
        }
    }

    /**
     * Deselects the marker, animates back toward the saved camera, and then clears skip tracking
     * if nothing covers the map.
     */
    fun resetMarkerAfterChat(activity: HomeActivity, uid: String?) {
        activity.selectedFriendMarker?.deselect()
        restoreCameraState(activity, uid)
        DaltaviaLog.debug("HomeActivity", "resetMarkerViewAfterChat")
        resumeGuideIfIdle(activity)
    }

    /**
     * Requires the activity to be visible and all three bottom sheets to be hidden.
     */
    fun resumeGuideIfIdle(activity: HomeActivity) {
        if (activity.isVisibleToUser && activity.getBottomSheetBehavior().state == BottomSheetBehavior.STATE_HIDDEN && activity.getFriendBottomSheetBehavior().state == BottomSheetBehavior.STATE_HIDDEN &&
            activity.getConversationBottomSheetBehavior().state == BottomSheetBehavior.STATE_HIDDEN) {
            SkipTrackManager.clear()
        }
    }

    /**
     * Picks one view from the candidates after removing the user's own marker, which must not be
     * null. No candidates returns null and one returns that candidate. With several, the choice
     * depends on each candidate's child index in the map view, as described at the lines below.
     */
    fun pickTakeTurnsMarkerView(activity: HomeActivity, listView: List<View>): View? {
        val takeTurns: View?
        val list = listView.toMutableList()
        if (list.contains(activity.myMarkerView!!)) {
            list.remove(activity.myMarkerView!!)
        }
        if (list.size == 0) {
            takeTurns = null
        } else if (list.size == 1) {
            if (list[0 ] is FriendMarkerView) {
                StatSdk.trackPageEventWithContent(StatConstants.Pages.HOME_MAP, StatConstants.HomeMap.SELECT_FRIEND, "打开 [好友对话]")
            }
            DaltaviaLog.debug("HomeActivity", "list size = 1 , " + list.size)
            takeTurns = list[0 ]
        } else {
            var uid: String? = ""
            StatSdk.trackPageEventWithContent(StatConstants.Pages.HOME_MAP, StatConstants.HomeMap.SELECT_FRIEND, "切换选择好友")
            if (activity.getBottomSheetBehavior().state != BottomSheetBehavior.STATE_HIDDEN) {
                uid = ChatStateManager.getCurrentFriend()
                uid = uid ?: ""
                DaltaviaLog.debug("HomeActivity", "getTakeTurnsMarkerView currentSelectedFriendId " + uid)
            }
            val keyValue = HashMap<Int, View?>()
            var currentIndex = -1
            DaltaviaLog.debug("HomeActivity", "list size = " + list.size)
            for (friendMarkerView in list) {
                val i = activity.findViewById<MapView>(R.id.map_view).indexOfChild(friendMarkerView)
                // Views not attached to the map view (index -1) are left out of the choice.
                if (i >= 0) {
                    keyValue[i] = friendMarkerView
                    if (friendMarkerView is FriendMarkerView && friendMarkerView.uid == uid) {
                        currentIndex = i
                    }
                }
            }
            val keySorted = keyValue.keys.sorted()
            DaltaviaLog.debug("HomeActivity", "keySorted size = " + keySorted.size + " ,currentIndex = " + currentIndex + " ")
            // If the current chat friend is a candidate, the next lower index is chosen. keyFilter
            // is ascending, so previous() from its end gives the largest index below the current
            // one.
            if (currentIndex != -1) {
                val keyFilter = keySorted.filter { it < currentIndex }
                for (i in keyFilter) {
                    DaltaviaLog.debug("HomeActivity", "keySorted.filter $i")
                }
                val iter = keyFilter.listIterator(keyFilter.size)
                if (iter.hasPrevious()) {
                    val i = iter.previous()
                    DaltaviaLog.debug("HomeActivity", "getTakeTurnsMarkerView return next view $i")
                    // The current friend's view is reinserted at the smallest candidate index,
                    // below the other candidates. For example, with candidates at 3, 5 and 8 and
                    // the current friend at 8, the view at 5 is returned, the current view moves
                    // to 3, and the others shift to 4 and 6.
                    activity.findViewById<MapView>(R.id.map_view).removeView(keyValue[currentIndex])
                    activity.findViewById<MapView>(R.id.map_view).addView(keyValue[currentIndex], keySorted.first())
                    return keyValue[i]
                }
            }
            DaltaviaLog.debug("HomeActivity", "getTakeTurnsMarkerView return keySorted.last")
            // With no current friend, or none below it, the candidate with the highest child index
            // is returned, which is the one drawn on top.
            takeTurns = keyValue[keySorted.last()]
        }

        return takeTurns
    }

    /**
     * Saves only while the chat sheet is hidden, so moving from one chat to another keeps the
     * first pre-chat camera. lastTouchX holds that zoom separately, and -1 means none is stored.
     */
    fun saveCameraState(activity: HomeActivity) {
        if (activity.getBottomSheetBehavior().state == BottomSheetBehavior.STATE_HIDDEN) {
            activity.lastTouchX = activity.map!!.getCameraPosition().zoom
            activity.lastMarkerCamera = activity.map!!.getCameraPosition()
        }
    }

    /**
     * When a saved zoom and the uid's marker location both exist, it animates to that friend at
     * the saved zoom, clears the zoom and keeps lastMarkerCamera. Otherwise it animates back to
     * the whole saved camera and clears that camera.
     */
    fun restoreCameraState(activity: HomeActivity,uid: String?) {
        if (activity.lastMarkerCamera == null) {
            DaltaviaLog.debug("HomeActivity", "lastCameraPosition == null")
            return
        }
        DaltaviaLog.debug("HomeActivity", "lastCameraPosition == " + activity.lastMarkerCamera)
        if (activity.lastTouchX != -1f && uid != null) {
            var latLng: LatLng? = null
            // If several markers share the uid, the last one's LatLng is used.
            activity.friendMarkerViews.filter { f -> f.uid == uid }.forEach { latLng = it.latLng }
            if (latLng != null) {
                activity.map!!.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(latLng!!, activity.lastTouchX), getCameraAnimDuration(activity), null)
                activity.lastTouchX = -1f
                return
            }
        }
        activity.map!!.animateCamera(CameraUpdateFactory.newCameraPosition(activity.lastMarkerCamera),
            getCameraAnimDuration(activity),
            null)
        activity.lastMarkerCamera = null
    }

    /**
     * Animations are shorter near the top zoom: 100 ms when zoom + 1.5 exceeds the max zoom,
     * otherwise 300 ms. With a max of 20, zoom 19 gives 100 ms and zoom 18 gives 300 ms.
     */
    fun getCameraAnimDuration(activity: HomeActivity): Long {
        return if (activity.map!!.getCameraPosition() != null && activity.map!!.getCameraPosition().zoom + 1.5 > activity.map!!.getMaxZoomLevel())
            100L
        else
            300L
    }
}
