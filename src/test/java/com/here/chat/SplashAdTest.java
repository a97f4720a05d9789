package com.here.chat;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.daltavia.ad.AdManager;
import com.daltavia.ad.standin.AdServer;
import com.here.chat.logic.LogicTestSupport;
import com.here.chat.ui.SplashActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(StartApp.Runner.class)
@Config(application = MyApplication.class)
@LazyApplication(LazyLoad.ON)
public class SplashAdTest {
    private AdServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /** With a start-up ad at the ad server, the splash screen shows its image, then goes on after it. */
    @Test
    public void configuredStartupAdShowsOnTheSplashThenItGoesOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File image = new File(app.getFilesDir(), "ad.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        server = new AdServer(0, image, "startup");
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        info.metaData.putString("AD_SERVER", "http://127.0.0.1:" + server.getPort());
        StartApp.userAllowsEverything();
        // an earlier start asked the ad server as the splash does; the ad config came in the background
        AdManager.getInstance().refreshConfig();
        for (long end = System.currentTimeMillis() + 10000; !AdManager.getInstance().newSplashBuilder().isDelayElapsed("startup")
                && System.currentTimeMillis() < end; ) {
            LogicTestSupport.idle();
        }

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ImageView ad = null;
        for (long end = System.currentTimeMillis() + 10000; (ad == null || ad.getDrawable() == null)
                && System.currentTimeMillis() < end; ) {
            LogicTestSupport.idle();
            ad = findImage(splash.findViewById(R.id.layout_splash_ad));
        }
        assertNotNull("the ad image is not shown", ad == null ? null : ad.getDrawable());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Activity next = StartApp.next(splash);
        assertNotEquals(SplashActivity.class, next.getClass());
        assertEquals(0, ((ViewGroup) splash.findViewById(R.id.layout_splash_ad)).getChildCount());
    }

    private static ImageView findImage(View view) {
        if (view instanceof ImageView) return (ImageView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ImageView found = findImage(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
