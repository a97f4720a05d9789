package com.tencent.offlinemap.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.here.chat.logic.manager.OfflineMapManager;
import com.tencent.offlinemap.api.data.CityInfo;
import com.tencent.offlinemap.standin.OfflineMapServer;
import com.tencent.tencentmap.io.QStorageManager;
import com.tencent.tencentmap.mapsdk.maps.MapView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class OfflineMapTest {
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        System.clearProperty("offlinemap.cityver.url");
    }

    private static byte[] zip(String name, byte[] content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content);
        zip.closeEntry();
        zip.close();
        return bytes.toByteArray();
    }

    private static String md5(byte[] data) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    /** The city list and a city's package come from the server; a package whose md5 is wrong is not installed. */
    @Test
    public void downloadsCityFromServerIntoOfflineMapFolder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final byte[] beijingDat = "TMPM\u0002\u0000city data".getBytes("ISO-8859-1");
        final byte[] beijingZip = zip("beijing.dat", beijingDat);
        final byte[] shanghaiZip = zip("shanghai.dat", "TMPM\u0002\u0000other".getBytes("ISO-8859-1"));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                try {
                    if (path.equals("/sdk_offline_city_ver.json")) {
                        String host = server.getHostName() + ":" + server.getPort();
                        return new MockResponse().setBody("{\"domain\":\"" + host + "\",\"domain1\":\"\",\"dirNew\":\"/offline\","
                                + "\"date\":\"20260101\",\"fileversion\":1,\"updateData\":["
                                + "{\"pinyin\":\"beijing\",\"ver\":2,\"size\":" + beijingZip.length + ",\"md5\":\"" + md5(beijingZip) + "\"},"
                                + "{\"pinyin\":\"shanghai\",\"ver\":2,\"size\":" + shanghaiZip.length + ",\"md5\":\"" + md5(beijingZip) + "\"}]}");
                    } else if (path.equals("/offline/beijing2.zip")) {
                        return new MockResponse().setBody(new Buffer().write(beijingZip));
                    } else if (path.equals("/offline/shanghai2.zip")) {
                        return new MockResponse().setBody(new Buffer().write(shanghaiZip));
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("offlinemap.cityver.url", server.url("/sdk_offline_city_ver.json").toString());

        OfflineMap offlineMap = new OfflineMap(new MapView(context).getMap());
        final Map<String, DownloadState> ends = new ConcurrentHashMap<String, DownloadState>();
        final Map<String, Integer> reasons = new ConcurrentHashMap<String, Integer>();
        final CountDownLatch done = new CountDownLatch(2);
        final Map<String, DownloadState> finishes = new ConcurrentHashMap<String, DownloadState>();
        final CountDownLatch finished = new CountDownLatch(2);
        offlineMap.addDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStatusChanged(CityInfo city, DownloadState state, DownloadState oldState, int reason) {
                if (state == DownloadState.STATE_COMPLETE || state == DownloadState.STATE_FAIL) {
                    ends.put(city.name, state);
                    reasons.put(city.name, reason);
                    done.countDown();
                }
            }

            @Override
            public void onDownloadProgressChanged(CityInfo city, long curSize, long totalSize) {
            }

            @Override
            public void onDownloadFinish(CityInfo city, DownloadState state) {
                finishes.put(city.name, state);
                finished.countDown();
            }

            @Override
            public void onDownloadDelete(CityInfo city) {
            }
        }, context);
        final CountDownLatch inited = new CountDownLatch(1);
        final boolean[] initResult = new boolean[1];
        offlineMap.init(new InitListener() {
            @Override
            public void onInited(boolean success) {
                initResult[0] = success;
                inited.countDown();
            }
        }, context);
        assertTrue(inited.await(10, TimeUnit.SECONDS));
        assertTrue(initResult[0]);

        CityInfo beijing = new CityInfo();
        beijing.name = "北京市";
        CityInfo shanghai = new CityInfo();
        shanghai.name = "上海市";
        assertEquals(ErrorCode.OK, offlineMap.startDownload(beijing, context));
        assertEquals(ErrorCode.OK, offlineMap.startDownload(shanghai, context));
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // the listener is told of each finish once the download has ended, with its end state
        assertTrue(finished.await(5, TimeUnit.SECONDS));
        assertEquals(DownloadState.STATE_COMPLETE, finishes.get("北京市"));
        assertEquals(DownloadState.STATE_FAIL, finishes.get("上海市"));

        File mapDir = new File(QStorageManager.getInstance(context).getMapPath());
        assertEquals(DownloadState.STATE_COMPLETE, ends.get("北京市"));
        assertArrayEquals(beijingDat, Files.readAllBytes(new File(mapDir, "beijing.dat").toPath()));
        assertFalse(new File(mapDir, "beijing2.zip").exists());
        List<CityInfo> complete = offlineMap.getDataByDownloadState(DownloadState.STATE_COMPLETE, context);
        assertEquals(1, complete.size());
        assertEquals("110000", complete.get(0).areaCode);

        assertEquals(DownloadState.STATE_FAIL, ends.get("上海市"));
        assertEquals(3, (int) reasons.get("上海市"));
        assertFalse(new File(mapDir, "shanghai.dat").exists());
    }

    /** On Wi-Fi the app's manager downloads the package of the located city from the offline-map stand-in and unpacks it. */
    @Test
    public void locatedCityDownloadsFromTheOfflineMapServerOnWifi() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] beijingDat = "TMPM\u0002\u0000city data".getBytes("ISO-8859-1");
        File packages = new File(context.getCacheDir(), "packages");
        packages.mkdirs();
        Files.write(new File(packages, "beijing2.zip").toPath(), zip("beijing.dat", beijingDat));
        OfflineMapServer offlineServer = new OfflineMapServer(0, packages);
        System.setProperty("offlinemap.cityver.url", "http://127.0.0.1:" + offlineServer.getPort() + "/sdk_offline_city_ver.json");
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);

        OfflineMapManager.INSTANCE.init(context);
        OfflineMapManager.INSTANCE.setLocationCity("北京市");
        OfflineMapManager.INSTANCE.initOfflineMap(new MapView(context).getMap());
        File dat = new File(QStorageManager.getInstance(context).getMapPath(), "beijing.dat");
        for (long end = System.currentTimeMillis() + 20000; dat.length() != beijingDat.length && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        offlineServer.stop();

        assertArrayEquals(beijingDat, Files.readAllBytes(dat.toPath()));
    }
}
