package com.here.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.here.chat.logic.login.LoginManager;
import com.here.chat.stub.server.ApiServer;
import com.here.chat.ui.HomeActivity;
import com.here.chat.ui.LocationPermissionActivity;
import com.here.chat.ui.LoginActivity;
import com.here.chat.ui.PhoneRegisterActivity;
import com.here.chat.ui.PhoneVerifyActivity;
import com.here.chat.ui.SplashActivity;
import com.here.chat.ui.VideoGuideActivity;
import com.tencent.wns.standin.WnsAccessServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** From the splash screen, a new user logs in by phone against the API stand-in and reaches the home screen. */
@RunWith(StartApp.Runner.class)
@Config(application = MyApplication.class)
@LazyApplication(LazyLoad.ON)
public class PhoneLoginTest {
    private ApiServer api;
    private WnsAccessServer access;

    @After
    public void tearDown() {
        if (access != null) access.stop();
        if (api != null) api.stop();
    }

    @Test
    public void newUserLogsInByPhoneFromTheSplashScreenToHome() throws Exception {
        // the stand-ins at the app's settings (API 127.0.0.1:8080, WNS access localhost:14000)
        api = new ApiServer(8080, "/");
        access = new WnsAccessServer(14000, api.getBaseUrl());
        StartApp.userAllowsEverything();

        Activity shown = StartApp.next(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertEquals(VideoGuideActivity.class, shown.getClass());
        shown.findViewById(R.id.start).performClick();
        shown = StartApp.next(shown);
        assertEquals(LoginActivity.class, shown.getClass());

        // QQ and WeChat sign-in can't be had here (their stand-ins refuse): the phone screen is opened
        // as LoginActivity opens it for an account without a phone number
        shown = Robolectric.buildActivity(PhoneRegisterActivity.class).setup().get();
        ((EditText) shown.findViewById(R.id.phone_number_et)).setText("13800000051");
        shown = StartApp.next(shown);
        assertEquals(PhoneVerifyActivity.class, shown.getClass());
        StartApp.settle(); // the screen asks for the SMS code
        String code = api.smsInbox("13800000051");
        ((EditText) shown.findViewById(R.id.sms_verify_code_et)).setText(code);
        shown = StartApp.next(shown);
        assertEquals(LocationPermissionActivity.class, shown.getClass());
        assertTrue(LoginManager.INSTANCE.isLoggedIn());
        assertEquals("13800000051", LoginManager.INSTANCE.getPhone());

        shown.findViewById(R.id.setting_btn).performClick();
        shown = StartApp.next(shown);
        assertEquals(HomeActivity.class, shown.getClass());
    }
}
