package com.daltavia.ad;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.daltavia.ad.standin.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class AdConfigCenterTest {
    @Test
    public void splashAsksTheAdServerOfTheSettingAndGoesOnWithoutAnAd() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AdServer server = new AdServer(0);
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (info.metaData == null) info.metaData = new Bundle();
        info.metaData.putString("AD_SERVER", "http://127.0.0.1:" + server.getPort());

        AdManager.getInstance().init(app, new HashMap<String, String>());
        AdManager.getInstance().refreshConfig();
        SplashAdBuilder builder = AdManager.getInstance().newSplashBuilder();
        assertFalse(builder.isDelayElapsed("startup"));
        AdConfigCenter center = AdConfigCenter.getInstance();
        for (int i = 0; i < 250 && !center.configLoaded; i++) Thread.sleep(20);
        server.stop();

        assertTrue(center.configLoaded);
        assertFalse(builder.isDelayElapsed("startup"));
    }
}
