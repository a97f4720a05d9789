package com.here.daemon;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.daltavia.utils.DaltaviaLog;

/**
 * Keeps a worker service alive: initialize() has the alarm service start it again every interval,
 * register() starts it now.
 */
public final class DaemonManager {
    private static final String TAG = "DaemonManager";
    static Context context;

    private DaemonManager() {
    }

    public static void initialize(Application application, Class<? extends AbsWorkService> serviceClass, int intervalMillis) {
        context = application.getApplicationContext();
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent operation = PendingIntent.getService(context, 0, new Intent(context, serviceClass), flags);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + intervalMillis,
                intervalMillis, operation);
    }

    public static void register(Class<? extends AbsWorkService> serviceClass) {
        if (context == null) {
            DaltaviaLog.warn(TAG, "register before initialize");
            return;
        }
        try {
            context.startService(new Intent(context, serviceClass));
        } catch (IllegalStateException e) {
            // A background app may not start services; the alarm starts it later.
            DaltaviaLog.warn(TAG, "can not start " + serviceClass.getSimpleName() + " now: " + e.getMessage());
        }
    }

    /**
     * Adds the app's sync account, which lets the system wake the app, when the app declares an
     * authenticator for the account type "<package>.daemon" and the account is missing.
     */
    public static void addAccountIfNeed(Application application) {
        String type = application.getPackageName() + ".daemon";
        AccountManager accountManager = AccountManager.get(application);
        for (AuthenticatorDescription description : accountManager.getAuthenticatorTypes()) {
            if (type.equals(description.type)) {
                if (accountManager.getAccountsByType(type).length == 0) {
                    accountManager.addAccountExplicitly(new Account(application.getPackageName(), type), null, null);
                }
                return;
            }
        }
    }
}
