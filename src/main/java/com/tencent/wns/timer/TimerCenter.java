/*
 * Keeps a process-wide set of time-window timers keyed by id and stores them, Java-serialized and
 * hex-encoded, in ClientConfig under "WnsTimerCenter" after every change. The constructor restores
 * that map once when the singleton is created, so timers survive a restart. Callers add timers,
 * remove them by exact id or by a trailing "*" prefix, and call dispatchExpired to report running
 * timers and drop ended ones, all under the instance lock.
 */
package com.tencent.wns.timer;

import android.text.TextUtils;

import com.tencent.base.bytes.ByteUtil;
import com.tencent.wns.client.config.ClientConfig;
import com.tencent.wns.log.WnsLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 计时器中枢
 */
public final class TimerCenter {
    /**
     * Called once per reported timer: timeout is false while the current time lies inside the
     * window, and true after the window has ended and the timer has already been removed.
     */
    public interface TimerCallback {
        public void onTimer(String id, boolean timeout, boolean wifiOnly);
    }

    private static TimerCenter INSTANCE = new TimerCenter();

    /**
     * One timer per id; adding an existing id replaces it. The constructor may swap this map for
     * the deserialized one.
     */
    private ConcurrentHashMap<String, WnsTimer> timers = new ConcurrentHashMap<String, WnsTimer>();

    private TimerCenter() {
        String serialized = ClientConfig.getString("WnsTimerCenter", "");
        if (!TextUtils.isEmpty(serialized)) {
            try {
                byte[] bytes = ByteUtil.fromHexString(serialized);
                if (bytes != null) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                    ObjectInputStream ois = new ObjectInputStream(bais);
                    @SuppressWarnings("unchecked")
                    ConcurrentHashMap<String, WnsTimer> t = (ConcurrentHashMap<String, WnsTimer>) ois.readObject();
                    // A missing or empty stored map leaves the fresh empty map in place; read
                    // failures below are only logged, so startup continues with no timers.
                    if (t != null && t.size() > 0) {
                        this.timers = t;
                    }
                }
            } catch (OptionalDataException e) {
                WnsLogger.warn("WnsTimerCenter", "", e);
            } catch (ClassNotFoundException e) {
                WnsLogger.warn("WnsTimerCenter", "", e);
            } catch (IOException e) {
                WnsLogger.warn("WnsTimerCenter", "", e);
            }
        }
    }

    public static TimerCenter getInstance() {
        return INSTANCE;
    }

    /**
     * An empty map or a failed serialization gives null, which deletes the stored key instead of
     * writing an empty value.
     */
    private void saveTimers() {
        String t = serializeTimers();
        if (!TextUtils.isEmpty(t)) {
            ClientConfig.putString("WnsTimerCenter", t).commit();
        } else {
            ClientConfig.remove("WnsTimerCenter").commit();
        }
    }

    private String serializeTimers() {
        String timers = null;

        if (!this.timers.isEmpty()) {
            try {
                ConcurrentHashMap<String, WnsTimer> t = this.timers;

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                oos.writeObject(t);
                byte[] bytes = baos.toByteArray();
                if (bytes != null) {
                    timers = ByteUtil.toHexString(bytes);
                }
            } catch (IOException e) {
                WnsLogger.warn("WnsTimerCenter", "", e);
            }
        }

        return timers;
    }

    public final synchronized int addTimer(final String id, final long start, final long end, final boolean wifiOnly) {
        int result = -1;

        // Returns -1 without storing when the id is empty, the window is empty or reversed, or it
        // has already ended; a future start is allowed. Example: start=100, end=50 fails; start=0,
        // end=now+60000 succeeds.
        if (!TextUtils.isEmpty(id) && start < end && end > System.currentTimeMillis()) {
            WnsTimer timer = new WnsTimer(id, start, end, wifiOnly);
            timers.put(id, timer);

            saveTimers();
            result = 0;
        }

        return result;
    }

    /**
     * Returns 0 for an empty id, -1 when an exact id is absent, 0 when it was removed, and for an
     * id ending in "*" the number of timers removed by prefix.
     */
    public final synchronized int removeTimer(final String id) {
        int result = 0;
        if (TextUtils.isEmpty(id)) {
            result = 0;
        } else if (id.endsWith("*")) {
            result = removeTimersByPrefix(id.substring(0, id.length() - 1));
        } else {
            WnsTimer removed = timers.remove(id);
            if (removed != null) {
                saveTimers();
            }

            result = removed == null ? -1 : 0;
        }

        return result;
    }

    private synchronized int removeTimersByPrefix(final String prefix) {
        int result = 0;

        // A lone "*" reaches here with an empty prefix and removes nothing, returning 0.
        if (!TextUtils.isEmpty(prefix)) {
            // ConcurrentHashMap iterators tolerate removal during the loop; the store is rewritten
            // once afterwards, not per removal.
            for (String id : timers.keySet()) {
                if (id.startsWith(prefix)) {
                    WnsTimer removed = timers.remove(id);
                    if (removed != null) {
                        ++result;
                    }
                }
            }

            if (result > 0) {
                saveTimers();
            }
        }

        return result;
    }

    /**
     * Returns -1 for a null callback, otherwise the number of callbacks made. Callbacks run while
     * this instance's lock is held.
     */
    public final synchronized int dispatchExpired(final TimerCallback callback) {
        int result = -1;

        if (callback != null) {
            boolean needSave = false;

            result = 0;

            long now = System.currentTimeMillis();
            for (WnsTimer timer : timers.values()) {
                // Example with now=100: start=50,end=200 is reported with timeout=false and kept;
                // end=90 is removed and reported with timeout=true; start=150 is not reported yet.
                if (now >= timer.start && now <= timer.end) {
                    callback.onTimer(timer.id, false, timer.wifiOnly);
                    ++result;
                } else if (now > timer.end) {
                    timers.remove(timer.id);
                    callback.onTimer(timer.id, true, timer.wifiOnly);
                    ++result;
                    needSave = true;
                }
            }

            if (needSave) {
                saveTimers();
            }
        }

        return result;
    }

    public final synchronized boolean hasTimer(final String id) {
        boolean result = false;

        if (!TextUtils.isEmpty(id)) {
            // Unlike removeTimer, a lone "*" gives an empty prefix that every key starts with, so
            // this returns true whenever any timer exists.
            if (id.endsWith("*")) {
                String prefix = id.substring(0, id.length() - 1);

                for (String iter : timers.keySet()) {
                    if (iter.startsWith(prefix)) {
                        result = true;
                        break;
                    }
                }
            } else {
                result = timers.containsKey(id);
            }
        }

        return result;
    }
}
