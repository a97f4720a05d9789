/*
 * Holds one process-wide floating guide window built from a GuideConfig. show inflates a small
 * circle view and a content panel holding the style view, then picks a window type from
 * PermissionGuide checks. It creates and shows a FloatingGuideWindow and registers a receiver for
 * ACTION_CLOSE_SYSTEM_DIALOGS that dismisses it. dismiss removes the views, unregisters that
 * receiver and clears the state, after which show can build a new window. show and dismiss should
 * be given the same context, since the receiver is registered on it.
 */
package me.corer.permission.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import me.corer.permission.R;
import me.corer.permission.model.GuideConfig;
import me.corer.permission.view.floating.FloatingGuideWindow;
import me.corer.permission.view2.StyleViewFactory;

import pelmelix.common.module.pgsdk.PermissionGuide;

public class GuideWindowManager {
    private static final String TAG = GuideWindowManager.class.getSimpleName();

    /**
     * Package-private so GuideCloseListener can reach it; null means no window is currently shown.
     */
    FloatingGuideWindow guideWindow;

    private GuideConfig guideConfig;
    private BroadcastReceiver closeReceiver;
    private boolean closeable;

    private static GuideWindowManager instance = null;

    private GuideWindowManager() {}

    /**
     * Lazily creates the single instance, locking on the class only while it is still null.
     */
    public static GuideWindowManager getInstance() {
        if (instance == null) {
            synchronized (GuideWindowManager.class) {
                if (instance == null) {
                    instance = new GuideWindowManager();
                }
            }
        }
        return instance;
    }

    public final void show(Context context, @NonNull GuideConfig guideConfig, boolean closeable) {
        // A call while a window exists is ignored, along with its new config and closeable flag.
        if (this.guideWindow == null) {
            this.guideConfig = guideConfig;
            this.closeable = closeable;
            //创建开启引导的原点位置
            View circleView = LayoutInflater.from(context).inflate(R.layout.layout_guide_window_circle, null);
            circleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the circle expands the panel back out of it.
                    guideWindow.expand();
                }
            });

            View contentRootView = LayoutInflater.from(context).inflate(R.layout.layout_guide_window_content_root, null);
            View styleView = StyleViewFactory.createStyleView(context, this.guideConfig);

            LinearLayout layoutContent = contentRootView.findViewById(R.id.layout_content);
            layoutContent.addView(styleView);

            // Only a closeable window wires the close icon. The same flag becomes
            // FloatingGuideWindow's contentAbove, which makes both windows non-focusable and adds
            // the circle window.
            if (this.closeable) {
                View imgClose = contentRootView.findViewById(R.id.img_close);
                imgClose.setOnClickListener(new GuideCloseListener(this));
            }

            //判断系统弹框是否可用
            int[] result5 = PermissionGuide.checkPermissions(5);
            // A first result element of 0 from check 5 selects TYPE_SYSTEM_ALERT, and any other
            // result leads to TYPE_TOAST.
            int windowStyle;
            if (result5[0] == 0) {
                Log.i(TAG, "using system alert window type");
                windowStyle = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            } else {
                int[] result37 = PermissionGuide.checkPermissions(37);
                if (result37[0] == 0) {
                    Log.i(TAG, "using type toast window type");
                    windowStyle = WindowManager.LayoutParams.TYPE_TOAST;
                } else {
                    Log.i(TAG, "using type toast window type");
                    windowStyle = WindowManager.LayoutParams.TYPE_TOAST;
                }
            }
            guideWindow = new FloatingGuideWindow(context, contentRootView, circleView, windowStyle, this.closeable);
            guideWindow.show();

            // The receiver dismisses with the context given to show, so it is unregistered from
            // the same context it was registered on. Pressing home and other actions that close
            // system dialogs therefore also remove the guide.
            closeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent intent) {
                    dismiss(context);
                }
            };
            context.registerReceiver(closeReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
    }

    /**
     * Each step checks for null first, so a repeated call does nothing more. Clearing guideWindow
     * is what lets the next show build a fresh window.
     */
    public final void dismiss(Context context) {
        if (guideWindow != null) {
            guideWindow.removeViews();
            guideWindow = null;
        }
        if (closeReceiver != null) {
            context.unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }
        guideConfig = null;
    }

}
