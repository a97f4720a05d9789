package com.here.chat.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.here.chat.common.hereapi.bean.BaseLocation;
import com.here.chat.logic.manager.LocationManager2;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import xyz.nordador.push.MiMessageReceiver;

/** A vendor pass-through push (the WNS push may have been lost) makes the logged-in app locate me again. */
@RunWith(RobolectricTestRunner.class)
public class PassThroughPushTest {
    @After
    public void tearDown() {
        LogicTestSupport.stop();
    }

    @Test
    public void passThroughPushRelocatesMe() throws Exception {
        Application app = LogicTestSupport.start();
        LogicTestSupport.loginByPhone("13800000041");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager device = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        MiPushMessage push = new MiPushMessage();
        push.setContent("{\"type\":1,\"time\":" + System.currentTimeMillis() + "}");
        new MiMessageReceiver().onReceivePassThroughMessage(app, push);

        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        fix.setAccuracy(30f);
        BaseLocation me = null;
        for (long end = System.currentTimeMillis() + 20000; me == null && System.currentTimeMillis() < end; ) {
            fix.setTime(System.currentTimeMillis());
            device.simulateLocation(fix);
            LogicTestSupport.idle();
            me = LocationManager2.INSTANCE.getMyLocation();
        }
        assertNotNull("I was not located", me);
        assertEquals(31.23, me.latitude, 0.01);
    }
}
