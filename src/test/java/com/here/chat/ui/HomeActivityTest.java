package com.here.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.BottomSheetBehavior;
import android.view.View;

import com.here.chat.MyApplication;
import com.here.chat.R;
import com.here.chat.StartApp;
import com.here.chat.common.hereapi.bean.FriendLocation;
import com.here.chat.logic.login.LoginManager;
import com.here.chat.logic.manager.ChatStateManager;
import com.here.chat.logic.manager.FriendManager;
import com.here.chat.logic.manager.LocationManager2;
import com.here.chat.ui.view.FriendMarkerView;
import com.here.chat.view.MainMarkerView;
import com.tencent.tencentmap.mapsdk.maps.MapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.time.Duration;
import java.util.Collections;

@RunWith(StartApp.Runner.class)
@Config(application = MyApplication.class)
@LazyApplication(LazyLoad.ON)
public class HomeActivityTest {
    static FriendLocation location(String uid, double latitude, double longitude) {
        FriendLocation location = new FriendLocation();
        location.setUid(uid);
        location.latitude = latitude;
        location.longitude = longitude;
        location.time = System.currentTimeMillis();
        return location;
    }

    @After
    public void tearDown() {
        ScreensOpenTest.stopServers();
    }

    @Before
    public void loggedInWithAFriendNearby() throws Exception {
        // the chat list scrolls to its end on every layout, which asks for the next frame: frames
        // come when the clock reaches them, not at once as Robolectric's default vsync does
        ShadowChoreographer.setPaused(true);
        ScreensOpenTest.loggedInWithAFriend();
        LocationManager2.INSTANCE.setMyLocation(location(LoginManager.INSTANCE.getUid(), 39.9, 116.4));
        LocationManager2.INSTANCE.updateFriendLocationsByPush(Collections.singletonList(location("friend1", 39.91, 116.41)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeShowsMyMarkerAndMyFriendsMarkerAndOpensTheChatWithTheFriend() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // the first frame lays the map out
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LoginManager.INSTANCE.isLoggedIn());
        MapView mapView = home.findViewById(R.id.map_view);
        MainMarkerView me = null;
        FriendMarkerView friend = null;
        for (int i = 0; i < mapView.getChildCount(); i++) {
            View child = mapView.getChildAt(i);
            if (child instanceof MainMarkerView) me = (MainMarkerView) child;
            if (child instanceof FriendMarkerView && "friend1".equals(((FriendMarkerView) child).getUid())) {
                friend = (FriendMarkerView) child;
            }
        }
        assertNotNull("my marker", me);
        assertNotNull(me.getLatLng());
        assertNotNull("the friend's marker", friend);

        friend.findViewById(R.id.iv_avatar).performClick();
        // the camera moves to the friend, then the chat opens: the clock moves on, due frames run
        for (int i = 0; i < 20 && ChatStateManager.INSTANCE.getCurrentFriend() == null; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("friend1", ChatStateManager.INSTANCE.getCurrentFriend());
        assertNotEquals(BottomSheetBehavior.STATE_HIDDEN, home.getChatSheetBehavior().getState());
    }
}
