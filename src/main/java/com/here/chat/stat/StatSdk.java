/*
 * Sets up the statistics SDKs once, in the background, and routes events to them. init stores the
 * context and key, registers a network listener and starts initSdk on an RxJava io thread. initSdk
 * sets up ReportSdk and UserAction, polls for a QIMEI, fills the common stat data and moves
 * initStatus to FINISH. Every trackEvent call first goes through waitForInit, so an event tracked
 * before setup ends either runs setup on the caller's thread or blocks on initLock until setup
 * ends. initStatus, guarded by initLock, is the state all of these read.
 */
package com.here.chat.stat;

import android.content.Context;
import android.text.TextUtils;

import com.here.chat.common.stat.ActionEvent;
import com.here.chat.common.stat.BeaconReportable;
import com.here.chat.common.stat.ConversationEvent;
import com.here.chat.common.stat.StatCommonDataManager;
import com.here.chat.common.support.NetworkMonitor;
import com.here.chat.common.support.StartupGate;
import com.here.chat.common.text.ProcessUtils;
import com.daltavia.reportsdk.ReportEvent;
import com.daltavia.reportsdk.ReportSdk;
import com.daltavia.utils.DeviceInfo;
import com.daltavia.utils.DaltaviaLog;
import com.daltavia.utils.Stopwatch;
import com.tencent.beacon.event.UserAction;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import java.util.Random;

/**
 * 统计sdk工具类
 */

public class StatSdk {
    static final String TAG = StatSdk.class.getSimpleName();

    /**
     * init sets these before setup runs, and initSdk reads them. If trackEvent runs before init,
     * initSdk runs with both still null.
     */
    private static volatile Context appContext;
    private static String appKey;
    private final static Object initLock = new Object();
    private static InitStatus initStatus = InitStatus.NOT_READY;
    /**
     * Calls ReportSdk.commitEvents on reconnect only once setup has reached FINISH; connections
     * before that are ignored.
     */
    private static NetworkMonitor.ConnectedListener netChangeListener = new NetworkMonitor
            .ConnectedListener() {

        @Override
        public final void onConnected() {
            DaltaviaLog.verbose(TAG, "net connected. commit stat events");
            if (initStatus == InitStatus.FINISH) {
                ReportSdk.commitEvents();
            }
        }
    };

    /**
     * Returns at once if setup has started or finished. Otherwise it schedules setup on an io
     * thread and returns without waiting. The subscriber logs any exception from setup and does
     * not pass it on.
     */
    public static void init(Context context, String appKey) {
        synchronized (initLock) {
            if (initStatus != InitStatus.NOT_READY) {
                return;
            }
        }

        StatSdk.appContext = context;
        StatSdk.appKey = appKey;
        NetworkMonitor.getInstance().addConnectedListener(netChangeListener);
        Observable.create(new ObservableOnSubscribe<Object>() {

            final long delay = 0;

            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                try {
                    if (delay != 0) {
                        DaltaviaLog.debug(TAG, "delay for some time to init stat. delay time:" + delay);
                        Thread.sleep(delay);
                    }

                    DaltaviaLog.debug(TAG, "stat sdk prepare start ... ");
                    Stopwatch stopwatch = new Stopwatch();
                    initSdk();
                    stopwatch.logElapsed(TAG, "stat sdk prepare ", false);

                    DaltaviaLog.debug(TAG, "stat sdk prepared ... ");
                } catch (InterruptedException e) {
                    DaltaviaLog.error(TAG, "interupted when init stat sdk");
                } catch (Exception e) {
                    DaltaviaLog.logException(TAG, e);
                }

            }

        }).subscribeOn(Schedulers.io()).subscribe();

    }

    static void initSdk() throws InterruptedException {

        // The whole setup, including the QIMEI retry sleeps, holds initLock, so callers of
        // waitForInit on other threads block on entering the lock until it returns.
        synchronized (initLock) {
            if (initStatus != InitStatus.NOT_READY) {
                return;
            }

            // INITING is set before any SDK call. If any later step throws, the finally block puts
            // the status back to NOT_READY, so a later init or waitForInit starts again from the
            // beginning.
            initStatus = InitStatus.INITING;
            try {
            Context context = StatSdk.appContext;
            ReportSdk.init(context, appKey);

            Stopwatch stopwatch = new Stopwatch();
            UserAction.initUserAction(context, ProcessUtils.getAppKey());
            UserAction.setChannelID(DeviceInfo.getInstallChannel(context));

            // 等待灯塔SDK可以返回QIMEI，最多重试3次
            {
                // Tries to read the QIMEI at most three times. A non-empty value stops the loop,
                // and an empty one goes straight to the next try without sleeping. Setup carries
                // on even if all three tries fail.
                int tryCount = 3;
                for (int i = 0; i < tryCount; i++) {
                    try {
                        String qimei = UserAction.getQIMEI();
                        if (!TextUtils.isEmpty(qimei)) {
                            break;
                        }
                    } catch (Exception e) {
                        // Only the "not initialised yet" failure is retried. Any other exception,
                        // including one with a null message, ends the loop.
                        if (e.getMessage() != null && e.getMessage().contains("please initUserAction first!")) {
                            // The wait grows with each try: i=0 sleeps 100–199 ms, i=1 sleeps
                            // 200–299 ms and i=2 sleeps 300–399 ms. An interrupt during the sleep
                            // makes initSdk throw InterruptedException, and the finally block
                            // resets the status.
                            int delayTime = new Random(System.currentTimeMillis()).nextInt(100) + (i + 1) * 100;
                            DaltaviaLog.debug(TAG, "get qimei failed. sleep for some time: " + delayTime + " retryCount:" + i);
                            Thread.sleep(delayTime);
                        } else {
                            break;
                        }
                    }

                }
            }

            DaltaviaLog.verbose(TAG, "init dengta finished. so later will get qimie from dengta");
            StatCommonDataManager manager = StatCommonDataManager.getInstance();
            DaltaviaLog.verbose(StatCommonDataManager.TAG, "init stat common data");
            manager.context = appContext;
            manager.init(appContext);
            DaltaviaLog.verbose(StatCommonDataManager.TAG, "init stat common data  sdid and productid finished.");

            stopwatch.logElapsed(TAG, "init dengta", true);

            initStatus = InitStatus.FINISH;
            StartupGate.getInstance().markReady("component_stat_sdk");
            initLock.notifyAll();
            } finally {
                if (initStatus != InitStatus.FINISH) {
                    initStatus = InitStatus.NOT_READY;
                    initLock.notifyAll();
                }
            }
        }
    }

    /**
     * If setup has not started, it runs setup on the calling thread. Otherwise it waits on
     * initLock while setup is running. If interrupted, it restores the interrupt flag and returns without
     * setup having finished.
     */
    private static void waitForInit() throws InterruptedException {
        synchronized (initLock) {
            // This runs while already holding initLock. initSdk enters the same monitor again,
            // which Java allows, so setup runs on this thread.
            if (initStatus == InitStatus.NOT_READY) {
                initSdk();
            }

            try {
                // Re-checks after each wake-up, so it exits on FINISH or on NOT_READY after a
                // failed setup. In the second case waitForInit returns without setup having
                // finished.
                while (initStatus == InitStatus.INITING) {
                    initLock.wait();
                }
            } catch (InterruptedException e) {
                DaltaviaLog.error(TAG, "interupted when wait for stat sdk init ");
                Thread.currentThread().interrupt();
            }
        }

    }

    public static void trackEvent(final ReportEvent event) {
        if (event == null) return;
        //记录打点
        DaltaviaLog.verbose(TAG, "track event : " + event.toString());

        try {
            // An interrupt only restores the flag. The event is still handled below even if setup
            // has not finished.
            waitForInit();
        } catch (InterruptedException e) {
            DaltaviaLog.error(TAG, "interupted when wait for init finish");
            Thread.currentThread().interrupt();
        }

        // Only events that implement BeaconReportable are sent, each on a new thread of its own.
        // Other ReportEvent types are only logged.
        if (event instanceof BeaconReportable) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ((BeaconReportable) event).report();
                }
            }).start();
        }
    }

    public static void trackPageEvent(StatConstants.Pages page, Enum action) {
        trackPageEventWithContent(page, action, "");
    }

    /**
     * The ids are enum ordinals, so reordering the constants in Pages or in an action enum changes
     * the ids sent for existing events. A null page or action throws NullPointerException here.
     */
    public static void trackPageEventWithContent(StatConstants.Pages page, Enum action, String actionTargetContent) {
        ActionEvent currentEvent = new ActionEvent();
        currentEvent.page = page;
        currentEvent.action = action;
        currentEvent.pageId = page.ordinal();
        currentEvent.actionId = action.ordinal();
        currentEvent.description = actionTargetContent;

        trackEvent(currentEvent);
    }

    /**
     * If fillEvent returns false, the ReportException is caught and logged at once. The event is
     * tracked anyway, with whatever base data was filled.
     */
    public static void onNetConnected() {
        final ConversationEvent event = new ConversationEvent();
        try {
            if (!StatCommonDataManager.getInstance().fillEvent(event)) {
                throw new ReportSdk.ReportException("event base data  not ready");
            }
        } catch (Exception e) {
            DaltaviaLog.logException(TAG, e);
        }
        trackEvent(event);
    }

    /**
     * Moves NOT_READY to INITING to FINISH, or back to NOT_READY when setup throws.
     */
    private enum InitStatus {
        NOT_READY,
        INITING,
        FINISH
    }

}
