package com.tencent.base;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Looper;

/**
 * The application context that the WNS code reaches statically; set once by init.
 */
public final class AppContext {
    private static volatile Application application;

    public static void init(Application app) {
        application = app;
    }

    public static Context get() {
        return application;
    }

    public static Context getContext() {
        return application;
    }

    public static Context getInstance() {
        return application;
    }

    public static Context getAppContext() {
        return application;
    }

    public static String getPackageName() {
        return application.getPackageName();
    }

    public static boolean bindService(Intent intent, ServiceConnection conn) {
        return application.bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    public static ComponentName startService(Intent intent) {
        return application.startService(intent);
    }

    public static boolean stopService(Intent intent) {
        return application.stopService(intent);
    }

    public static void unbindService(ServiceConnection conn) {
        application.unbindService(conn);
    }

    public static Looper getLooper() {
        return application.getMainLooper();
    }

    public static Resources getResources() {
        return application.getResources();
    }

    public static Object getSystemService(String name) {
        return application.getSystemService(name);
    }
}
