package com.here.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.here.chat.MyApplication;
import com.here.chat.R;
import com.here.chat.StartApp;
import com.here.chat.common.hereapi.bean.FriendLocation;
import com.here.chat.logic.LogicTestSupport;
import com.here.chat.logic.login.LoginManager;
import com.here.chat.logic.manager.ChatAdapterItem;
import com.here.chat.logic.manager.ChatItemTypes;
import com.here.chat.logic.manager.ChatStateManager;
import com.here.chat.logic.manager.FriendManager;
import com.here.chat.logic.manager.IMSDKManager;
import com.here.chat.logic.manager.LocationManager2;
import com.here.chat.ui.adapter.ChatListAdapter;
import com.here.chat.ui.view.TakePictureCallback;
import com.here.chat.ui.view.TakePictureClickListener;
import com.tencent.imsdk.IMStore;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMImageElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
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
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(StartApp.Runner.class)
@Config(application = MyApplication.class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // pictures are drawn from their pixels
public class ChatViewTest {
    @After
    public void tearDown() {
        ScreensOpenTest.stopServers();
    }

    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(what, done.getAsBoolean());
    }

    /** The row that the chat list lays out on the screen for the item at position. */
    private static View row(RecyclerView list, int position) throws InterruptedException {
        list.scrollToPosition(position);
        waitFor("the chat list shows row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(RecyclerView list, int position) throws InterruptedException {
        return ((TextView) row(list, position).findViewById(R.id.text)).getText().toString();
    }

    private static List<TIMMessage> receivedByAnn() {
        List<TIMMessage> got = new ArrayList<>();
        for (TIMMessage m : IMStore.received("friend1")) {
            if (m.getSender().equals(LoginManager.INSTANCE.getUid())) got.add(m);
        }
        return got;
    }

    /** A 64x64 picture of one colour, compressed to out. */
    private static void picture(int colour, Bitmap.CompressFormat format, OutputStream out) {
        Bitmap square = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        square.eraseColor(colour);
        square.compress(format, 90, out);
    }

    /** The screen draws about this colour at the fractions x, y of the view's place on it. */
    private static boolean draws(View v, float x, float y, int colour) {
        Bitmap b = StartApp.drawn(v.getRootView());
        int[] place = new int[2];
        v.getLocationInWindow(place);
        int px = place[0] + (int) (x * v.getWidth()), py = place[1] + (int) (y * v.getHeight());
        int at = px >= 0 && py >= 0 && px < b.getWidth() && py < b.getHeight() ? b.getPixel(px, py) : 0;
        return Color.alpha(at) == 255 && Math.abs(Color.red(at) - Color.red(colour)) < 40
                && Math.abs(Color.green(at) - Color.green(colour)) < 40 && Math.abs(Color.blue(at) - Color.blue(colour)) < 40;
    }

    static FriendLocation location(String uid, double latitude, double longitude) {
        FriendLocation location = new FriendLocation();
        location.setUid(uid);
        location.latitude = latitude;
        location.longitude = longitude;
        location.time = System.currentTimeMillis();
        return location;
    }

    @Test
    public void theChatOpensOnAFriendRequestAndATextSendsATextAFaceAndAPictureAndReceivesAText() throws Exception {
        ShadowChoreographer.setPaused(true);
        ScreensOpenTest.loggedInWithAFriend();
        // Ann's photo, a blue square that she uploads on the API stand-in, as it gives her head image
        LoginManager.INSTANCE.clearSession();
        LogicTestSupport.loginByPhone("13800000071");
        FriendManager.INSTANCE.getFriendItem("friend1").headImgUrl = LogicTestSupport.uploadPhoto(Color.BLUE);
        LoginManager.INSTANCE.clearSession();
        LogicTestSupport.loginByPhone("13800000061");
        String me = LoginManager.INSTANCE.getUid();
        LocationManager2.INSTANCE.setMyLocation(location(me, 39.9, 116.4));
        LocationManager2.INSTANCE.updateFriendLocationsByPush(Collections.singletonList(location("friend1", 39.91, 116.41)));
        // Ann's history with me: her friend request, as the API stand-in sends it, and a text
        TIMCustomElem request = new TIMCustomElem();
        request.setData("{\"Type\":\"ADD_FRIEND\",\"Content\":{\"Intro\":\"\",\"Desc\":\"\",\"uid\":\"friend1\"}}".getBytes(StandardCharsets.UTF_8));
        TIMManager.deliverFrom("friend1", me, request);
        TIMTextElem hi = new TIMTextElem();
        hi.setText("hi");
        TIMManager.deliverFrom("friend1", me, hi);
        shadowOf(Looper.getMainLooper()).idle();

        ActivityController<HomeActivity> homeScreen = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = homeScreen.get();
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        shadowOf(Looper.getMainLooper()).idle();
        HomeActivityKt.showChatView(home, "friend1");
        RecyclerView list = home.findViewById(R.id.chat_list);
        waitFor("the history is shown", () -> list.getAdapter().getItemCount() == 2);
        assertEquals("你和 Ann 成为了好友",
                ((TextView) row(list, 0).findViewById(R.id.chat_content_system_notify)).getText().toString());
        assertEquals("hi", text(list, 1));

        // the chat opens collapsed over the map's lower part; a tap on its field puts it in text mode, whose input row shows there
        waitFor("the chat is collapsed", () -> home.getChatSheetBehavior().getState() == BottomSheetBehavior.STATE_COLLAPSED);
        StartApp.tap(home.findViewById(R.id.edit_text));
        waitFor("the face panel closes", () -> !home.findViewById(R.id.face_viewpager).isShown());
        ((EditText) home.findViewById(R.id.edit_text)).setText("hello");
        StartApp.tap(home.findViewById(R.id.btn_send_layout));
        waitFor("Ann gets my text", () -> receivedByAnn().size() == 1);
        assertEquals("hello", text(list, 2));
        assertEquals(ChatAdapterItem.TYPE_SELF, ((ChatListAdapter) list.getAdapter()).getData().get(2).itemType);

        // the face button opens the face panel in the collapsed chat, my latest message above the input row;
        // a tap on its first face sends it
        StartApp.tap(home.findViewById(R.id.face_btn_layout));
        ViewPager pager = home.findViewById(R.id.face_viewpager);
        waitFor("the face panel shows its faces", () -> pager.getChildCount() > 0
                && ((GridView) pager.getChildAt(0).findViewById(R.id.grid_view)).getChildCount() > 0
                && home.findViewById(R.id.content_container).getHeight() > 0 && ((View) pager.getParent()).getTranslationY() == 0);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, home.getChatSheetBehavior().getState());
        Rect seen = new Rect();
        assertTrue("my text shows whole", row(list, 2).getGlobalVisibleRect(seen) && seen.height() == row(list, 2).getHeight());
        GridView grid = pager.getChildAt(0).findViewById(R.id.grid_view);
        StartApp.tap(grid.getChildAt(0).findViewById(R.id.face_image));
        waitFor("Ann gets my face", () -> receivedByAnn().size() == 2);
        assertEquals(TIMElemType.Face, receivedByAnn().get(1).getElement(0).getType());

        // the chat's camera: the device's picture opens the camera screen, whose ok sends it to Ann
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        ShadowCamera.addCameraInfo(0, back);
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        new TakePictureCallback(new TakePictureClickListener(home.findViewById(R.id.chat_view))).onPictureTaken(jpeg.toByteArray(), null);
        Intent camera = shadowOf(home).getNextStartedActivity();
        CameraActivity shown = Robolectric.buildActivity(CameraActivity.class, camera).setup().get();
        StartApp.tap(shown.findViewById(R.id.btn_ok));
        waitFor("Ann gets my picture", () -> receivedByAnn().size() == 3);
        assertEquals(TIMElemType.Image, receivedByAnn().get(2).getElement(0).getType());

        TIMTextElem bye = new TIMTextElem();
        bye.setText("see you");
        TIMManager.deliverFrom("friend1", me, bye);
        waitFor("Ann's text is shown", () -> list.getAdapter().getItemCount() == 5);
        assertEquals("see you", text(list, 4));
        assertEquals("friend1", ChatStateManager.INSTANCE.getCurrentFriend());

        // Ann's photo shows in her rows, round; a red photo she sends shows as its thumbnail
        View annsPhoto = row(list, 4).findViewById(R.id.icon);
        waitFor("Ann's photo shows", () -> draws(annsPhoto, .5f, .5f, Color.BLUE));
        assertTrue("Ann's photo is round", !draws(annsPhoto, .1f, .1f, Color.BLUE));
        File red = new File(home.getCacheDir(), "ann.jpg");
        try (OutputStream out = new FileOutputStream(red)) {
            picture(Color.RED, Bitmap.CompressFormat.JPEG, out);
        }
        TIMImageElem photo = new TIMImageElem();
        photo.setPath(red.getPath());
        TIMManager.deliverFrom("friend1", me, photo);
        waitFor("Ann's photo message is shown", () -> list.getAdapter().getItemCount() == 6);
        View thumbnail = row(list, 5).findViewById(R.id.image);
        waitFor("Ann's photo message draws its thumbnail", () -> draws(thumbnail, .5f, .5f, Color.RED));

        // a green JPEG and a red PNG on the device: the chat's photo strip has a cell that draws each
        for (int colour : new int[] {Color.GREEN, Color.RED}) {
            ContentValues onDevice = new ContentValues();
            onDevice.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, colour == Color.GREEN ? "IMG_1.jpg" : "IMG_2.png");
            onDevice.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, "DCIM/Camera/");
            Uri row = home.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, onDevice);
            try (OutputStream out = home.getContentResolver().openOutputStream(row)) {
                picture(colour, colour == Color.GREEN ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, out);
            }
        }
        StartApp.tap(home.findViewById(R.id.photo_btn_layout));
        RecyclerView strip = home.findViewById(R.id.small_recyclerView);
        View[] cells = new View[2];
        waitFor("the photo strip draws the device's JPEG and PNG", () -> {
            for (int i = 0; i < strip.getChildCount(); i++) {
                View cell = strip.getChildAt(i);
                if (cell.findViewById(R.id.picture) != null && draws(cell, .5f, .5f, Color.GREEN)) cells[0] = cell;
                if (cell.findViewById(R.id.picture) != null && draws(cell, .5f, .5f, Color.RED)) cells[1] = cell;
            }
            return cells[0] != null && cells[1] != null;
        });
        // the strip shows the camera tile and the two pictures, one above the other, each whole on the screen
        // and none over another; 相册 is on the first picture
        assertEquals(3, strip.getAdapter().getItemCount());
        assertEquals(ChatItemTypes.Companion.getTypeCamera(), strip.getAdapter().getItemViewType(0));
        List<Rect> tiles = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            View cell = strip.findViewHolderForAdapterPosition(i).itemView;
            View tile = cell.findViewById(i == 0 ? R.id.camera_textureview : R.id.picture);
            Rect drawn = new Rect();
            assertTrue("tile " + i + " is drawn whole", tile.getGlobalVisibleRect(drawn)
                    && drawn.width() == tile.getWidth() && drawn.height() == tile.getHeight());
            for (Rect other : tiles) assertTrue("tile " + i + " is clear of the others", !Rect.intersects(drawn, other));
            tiles.add(drawn);
            if (i > 0) assertEquals("相册 on the first picture only", i == 1, cell.findViewById(R.id.icon_chat_album).isShown());
        }
        assertTrue("the pictures are one above the other", tiles.get(1).left == tiles.get(2).left);
        // a finger on the red picture previews it, whose send sends it to Ann
        shadowOf(home).clearNextStartedActivities(); // home's cold-start guide, started meanwhile
        StartApp.tap(cells[1].findViewById(R.id.picture));
        waitFor("the picture opens its preview", () -> shadowOf(home).peekNextStartedActivity() != null);
        PreviewAndChoseActivity preview = Robolectric.buildActivity(PreviewAndChoseActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        StartApp.tap(preview.findViewById(R.id.btn_ok));
        waitFor("Ann gets the red picture", () -> receivedByAnn().size() == 4);
        String sent = ((TIMImageElem) receivedByAnn().get(3).getElement(0)).getImageList().get(0).getUrl();
        int at = BitmapFactory.decodeFile(Uri.parse(sent).getPath()).getPixel(0, 0);
        assertTrue("Ann gets the red picture", Color.red(at) > 200 && Color.green(at) < 60);

        // the closed home screen's chat no longer listens for read receipts
        homeScreen.pause().stop().destroy();
        assertTrue(IMSDKManager.INSTANCE.getReceiptListeners().isEmpty());
    }
}
