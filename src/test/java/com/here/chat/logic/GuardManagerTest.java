package com.here.chat.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.here.chat.common.hereapi.ApiService;
import com.here.chat.common.hereapi.bean.AddFriendReq;
import com.here.chat.common.hereapi.bean.GuardStartResult;
import com.here.chat.common.support.ApiClient2;
import com.here.chat.logic.login.LoginManager;
import com.here.chat.logic.manager.FriendManager;
import com.here.chat.logic.manager.GuardManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class GuardManagerTest {
    @After
    public void tearDown() {
        LogicTestSupport.stop();
    }

    @Test
    public void guardTripIsStartedAndStopped() throws Exception {
        LogicTestSupport.start();
        String uid = LogicTestSupport.loginByPhone("13800000006");
        List<String> finished = new ArrayList<>();
        GuardManager.INSTANCE.addFinishedListener((removeAll, who) -> {
            finished.add(removeAll + ":" + who);
            return Unit.INSTANCE;
        });

        GuardStartResult trip = LogicTestSupport.await(GuardManager.INSTANCE.startGuardMode2(GuardManager.GuardType.TAXI, 1800));

        assertEquals("TAXI", trip.type);
        assertTrue(trip.expireAt > System.currentTimeMillis());
        assertNotNull(GuardManager.INSTANCE.getStartGuard());
        assertFalse(GuardManager.INSTANCE.isStartGuardExpired());

        LogicTestSupport.await(GuardManager.INSTANCE.stopGuard2());
        for (int i = 0; i < 50 && finished.isEmpty(); i++) {
            LogicTestSupport.idle();
        }

        assertNull(GuardManager.INSTANCE.getStartGuard());
        assertEquals("true:" + uid, finished.get(0));
    }

    @Test
    public void emergencyContactIsKeptAndATimedOutTripsAutoSosGoesToItsOwnerOnly() throws Exception {
        LogicTestSupport.start();
        String alice = LogicTestSupport.loginByPhone("13800000031");
        LoginManager.INSTANCE.clearSession();
        String bob = LogicTestSupport.loginByPhone("13800000032");
        AddFriendReq add = new AddFriendReq();
        add.setUid(alice);
        LogicTestSupport.await(ApiClient2.INSTANCE.createService(ApiService.class).addFriend(add));
        LoginManager.INSTANCE.clearSession();
        LogicTestSupport.loginByPhone("13800000031");
        LogicTestSupport.await(FriendManager.INSTANCE.confirmAddFriend(bob));

        // bob sets his contact as the guard screens do (the contact is fetched at start), then his
        // trip runs out and he calls for help himself
        LoginManager.INSTANCE.clearSession();
        LogicTestSupport.loginByPhone("13800000032");
        LogicTestSupport.await(GuardManager.INSTANCE.fetchEmergencyContact());
        LogicTestSupport.await(GuardManager.INSTANCE.saveEmergencyContact("Mum", "13900000009"));
        assertEquals("Mum", GuardManager.INSTANCE.getEmergencyContactInfo().data.name);
        LogicTestSupport.await(GuardManager.INSTANCE.startGuardMode2(GuardManager.GuardType.TAXI, 1));
        LogicTestSupport.await(GuardManager.INSTANCE.sendSos());

        LoginManager.INSTANCE.clearSession();
        LogicTestSupport.loginByPhone("13800000031");
        List<String> sos = new ArrayList<>();
        GuardManager.INSTANCE.addSosListener(id -> {
            sos.add(String.valueOf(id));
            return Unit.INSTANCE;
        });
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; ) {
            LogicTestSupport.idle();
        }
        assertEquals("a friend's SOS is not mine", 0, sos.size());

        LogicTestSupport.await(GuardManager.INSTANCE.startGuardMode2(GuardManager.GuardType.TAXI, 1));
        for (long end = System.currentTimeMillis() + 5000; sos.isEmpty() && System.currentTimeMillis() < end; ) {
            LogicTestSupport.idle();
        }
        assertEquals(Collections.singletonList("null"), sos);
    }
}
