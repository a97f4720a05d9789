package com.here.chat.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.os.Looper;

import com.here.chat.MyApplication;
import com.here.chat.R;
import com.here.chat.StartApp;
import com.here.chat.logic.LogicTestSupport;
import com.melrelor.checkupdate.UpdateConfig;
import com.melrelor.checkupdate.standin.UpdateServer;
import com.melrelor.checkupdate.ui.MustUpdateActivity;
import com.melrelor.checkupdate.view.UpdateDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

@RunWith(StartApp.Runner.class)
@Config(application = MyApplication.class)
@LazyApplication(LazyLoad.ON)
public class SelfUpdateTest {
    private UpdateServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
        ScreensOpenTest.stopServers();
    }

    /** The update server offers this version, its APK made of bytes from the seed. */
    private byte[] serve(Application app, String version, int code, boolean forced, int seed) throws Exception {
        if (server != null) server.stop();
        byte[] content = new byte[300000];
        new Random(seed).nextBytes(content);
        File apk = new File(app.getFilesDir(), "here-" + version + ".apk");
        Files.write(apk.toPath(), content);
        server = new UpdateServer(0, apk, version, code, "new map", forced);
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        info.metaData.putString("UPDATE_SERVER", "http://127.0.0.1:" + server.getPort() + "/update");
        return content;
    }

    /** The install that the download's end starts: its file holds the offered APK. */
    private static void installs(Application app, byte[] content) throws Exception {
        Intent install = null;
        for (long end = System.currentTimeMillis() + 20000; install == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && "android.intent.action.INSTALL_PACKAGE".equals(started.getAction())) install = started;
        }

        assertNotNull("no install started", install);
        assertTrue(install.getData().getPath().endsWith(new File(UpdateConfig.tempApkPath).getName()));
        assertArrayEquals(content, Files.readAllBytes(new File(UpdateConfig.tempApkPath).toPath()));
    }

    /**
     * Settings → check update → 更新: the offered APK downloads whole and its install starts; a
     * forced update offered later, sent with no length, installs its own APK, not the one before.
     */
    @Test
    public void updateOfferedFromSettingsDownloadsAndStartsItsInstall() throws Exception {
        Application app = ScreensOpenTest.loggedInWithAFriend();
        byte[] content = serve(app, "2.0", 200, false, 7);
        // the device has room for the download
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);

        SystemSettingActivity settings = Robolectric.buildActivity(SystemSettingActivity.class).setup().get();
        settings.findViewById(R.id.btn_check_update).performClick();
        for (long end = System.currentTimeMillis() + 10000; !(ShadowDialog.getLatestDialog() instanceof UpdateDialog)
                && System.currentTimeMillis() < end; ) {
            LogicTestSupport.idle();
        }
        ((UpdateDialog) ShadowDialog.getLatestDialog()).okButton.performClick();
        installs(app, content);

        byte[] forced = serve(app, "3.0", 300, true, 8);
        server.streamed = true; // its APK comes in chunks, with no length
        settings.findViewById(R.id.btn_check_update).performClick();
        Intent must = null;
        for (long end = System.currentTimeMillis() + 10000; must == null && System.currentTimeMillis() < end; ) {
            LogicTestSupport.idle();
            must = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("no forced update screen", must);
        Robolectric.buildActivity(MustUpdateActivity.class, must).setup().get().findViewById(R.id.update_button).performClick();
        installs(app, forced);
    }
}
