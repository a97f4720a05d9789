/*
 * Stand-in for the permission-guide SDK (pgsdk) of the renamed TMSDK, which cannot be had. It has
 * no per-ROM adaptation data and no accessibility helper: the background-run (3) and auto-start
 * (4) permissions get a manual guide page that leads to the app's system settings screen. Checks
 * answer from the framework where it can tell (overlay 5, toast window 37, battery whitelist 3).
 */
package pelmelix.common.module.pgsdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

public final class PermissionGuide {
    private static Application application;
    private static UpdateListener updateListener;
    private static WindowCallback windowCallback;
    private static PageCallback pageCallback;

    private PermissionGuide() {
    }

    public static void init(Application app) {
        application = app;
    }

    public static void registerUpdateListener(UpdateListener listener) {
        updateListener = listener;
    }

    public static void pullAdapterSolution() {
        if (updateListener != null) {
            updateListener.onCallback(new int[]{3, 4}, new int[]{hasAdapterSolution(3), hasAdapterSolution(4)});
        }
    }

    public static void setWindowCallback(WindowCallback callback) {
        windowCallback = callback;
    }

    public static void setPageCallback(PageCallback callback) {
        pageCallback = callback;
    }

    /** 0 none, 1 helper only, 2 manual guide, 3 both. */
    public static int hasAdapterSolution(int permission) {
        return permission == 3 || permission == 4 ? 2 : 0;
    }

    public static boolean canEnableHelper() {
        return false;
    }

    /** Per permission: 0 granted, -1 not granted or not known. */
    public static int[] checkPermissions(int... permissions) {
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            results[i] = isGranted(permissions[i]) ? 0 : -1;
        }
        return results;
    }

    private static boolean isGranted(int permission) {
        if (Build.VERSION.SDK_INT < 23) {
            return permission != 4;
        }
        switch (permission) {
            case 3:
                PowerManager pm = (PowerManager) application.getSystemService(Context.POWER_SERVICE);
                return pm.isIgnoringBatteryOptimizations(application.getPackageName());
            case 5:
                return Settings.canDrawOverlays(application);
            case 37:
                return true;
            default:
                return false;
        }
    }

    public static String getPermissionName(int permission) {
        switch (permission) {
            case 3:
                return "后台运行";
            case 4:
                return "自启动";
            case 5:
                return "悬浮窗";
            case 37:
                return "通知窗口";
            default:
                return "";
        }
    }

    public static Request build(int permission) {
        return new Request(permission);
    }

    public static final class Request {
        private final int permission;
        private int type;

        private Request(int permission) {
            this.permission = permission;
        }

        /** 1 helper, 0 manual guide. */
        public Request type(int type) {
            this.type = type;
            return this;
        }

        /**
         * Shows the manual guide page; going on from it opens the app's settings screen, and the
         * callback is told the permission was asked for.
         */
        public void request(final RequestCallback callback) {
            final int[] permissions = {permission};
            if (type != 0 || pageCallback == null || hasAdapterSolution(permission) == 0) {
                if (callback != null) {
                    callback.onCallback(permissions, new int[]{-1});
                }
                return;
            }
            pageCallback.onShowText(permissions, 0, "在接下来的设置页中允许“" + getPermissionName(permission) + "”", new PageNextCallback() {
                @Override
                public void onCallback() {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + application.getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    application.startActivity(intent);
                    if (callback != null) {
                        callback.onCallback(permissions, new int[]{1});
                    }
                }
            });
        }
    }
}
