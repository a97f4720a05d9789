package com.tencent.wns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.here.chat.stub.server.ApiServer;
import com.tencent.wns.client.inte.AppInfo;
import com.tencent.wns.client.inte.WnsService;
import com.tencent.wns.client.inte.WnsServiceHolder;
import com.tencent.wns.standin.WnsAccessServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The app's WNS client binds the remote WnsMain service, hears its session state, gets a wid from the
 * access server, has an API call answered over the WNS connection, and receives a push.
 */
@RunWith(RobolectricTestRunner.class)
public class WnsPathTest {
    private ApiServer api;
    private WnsAccessServer access;

    @After
    public void tearDown() {
        if (access != null) access.stop();
        if (api != null) api.stop();
    }

    private static WnsService.WnsSDKStatus[] waitFor(BlockingQueue<WnsService.WnsSDKStatus[]> changes, WnsService.WnsSDKStatus status) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            WnsService.WnsSDKStatus[] c = changes.poll(100, TimeUnit.MILLISECONDS);
            if (c != null && c[1] == status) return c;
        }
        return null;
    }

    @Test
    public void apiCallsAndPushesTravelOverTheWnsConnection() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        api = new ApiServer(0, "/");
        access = new WnsAccessServer(0, api.getBaseUrl());
        final List<String> pushes = Collections.synchronizedList(new ArrayList<String>());
        access.setPushSource(new WnsAccessServer.PushSource() {
            public List<String> takePushes(String uid) {
                synchronized (pushes) {
                    List<String> out = new ArrayList<String>(pushes);
                    pushes.clear();
                    return out;
                }
            }

            public String uidOfWid(String wid) {
                return "u-" + wid;
            }
        });

        final BlockingQueue<WnsService.WnsSDKStatus[]> changes = new LinkedBlockingQueue<WnsService.WnsSDKStatus[]>();
        AppInfo info = new AppInfo();
        info.version = "1.0.0";
        info.channelId = "dev";
        info.host = "127.0.0.1";
        info.port = access.getPort();
        WnsService wns = WnsServiceHolder.getService();
        wns.init(app, info);
        wns.addStatusListener(new WnsService.StatusListener() {
            @Override
            public void onStatusChanged(WnsService.WnsSDKStatus oldStatus, WnsService.WnsSDKStatus newStatus) {
                changes.add(new WnsService.WnsSDKStatus[] {oldStatus, newStatus});
            }
        });
        shadowOf(Looper.getMainLooper()).idle(); // delivers onServiceConnected

        assertNotNull("no Connecting state", waitFor(changes, WnsService.WnsSDKStatus.Connecting));
        WnsService.WnsSDKStatus[] connected = waitFor(changes, WnsService.WnsSDKStatus.Connected);
        assertNotNull("no Connected state", connected);
        assertEquals(WnsService.WnsSDKStatus.Connecting, connected[0]);

        // an API call through WNS: the raw HTTP request goes to the access server, which asks the API stand-in
        HttpURLConnection conn = (HttpURLConnection) wns.resolveUrl(api.getBaseUrl() + "sms/register").openConnection();
        conn.setRequestMethod("POST");
        conn.addRequestProperty("S-Api-Version", "1");
        conn.addRequestProperty("Content-Type", "application/json");
        conn.setDoOutput(true);
        OutputStream os = conn.getOutputStream();
        os.write("{\"phone_number\":\"13800000000\"}".getBytes(Charset.forName("UTF-8")));
        os.close();
        assertEquals(200, conn.getResponseCode());
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
        assertTrue(body.toString("UTF-8"), body.toString("UTF-8").contains("sid"));
        assertNotNull("the API stand-in did not get the call", api.smsInbox("13800000000"));
        long wid = wns.getSessionId();
        assertTrue("no wid", wid != 0);

        // a push queued for the wid's uid goes down the connection to the app's push service
        pushes.add("{\"type\":2}");
        Intent pushIntent = null;
        for (long end = System.currentTimeMillis() + 20000; pushIntent == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (("wns.push.to." + app.getPackageName()).equals(started.getAction())) pushIntent = started;
            }
        }
        assertNotNull("no push reached the push service", pushIntent);
        assertEquals(1, pushIntent.getIntExtra("push.count", 0));
        assertEquals("{\"type\":2}", new String(pushIntent.getByteArrayExtra("push.data0"), "UTF-8"));
    }
}
