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

    /** Settings → check update → 更新: the offered APK downloads whole and its install starts. */
    @Test
    public void updateOfferedFromSettingsDownloadsAndStartsItsInstall() throws Exception {
        Application app = ScreensOpenTest.loggedInWithAFriend();
        byte[] content = new byte[300000];
        new Random(7).nextBytes(content);
        File apk = new File(app.getFilesDir(), "here-2.0.apk");
        Files.write(apk.toPath(), content);
        server = new UpdateServer(0, apk, "2.0", 200, "new map", false);
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        info.metaData.putString("UPDATE_SERVER", "http://127.0.0.1:" + server.getPort() + "/update");
        // the device has room for the download
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);

        SystemSettingActivity settings = Robolectric.buildActivity(SystemSettingActivity.class).setup().get();
        settings.findViewById(R.id.btn_check_update).performClick();
        for (long end = System.currentTimeMillis() + 10000; !(ShadowDialog.getLatestDialog() instanceof UpdateDialog)
                && System.currentTimeMillis() < end; ) {
            LogicTestSupport.idle();
        }
        ((UpdateDialog) ShadowDialog.getLatestDialog()).okButton.performClick();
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
}
