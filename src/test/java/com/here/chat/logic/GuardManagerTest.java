package com.here.chat.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.here.chat.common.hereapi.bean.GuardStartResult;
import com.here.chat.logic.manager.GuardManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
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
}
