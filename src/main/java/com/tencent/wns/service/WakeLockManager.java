package com.tencent.wns.service;

import android.content.Context;
import android.os.PowerManager;
import android.util.SparseArray;

/** Short partial wake locks by number, each released on release() or after its time. */
public final class WakeLockManager {
    private static final WakeLockManager instance = new WakeLockManager();
    private final SparseArray<PowerManager.WakeLock> locks = new SparseArray<PowerManager.WakeLock>();
    private int next = 1;

    public static WakeLockManager getInstance() {
        return instance;
    }

    /** Returns the lock's number, or -1 when none could be taken. */
    public synchronized int acquire(Context context, long timeoutMs) {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wns:" + next);
            lock.setReferenceCounted(false);
            lock.acquire(timeoutMs);
            locks.put(next, lock);
            return next++;
        } catch (Exception e) {
            return -1;
        }
    }

    public synchronized void release(int id) {
        PowerManager.WakeLock lock = locks.get(id);
        if (lock == null) return;
        locks.remove(id);
        if (lock.isHeld()) lock.release();
    }

    public void releaseWakeLock(int id) {
        release(id);
    }
}
