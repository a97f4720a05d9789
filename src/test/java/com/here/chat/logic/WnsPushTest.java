package com.here.chat.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import PUSHAPI.Push;
import PUSHAPI.STMsg;
import QMF_PROTOCAL.QmfDownstream;
import android.app.Application;
import android.content.Intent;

import com.here.chat.common.hereapi.ApiService;
import com.here.chat.common.hereapi.bean.AddFriendReq;
import com.here.chat.common.hereapi.bean.BaseLocation;
import com.here.chat.common.hereapi.bean.FriendLocation;
import com.here.chat.common.hereapi.bean.UidBean;
import com.here.chat.common.hereapi.bean.UserInfoRequest;
import com.here.chat.common.support.ApiClient2;
import com.here.chat.logic.login.LoginManager;
import com.here.chat.logic.manager.FriendManager;
import com.here.chat.logic.manager.InitManager;
import com.here.chat.logic.manager.LocationManager2;
import com.qq.taf.jce.JceOutputStream;
import com.tencent.wns.client.inte.WnsServiceHolder;
import com.tencent.wns.config.ConfigManager;
import com.tencent.wns.data.push.BusinessPushHandler;
import com.tencent.wns.data.push.PushBatchListener;
import com.tencent.wns.standin.WnsAccessServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import xyz.nordador.push.WnsPushService;

/** A friend's location that the API server queues for the logged-in user comes down the WNS connection to MyPushManager. */
@RunWith(RobolectricTestRunner.class)
public class WnsPushTest {
    private WnsAccessServer access;

    @After
    public void tearDown() {
        if (access != null) access.stop();
        LogicTestSupport.stop();
    }

    @Test
    public void queuedFriendLocationReachesMyPushManager() throws Exception {
        Application app = LogicTestSupport.start(false);
        LocationManager2.INSTANCE.setContext(app);
        // as the start command links them
        access = new WnsAccessServer(0, LogicTestSupport.server.getBaseUrl());
        access.setPushSource(new WnsAccessServer.PushSource() {
            public List<String> takePushes(String uid) {
                return LogicTestSupport.server.takePushes(uid);
            }

            public String uidOfWid(String wid) {
                return LogicTestSupport.server.uidOfWid(wid);
            }
        });
        // the access host is the setting wns_access_host (this machine); its port comes as the server's accPort config
        Map<String, Object> ports = Collections.<String, Object>singletonMap("accPort", String.valueOf(access.getPort()));
        ConfigManager.getInstance().listener.update(Collections.singletonMap("WNS", ports));
        InitManager.INSTANCE.initWns(app);
        for (long end = System.currentTimeMillis() + 30000; WnsServiceHolder.getService().getSessionId() == 0
                && System.currentTimeMillis() < end; ) {
            LogicTestSupport.idle();
        }
        assertTrue("no wid", WnsServiceHolder.getService().getSessionId() != 0);

        ApiService api = ApiClient2.INSTANCE.createService(ApiService.class);
        String alice = LogicTestSupport.loginByPhone("13800000021");
        // as the user center sets it: friends without a nickname are not listed
        UserInfoRequest name = new UserInfoRequest();
        name.nickName = "Alice";
        LogicTestSupport.await(api.updateUserInfo(name));
        LoginManager.INSTANCE.clearSession();
        String bob = LogicTestSupport.loginByPhone("13800000022");
        AddFriendReq add = new AddFriendReq();
        add.setUid(alice);
        add.setType(1);
        LogicTestSupport.await(api.addFriend(add));
        LoginManager.INSTANCE.clearSession();
        LogicTestSupport.loginByPhone("13800000021");
        UidBean confirm = new UidBean();
        confirm.uid = bob;
        LogicTestSupport.await(api.confirmAddFriend(confirm));
        BaseLocation here = new BaseLocation();
        here.latitude = 22.54;
        here.longitude = 113.93;
        here.time = System.currentTimeMillis();
        LogicTestSupport.await(api.reportLocation(here));
        // bob logs in on this client: his queued pushes come down to its push service
        LoginManager.INSTANCE.clearSession();
        LogicTestSupport.loginByPhone("13800000022");
        // as the home screen loads them
        LogicTestSupport.await(FriendManager.INSTANCE.syncFriends());

        FriendLocation arrived = null;
        boolean pushed = false;
        for (long end = System.currentTimeMillis() + 20000; arrived == null && System.currentTimeMillis() < end; ) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (("wns.push.to." + app.getPackageName()).equals(started.getAction())) {
                    Robolectric.buildService(WnsPushService.class, started).create().startCommand(0, 1);
                    pushed = true;
                }
            }
            LogicTestSupport.idle();
            arrived = pushed ? LocationManager2.INSTANCE.getFriendLocation(alice) : null;
        }
        assertNotNull("the friend's location did not arrive", arrived);
        assertEquals(here.time, arrived.time);

        // a batch that the app does not take is not acked; when the server sends it again, it is handed on
        long now = System.currentTimeMillis();
        ArrayList<STMsg> msgs = new ArrayList<STMsg>();
        msgs.add(new STMsg("", (byte) 0, now, "m".getBytes("UTF-8")));
        JceOutputStream out = new JceOutputStream();
        out.setServerEncoding("UTF-8");
        new Push(now, msgs, String.valueOf(now), "1").writeTo(out);
        QmfDownstream batch = new QmfDownstream();
        batch.BusiBuff = out.toByteArray();
        final List<Integer> handed = new ArrayList<Integer>();
        BusinessPushHandler handler = BusinessPushHandler.getInstance();
        PushBatchListener appListener = handler.pushListener;
        handler.pushListener = (uin, pushMsgs) -> handed.add(pushMsgs.size()) && handed.size() > 1;
        try {
            handler.handleDownstream(batch);
            handler.handleDownstream(batch);
        } finally {
            handler.pushListener = appListener;
        }
        assertEquals(Arrays.asList(1, 1), handed);
    }
}
