package com.melrelor.checkupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import com.melrelor.checkupdate.standin.UpdateServer;
import com.melrelor.checkupdate.view.UpdateDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    @Test
    public void newerVersionOnServerReachesTheCallbackAndIsOffered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File apk = new File(app.getCacheDir(), "here-2.0.apk");
        FileOutputStream out = new FileOutputStream(apk);
        out.write("abc".getBytes("UTF-8"));
        out.close();
        UpdateServer server = new UpdateServer(0, apk, "2.0", 200, "new map", false);
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (info.metaData == null) info.metaData = new Bundle();
        info.metaData.putString("UPDATE_SERVER", "http://127.0.0.1:" + server.getPort() + "/update");

        final UpdateInfo[] received = new UpdateInfo[1];
        UpdateChecker checker = UpdateChecker.getInstance();
        checker.setContext(app);
        checker.setUseTestServer(false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        checker.checkUpdate(app.getPackageName(), activity, new UpdateChecker.UpdateListener() {
            @Override
            public void onStatus(int status) {
            }

            @Override
            public void onUpdateInfo(UpdateInfo updateInfo) {
                received[0] = updateInfo;
            }
        }, false);
        for (int i = 0; i < 500 && received[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop();

        UpdateInfo update = received[0];
        assertTrue(update.isCanUpdate());
        assertEquals("2.0", update.getNewVersionName());
        assertEquals("200", update.getVersionCode());
        assertEquals("900150983cd24fb0d6963f7d28e17f72", update.getMd5());
        assertEquals("http://127.0.0.1:" + server.getPort() + "/apk/here-2.0.apk", update.getApkUrl());
        assertTrue(checker.hasUpdate());
        assertTrue(ShadowDialog.getLatestDialog() instanceof UpdateDialog);
    }
}
