package com.here.chat.common.hereapi;

import static org.junit.Assert.assertEquals;

import com.here.chat.common.hereapi.bean.ApiResponse;
import com.here.chat.common.hereapi.bean.BaseLocation;
import com.here.chat.common.hereapi.bean.FriendLocation;
import com.here.chat.common.hereapi.bean.FriendLocationResp;
import com.here.chat.common.hereapi.bean.AddFriendReq;
import com.here.chat.common.hereapi.bean.LoginInfoBean;
import com.here.chat.common.hereapi.bean.PhoneRegionBean;
import com.here.chat.common.hereapi.bean.UidBean;
import com.here.chat.common.hereapi.bean.UserInfo2;
import com.here.chat.common.support.ApiClient2;
import com.here.chat.stub.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's ApiService on the direct path (ApiClient2's Retrofit, encrypted bodies) against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApiServiceDirectTest {
    private ApiServer server;
    private ApiService api;

    @Before
    public void setUp() throws Exception {
        server = new ApiServer(0, "/");
        ApiClient2.INSTANCE.setBaseUrl(server.getBaseUrl());
        api = ApiClient2.INSTANCE.createApiService(ApiService.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String login(String phone) {
        api.sendSmsCode(new PhoneRegionBean(phone, null)).blockingFirst();
        LoginInfoBean req = new LoginInfoBean();
        req.loginType = "phone";
        req.openId = phone;
        req.accessToken = server.smsInbox(phone);
        ApiResponse<UserInfo2> reply = api.login(req).blockingFirst();
        return reply.getData().uid;
    }

    @Test
    public void friendReadsBackTheReportedLocation() {
        String alice = login("13800000001");
        String bob = login("13800000002");
        AddFriendReq add = new AddFriendReq();
        add.setUid(alice);
        add.setType(1);
        api.addFriend(add).blockingFirst();

        login("13800000001");
        UidBean confirm = new UidBean();
        confirm.uid = bob;
        api.confirmAddFriend(confirm).blockingFirst();
        BaseLocation here = new BaseLocation();
        here.latitude = 22.54;
        here.longitude = 113.93;
        here.accuracy = 12;
        here.time = System.currentTimeMillis();
        api.reportLocation(here).blockingFirst();

        login("13800000002");
        FriendLocationResp resp = api.getFriendsLocation().blockingFirst().getData();
        FriendLocation location = resp.locations.get(0);
        assertEquals(alice, location.getUid());
        assertEquals(22.54, location.latitude, 1e-9);
        assertEquals(113.93, location.longitude, 1e-9);
    }
}
