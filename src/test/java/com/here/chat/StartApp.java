package com.here.chat;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.tencent.wns.standin.WnsAccessServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.util.inject.Injector;
import org.robolectric.shadows.ShadowVideoView;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric is the app's host here. Starts the API and WNS access stand-ins on loopback,
 * runs MyApplication from the manifest, then the launcher activity and each screen it opens, and prints
 * the screen that is shown with its visible text. Run: mvn -B -q test -Dtest=StartApp
 */
@RunWith(StartApp.Runner.class)
@Config(application = MyApplication.class)
@LazyApplication(LazyLoad.ON)
public class StartApp {
    /** Host's part: Robolectric's pid has no /proc entry, so FileLog gets the main process name first. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass, injector(testClass));
        }

        /** Where Robolectric's native graphics run on this machine, the start draws the screen it shows. */
        private static Injector injector(Class<?> testClass) {
            if (testClass == StartApp.class && nativeGraphicsHere()) {
                System.setProperty("robolectric.graphicsMode", "NATIVE");
            }
            return defaultInjector().build();
        }

        private static boolean nativeGraphicsHere() {
            String os = System.getProperty("os.name").toLowerCase();
            String arch = System.getProperty("os.arch").replace("amd64", "x86_64");
            os = os.startsWith("mac") ? "mac" : os.startsWith("windows") ? "windows" : "linux";
            return Runner.class.getClassLoader().getResource("native/" + os + "/" + arch + "/") != null;
        }

        @Override
        protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
            Field processName = sandbox.bootstrappedClass(Class.forName("com.daltavia.utils.FileLog")).getDeclaredField("processName");
            processName.setAccessible(true);
            processName.set(null, "com.here.chat");
            super.beforeTest(sandbox, method, bootstrappedMethod);
            // and Robolectric's app has no native library folder: before the (lazy) app is made,
            // Fresco's SoLoader goes into its test mode
            sandbox.bootstrappedClass(Class.forName("com.facebook.soloader.SoLoader")).getMethod("setInTestMode").invoke(null);
        }

        /** and Fresco's natives, whose libraries the host can't load, run as Java (FrescoNatives) */
        @Override
        protected Class<?>[] getExtraShadows(FrameworkMethod method) {
            Class<?>[] config = super.getExtraShadows(method);
            Class<?>[] shadows = java.util.Arrays.copyOf(config, config.length + FrescoNatives.SHADOWS.length);
            System.arraycopy(FrescoNatives.SHADOWS, 0, shadows, config.length, FrescoNatives.SHADOWS.length);
            return shadows;
        }
    }

    @Test
    public void start() throws Exception {
        // the app's settings point at 127.0.0.1:8080 (API) and localhost:14000 (WNS access)
        WnsAccessServer.main(new String[] {"14000", "8080"});
        userAllowsEverything();
        Activity shown = Robolectric.buildActivity(com.here.chat.ui.SplashActivity.class).setup().get();
        for (int i = 0; i < 10; i++) {
            // the host's media player plays a started video to its end (Robolectric's VideoView only keeps the calls)
            playVideosToTheEnd(shown.getWindow().getDecorView());
            Activity next = next(shown);
            if (next == shown) {
                break;
            }
            shown = next;
        }
        System.out.println("screen: " + shown.getClass().getName());
        StringBuilder text = new StringBuilder();
        collectText(shown.getWindow().getDecorView(), text);
        System.out.println("visible text:" + text);
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
            Bitmap shot = drawn(shown.getWindow().getDecorView());
            File file = new File("target", "start-screen.png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + file.getAbsolutePath());
        }
    }

    /** What the view draws (in native graphics mode, its pixels). */
    public static Bitmap drawn(View view) {
        Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(picture));
        return picture;
    }

    /** Settles the shown screen and opens the last one it started (the one on top), else returns it. */
    static Activity next(Activity shown) throws Exception {
        settle();
        Intent started = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            started = i;
        }
        if (started == null || started.getComponent() == null) {
            return shown;
        }
        return Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                .asSubclass(Activity.class), started).setup().get();
    }

    /** The user allows each permission that the app asks for, and the device's location is on. */
    static void userAllowsEverything() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /**
     * A finger on the control as the user sees it: scrolled into sight, then a touch at its centre
     * on its window, which reaches whatever is drawn on top there.
     */
    public static void tap(View control) {
        // the next frame lays out what changed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        control.requestRectangleOnScreen(new Rect(0, 0, control.getWidth(), control.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        int[] at = new int[2];
        control.getLocationInWindow(at);
        float x = at[0] + control.getWidth() / 2f;
        float y = at[1] + control.getHeight() / 2f;
        View window = control.getRootView();
        if (!control.isShown() || control.getWidth() == 0 || control.getHeight() == 0
                || x < 0 || y < 0 || x >= window.getWidth() || y >= window.getHeight()) {
            throw new AssertionError("not on the screen: " + control + " " + control.getWidth() + "x" + control.getHeight() + " at " + at[0] + "," + at[1]);
        }
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    private static void playVideosToTheEnd(View view) {
        if (view instanceof VideoView) {
            ShadowVideoView video = shadowOf((VideoView) view);
            if (video.getCurrentVideoState() == ShadowVideoView.START && video.getOnCompletionListener() != null) {
                video.getOnCompletionListener().onCompletion(null);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                playVideosToTheEnd(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void collectText(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
