// Stand-in for the Halley downloader (com.tencent.halley, names as the app calls them), which can't be had: it
// downloads over HTTP(S) for real, one thread per running task. a(...) creates a task, a(task) starts it,
// a(task, deleteFile) removes it, a() resumes every paused or failed task.
package com.tencent.halley.downloader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tencent.halley.common.HalleyException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class a_2 {
    /** Set by com.tencent.halley.a_2.a(boolean). */
    public static volatile boolean wifiOnly;
    private final Context context;
    private final List<b_2> tasks = new ArrayList<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public a_2(Context context) {
        this.context = context;
    }

    public synchronized void a() {
        for (b_2 task : tasks) {
            if (task.state == b_2.PAUSED || task.state == b_2.FAILED) {
                start(task);
            }
        }
    }

    public synchronized b_2 a(int type, String id, String url, String dir, String name, c_2 listener, long size)
            throws HalleyException {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            throw new HalleyException("not an http url: " + url);
        }
        if (dir == null || name == null) {
            throw new HalleyException("no save path");
        }
        b_2 task = new b_2(this, id, url, new File(dir, name), listener, size);
        tasks.add(task);
        return task;
    }

    public synchronized void a(b_2 task) throws HalleyException {
        if (!tasks.contains(task)) {
            throw new HalleyException("unknown task " + task.b());
        }
        start(task);
    }

    public synchronized void a(b_2 task, boolean deleteFile) {
        task.k();
        tasks.remove(task);
        if (deleteFile) {
            task.file.delete();
            task.tempFile().delete();
        }
    }

    synchronized void start(b_2 task) {
        if (task.state != b_2.RUNNING && task.state != b_2.DONE) {
            task.state = b_2.RUNNING;
            executor.execute(task);
        }
    }

    /** False when downloads are limited to Wi-Fi and the active network is something else (or none). */
    boolean networkAllowed() {
        if (!wifiOnly) {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
