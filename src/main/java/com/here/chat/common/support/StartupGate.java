/*
 * Gates startup readiness on a count of distinct string keys. Callers mark keys ready; once the
 * number of distinct keys reaches requiredCount, every registered ReadyListener is told. Threads
 * waiting on the instance's monitor are also woken.
 */
package com.here.chat.common.support;

import android.content.Context;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class StartupGate {

    private static final String tag = StartupGate.class.getSimpleName();
    public Context context;
    //已准备好的关键
    private Set<String> readyKeys = new HashSet<>();
    private List<ReadyListener> listeners = new CopyOnWriteArrayList<>();
    //需求的关键数量
    private int requiredCount;

    private StartupGate() {
    }

    public static StartupGate getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public final Context getContext() {
        return this.context;
    }

    /**
     * Before reset() is called, requiredCount is 0, so this is true even with no keys. After
     * reset(), for example, four distinct keys give false and a fifth gives true.
     */
    public final synchronized boolean isReady() {
        return this.requiredCount <= this.readyKeys.size();
    }

    public final synchronized void reset() {
        // Sets the threshold only. Keys already marked stay in the set and still count toward it.
        this.requiredCount = 5;
    }

    public final synchronized void markReady(String key) {
        // A duplicate key does not grow the set. However, every markReady call made once the
        // threshold is met notifies all listeners again, even when the key is a repeat.
        this.readyKeys.add(key);
        if (isReady()) {
            notifyListeners();
        }
    }

    public final synchronized void addListener(ReadyListener listener) {
        // A listener added after readiness is called at once and is also stored, so it will be
        // called again by later markReady calls.
        if (isReady()) {
            listener.onReady();
        }
        this.listeners.add(listener);
    }

    public final synchronized void removeListener(ReadyListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * 准备好后，通知所有监听器。
     */
    private synchronized void notifyListeners() {
        for (ReadyListener i : listeners) {
            i.onReady();
        }
        // Wakes threads blocked in wait() on this instance. This is legal here only because the
        // method holds the lock.
        this.notifyAll();
    }

    public interface ReadyListener {
        void onReady();
    }

    private static final class InstanceHolder {
        private static StartupGate INSTANCE = new StartupGate();

        private InstanceHolder() {
        }
    }
}
