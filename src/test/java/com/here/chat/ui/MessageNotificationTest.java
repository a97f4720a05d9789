package com.here.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.BottomSheetBehavior;

import com.here.chat.MyApplication;
import com.here.chat.StartApp;
import com.here.chat.common.hereapi.ApiService;
import com.here.chat.common.hereapi.bean.AddFriendReq;
import com.here.chat.common.hereapi.bean.UidBean;
import com.here.chat.common.hereapi.bean.UserInfoRequest;
import com.here.chat.common.support.ApiClient2;
import com.here.chat.logic.LogicTestSupport;
import com.here.chat.logic.login.LoginManager;
import com.here.chat.logic.manager.ChatStateManager;
import com.here.chat.logic.manager.FriendManager;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMTextElem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.Callable;


/** A friend's texts while the app is in the background: the notification, and its tap. */
@RunWith(StartApp.Runner.class)
@Config(application = MyApplication.class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // Ann's photo decodes
public class MessageNotificationTest {
    private ActivityController<HomeActivity> home;
    private ActivityController<HomeActivity> tapped;

    @After
    public void tearDown() {
        if (tapped != null) tapped.pause().stop().destroy();
        if (home != null) home.destroy();
        ScreensOpenTest.stopServers();
    }

    private static ApiService api() {
        return ApiClient2.INSTANCE.createService(ApiService.class);
    }

    private static void until(String what, Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !condition.call(); LogicTestSupport.idle()) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(17));
            if (System.currentTimeMillis() > end) throw new AssertionError(what);
        }
    }

    private static void text(String from, String to, String words) {
        TIMTextElem text = new TIMTextElem();
        text.setText(words);
        TIMManager.deliverFrom(from, to, text);
    }

    /** The notification that reads these words, if one is posted. */
    private static Notification posted(NotificationManager notifications, String words) {
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            if (words.equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())) return n;
        }
        return null;
    }

    @Test
    public void aTextInTheBackgroundIsNotifiedWithHerPhotoAndItsTapOpensHerChat() throws Exception {
        ShadowChoreographer.setPaused(true);
        Application app = ScreensOpenTest.started();
        // Ann names herself and uploads her photo: blue
        String ann = LogicTestSupport.loginByPhone("13800000071");
        UserInfoRequest info = new UserInfoRequest();
        info.nickName = "Ann";
        LogicTestSupport.await(api().updateUserInfo(info));
        LogicTestSupport.uploadPhoto(Color.BLUE);
        LoginManager.INSTANCE.clearSession();
        // I ask her to be my friend and she accepts
        String me = LogicTestSupport.loginByPhone("13800000061");
        AddFriendReq add = new AddFriendReq();
        add.setUid(ann);
        add.setType(1);
        LogicTestSupport.await(api().addFriend(add));
        LoginManager.INSTANCE.clearSession();
        LogicTestSupport.loginByPhone("13800000071");
        UidBean confirm = new UidBean();
        confirm.uid = me;
        LogicTestSupport.await(api().confirmAddFriend(confirm));
        LoginManager.INSTANCE.clearSession();
        LogicTestSupport.loginByPhone("13800000061");

        home = Robolectric.buildActivity(HomeActivity.class).setup();
        until("Ann is not my friend", () -> FriendManager.INSTANCE.getFriendItem(ann) != null);
        // I read her chat (你和 Ann 成为了好友) and close it
        HomeActivityKt.showChatView(home.get(), ann);
        until("her chat does not open", () -> home.get().getChatSheetBehavior().getState() == BottomSheetBehavior.STATE_COLLAPSED);
        home.get().onBackPressed();
        until("her chat does not close", () -> home.get().getChatSheetBehavior().getState() == BottomSheetBehavior.STATE_HIDDEN);
        // home goes to the background (the home key): then Ann texts me
        home.pause().stop();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        text(ann, me, "hi");
        // (beside the notice that she became my friend, which came as I logged in with no screen in front)
        until("no notification", () -> posted(notifications, "Ann：hi") != null);
        Notification posted = posted(notifications, "Ann：hi");
        Bitmap icon = ((BitmapDrawable) posted.getLargeIcon().loadDrawable(app)).getBitmap();
        assertEquals(Color.BLUE, icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));

        // two more texts: one notification, which counts them
        text(ann, me, "where are you?");
        text(ann, me, "Are you home yet?");
        until("no notification counts them", () -> posted(notifications, "Ann：Are you home yet? 等 3 条消息") != null);
        posted = posted(notifications, "Ann：Are you home yet? 等 3 条消息");
        assertNull("her first notification stays", posted(notifications, "Ann：hi"));

        // a tap on it starts home, which opens her chat
        while (shadowOf(app).getNextStartedActivity() != null) continue;
        posted.contentIntent.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(ann, started.getStringExtra("key_notification_friend_uid"));
        tapped = Robolectric.buildActivity(HomeActivity.class, started).setup();
        until("her chat does not open", () -> ann.equals(ChatStateManager.INSTANCE.getCurrentFriend()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(BottomSheetBehavior.STATE_HIDDEN, tapped.get().getChatSheetBehavior().getState());
    }
}
