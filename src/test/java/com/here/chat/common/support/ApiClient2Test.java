package com.here.chat.common.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.here.chat.common.hereapi.ApiService;
import com.here.chat.common.hereapi.bean.ApiResponse;
import com.here.chat.common.hereapi.bean.GenShareLocationReq;
import com.here.chat.common.hereapi.bean.ShareLocationBean;
import com.here.chat.common.text.CipherKeys;
import com.here.chat.common.text.CryptoUtils;
import com.here.chat.common.text.ProcessUtils;
import com.here.chat.stat.StatSdk;
import com.tencent.wns.client.inte.AppInfo;
import com.tencent.wns.client.inte.WnsServiceHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class ApiClient2Test {
    private final SecretKeySpec key = CipherKeys.decode("a0ef88f1d2176e3041a4d12df3657169");
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void wnsFailureFallsBackToTheDirectPath() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // as MyApplication starts the main process (no WNS service runs here, so its path fails)
        StartupGate.getInstance().context = app;
        StatSdk.init(app, ProcessUtils.getAppKey());
        AppInfo wns = new AppInfo();
        wns.version = "1.0";
        wns.channelId = "test";
        WnsServiceHolder.getService().init(app, wns);
        ApiClient2.INSTANCE.init(app);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        ApiClient2.INSTANCE.setBaseUrl(server.url("/").toString());

        String reply = "{\"timestamp\":" + (System.currentTimeMillis() + 60000)
                + ",\"status\":200,\"data\":{\"id\":\"s1\",\"url\":\"http://share/s1\",\"title\":\"t\",\"timeout\":3600}}";
        server.enqueue(new MockResponse().addHeader("Authorization", "token-1")
                .setBody(new Buffer().write(CryptoUtils.encrypt(reply.getBytes(StandardCharsets.UTF_8), key))));

        ApiResponse<ShareLocationBean> response = ApiClient2.INSTANCE.createService(ApiService.class)
                .genLocationShareLink(new GenShareLocationReq("t", 3600L))
                .timeout(20, TimeUnit.SECONDS).blockingFirst();

        assertEquals(200, response.getStatus());
        assertEquals("s1", response.getData().getShareId());
        assertEquals(3600L, response.getData().getTimeoutSeconds());
        assertEquals("token-1", ApiClient2.INSTANCE.buildAuthorization());

        RecordedRequest request = server.takeRequest(1, TimeUnit.SECONDS);
        assertNotNull(request);
        assertEquals("POST", request.getMethod());
        assertEquals("/location/share", request.getPath());
        byte[] body = CryptoUtils.decrypt(request.getBody().readByteArray(), key);
        assertEquals("{\"title\":\"t\",\"timeout\":3600}", new String(body, StandardCharsets.UTF_8));
        assertNull(server.takeRequest(100, TimeUnit.MILLISECONDS));
    }
}
