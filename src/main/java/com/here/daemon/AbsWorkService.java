package com.here.daemon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of a kept-alive worker service: each start runs the work unless it is already running or
 * the service asks to stop; the system recreates it after it is killed (START_STICKY).
 */
public abstract class AbsWorkService extends Service {

    public abstract boolean shouldStopService(int flags, int startId);

    public abstract void startWork(int flags, int startId);

    public abstract void stopWork(int flags, int startId);

    public abstract boolean isWorkRunning();

    public abstract IBinder onBind();

    public abstract void onServiceKilled();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (shouldStopService(flags, startId)) {
            stopWork(flags, startId);
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!isWorkRunning()) {
            startWork(flags, startId);
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return onBind();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        onServiceKilled();
    }

    @Override
    public void onDestroy() {
        onServiceKilled();
        super.onDestroy();
    }
}
