package com.here.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.here.chat.common.hereapi.ApiService;
import com.here.chat.common.support.ApiClient2;
import com.here.chat.logic.LogicTestSupport;
import com.here.chat.logic.login.LoginManager;
import com.here.chat.stub.server.ApiServer;
import com.here.chat.ui.ClipActivity;
import com.here.chat.ui.HomeActivity;
import com.here.chat.ui.LocationPermissionActivity;
import com.here.chat.ui.LoginActivity;
import com.here.chat.ui.PhoneRegisterActivity;
import com.here.chat.ui.PhoneVerifyActivity;
import com.here.chat.ui.SplashActivity;
import com.here.chat.ui.SystemSettingActivity;
import com.here.chat.ui.UserCenterActivity;
import com.here.chat.ui.VideoGuideActivity;
import com.tencent.wns.standin.WnsAccessServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.Duration;

import retrofit2.HttpException;

/**
 * From the splash screen a new user signs in with QQ (its stand-in answers as the QQ app does), gives a phone
 * number and the SMS code, reaches home, picks an avatar and logs out; against the stand-ins at the app's settings.
 */
@RunWith(StartApp.Runner.class)
@Config(application = MyApplication.class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // pictures decode and draw (the avatar)
public class PhoneLoginTest {
    private ApiServer api;
    private WnsAccessServer access;

    @Before
    public void setUp() throws Exception {
        // the stand-ins at the app's settings (API and WeChat OAuth 127.0.0.1:8080, WNS access localhost:14000)
        api = new ApiServer(8080, "/");
        access = new WnsAccessServer(14000, api.getBaseUrl());
        StartApp.userAllowsEverything();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's storage, where pictures are clipped
    }

    @After
    public void tearDown() {
        if (access != null) access.stop();
        if (api != null) api.stop();
    }

    @Test
    public void newUserSignsInWithQqThenGivesPhoneToHomeAndLogsOut() throws Exception {
        Activity shown = tapOnLoginScreen(R.id.qq_login_btn);
        assertEquals(PhoneRegisterActivity.class, shown.getClass());
        assertTrue(LoginManager.INSTANCE.isQqLogin());
        assertTrue(LoginManager.INSTANCE.getNickName().startsWith("QQ用户"));
        // a space typed after the digits is taken out again
        EditText number = shown.findViewById(R.id.phone_number_et);
        number.setText("138 12");
        number.append(" ");
        assertEquals("138 12", number.getText().toString());

        shown = phoneScreenToCodeScreen(shown, "13800000051");
        assertFalse("a spinner before a code is sent", shown.findViewById(R.id.sms_loading_layout).isShown());
        StartApp.tap(shown.findViewById(R.id.sms_verify_code_et));
        ((EditText) shown.findViewById(R.id.sms_verify_code_et)).setText(api.smsInbox("13800000051"));
        shown = StartApp.next(shown);
        assertEquals(LocationPermissionActivity.class, shown.getClass());
        assertEquals("13800000051", LoginManager.INSTANCE.getPhone());
        shown.findViewById(R.id.setting_btn).performClick();
        shown = StartApp.next(shown);
        assertEquals(HomeActivity.class, shown.getClass());
        ApiService service = ApiClient2.INSTANCE.createService(ApiService.class);
        LogicTestSupport.await(service.getFriends());

        // user centre -> settings -> log out -> confirm, each a tap on the screen: the login screen,
        // and the old token is gone, kept nowhere
        StartApp.tap(shown.findViewById(R.id.btn_user_center));
        Activity home = shown;
        shown = StartApp.next(shown);
        new Instrumentation().callActivityOnPause(home); // covered by the user centre, as a device pauses it
        assertEquals(UserCenterActivity.class, shown.getClass());
        StartApp.tap(shown.findViewById(R.id.user_head_image));
        Intent pick = shadowOf(shown).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // the gallery answers with a red picture of the phone's, the clip screen's 完成 uploads it
        // and the avatar draws it, round
        ContentValues red = new ContentValues();
        red.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, "red.png");
        Uri row = shown.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, red);
        try (OutputStream out = shown.getContentResolver().openOutputStream(row)) {
            picture(Color.RED).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(shown).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(row));
        Intent clipping = shadowOf(shown).getNextStartedActivity();
        Activity clip = Robolectric.buildActivity(ClipActivity.class, clipping).setup().get();
        StartApp.tap(clip.findViewById(R.id.id_action_clip));
        StartApp.settle();
        shadowOf(shown).receiveResult(clipping, shadowOf(clip).getResultCode(), shadowOf(clip).getResultIntent());
        View head = shown.findViewById(R.id.user_head_image);
        String served = api.getBaseUrl() + "avatar/"; // the uploaded picture's address on the stand-in
        for (long end = System.currentTimeMillis() + 20000; !String.valueOf(LoginManager.INSTANCE.getHeadImgUrl()).startsWith(served)
                || !isRed(StartApp.drawn(head), head.getWidth() / 2, head.getHeight() / 2); StartApp.settle()) {
            assertTrue("the avatar draws no red from the stand-in", System.currentTimeMillis() < end);
        }
        assertFalse("a square avatar", isRed(StartApp.drawn(head), 1, 1));
        try (InputStream in = new URL(LoginManager.INSTANCE.getHeadImgUrl()).openStream()) {
            assertTrue("the stand-in serves no red", isRed(BitmapFactory.decodeStream(in), 32, 32));
        }
        StartApp.tap(shown.findViewById(R.id.system_setting_btn));
        shown = StartApp.next(shown);
        assertEquals(SystemSettingActivity.class, shown.getClass());
        // five taps on the title show 发送日志, which shares the log
        for (int i = 0; i < 5; i++) StartApp.tap(shown.findViewById(R.id.collapsing_toolbar_layout));
        StartApp.tap(shown.findViewById(R.id.send_log));
        StartApp.settle(); // the log is copied, then shared
        Intent share = shadowOf(shown).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        StartApp.tap(shown.findViewById(R.id.btn_logout));
        StartApp.tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_yes));
        assertEquals(LoginActivity.class, StartApp.next(shown).getClass());
        ApiClient2.INSTANCE.init(RuntimeEnvironment.getApplication()); // as the next start reads it
        assertEquals(403, ((HttpException) LogicTestSupport.awaitError(service.getFriends())).code());
    }

    private static Bitmap picture(int color) {
        Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    private static boolean isRed(Bitmap b, int x, int y) {
        int c = b.getPixel(x, y);
        return Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60;
    }

    /** Splash -> video guide -> login screen, then a tap on the button; returns the screen it opens. */
    static Activity tapOnLoginScreen(int button) throws Exception {
        Activity shown = StartApp.next(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertEquals(VideoGuideActivity.class, shown.getClass());
        shown.findViewById(R.id.start).performClick();
        shown = StartApp.next(shown);
        assertEquals(LoginActivity.class, shown.getClass());
        shown.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the screen's pause before signing in
        return StartApp.next(shown);
    }

    static Activity phoneScreenToCodeScreen(Activity shown, String phone) throws Exception {
        ((EditText) shown.findViewById(R.id.phone_number_et)).setText(phone);
        shown = StartApp.next(shown);
        assertEquals(PhoneVerifyActivity.class, shown.getClass());
        StartApp.settle(); // the screen asks for the SMS code
        return shown;
    }
}
