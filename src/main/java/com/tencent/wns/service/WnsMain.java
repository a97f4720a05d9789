package com.tencent.wns.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.tencent.base.AppContext;

/** The remote WNS service that WnsServiceHost starts and binds (manifest: process ":wns"). */
public final class WnsMain extends Service {
    private WnsService service;

    @Override
    public void onCreate() {
        super.onCreate();
        long start = System.currentTimeMillis();
        AppContext.init(getApplication());
        service = new WnsService(System.currentTimeMillis() - start);
        ServiceHolder.service = service;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return intent == null ? START_STICKY : intent.getIntExtra("onStartCommandReturn", START_STICKY);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return service;
    }

    @Override
    public void onDestroy() {
        if (ServiceHolder.service == service) ServiceHolder.service = null;
        super.onDestroy();
    }
}
