// Stand-in for a Halley download task (com.tencent.halley, names as the app calls them), which can't be had.
// Bytes go to "<file>.temp" and the file takes its name when complete; a resumed task asks for the rest with
// an HTTP Range. Getters: b() id, c() url, d() total bytes (-1 unknown), e() bytes received, f() percent,
// j() save path, m() failure code, n() failure text, o() bytes per second; k() pauses, l() resumes.
// Failure codes: -12 no space left, -15 no (allowed) network or the connection broke, -16 an HTTP error status,
// -1 any other I/O error.
package com.tencent.halley.downloader;

import android.os.Handler;
import android.os.Looper;

import com.tencent.halley.common.HalleyException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class b_2 implements Runnable {
    static final int NEW = 0, RUNNING = 1, PAUSED = 2, FAILED = 3, DONE = 4;

    private final a_2 downloader;
    private final String id;
    private final String url;
    final File file;
    private final c_2 listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    volatile int state = NEW;
    private volatile long total;
    private volatile long received;
    private volatile long speed;
    private volatile int failCode;
    private volatile String failInfo;

    b_2(a_2 downloader, String id, String url, File file, c_2 listener, long size) {
        this.downloader = downloader;
        this.id = id;
        this.url = url;
        this.file = file;
        this.listener = listener;
        this.total = size > 0 ? size : -1;
    }

    public String b() {
        return id;
    }

    public String c() {
        return url;
    }

    public long d() {
        return total;
    }

    public long e() {
        return received;
    }

    public int f() {
        return total > 0 ? (int) (received * 100 / total) : 0;
    }

    public String j() {
        return file.getPath();
    }

    public void k() {
        if (state == RUNNING || state == NEW) {
            state = PAUSED;
        }
    }

    public void l() throws HalleyException {
        if (state == DONE) {
            throw new HalleyException("task " + id + " is complete");
        }
        downloader.start(this);
    }

    public int m() {
        return failCode;
    }

    public String n() {
        return failInfo;
    }

    public long o() {
        return speed;
    }

    File tempFile() {
        return new File(file.getPath() + ".temp");
    }

    @Override
    public void run() {
        failCode = 0;
        failInfo = null;
        report(0);
        if (!downloader.networkAllowed()) {
            fail(-15, "downloads are limited to Wi-Fi");
            return;
        }
        File temp = tempFile();
        long offset = temp.exists() ? temp.length() : 0;
        HttpURLConnection connection = null;
        boolean writing = false;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (offset > 0) {
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                fail(-16, "HTTP " + code);
                return;
            }
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            if (!append) {
                offset = 0;
            }
            long length = connection.getContentLengthLong();
            total = length >= 0 ? offset + length : -1;
            received = offset;
            report(1);
            File dir = file.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            long started = System.currentTimeMillis();
            long lastReport = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(temp, append)) {
                byte[] buffer = new byte[16 * 1024];
                int n;
                while (state == RUNNING) {
                    n = in.read(buffer);
                    if (n < 0) {
                        break;
                    }
                    writing = true;
                    out.write(buffer, 0, n);
                    writing = false;
                    received += n;
                    long now = System.currentTimeMillis();
                    speed = (received - offset) * 1000 / Math.max(1, now - started);
                    if (now - lastReport >= 200) {
                        lastReport = now;
                        report(2);
                    }
                }
            }
            if (state != RUNNING) {
                report(5);
                return;
            }
            if (total < 0) {
                total = received;
            }
            report(2);
            file.delete();
            if (!temp.renameTo(file)) {
                fail(-1, "cannot rename " + temp + " to " + file);
                return;
            }
            state = DONE;
            report(3);
        } catch (IOException e) {
            String message = String.valueOf(e.getMessage());
            if (writing && (message.contains("ENOSPC") || message.contains("No space"))) {
                fail(-12, message);
            } else {
                fail(writing ? -1 : -15, message);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void fail(int code, String info) {
        failCode = code;
        failInfo = info;
        state = FAILED;
        report(4);
    }

    /** 0 started, 1 size known, 2 bytes received, 3 completed, 4 failed, 5 cancelled. */
    private void report(final int event) {
        if (listener == null) {
            return;
        }
        switch (event) {
            case 0: listener.onTaskStartedSubloop(); break;
            case 1: listener.onTaskDetectedSubloop(this); break;
            case 2: listener.onTaskReceivedSubloop(this); break;
            case 3: listener.onTaskCompletedSubloop(this); break;
            case 4: listener.onTaskFailedSubloop(this); break;
            default: listener.onTaskCancelled(this); break;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                switch (event) {
                    case 0: listener.a(); break;
                    case 1: listener.a(b_2.this); break;
                    case 2: listener.b(b_2.this); break;
                    case 3: listener.c(b_2.this); break;
                    case 4: listener.d(b_2.this); break;
                    default: listener.e(b_2.this); break;
                }
            }
        });
    }
}
