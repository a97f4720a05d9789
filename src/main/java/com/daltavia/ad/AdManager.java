/*
 * Process-wide singleton that hands the application context to the report and config singletons
 * and records the first launch time. init copies the caller's parameters, prepares report common
 * data, then reads or creates the stored first launch timestamp that
 * SplashAdBuilder.isDelayElapsed later adds to a position's delay. refreshConfig only clears the
 * config-loaded flag, and does nothing while a config request is in flight.
 */
package com.daltavia.ad;

import android.content.Context;
import android.content.SharedPreferences;

import com.daltavia.utils.DaltaviaLog;

import java.util.HashMap;
import java.util.Map;

public final class AdManager {
    Context context;
    boolean running = false;
    private Map<String, String> initParams = new HashMap();

    /**
     * The holder class is initialized only when getInstance first touches it, so the JVM builds
     * exactly one instance lazily.
     */
    static final class InstanceHolder {
        static final AdManager instance = new AdManager();
    }

    private AdManager() {
    }

    public static AdManager getInstance() {
        return InstanceHolder.instance;
    }

    public final void init(Context context2, Map<String, String> map) {
        initParams.putAll(map);
        // Keeps the application context rather than the caller's, so an Activity passed in is not
        // held by these long-lived singletons.
        context = context2.getApplicationContext();
        ReportManager reportManager = ReportManager.getInstance();
        DaltaviaLog.verbose(ReportManager.TAG, "init stat common data begin...");
        reportManager.context = context;
        reportManager.initCommonData(context);
        DaltaviaLog.verbose(ReportManager.TAG, "init stat common data finished.");
        AdConfigCenter configCenter = AdConfigCenter.getInstance();
        configCenter.context = context;
        DaltaviaLog.debug(AdConfigCenter.TAG, "initFirstLaunchTime");
        SharedPreferences sharedPreferences = configCenter.context.getSharedPreferences("first_start_time", 0);
        configCenter.firstLaunchTime = sharedPreferences.getLong("first_start_time_key", 0);
        // Zero means nothing was stored yet, so only the first init ever writes the current time;
        // later runs keep the original value.
        if (configCenter.firstLaunchTime == 0) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            configCenter.firstLaunchTime = System.currentTimeMillis();
            edit.putLong("first_start_time_key", configCenter.firstLaunchTime);
            edit.apply();
        }
    }

    public final SplashAdBuilder newSplashBuilder() {
        return new SplashAdBuilder();
    }

    public final void stop() {
        running = false;
    }

    public final void refreshConfig() {
        AdConfigCenter configCenter = AdConfigCenter.getInstance();
        if (configCenter.requesting) {
            DaltaviaLog.debug(AdConfigCenter.TAG, "is requesting server config , do not update again");
            return;
        }
        configCenter.configLoaded = false;
    }
}
