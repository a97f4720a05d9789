package com.daltavia.mobile.qqdownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class QQDownloadManagerTest {
    @Test
    public void taskDownloadsFileFromLocalServerWithStatusCallbacks() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] body = new byte[50000];
        for (int i = 0; i < body.length; i++) body[i] = (byte) (i * 31);
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(new Buffer().write(body)));
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);

        QQDownloadManager manager = QQDownloadManager.getInstance();
        manager.init(context);
        for (int i = 0; i < 100 && !manager.initialized; i++) Thread.sleep(20);

        final List<DownloadStatus> statuses = new CopyOnWriteArrayList<DownloadStatus>();
        final List<Integer> progress = new CopyOnWriteArrayList<Integer>();
        final long[] result = {-1};
        final CountDownLatch done = new CountDownLatch(1);
        manager.addListener(new DownloadStatusListener() {
            @Override
            public void onStatusChanged(int taskId, DownloadStatus status) {
                statuses.add(status);
            }

            @Override
            public void onSizeKnown(int taskId, long code) {
                result[0] = code;
                done.countDown();
            }

            @Override
            public void onProgress(int taskId, int p, int speed) {
                progress.add(p);
            }
        });

        File target = new File(context.getFilesDir(), "update/app.apk");
        target.getParentFile().mkdirs();
        DownloadTask task = new DownloadTask();
        task.filePath = target.getPath();
        task.setUrl(server.url("/app.apk").toString());
        task.fileType = FileType.SELF_APK;
        int taskId = manager.addTask(task, null);

        assertTrue(done.await(20, TimeUnit.SECONDS));
        server.shutdown();
        assertEquals(0L, result[0]);
        assertArrayEquals(body, readBytes(target));
        assertEquals(DownloadStatus.DOWNLOADING, statuses.get(0));
        assertEquals(DownloadStatus.FINISHED, statuses.get(statuses.size() - 1));
        assertEquals(10000, (int) progress.get(progress.size() - 1));
        assertEquals(DownloadStatus.FINISHED, manager.getFile(taskId).status);
        assertEquals("bytes=0-", server.takeRequest().getHeader("Range"));
    }

    private static byte[] readBytes(File file) throws Exception {
        java.io.RandomAccessFile f = new java.io.RandomAccessFile(file, "r");
        byte[] b = new byte[(int) f.length()];
        f.readFully(b);
        f.close();
        return b;
    }
}
