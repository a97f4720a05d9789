package com.here.chat.logic;

import static org.junit.Assert.assertEquals;

import com.here.chat.MainModule;
import com.here.chat.common.hereapi.bean.FriendLocation;
import com.here.chat.common.hereapi.bean.UserInfo3;
import com.here.chat.logic.manager.FriendManager;
import com.here.chat.logic.manager.LocationManager2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class LocationManager2Test {
    @After
    public void tearDown() {
        LogicTestSupport.stop();
    }

    private static FriendLocation location(String uid, double latitude, long time) {
        FriendLocation location = FriendLocation.Companion.ofUid(uid);
        location.latitude = latitude;
        location.longitude = 116.4;
        location.time = time;
        return location;
    }

    @Test
    public void pushedFriendLocationReachesListenersAndOnlyANewerOneReplacesIt() throws Exception {
        LogicTestSupport.start();
        LogicTestSupport.loginByPhone("13800000005");
        UserInfo3 friend = new UserInfo3();
        friend.uid = "friend-2";
        friend.nickName = "Friend";
        friend.phoneNumber = "13900000002";
        FriendManager.INSTANCE.addFriend(friend);
        List<FriendLocation> arrived = new ArrayList<>();
        LocationManager2.INSTANCE.addFriendAddedListener(location -> {
            arrived.add(location);
            return Unit.INSTANCE;
        });
        long now = System.currentTimeMillis();

        // a location push from the server, as MainModule hands it on
        MainModule.INSTANCE.setFriendLocations(Collections.singletonList(location("friend-2", 39.9, now)));
        MainModule.INSTANCE.setFriendLocations(Collections.singletonList(location("friend-2", 30.0, now - 60000)));
        for (int i = 0; i < 50 && arrived.isEmpty(); i++) {
            LogicTestSupport.idle();
        }
        for (int i = 0; i < 5; i++) {
            LogicTestSupport.idle();
        }

        assertEquals(1, arrived.size());
        assertEquals("friend-2", arrived.get(0).uid);
        assertEquals(now, LocationManager2.INSTANCE.getFriendLocation("friend-2").time);
        assertEquals(39.9, LocationManager2.INSTANCE.getFriendLocation("friend-2").latitude, 0.01);
    }
}
