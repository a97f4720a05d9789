package com.here.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.here.chat.logic.login.LoginManager;
import com.here.chat.stub.server.ApiServer;
import com.here.chat.ui.PhoneRegisterActivity;
import com.here.chat.wxapi.WXEntryActivity;
import com.tencent.wns.standin.WnsAccessServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

/** As PhoneLoginTest, with WeChat (its stand-in answers as the WeChat app does), up to a wrong SMS code. */
@RunWith(StartApp.Runner.class)
@Config(application = MyApplication.class)
@LazyApplication(LazyLoad.ON)
public class WeChatLoginTest {
    private ApiServer api;
    private WnsAccessServer access;

    @Before
    public void setUp() throws Exception {
        api = new ApiServer(8080, "/");
        access = new WnsAccessServer(14000, api.getBaseUrl());
        StartApp.userAllowsEverything();
    }

    @After
    public void tearDown() {
        if (access != null) access.stop();
        if (api != null) api.stop();
    }

    @Test
    public void newUserSignsInWithWeChatAndAWrongSmsCodeIsToldSo() throws Exception {
        Activity shown = PhoneLoginTest.tapOnLoginScreen(R.id.weixin_login_btn);
        // WeChat answers on the app's callback screen, which hands the answer on and closes
        assertEquals(WXEntryActivity.class, shown.getClass());
        assertTrue(shown.isFinishing());
        shown = StartApp.next(shown);
        assertEquals(PhoneRegisterActivity.class, shown.getClass());
        assertTrue(LoginManager.INSTANCE.getNickName().startsWith("微信用户"));

        shown = PhoneLoginTest.phoneScreenToCodeScreen(shown, "13800000052");
        String code = api.smsInbox("13800000052");
        ((EditText) shown.findViewById(R.id.sms_verify_code_et)).setText(code.equals("1234") ? "4321" : "1234");
        StartApp.settle();
        assertEquals(shown.getString(R.string.dialog_sms_code_invalid),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText().toString());
        assertTrue(LoginManager.INSTANCE.getPhone().isEmpty());
    }
}
