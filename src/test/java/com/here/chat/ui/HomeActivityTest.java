package com.here.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.here.chat.MyApplication;
import com.here.chat.R;
import com.here.chat.StartApp;
import com.here.chat.common.hereapi.ApiService;
import com.here.chat.common.hereapi.bean.AddFriendReq;
import com.here.chat.common.hereapi.bean.BaseLocation;
import com.here.chat.common.hereapi.bean.TypeTimeoutBean;
import com.here.chat.common.hereapi.bean.UidBean;
import com.here.chat.common.hereapi.bean.UserInfoRequest;
import com.here.chat.common.support.ApiClient2;
import com.here.chat.logic.LogicTestSupport;
import com.here.chat.logic.login.LoginManager;
import com.here.chat.logic.manager.ChatStateManager;
import com.here.chat.logic.manager.FriendManager;
import com.here.chat.ui.adapter.ContactsItem;
import com.here.chat.ui.view.FriendMarkerView;
import com.here.chat.view.MainMarkerView;
import com.tencent.imsdk.IMStore;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMMessage;
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory;
import com.tencent.tencentmap.mapsdk.maps.MapView;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import xyz.nordador.push.MiMessageReceiver;

/** The home screen through the app's start: friends Ann and Bob with their locations on the API stand-in. */
@RunWith(StartApp.Runner.class)
@Config(application = MyApplication.class, shadows = HomeActivityTest.PhoneGeocoder.class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start runs: images decode (a shared screenshot's thumbnail)
public class HomeActivityTest {
    /** The phone's geocoder (the host's knows no address): I am in Beijing's Dongcheng district. */
    @Implements(Geocoder.class)
    public static class PhoneGeocoder {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address here = new Address(Locale.CHINA);
            here.setCountryName("中国");
            here.setAdminArea("北京市");
            here.setLocality("北京市");
            here.setSubLocality("东城区");
            return Collections.singletonList(here);
        }
    }

    private String cat;
    private String ann;
    private String bob;
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @After
    public void tearDown() {
        // the managers outlive the test's screen: it lets go of them
        if (controller != null) controller.pause().stop().destroy();
        ScreensOpenTest.stopServers();
    }

    /** A user who logs in on the server, names himself and reports where he is. */
    private static String user(String phone, String name, double latitude, double longitude) throws Exception {
        String uid = LogicTestSupport.loginByPhone(phone);
        UserInfoRequest info = new UserInfoRequest();
        info.nickName = name;
        LogicTestSupport.await(api().updateUserInfo(info));
        reportLocation(latitude, longitude);
        LoginManager.INSTANCE.clearSession();
        return uid;
    }

    /** The logged-in user reports where he is now. */
    private static void reportLocation(double latitude, double longitude) throws Exception {
        BaseLocation here = new BaseLocation();
        here.latitude = latitude;
        here.longitude = longitude;
        here.time = System.currentTimeMillis();
        LogicTestSupport.await(api().reportLocation(here));
    }

    private static ApiService api() {
        return ApiClient2.INSTANCE.createService(ApiService.class);
    }

    /** The user with this phone asks uid to be his friend. */
    private static void askFriend(String phone, String uid) throws Exception {
        AddFriendReq add = new AddFriendReq();
        add.setUid(uid);
        add.setType(1);
        LogicTestSupport.loginByPhone(phone);
        LogicTestSupport.await(api().addFriend(add));
        LoginManager.INSTANCE.clearSession();
    }

    private static void befriend(String phone, String uid) throws Exception {
        LogicTestSupport.loginByPhone(phone);
        UidBean confirm = new UidBean();
        confirm.uid = uid;
        LogicTestSupport.await(api().confirmAddFriend(confirm));
        LoginManager.INSTANCE.clearSession();
    }

    /** Runs the main looper (the clock standing) until the condition holds. */
    private static void until(String what, Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !condition.call(); LogicTestSupport.idle()) {
            // a frame on its time lets the main looper past a layout's barrier
            ShadowSystemClock.advanceBy(Duration.ofMillis(17));
            if (System.currentTimeMillis() > end) throw new AssertionError(what);
        }
    }

    @Before
    public void loggedInWithFriendsOnTheServer() throws Exception {
        // the chat list scrolls to its end on every layout, which asks for the next frame: frames
        // come when the clock reaches them, not at once as Robolectric's default vsync does
        ShadowChoreographer.setPaused(true);
        ScreensOpenTest.started();
        // the map API's geocoder knows Ann's and Bob's streets
        LogicTestSupport.server.addPlace("中国", "北京市", "北京市", "东城区", "王府井大街", 39.905, 116.405, 39.915, 116.415);
        LogicTestSupport.server.addPlace("中国", "北京市", "北京市", "西城区", "宣武门外大街", 39.88, 116.375, 39.89, 116.385);
        cat = user("13800000073", "Cat", 39.8, 116.3);
        ann = user("13800000071", "Ann", 39.91, 116.41);
        LogicTestSupport.loginByPhone("13800000071");
        LogicTestSupport.uploadPhoto(Color.BLUE);
        LoginManager.INSTANCE.clearSession();
        bob = user("13800000072", "Bob", 39.885, 116.38);
        String me = user("13800000061", "Me", 39.9, 116.4);
        askFriend("13800000061", ann);
        askFriend("13800000061", bob);
        befriend("13800000071", me);
        befriend("13800000072", me);
        // Cat asks me to be his friend
        askFriend("13800000073", me);
        // Bob goes on a guard trip: his friends guard him
        LogicTestSupport.loginByPhone("13800000072");
        TypeTimeoutBean trip = new TypeTimeoutBean();
        trip.type = "TAXI";
        trip.timeout = 600;
        LogicTestSupport.await(api().startGuardMode(trip));
        reportLocation(39.885, 116.38);
        LoginManager.INSTANCE.clearSession();
        LogicTestSupport.loginByPhone("13800000061");
        // the device knows where it is
        Location device = new Location(LocationManager.NETWORK_PROVIDER);
        device.setLatitude(39.9);
        device.setLongitude(116.4);
        device.setAccuracy(20);
        device.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, device);

        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        // the first frame lays the map out
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private FriendMarkerView marker(String uid) {
        MapView mapView = home.findViewById(R.id.map_view);
        for (int i = 0; i < mapView.getChildCount(); i++) {
            View child = mapView.getChildAt(i);
            if (child instanceof FriendMarkerView && uid.equals(((FriendMarkerView) child).getUid())) {
                return (FriendMarkerView) child;
            }
        }
        return null;
    }

    /** The marker lies whole on the map's screen, over a shape of its own. */
    private void seen(View marker) {
        int[] at = new int[2];
        marker.getLocationInWindow(at);
        View map = home.findViewById(R.id.map_view);
        assertTrue(marker + " at " + at[0] + "," + at[1], marker.isShown() && at[0] >= 0 && at[1] >= 0
                && at[0] + marker.getWidth() <= map.getWidth() && at[1] + marker.getHeight() <= map.getHeight());
        assertNotNull(marker.getBackground());
    }

    /**
     * The marker's centre lies on its point within 2 px, and it is whole on the map, clear of the
     * top bar and 守护, at its heartbeat's largest too (1.1 about its centre).
     */
    private void onItsPoint(View marker, LatLng point) {
        Point at = home.getMap().getProjection().toScreenLocation(point);
        assertEquals(at.x, marker.getX() + marker.getWidth() / 2f, 2);
        assertEquals(at.y, marker.getY() + marker.getHeight() / 2f, 2);
        Rect drawn = new Rect((int) Math.floor(at.x - marker.getWidth() * 0.55), (int) Math.floor(at.y - marker.getHeight() * 0.55),
                (int) Math.ceil(at.x + marker.getWidth() * 0.55), (int) Math.ceil(at.y + marker.getHeight() * 0.55));
        View map = home.findViewById(R.id.map_view);
        assertTrue(marker + " at " + drawn, new Rect(0, 0, map.getWidth(), map.getHeight()).contains(drawn));
        for (int bar : new int[] {R.id.home_top_bar, R.id.btn_guard}) {
            View v = home.findViewById(bar);
            assertFalse(marker + " under " + v, Rect.intersects(drawn, new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom())));
        }
    }

    /**
     * The selected marker's address line reads the place's names, whole, readable on its white, beside
     * the avatar at its grown size; both lie whole on the visible map, clear of 守护. Returns the avatar's drawn box.
     */
    private RectF namesItsPlace(FriendMarkerView selected, String place) throws Exception {
        View avatar = selected.findViewById(R.id.avatar_layout), address = selected.findViewById(R.id.addressInfoLayout);
        TextView line = selected.findViewById(R.id.addressTv);
        until("no address line " + place + ": " + line.getText(), () -> address.isShown() && place.equals(line.getText().toString()) && !address.isLayoutRequested());
        assertTrue(line.getLayout().getLineCount() == 1 && line.getLayout().getLineWidth(0) <= line.getWidth());
        assertTrue(contrast(line.getCurrentTextColor(), Color.WHITE) >= 4.5);
        RectF avatarDrawn = new RectF(0, 0, avatar.getWidth(), avatar.getHeight()), addressDrawn = new RectF(address.getLeft(), address.getTop(), address.getRight(), address.getBottom());
        avatar.getMatrix().mapRect(avatarDrawn);
        avatarDrawn.offset(selected.getX() + avatar.getLeft(), selected.getY() + avatar.getTop());
        addressDrawn.offset(selected.getX(), selected.getY());
        RectF onMap = new RectF(0, home.findViewById(R.id.home_top_bar).getBottom(), home.findViewById(R.id.map_view).getWidth(), home.findViewById(R.id.chat_view).getTop());
        View guard = home.findViewById(R.id.btn_guard);
        assertFalse(avatarDrawn + " " + addressDrawn, RectF.intersects(avatarDrawn, addressDrawn)
                || RectF.intersects(addressDrawn, new RectF(guard.getLeft(), guard.getTop(), guard.getRight(), guard.getBottom())));
        assertTrue(avatarDrawn + " " + addressDrawn + " " + onMap, onMap.contains(avatarDrawn) && onMap.contains(addressDrawn));
        return avatarDrawn;
    }

    /** The system saves a screenshot to the gallery while home is in front: the dialog it brings. */
    private Dialog screenshot() throws Exception {
        ContentValues shot = new ContentValues();
        shot.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, "Screenshot_1.png");
        shot.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, "Pictures/Screenshots/");
        Uri row = home.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shot);
        try (OutputStream out = home.getContentResolver().openOutputStream(row)) {
                Bitmap picture = Bitmap.createBitmap(32, 48, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.GREEN);
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        home.getContentResolver().notifyChange(row, null);
        aSecondPasses();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // its preview draws the screenshot
        View preview = dialog.findViewById(R.id.screenshot);
        until("no screenshot in the preview", () -> StartApp.drawn(preview).getPixel(preview.getWidth() / 2, preview.getHeight() / 2) == Color.GREEN);
        return dialog;
    }

    /** The friend requests that reached Cat, as the IM server keeps them. */
    private List<String> requestsToCat() {
        List<String> requests = new ArrayList<>();
        for (TIMMessage m : IMStore.received(cat)) {
            String data = new String(((TIMCustomElem) m.getElement(0)).getData(), StandardCharsets.UTF_8);
            if (data.contains("ADD_FRIEND")) requests.add(data);
        }
        return requests;
    }

    /** WCAG's contrast ratio of a text colour, laid over a background colour, to that background. */
    private static double contrast(int text, int background) {
        double a = Color.alpha(text) / 255.0;
        int over = Color.rgb((int) (Color.red(text) * a + Color.red(background) * (1 - a)),
                (int) (Color.green(text) * a + Color.green(background) * (1 - a)), (int) (Color.blue(text) * a + Color.blue(background) * (1 - a)));
        double l1 = Color.luminance(over), l2 = Color.luminance(background);
        return (Math.max(l1, l2) + 0.05) / (Math.min(l1, l2) + 0.05);
    }

    /** The clock moves on by a second, and due frames run: a camera move comes to its end. */
    private static void aSecondPasses() {
        for (int i = 0; i < 10; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The phone book as the add-friend button opens it: its section titles and names, in order. */
    private String phoneBook() throws Exception {
        StartApp.tap(home.findViewById(R.id.btn_add_friend));
        AddFriendActivity book = Robolectric.buildActivity(AddFriendActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        until("the phone book is empty", () -> !book.adapter.getData().isEmpty());
        StringBuilder shown = new StringBuilder();
        for (ContactsItem item : book.adapter.getData()) shown.append(item.isHeader ? item.header : item.t.nickName).append('|');
        book.finish();
        return shown.toString();
    }

    /**
     * One start for the home screen's jobs (the app's managers and the stand-ins at fixed ports
     * live as long as the test's process): the markers, show-all, the search by number, the guard
     * entry, the phone book, the chat with a friend, and a friend's notification tapped on a new start.
     */
    @Test
    public void homeShowsMarkersFindsANumberEntersTheGuardListsThePhoneBookAndOpensChats() throws Exception {
        until("my marker has no location", () -> home.getMyMarkerView().getLatLng() != null);
        until("the friends' markers", () -> marker(ann) != null && marker(bob) != null);
        assertEquals(39.91, marker(ann).getLatLng().latitude, 1e-6);
        assertEquals(116.38, marker(bob).getLatLng().longitude, 1e-6);
        // no unread message: no badge on the friend
        assertNotEquals(View.VISIBLE, marker(ann).findViewById(R.id.unread_note).getVisibility());

        // show all, as the locate button does from my part of the map: the move ends showing all of us
        home.applyLocateState(HomeActivity.LocateState.MAP_SHOW_ALL);
        aSecondPasses();
        assertEquals(HomeActivity.LocateState.MAP_SHOW_ALL, home.getLocateState());
        // each of us is seen at his place: a shape on the map's screen, centred on the point
        onItsPoint(home.getMyMarkerView(), home.getMyMarkerView().getLatLng());
        onItsPoint(marker(ann), marker(ann).getLatLng());
        onItsPoint(marker(bob), marker(bob).getLatLng());
        seen(home.getMyMarkerView());
        seen(marker(ann).findViewById(R.id.iv_avatar));
        seen(marker(bob).findViewById(R.id.iv_avatar));
        // Ann's photo draws on her marker, round
        View annsPhoto = marker(ann).findViewById(R.id.iv_avatar);
        until("Ann's photo is not drawn", () -> StartApp.drawn(annsPhoto).getPixel(annsPhoto.getWidth() / 2, annsPhoto.getHeight() / 2) == Color.BLUE);
        assertNotEquals(Color.BLUE, StartApp.drawn(annsPhoto).getPixel(1, 1));

        // a screenshot: 关闭 closes its dialog with nothing shared; share hands the screenshot to a chooser
        // (home opens the auto-start guide 3 s after its start: that is left aside)
        for (int i = 0; i < 3; i++) aSecondPasses();
        while (shadowOf(home).getNextStartedActivity() != null) continue;
        Dialog shared = screenshot();
        StartApp.tap(shared.findViewById(R.id.btn_close));
        aSecondPasses();
        assertFalse(shared.isShowing());
        assertNull(shadowOf(home).getNextStartedActivity());
        shared = screenshot();
        StartApp.tap(shared.findViewById(R.id.btn_share));
        aSecondPasses();
        Intent sharing = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sharing.getAction());
        assertTrue(sharing.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content://media/"));
        // the picture handed on holds the screenshot
        try (InputStream in = home.getContentResolver().openInputStream(sharing.getParcelableExtra(Intent.EXTRA_STREAM))) {
            Bitmap picture = BitmapFactory.decodeStream(in);
            int middle = picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
            assertTrue(Integer.toHexString(middle), Color.green(middle) > 200 && Color.red(middle) < 60 && Color.blue(middle) < 60);
        }
        shared.dismiss();

        // the SOS view opens the SOS screen, titled 一键求助 before anything is sent
        StartApp.tap(home.findViewById(R.id.one_key_help_view));
        OneKeyHelpActivity sos = Robolectric.buildActivity(OneKeyHelpActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals("一键求助", ((TextView) sos.findViewById(R.id.tv_send_sos_title)).getText().toString());
        sos.finish();

        // a typed number finds that user
        StartApp.tap(home.findViewById(R.id.btn_search_friend));
        EditText searchBox = home.findViewById(R.id.search_box);
        searchBox.setText("13800000073");
        searchBox.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        until("no search result", () -> home.getSupportFragmentManager().findFragmentByTag("search_friend_result") != null);
        DialogFragment result = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("search_friend_result");
        assertEquals("Cat", ((TextView) result.getDialog().findViewById(R.id.dialog_name_tv)).getText().toString());
        // Cat has no photo: his avatar is the default one's shape
        seen(result.getDialog().findViewById(R.id.dialog_icon_iv));
        // 加好友 asks for words: 取消 sends nothing, 发送 sends the request with them
        StartApp.tap(result.getDialog().findViewById(R.id.add_friend_tv));
        StartApp.tap(ShadowDialog.getLatestDialog().findViewById(R.id.add_friend_cancel_tv));
        aSecondPasses();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, requestsToCat().size());
        StartApp.tap(result.getDialog().findViewById(R.id.add_friend_tv));
        aSecondPasses();
        View cancel = ShadowDialog.getLatestDialog().findViewById(R.id.add_friend_cancel_tv);
        View send = ShadowDialog.getLatestDialog().findViewById(R.id.add_friend_send_tv);
        // the two lie apart: each on half of the row, as tall as a finger
        assertEquals(((View) cancel.getParent()).getWidth(), 2 * cancel.getWidth(), 1);
        assertEquals(cancel.getWidth(), send.getWidth());
        assertTrue(send.getHeight() >= 48 * home.getResources().getDisplayMetrics().density);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.add_friend_intro_et)).setText("我是 Me");
        StartApp.tap(send);
        until("no friend request", () -> !requestsToCat().isEmpty());
        assertEquals(1, requestsToCat().size());
        assertTrue(requestsToCat().get(0), requestsToCat().get(0).contains("\"Intro\":\"我是 Me\""));
        until("the search result stays", () -> !result.isAdded());

        // the friend I guard on his trip, whose guard map opens from his avatar
        RecyclerView guarded = home.findViewById(R.id.guarded_avatar_list);
        until("no guarded friend", () -> guarded.getAdapter().getItemCount() == 1 && guarded.getChildCount() == 1);
        StartApp.tap(guarded.getChildAt(0));
        Intent guardMap = shadowOf(home).getNextStartedActivity();
        assertEquals(ProtectFriendMapActivity.class.getName(), guardMap.getComponent().getClassName());
        // its location line names his place: province, city and street
        ProtectFriendMapActivity trip = Robolectric.buildActivity(ProtectFriendMapActivity.class, guardMap).setup().get();
        TextView where = trip.findViewById(R.id.tv_location);
        until("the guard map doesn't name Bob's place: " + where.getText(), () -> "位置：北京市北京市宣武门外大街".equals(where.getText().toString()));
        trip.finish();

        // the guard entry: nobody guards me yet, so the guard status from the server leads to a new trip
        StartApp.tap(home.findViewById(R.id.btn_guard));
        Intent loading = shadowOf(home).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
        LoadingActivity screen = Robolectric.buildActivity(LoadingActivity.class, loading).setup().get();
        until("no guard trip screen", () -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(StartDefendActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // the phone book: Cat, in the phone's contacts, is listed as my friend once I accept his request
        RoboCursor people = new RoboCursor();
        people.setColumnNames(Arrays.asList(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.HAS_PHONE_NUMBER));
        people.setResults(new Object[][] {{"1", "Cat", 1}});
        RoboCursor phones = new RoboCursor();
        phones.setColumnNames(Arrays.asList(ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
        phones.setResults(new Object[][] {{"138 0000 0073", "1"}});
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getContentResolver()).setCursor(ContactsContract.Contacts.CONTENT_URI, people);
        shadowOf(app.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phones);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        assertEquals("添加好友|Cat|", phoneBook());
        LogicTestSupport.await(FriendManager.INSTANCE.confirmAddFriend(cat));
        aSecondPasses();
        assertEquals("1 位好友|Cat|", phoneBook());

        // a tap on a friend's marker opens the chat
        StartApp.tap(marker(ann).findViewById(R.id.iv_avatar));
        // the camera moves to the friend, then the chat opens: the clock moves on, due frames run
        for (int i = 0; i < 20 && ChatStateManager.INSTANCE.getCurrentFriend() == null; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(ann, ChatStateManager.INSTANCE.getCurrentFriend());
        assertNotEquals(BottomSheetBehavior.STATE_HIDDEN, home.getChatSheetBehavior().getState());
        // the chat settles collapsed: its system line (你和 Ann 成为了好友) reads on its background
        aSecondPasses();
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, home.getChatSheetBehavior().getState());
        // her marker, selected, shows her address line beside her avatar, both whole on the map; the avatar stays on her point;
        // she is in my district: the line names her district and street (level 3)
        FriendMarkerView selected = marker(ann);
        RectF avatarDrawn = namesItsPlace(selected, "东城区 王府井大街");
        // her photo draws whole, grown past the marker's bounds
        Bitmap mapDrawn = StartApp.drawn(home.findViewById(R.id.map_view));
        float r = avatarDrawn.width() * 0.3f;
        for (float[] d : new float[][] {{-r, 0}, {r, 0}, {0, -r}, {0, r}}) {
            assertEquals(Color.BLUE, mapDrawn.getPixel((int) (avatarDrawn.centerX() + d[0]), (int) (avatarDrawn.centerY() + d[1])));
        }
        View avatar = selected.findViewById(R.id.avatar_layout);
        Point annAt = home.getMap().getProjection().toScreenLocation(selected.getLatLng());
        assertEquals(annAt.x, selected.getX() + avatar.getLeft() + avatar.getWidth() / 2f, 2);
        assertEquals(annAt.y, selected.getY() + avatar.getTop() + avatar.getHeight() / 2f, 2);
        int background = ((BitmapDrawable) home.findViewById(R.id.chat_view).getBackground()).getBitmap().getPixel(0, 0);
        TextView line = home.findViewById(R.id.chat_content_system_notify);
        assertTrue(line.getText() + " on " + Integer.toHexString(background), contrast(line.getCurrentTextColor(), background) >= 4.5);
        // typing puts the chat in text mode, where its sheet can't be hidden by a drag; back closes it
        home.findViewById(R.id.edit_text).requestFocus();
        assertFalse(home.getChatSheetBehavior().isHideable());
        home.onBackPressed();
        until("back leaves the chat open", () -> home.getChatSheetBehavior().getState() == BottomSheetBehavior.STATE_HIDDEN);
        // I move the map to Bob, as close as it shows Ann, and a finger on his marker opens his chat: he is in another
        // district of my city, so his line names the city and district (level 4)
        home.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(marker(bob).getLatLng(), home.getMap().getCameraPosition().zoom));
        aSecondPasses();
        StartApp.tap(marker(bob).findViewById(R.id.iv_avatar));
        until("Bob's chat is not open", () -> bob.equals(ChatStateManager.INSTANCE.getCurrentFriend()));
        aSecondPasses();
        namesItsPlace(marker(bob), "北京市 西城区");

        // home closes; a tap on Bob's Xiaomi notification starts the app, whose home screen opens his chat
        controller.pause().stop().destroy();
        MiPushMessage tapped = new MiPushMessage();
        tapped.getExtra().put("ext", "{\"FRIEND_UID\":\"" + bob + "\"}");
        new MiMessageReceiver().onNotificationMessageClicked(app, tapped);
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // the splash and location screens go on to home with no extras (PhoneLoginTest); in the new
        // process the saved friends are read from their file after home's onCreate
        Field list = FriendManager.class.getDeclaredField("friendsList"), map = FriendManager.class.getDeclaredField("friendsMap");
        list.setAccessible(true);
        map.setAccessible(true);
        ((List<?>) list.get(FriendManager.INSTANCE)).clear();
        ((Map<?, ?>) map.get(FriendManager.INSTANCE)).clear();
        CountDownLatch created = new CountDownLatch(1);
        ExecutorService io = Executors.newCachedThreadPool();
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.from(task -> io.execute(() -> {
            try { created.await(); } catch (InterruptedException ignored) { }
            task.run();
        })));
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        created.countDown();
        RxJavaPlugins.setIoSchedulerHandler(null);
        for (int i = 0; i < 5 && home.getChatSheetBehavior().getState() == BottomSheetBehavior.STATE_HIDDEN; i++) aSecondPasses();
        assertEquals(bob, ChatStateManager.INSTANCE.getCurrentFriend());
        assertNotEquals(BottomSheetBehavior.STATE_HIDDEN, home.getChatSheetBehavior().getState());
    }
}
