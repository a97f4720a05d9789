package com.tencent.wns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.tencent.wns.client.inte.AppInfo;
import com.tencent.wns.client.inte.WnsService;
import com.tencent.wns.client.inte.WnsServiceHolder;
import com.tencent.wns.service.WnsMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The app's WNS client binds the remote WnsMain service and hears its session state. */
@RunWith(RobolectricTestRunner.class)
public class WnsMainBindTest {

    @Test
    public void bindingWnsMainReportsTheSessionState() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric binds services in-process: hand it WnsMain's binder for the component WnsServiceHost names
        WnsMain main = Robolectric.buildService(WnsMain.class).create().get();
        IBinder binder = main.onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app.getPackageName(), "com.tencent.wns.service.WnsMain"), binder);

        // a debug access server that refuses connections: the session goes on trying
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int port = closed.getLocalPort();
        closed.close();

        final BlockingQueue<WnsService.WnsSDKStatus[]> changes = new LinkedBlockingQueue<WnsService.WnsSDKStatus[]>();
        AppInfo info = new AppInfo();
        info.appId = 0;
        info.version = "1.0.0";
        info.channelId = "dev";
        info.host = "127.0.0.1";
        info.port = port;
        WnsService wns = WnsServiceHolder.getService();
        wns.init(app, info);
        wns.addStatusListener(new WnsService.StatusListener() {
            @Override
            public void onStatusChanged(WnsService.WnsSDKStatus oldStatus, WnsService.WnsSDKStatus newStatus) {
                changes.add(new WnsService.WnsSDKStatus[] {oldStatus, newStatus});
            }
        });
        shadowOf(Looper.getMainLooper()).idle(); // delivers onServiceConnected

        WnsService.WnsSDKStatus[] change = null;
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            change = changes.poll(100, TimeUnit.MILLISECONDS);
            if (change != null && change[1] == WnsService.WnsSDKStatus.Connecting) break;
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no Connecting state from the service", change != null && change[1] == WnsService.WnsSDKStatus.Connecting);
        assertEquals(WnsService.WnsSDKStatus.Disconnected, change[0]);
    }
}
