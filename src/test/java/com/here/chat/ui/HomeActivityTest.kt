package com.here.chat.ui

import android.app.Application
import android.os.Looper
import android.support.design.widget.BottomSheetBehavior
import android.view.View
import com.facebook.drawee.backends.pipeline.Fresco
import com.here.chat.R
import com.here.chat.common.hereapi.bean.FriendLocation
import com.here.chat.common.hereapi.bean.UserInfo3
import com.here.chat.common.support.StartupGate
import com.here.chat.common.text.PrefUtils
import com.here.chat.logic.login.LoginManager
import com.here.chat.logic.manager.ChatStateManager
import com.here.chat.logic.manager.FriendManager
import com.here.chat.logic.manager.LocationManager2
import com.here.chat.ui.view.FriendMarkerView
import com.here.chat.view.MainMarkerView
import com.tencent.tencentmap.mapsdk.maps.MapView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    private lateinit var app: Application

    /** Logged in as "me" (the session LoginManager restores), with friend Ann nearby. */
    @Before
    fun loggedInWithAFriendNearby() {
        app = RuntimeEnvironment.getApplication()
        if (!Fresco.hasBeenInitialized()) Fresco.initialize(app)
        StartupGate.getInstance().context = app
        PrefUtils.init(app)
        PrefUtils.putString("login_user_info", """{"uid":"me","nickName":"Me"}""")
        LoginManager.init(app)
        FriendManager.addFriend(UserInfo3().apply { uid = "friend1"; nickName = "Ann" })
        val now = System.currentTimeMillis()
        LocationManager2.setMyLocation(FriendLocation().apply { uid = "me"; latitude = 39.9; longitude = 116.4; time = now })
        LocationManager2.updateFriendLocationsByPush(listOf(FriendLocation().apply {
            uid = "friend1"; latitude = 39.91; longitude = 116.41; time = now
        }))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun homeShowsMyMarkerAndMyFriendsMarkerAndOpensTheChatWithTheFriend() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(LoginManager.isLoggedIn())
        val mapView = home.findViewById<MapView>(R.id.map_view)
        val markers = (0 until mapView.childCount).map { mapView.getChildAt(it) }
        assertNotNull(markers.filterIsInstance<MainMarkerView>().single().latLng)
        val friendMarker = markers.filterIsInstance<FriendMarkerView>().single { it.uid == "friend1" }

        friendMarker.findViewById<View>(R.id.iv_avatar).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)

        assertEquals("friend1", ChatStateManager.getCurrentFriend())
        assertNotEquals(BottomSheetBehavior.STATE_HIDDEN, home.chatSheetBehavior.state)
    }
}
