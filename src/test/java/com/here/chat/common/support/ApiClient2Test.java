package com.here.chat.common.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.here.chat.common.callback.ChatCallback;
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

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.spec.SecretKeySpec;

import io.reactivex.Observable;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import retrofit2.HttpException;
import retrofit2.http.PUT;

@RunWith(RobolectricTestRunner.class)
public class ApiClient2Test {
    private final SecretKeySpec key = CipherKeys.decode("a0ef88f1d2176e3041a4d12df3657169");
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Starts the app's parts as MyApplication does and points the API client at the local server. */
    private void startClient() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // as MyApplication starts the main process; WNS in quick verification mode answers every
        // request with an error code, as a WNS path that fails
        StartupGate.getInstance().context = app;
        StatSdk.init(app, ProcessUtils.getAppKey());
        AppInfo wns = new AppInfo();
        wns.version = "1.0";
        wns.channelId = "test";
        wns.quickVerification = true;
        WnsServiceHolder.getService().init(app, wns);
        ApiClient2.INSTANCE.init(app);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        ApiClient2.INSTANCE.setBaseUrl(server.url("/").toString());
    }

    @Test
    public void wnsFailureFallsBackToTheDirectPath() throws Exception {
        startClient();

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

    @Test
    public void expiredTokenReleasesTheSession() throws Exception {
        startClient();
        ApiClient2.INSTANCE.parseAuthorization("token-old");
        final boolean[] released = {false};
        ChatCallback callback = (ChatCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ChatCallback.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "release": released[0] = true; return null;
                        case "equals": return proxy == args[0];
                        case "hashCode": return System.identityHashCode(proxy);
                        case "toString": return "test callback";
                        default: return null;
                    }
                });
        ModuleRegistry.INSTANCE.register(callback);
        server.enqueue(new MockResponse().setResponseCode(403)
                .setHeader("Content-Type", "application/json;charset=UTF-8")
                .setBody("{\"status\":403,\"message\":\"Access Denied\"}"));

        try {
            ApiClient2.INSTANCE.createService(ApiService.class).getLocationShareInfo()
                    .timeout(20, TimeUnit.SECONDS).blockingFirst();
            fail("403 must fail the call");
        } catch (HttpException e) {
            assertEquals(403, e.code());
        }
        assertTrue(released[0]);
        assertEquals(1, server.getRequestCount());
        // the registry outlives this test: leave no stand-in callback for others
        Field modules = ModuleRegistry.class.getDeclaredField("modules");
        modules.setAccessible(true);
        ((List<?>) modules.get(null)).remove(callback);
    }

    interface PutApi {
        @PUT("location/share")
        Observable<ApiResponse<Object>> put();
    }

    /** The API proxy answers Object's own methods, and a PUT without a Body argument still makes its call. */
    @Test
    public void proxyAnswersObjectMethodsAndPutWithoutBody() throws Exception {
        startClient();
        PutApi api = ApiClient2.INSTANCE.createService(PutApi.class);
        assertNotNull(api.toString());
        assertEquals(api.hashCode(), api.hashCode());
        assertNotNull(api.put());
    }
}
