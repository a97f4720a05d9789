package com.here.chat.logic;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;

import com.here.chat.common.hereapi.ApiService;
import com.here.chat.common.hereapi.bean.UserData;
import com.here.chat.common.support.ApiClient2;
import com.here.chat.common.support.StartupGate;
import com.here.chat.common.text.PrefUtils;
import com.here.chat.common.text.ProcessUtils;
import com.here.chat.logic.login.LoginManager;
import com.here.chat.logic.manager.InitManager;
import com.here.chat.logic.manager.LocationManager2;
import com.here.chat.logic.manager.NotificationHelper;
import com.here.chat.stat.StatSdk;
import com.here.chat.stub.server.ApiServer;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMSdkConfig;
import com.tencent.wns.client.inte.AppInfo;
import com.tencent.wns.client.inte.WnsServiceHolder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.observers.TestObserver;
import io.reactivex.schedulers.Schedulers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/** The start-up steps of MyApplication that the logic jobs use, against the API stand-in on loopback. */
public final class LogicTestSupport {
    public static ApiServer server;

    private LogicTestSupport() {}

    static Application start() throws IOException {
        return start(true);
    }

    static Application start(boolean quickWns) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        StartupGate.getInstance().context = app;
        InitManager.INSTANCE.registerMainProcessModules(app);
        StatSdk.init(app, ProcessUtils.getAppKey());
        PrefUtils.INSTANCE.init(app);
        LoginManager.INSTANCE.init(app);
        // the managers are objects: a session left by an earlier test in this JVM is ended
        LoginManager.INSTANCE.clearSession();
        assertTrue(TIMManager.getInstance().init(app, new TIMSdkConfig(1400038057)));
        if (quickWns) {
            // WNS as InitManager.initWns sets it up, in quick verification mode: every WNS request
            // fails, so the API calls take the direct path (WnsPushTest sets up the connection itself)
            AppInfo wns = new AppInfo();
            wns.version = "1.0";
            wns.channelId = "test";
            wns.quickVerification = true;
            WnsServiceHolder.getService().init(app, wns);
        }
        ApiClient2.INSTANCE.init(app);
        NotificationHelper.INSTANCE.init(app);
        LocationManager2.INSTANCE.setContext(app);
        server = new ApiServer(0, "/");
        ApiClient2.INSTANCE.setBaseUrl(server.getBaseUrl());
        return app;
    }

    static void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Subscribes off the main thread and runs the main looper until the first value or an error. */
    public static <T> T await(Observable<T> observable) throws InterruptedException {
        TestObserver<T> observer = observable.subscribeOn(Schedulers.io()).test();
        long end = System.currentTimeMillis() + 20000;
        while (observer.valueCount() == 0 && observer.errorCount() == 0 && System.currentTimeMillis() < end) {
            idle();
        }
        observer.assertNoErrors();
        List<T> values = observer.values();
        assertTrue("no value in time", !values.isEmpty());
        return values.get(0);
    }

    /** The logged-in user uploads a 64x64 PNG of one colour as his photo: its address on the API stand-in. */
    public static String uploadPhoto(int colour) throws InterruptedException {
        Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        photo.eraseColor(colour);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        return await(ApiClient2.INSTANCE.createService(ApiService.class).uploadAvatar(MultipartBody.Part.createFormData("file",
                "photo.png", RequestBody.create(MediaType.parse("image/png"), png.toByteArray())))).getData().url;
    }

    /** As await, for a job that is to fail: returns its error. */
    public static Throwable awaitError(Observable<?> observable) throws InterruptedException {
        TestObserver<?> observer = observable.subscribeOn(Schedulers.io()).test();
        long end = System.currentTimeMillis() + 20000;
        while (observer.errorCount() == 0 && System.currentTimeMillis() < end) {
            idle();
        }
        observer.assertNoValues();
        assertTrue("no error in time", observer.errorCount() == 1);
        return observer.errors().get(0);
    }

    /** Runs the main looper until the app has started the given service; returns its intent. */
    static Intent nextStartedService(Application app, Class<?> service) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                idle();
            } else if (started.getComponent() != null && service.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        throw new AssertionError(service.getSimpleName() + " was not started");
    }

    public static void idle() throws InterruptedException {
        ShadowLooper.idleMainLooper();
        Thread.sleep(10);
    }

    /** Phone login as the SMS screens do it: code requested, read from the stand-in's inbox, verified. */
    public static String loginByPhone(String phone) throws InterruptedException {
        UserData sms = await(LoginManager.INSTANCE.requestSmsCode(phone)).getData();
        await(LoginManager.INSTANCE.verifySmsCode(phone, server.smsInbox(phone), sms.sid));
        return LoginManager.INSTANCE.getUid();
    }
}
