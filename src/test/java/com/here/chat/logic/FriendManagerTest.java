package com.here.chat.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.here.chat.common.hereapi.ApiService;
import com.here.chat.common.hereapi.bean.AddFriendReq;
import com.here.chat.common.hereapi.bean.BaseLocation;
import com.here.chat.common.hereapi.bean.HidingData;
import com.here.chat.common.hereapi.bean.LocationShareState;
import com.here.chat.common.hereapi.bean.TimingHideBean;
import com.here.chat.common.hereapi.bean.UserInfo3;
import com.here.chat.common.hereapi.bean.UserInfoRequest;
import com.here.chat.common.support.ApiClient2;
import com.here.chat.logic.login.LoginManager;
import com.here.chat.logic.manager.FriendManager;
import com.here.chat.logic.manager.InviteManager;
import com.here.chat.logic.manager.TimingHideManager;
import com.here.chat.ui.adapter.ModeGroupItem;
import com.here.chat.ui.adapter.ModeSubItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class FriendManagerTest {
    @After
    public void tearDown() {
        LogicTestSupport.stop();
    }

    @Test
    public void acceptedRequestIsPassedOnAndInvisibleForThreeHoursHidesMe() throws Exception {
        LogicTestSupport.start();
        ApiService api = ApiClient2.INSTANCE.createService(ApiService.class);
        String alice = LogicTestSupport.loginByPhone("13800000041");
        LoginManager.INSTANCE.clearSession();
        String bob = LogicTestSupport.loginByPhone("13800000042");
        // as the user center sets it: friends without a nickname are not listed
        UserInfoRequest name = new UserInfoRequest();
        name.nickName = "Bob";
        LogicTestSupport.await(api.updateUserInfo(name));
        AddFriendReq add = new AddFriendReq();
        add.setUid(alice);
        add.setType(1);
        LogicTestSupport.await(api.addFriend(add));
        LoginManager.INSTANCE.clearSession();
        LogicTestSupport.loginByPhone("13800000041");

        // Accept, as the request popup does: bob has no location on the server yet
        UserInfo3 accepted = LogicTestSupport.await(FriendManager.INSTANCE.confirmAddFriend(bob)).getData();
        assertEquals(bob, accepted.uid);
        assertTrue(FriendManager.INSTANCE.isFriend(bob));

        // invisible to bob for 3 hours, as the privacy dialog sends it (seconds from now)
        LocationShareState hide = new LocationShareState();
        hide.setUid(bob);
        hide.setMode("DISABLE");
        hide.setExpireTime(3 * 3600);
        LogicTestSupport.await(FriendManager.INSTANCE.setPrivacy2(Collections.singletonList(hide)));
        BaseLocation here = new BaseLocation();
        here.latitude = 22.54;
        here.longitude = 113.93;
        here.time = System.currentTimeMillis();
        LogicTestSupport.await(api.reportLocation(here));
        LogicTestSupport.await(FriendManager.INSTANCE.syncFriends());

        HidingData.ExpireInfo expire = FriendManager.INSTANCE.getFriendItem(bob).privacy.disable;
        assertEquals(System.currentTimeMillis() + 3 * 3600 * 1000L, expire.expireAt, 60000);
        // the privacy screen's groups: accurate, fuzzy, hidden, each after a header
        ModeGroupItem hidden = (ModeGroupItem) FriendManager.INSTANCE.buildFriendListItems().get(5);
        assertEquals(1, hidden.getSubItems().size());
        assertEquals(bob, ((ModeSubItem) hidden.getSubItems().get(0)).getData().uid);

        LoginManager.INSTANCE.clearSession();
        LogicTestSupport.loginByPhone("13800000042");
        assertEquals(0, LogicTestSupport.await(api.getFriendsLocation()).getData().locations.size());
    }

    @Test
    public void myQrTextAndCodeFindMe() throws Exception {
        LogicTestSupport.start();
        String me = LogicTestSupport.loginByPhone("13800000043");
        ApiService api = ApiClient2.INSTANCE.createService(ApiService.class);

        String qr = LogicTestSupport.await(InviteManager.INSTANCE.createInviteLink(InviteManager.ShareCodeType.QR));

        // the copied code as the clipboard check reads it, and the scanned text as the scan sends it
        Matcher code = Pattern.compile("/(WH([0-9A-Za-z]{12})[A-Z])$").matcher(qr);
        assertTrue(qr, code.find());
        assertEquals(me, LogicTestSupport.await(api.getInviteUserInfo(code.group(2))).getData().uid);
        assertEquals(me, LogicTestSupport.await(api.getInviteUserInfo(qr)).getData().uid);
    }

    @Test
    public void myTimedHidingHidesMeFromFriendsWithinItsWindow() throws Exception {
        LogicTestSupport.start();
        ApiService api = ApiClient2.INSTANCE.createService(ApiService.class);
        String alice = LogicTestSupport.loginByPhone("13800000044");
        LoginManager.INSTANCE.clearSession();
        String bob = LogicTestSupport.loginByPhone("13800000045");
        AddFriendReq add = new AddFriendReq();
        add.setUid(alice);
        LogicTestSupport.await(api.addFriend(add));
        LoginManager.INSTANCE.clearSession();
        LogicTestSupport.loginByPhone("13800000044");
        LogicTestSupport.await(FriendManager.INSTANCE.confirmAddFriend(bob));
        BaseLocation here = new BaseLocation();
        here.latitude = 22.54;
        here.longitude = 113.93;
        here.time = System.currentTimeMillis();
        LogicTestSupport.await(api.reportLocation(here));

        // every day from midnight to midnight, as the timed-hiding screen uploads it
        TimingHideBean timer = TimingHideManager.INSTANCE.getConfigSnapshot();
        timer.setEnabled(true);
        timer.setDays(new ArrayList<>(Arrays.asList(1, 2, 3, 4, 5, 6, 7)));
        timer.setStartTime("00:00:00");
        timer.setEndTime("00:00:00");
        timer.parseTimes();
        TimingHideManager.INSTANCE.uploadConfig(timer);
        for (long end = System.currentTimeMillis() + 10000; !TimingHideManager.INSTANCE.isHideTime()
                && System.currentTimeMillis() < end; ) {
            LogicTestSupport.idle();
        }
        assertTrue(TimingHideManager.INSTANCE.isHideTime());

        LoginManager.INSTANCE.clearSession();
        LogicTestSupport.loginByPhone("13800000045");
        assertEquals(0, LogicTestSupport.await(api.getFriendsLocation()).getData().locations.size());
    }
}
