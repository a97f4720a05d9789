package com.here.chat.common.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.daltavia.utils.DeviceInfo;
import com.here.chat.common.hereapi.ApiService;
import com.here.chat.common.hereapi.bean.ApiResponse;
import com.here.chat.common.hereapi.bean.PhoneRegionBean;
import com.here.chat.common.hereapi.bean.UserData;
import com.here.chat.common.text.ProcessUtils;
import com.here.chat.stat.StatSdk;
import com.here.chat.stub.server.ApiServer;
import com.tencent.wns.client.inte.AppInfo;
import com.tencent.wns.client.inte.WnsService;
import com.tencent.wns.client.inte.WnsServiceHolder;
import com.tencent.wns.config.ConfigManager;
import com.tencent.wns.standin.WnsAccessServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** With WNS set up as InitManager.initWns does it, an ApiService call goes through WnsCall2 and the access server. */
@RunWith(RobolectricTestRunner.class)
public class ApiOverWnsTest {
    private ApiServer api;
    private WnsAccessServer access;

    @After
    public void tearDown() {
        if (access != null) access.stop();
        if (api != null) api.stop();
    }

    @Test
    public void apiCallIsAnsweredOverTheWnsConnection() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartupGate.getInstance().context = app;
        StatSdk.init(app, ProcessUtils.getAppKey());
        ApiClient2.INSTANCE.init(app);
        api = new ApiServer(0, "/");
        access = new WnsAccessServer(0, api.getBaseUrl());
        // the direct path leads nowhere, so only the WNS path can answer
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        ApiClient2.INSTANCE.setBaseUrl("http://127.0.0.1:" + closed.getLocalPort() + "/");

        // the access host is the setting wns_access_host (this machine); its port comes as the server's accPort config
        Map<String, Object> ports = Collections.<String, Object>singletonMap("accPort", String.valueOf(access.getPort()));
        ConfigManager.getInstance().listener.update(Collections.singletonMap("WNS", ports));

        // as InitManager.initWns
        AppInfo info = new AppInfo();
        info.appId = 0;
        info.version = DeviceInfo.getCachedVersionName(app);
        info.channelId = DeviceInfo.getInstallChannel(app);
        WnsService wns = WnsServiceHolder.getService();
        wns.init(app, info);
        shadowOf(Looper.getMainLooper()).idle(); // delivers onServiceConnected

        for (long end = System.currentTimeMillis() + 30000; wns.getSessionId() == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }
        assertTrue("no wid", wns.getSessionId() != 0);

        ApiResponse<UserData> reply = ApiClient2.INSTANCE.createService(ApiService.class)
                .sendSmsCode(new PhoneRegionBean("13800000009", null))
                .timeout(60, TimeUnit.SECONDS).blockingFirst();
        assertEquals(200, reply.getStatus());
        assertNotNull("the API stand-in did not get the call", api.smsInbox("13800000009"));
    }
}
