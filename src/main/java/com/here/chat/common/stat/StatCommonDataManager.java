/*
 * Process-wide cache of device and app details used to complete conversation events. init reads
 * the MAC address, IMEI, version code, channel, Build fields and qimei under the object lock, then
 * sets status to FINISH or FAILED and wakes waiters. fillEvent first makes sure init has run,
 * calling it itself on NOT_READY or FAILED, then copies cached values into each empty
 * ConversationEvent field. The public context field must be set before the first fillEvent.
 */
package com.here.chat.common.stat;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.here.chat.common.support.NetworkMonitor;
import com.here.chat.common.support.StartupGate;
import com.here.chat.common.text.QimeiProvider;
import com.daltavia.utils.DateUtils;
import com.daltavia.utils.DeviceInfo;
import com.daltavia.utils.NetworkUtils;
import com.daltavia.utils.DaltaviaLog;

import java.util.Date;
import java.util.UUID;

public class StatCommonDataManager {
    public static final String TAG = StatCommonDataManager.class.getSimpleName();

    /**
     * Read by waitForInitFinish and fillEvent but never assigned here; init's parameter shadows
     * it, so passing a context to init does not store it.
     */
    public Context context;

    /**
     * Package-private and volatile so BaseEvent's field initializer can read it without the lock;
     * null until refreshSession first runs.
     */
    volatile String sessionId;

    private String macAddress = "";
    private String imei = "";

    private String channel;
    private String androidVersion;
    private String brand;
    private String model;
    private String qimei;
    private volatile long sessionStartTime;
    private int versionCode;

    private StatCommonDataManager() {
    }

    private enum InitStatus {
        NOT_READY,
        INITING,
        FAILED,
        FINISH
    }

    private volatile InitStatus status = InitStatus.NOT_READY;

    public void init(Context context) {
        try {
            // The whole read runs under the lock, so another thread cannot see half-filled fields;
            // status stays INITING after this block until FINISH is set below.
            synchronized (this) {
                status = InitStatus.INITING;
                macAddress = DeviceInfo.getMacAddress2(context);
                if (TextUtils.isEmpty(macAddress)) {
                    DaltaviaLog.error(TAG, "got mac address is null. why?");
                }

                String imeiOnce = DeviceInfo.getImei(context);
                // Accepts only strings of digits, the empty string included; anything else leaves
                // imei as it was.
                if (imeiOnce.matches("^[0-9]*$")) {
                    imei = imeiOnce;
                }

                versionCode = DeviceInfo.getVersionCode(context);
                channel = DeviceInfo.getInstallChannel(context);

                androidVersion = Build.VERSION.SDK;
                brand = Build.BRAND;
                model = Build.MODEL;

                qimei = QimeiProvider.getQimei(true);

                if (TextUtils.isEmpty(qimei)) {
                    DaltaviaLog.error(TAG, "cache qimei failed. it's empty. maybe dengta init consume much time.");
                }
            }

            DaltaviaLog.verbose(TAG, "init stat common data finished. then init sdid and product id");

        } catch (Exception e) {
            DaltaviaLog.logException(TAG, e);
            synchronized (this) {
                status = InitStatus.FAILED;
                notifyAll();
            }
            return;
        }

        // Set outside the first lock, so a thread that checks between the two blocks sees INITING
        // and waits for this notifyAll.
        synchronized (this) {
            status = InitStatus.FINISH;
            notifyAll();
        }
    }

    public static StatCommonDataManager getInstance() {
        return WeatherStatManagerInstanceHolder.instance;
    }

    private static class WeatherStatManagerInstanceHolder {
        private static StatCommonDataManager instance = new StatCommonDataManager();
    }

    /**
     * Creates a new random UUID on each call; events built afterwards pick it up in BaseEvent,
     * while earlier ones keep the old id.
     */
    public void refreshSession() {
        sessionId = UUID.randomUUID().toString();
        sessionStartTime = System.currentTimeMillis();
    }

    /**
     * Monitors are reentrant, so a retried init finishes on this thread before the loop. The loop
     * waits only while another thread's init sits between its two lock blocks; wait(5000) releases
     * the lock and rechecks at least every five seconds.
     */
    private synchronized void waitForInitFinish() throws InterruptedException {
        if (status == InitStatus.NOT_READY || status == InitStatus.FAILED) {
            DaltaviaLog.verbose(TAG, "try to init with lock  in waitForInitFinish ");
            init(context);
        }

        try {
            while (status == InitStatus.INITING) {
                DaltaviaLog.verbose(TAG, "try to wait because status is initing");
                wait(5000);
            }

            DaltaviaLog.verbose(TAG, "wait finish init status: " + status.name());
        } catch (InterruptedException e1) {
            DaltaviaLog.error(TAG, "interupted when wait for stat common data init ");
            Thread.currentThread().interrupt();
        }
    }


    public synchronized boolean fillEvent(ConversationEvent e) throws InterruptedException {
        waitForInitFinish();

        // Only FAILED stops filling; FINISH, and INITING after an interrupted wait, both go on to
        // fill the event.
        if (status == InitStatus.FAILED) {
            return false;
        } else {
            if (TextUtils.isEmpty(macAddress)) {
                macAddress = DeviceInfo.getMacAddress2(context);
                DaltaviaLog.error(TAG, "cached mac address is null why ???");
            }

            // A missing session is created on demand, so the event gets a non-empty session id
            // even if refreshSession was never called.
            if (TextUtils.isEmpty(sessionId)) {
                refreshSession();
                DaltaviaLog.error(TAG, "cached mac address is null why ???");
            }

            if (TextUtils.isEmpty(imei)) {
                DaltaviaLog.error(TAG, "cached imei is null why ??? then compute again. ");
                String o = DeviceInfo.getImei(context);
                if (o.matches("^[0-9]*$")) {
                    imei = o;
                }
            }

            if (TextUtils.isEmpty(qimei)) {
                DaltaviaLog.warn(TAG, "cached qimei is null why ???. then compute again. ");
                qimei = QimeiProvider.getQimei(true);
            }

            // From here on, only empty event fields are overwritten, and a version code of 0
            // counts as unset; values the caller already set win.
            if (TextUtils.isEmpty(e.sessionId)) {
                e.sessionId = sessionId;
            }

            if (TextUtils.isEmpty(e.macAddress)) {
                e.macAddress = macAddress;
            }

            if (TextUtils.isEmpty(e.imei)) {
                e.imei = imei;
            }

            if (e.versionCode == 0) {
                e.versionCode = versionCode;
            }

            if (TextUtils.isEmpty(e.channel)) {
                e.channel = channel;
            }

            if (TextUtils.isEmpty(e.androidVersion)) {
                e.androidVersion = androidVersion;
            }

            if (TextUtils.isEmpty(e.brand)) {
                e.brand = brand;
            }

            if (TextUtils.isEmpty(e.model)) {
                e.model = model;
            }

            if (TextUtils.isEmpty(e.netType)) {
                final NetworkMonitor networkMonitor = NetworkMonitor.getInstance();
                // refresh the cached network type while it is still unknown
                if (networkMonitor.currentNetworkType == NetworkUtils.NetworkType.NONE) {
                    networkMonitor.currentNetworkType = NetworkUtils.getNetworkType(StartupGate.getInstance().context);
                }
                final NetworkUtils.NetworkType networkType = networkMonitor.currentNetworkType;

                String network;
                // Maps the type to 2G, 3G, 4G or wifi; any other type, NONE after the refresh
                // included, becomes none.
                switch (networkType) {
                    case MOBILE2G:
                        network = "2G";
                        break;
                    case MOBILE3G:
                        network = "3G";
                        break;
                    case MOBILE4G:
                        network = "4G";
                        break;
                    case WIFI:
                        network = "wifi";
                        break;
                    default:
                        network = "none";
                }
                e.netType = network;
            }


            // qimei is from deng ta. if it's not computed, then report empty.
            if (TextUtils.isEmpty(e.qimei)) {
                // An empty qimei on the event becomes null rather than an empty string when
                // nothing is cached.
                if (!TextUtils.isEmpty(qimei)) {
                    e.qimei = qimei;
                } else {
                    e.qimei = null;
                }
            }


            // 清洗 reportedAt 时间
            if (!TextUtils.isEmpty(e.reportedAt)) {
                // Parses and re-formats with the same second-precision pattern; an unparseable
                // value becomes the current time, and an empty value is left as it is.
                Date reportDateOnce = DateUtils.parseDate(e.reportedAt, "yyyy-MM-dd'T'HH:mm:ss");

                final Date now = new Date();

                final Date reportDate = reportDateOnce != null ? reportDateOnce : now;


                e.reportedAt = DateUtils.formatDate(reportDate, "yyyy-MM-dd'T'HH:mm:ss");
            }

        }

        return true;
    }
}
