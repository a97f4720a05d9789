package com.here.chat.ui;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.here.chat.MyApplication;
import com.here.chat.R;
import com.here.chat.StartApp;
import com.here.chat.logic.manager.FriendManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

@RunWith(StartApp.Runner.class)
@Config(application = MyApplication.class)
@LazyApplication(LazyLoad.ON)
public class FriendProfileActivityTest {
    @After
    public void tearDown() {
        ScreensOpenTest.stopServers();
    }

    /** Taps a menu item of the profile's menu; returns the confirmation that it shows. */
    private static Dialog confirmationOf(FriendProfileActivity profile, int item) {
        profile.findViewById(R.id.friend_profile_menu).performClick();
        shadowOf(profile.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void cancelOnTheDeleteAndReportConfirmationsDoesNothing() throws Exception {
        Application app = ScreensOpenTest.loggedInWithAFriend();
        FriendProfileActivity profile = Robolectric.buildActivity(FriendProfileActivity.class,
                new Intent(app, FriendProfileActivity.class).putExtra(FriendProfileActivity.Companion.getKEY_FRIEND_UID(), "friend1"))
                .setup().get();

        for (int item : new int[]{R.id.menu_delete, R.id.menu_tip_off}) {
            Dialog confirmation = confirmationOf(profile, item);
            confirmation.findViewById(R.id.dialog_btn_no).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // neither the deleting progress nor the report reasons open
            assertSame(confirmation, ShadowDialog.getLatestDialog());
        }
        assertTrue(FriendManager.INSTANCE.isFriend("friend1"));

        // the positive button goes on: the report reasons open
        Dialog confirmation = confirmationOf(profile, R.id.menu_tip_off);
        confirmation.findViewById(R.id.dialog_btn_yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(confirmation, ShadowDialog.getLatestDialog());
    }
}
