/*
 * Sets up the shared startup path for every screen. onCreate routes the splash screen, entrance
 * screens and all other screens through login and readiness checks. Screens that fail a check are
 * sent to SplashActivity and finished, and only screens that pass reach initContent. The class
 * also swaps common layout tags for Auto variants as views are inflated, and offers two window
 * styling helpers: a transparent status bar and immersive full screen.
 */
package com.here.chat.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.statusbar.util.StatusBarUtil;
import com.here.chat.common.support.ModuleRegistry;
import com.here.chat.common.support.StartupGate;
import com.here.chat.logic.login.LoginManager;
import com.here.chat.logic.manager.InitManager;
import com.here.chat.logic.manager.NotificationHelper;
import com.here.chat.view.AutoHorizontalScrollView;
import com.here.chat.view.AutoSlidingPanelayout;
import com.daltavia.utils.DaltaviaLog;
import com.zhy.autolayout.AutoFrameLayout;
import com.zhy.autolayout.AutoLinearLayout;
import com.zhy.autolayout.AutoRelativeLayout;
import xyz.nordador.push.PushFacade;

public abstract class BaseActivity extends AppCompatActivity {
    private static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Set true only on the API 23+ branch of setTransparentStatusBar; the API 19–22 branch leaves
     * it unchanged.
     */
    protected boolean statusBarTinted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The support library keeps saved fragment state under this key. Removing it before
        // super.onCreate stops fragments from being recreated from a stale bundle.
        if (savedInstanceState != null) {
            savedInstanceState.remove("android:support:fragments");
        }

        super.onCreate(savedInstanceState);

        String className = getClass().getName();
        DaltaviaLog.debug(TAG, "onCreate " + className);

        // The splash screen is matched by its exact class name string, so a subclass with another
        // name takes the general branch instead.
        if ("com.here.chat.ui.SplashActivity".equals(className)) {
            DaltaviaLog.debug(TAG, "onCreate SPLASH_NAME");
            // A second splash launch closes itself when the user is logged in and a chat screen
            // already exists, or when any other activity is running.
            if (LoginManager.INSTANCE.isLoggedIn() && InitManager.INSTANCE.hasChatActivity()) {
                DaltaviaLog.debug(TAG, "had started app,do need start again");
                this.finish();
            } else if (InitManager.INSTANCE.hasOtherActivity(this)) {
                DaltaviaLog.debug(TAG, "had activity");
                this.finish();
            } else {
                initContent(savedInstanceState);
            }
        } else {
            // Only screens marked with EntranceMarker get the login check; other screens rely on
            // the StartupGate check below.
            if (this instanceof EntranceMarker) {
                if ("com.here.chat.ui.HomeActivity".equals(className)) {
                    // The notification extra is read only for HomeActivity, and an empty or
                    // missing uid leaves the current sender unchanged.
                    String friendUid = getIntent().getStringExtra("key_notification_friend_uid");
                    if (!TextUtils.isEmpty(friendUid)) {
                        NotificationHelper.INSTANCE.setCurrentSender(friendUid);
                    }
                }

                if (!LoginManager.INSTANCE.isLoggedIn()) {
                    // jump home , but it's stop. maybe it's started because of process killed
                    DaltaviaLog.verbose(TAG, "jump home , but is not login . maybe it's started because of process killed");
                    startActivity(new Intent(this, SplashActivity.class));
                    finish();
                    // Records that this screen was sent to SplashActivity and finished, so
                    // initContent never ran.
                    this.redirected = true;
                    return;
                }
            }

            // Every non-splash screen, entrance screens included once they pass the login check,
            // must also find startup data ready.
            if (!StartupGate.getInstance().isReady()) {
                // not entrance acitivty. data not ready. just finish it. maybe it's started because of process killed
                DaltaviaLog.verbose(TAG, "not entrance acitivty. data not ready. just finish. maybe it's started because of process killed");
                startActivity(new Intent(this, SplashActivity.class));
                finish();
                this.redirected = true;
                return;
            }

            // The push module is optional; when it is not registered the agent start is simply
            // skipped.
            PushFacade push = ModuleRegistry.findModule(PushFacade.class);
            if (push != null) {
                push.startPushAgent();
            }

            initContent(savedInstanceState);
        }
    }

    protected boolean redirected = false;

    /**
     * Subclasses build their UI here. It runs once from onCreate, and only when none of the checks
     * above finished the screen.
     */
    public abstract void initContent(Bundle savedInstanceState);

    private boolean autoLayoutEnabled = true;

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        View view = null;
        if (autoLayoutEnabled) {
            if (name.equals("FrameLayout")) {
                view = new AutoFrameLayout(context, attrs);
            }
            if (name.equals("LinearLayout")) {
                view = new AutoLinearLayout(context, attrs);
            }
            if (name.equals("RelativeLayout")) {
                view = new AutoRelativeLayout(context, attrs);
            }
            if (name.equals("android.support.v4.widget.SlidingPaneLayout")) {
                view = new AutoSlidingPanelayout(context, attrs);
            }
            if (name.equals("android.widget.HorizontalScrollView")) {
                view = new AutoHorizontalScrollView(context, attrs);
            }
        }

        return view == null ? super.onCreateView(name, context, attrs) : view;
    }

    /**
     * A marker with no methods; implementing it opts a screen into the login check in onCreate.
     */
    public static interface EntranceMarker {

    }

    /**
     * On API 23+ the status bar becomes transparent, content is laid out beneath it, and it is
     * tinted fully transparent. On API 19–22 the status and navigation bars become translucent
     * with a semi-transparent black tint. Below API 19 nothing changes.
     */
    protected final void setTransparentStatusBar() {
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= 23) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.setStatusBarColor(0);
            statusBarTinted = true;

            StatusBarUtil.setColor(BaseActivity.this, Color.parseColor("#00ffffff"));

        } else if (Build.VERSION.SDK_INT >= 19) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

            if (Build.VERSION.SDK_INT >= 21) {
                window.setStatusBarColor(0);
            }

            StatusBarUtil.setColor(BaseActivity.this, Color.parseColor("#32000000"));
        }
    }

    /**
     * Hides the status and navigation bars. On API 19+ the bars come back only temporarily after a
     * swipe (sticky immersive); older versions fall back to low-profile mode.
     */
    public final void applyFullScreenUi(final Window window) {
        int immersiveModeUiOptions;
        if (Build.VERSION.SDK_INT >= 19) {
            immersiveModeUiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            immersiveModeUiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }

        window.getDecorView().setSystemUiVisibility(immersiveModeUiOptions);
        // re-apply whenever the system changes the UI visibility
        window.getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                applyFullScreenUi(window);
            }
        });
    }

}
