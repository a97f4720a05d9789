package com.tencent.base.os;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Messenger;

/**
 * A looper thread with a handler. Its notifier is a Messenger to the handler, which another
 * process can use to post messages to it.
 */
public final class WorkerThread {
    public final Thread thread;
    public final Messenger notifier;
    private final Handler handler;

    public WorkerThread(String name, boolean daemon, int priority, Handler.Callback callback) {
        HandlerThread t = new HandlerThread(name, priority > 0 ? android.os.Process.THREAD_PRIORITY_BACKGROUND : android.os.Process.THREAD_PRIORITY_DEFAULT);
        t.setDaemon(daemon);
        t.start();
        thread = t;
        handler = new Handler(t.getLooper(), callback);
        notifier = new Messenger(handler);
    }

    /** The thread runs from construction; start() is kept for callers that start it before use. */
    public void start() {
    }

    public Handler getHandler() {
        return handler;
    }
}
