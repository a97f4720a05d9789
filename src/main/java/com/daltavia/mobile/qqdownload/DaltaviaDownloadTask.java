/*
 * Downloads one URL with HttpURLConnection into a ".tmp" file next to the target, then renames it
 * to the final name once its length matches the expected total. run() makes up to three tries.
 * Each try resumes from the tmp file's length with a Range header, lets transfer() append the
 * body, and calls verifyDownload() to check the size and rename. Progress and speed reach the
 * listener during and after each try, and the final status is sent once at the end. Setting
 * cancelled makes the next checkCancelled() throw CanceledException, which run() turns into status
 * 1.
 */
package com.daltavia.mobile.qqdownload;

import android.content.Context;
import android.os.PowerManager;

import com.daltavia.utils.FileUtils;
import com.daltavia.utils.DaltaviaLog;
import com.daltavia.utils.SpeedFormatter;
import com.daltavia.utils.Stopwatch;
import com.tencent.xuanfeng.libInterface.c_2;
import com.tencent.xuanfeng.libInterface.e;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

public class DaltaviaDownloadTask implements Runnable {
    private static final String TAG = DaltaviaDownloadTask.class.getSimpleName();

    private Context context;
    private Proxy proxy;
    private e taskInfo;
    private c_2 listener;
    /**
     * Hundredths of a percent, from 0 to 10000: 2500 of 10000 bytes gives 2500.
     */
    private int progress;
    private int speed;
    private int responseCode;
    private long contentLength;
    /**
     * Sent to the listener once at the end. A value of 0 ends the retry loop, and 0 is set only
     * after a successful rename.
     */
    private int status;
    private int tryCount;

    /**
     * Bytes and time since the last progress report; together they give the speed.
     */
    private long bytesSinceReport = 0;
    private long lastReportTime = 0;

    private int connectTimeout;
    private int readTimeout;
    private long totalBytes;
    /**
     * Bytes in the tmp file so far, which is also the Range offset for the next request.
     */
    private long downloadedBytes;
    private String finalPath;
    private String tmpPath;
    /**
     * Volatile, so a write from one thread is seen by the task thread; checkCancelled reads
     * cancelled between blocking steps.
     */
    volatile boolean cancelled;
    volatile HttpURLConnection connection;
    volatile Thread thread;

    /**
     * Timeouts default to 30 s, or to timeoutSecond seconds when that is positive, e.g. 15 gives
     * 15000 ms for both.
     */
    public DaltaviaDownloadTask(Context context, e taskInfo, c_2 listener) {
        this.context = context;
        this.taskInfo = taskInfo;
        this.listener = listener;
        this.finalPath = (this.taskInfo.strPathName + "/" + this.taskInfo.strFileName);
        this.tmpPath = (this.finalPath + ".tmp");
        this.connectTimeout = 30000;
        this.readTimeout = 30000;
        if (this.taskInfo.timeoutSecond > 0) {
            this.connectTimeout = (1000 * this.taskInfo.timeoutSecond);
            this.readTimeout = (1000 * this.taskInfo.timeoutSecond);
        }
    }

    /**
     * Called between network and disk steps, so a set flag unwinds the whole task at the next
     * checkpoint.
     */
    private void checkCancelled() throws DaltaviaDownloadTask.CanceledException {
        if (this.cancelled) {
            throw new DaltaviaDownloadTask.CanceledException();
        }
    }

    private void disconnect() {
        if (this.connection != null) {
            this.connection.disconnect();
        }

    }

    private void notifyProgress() {
        if (this.listener != null) {
            this.listener.a(this.taskInfo.uiTaskID, this.progress, this.speed);
        }
    }

    private void notifyStatus() {
        if (this.listener != null) {
            this.listener.a(this.taskInfo.uiTaskID, this.status);
        }
    }

    /**
     * Flushes the bytes counted since the last report, so the tail of a try reaches the listener
     * even when under a second has passed. Speed is 1000 * bytes / elapsed ms, e.g. 300000 bytes
     * over 1500 ms gives 200000 bytes/s. The speed step is skipped when no time has passed, which
     * avoids a division by zero.
     */
    private void reportProgress() {
        if (this.bytesSinceReport > 0L) {
            long timeNow = System.currentTimeMillis();
            if (timeNow > this.lastReportTime) {
                // @formatter:off
                this.speed = (int) (1000.0D * this.bytesSinceReport / (double) (timeNow - this.lastReportTime));
            }
            this.progress = (int) (10000.0D * this.downloadedBytes / this.totalBytes);
            notifyProgress();
            this.bytesSinceReport = 0L;
        }
    }

    @Override
    public void run() {
        // The wake lock is held for the whole call. The outer finally releases it and sends the
        // final status whether the run ends normally, by break or by cancellation.
        this.thread = Thread.currentThread();
        this.status = 2;
        PowerManager.WakeLock wakeLock = null;
        android.os.Process.setThreadPriority(10);
        Stopwatch stopwatch = new Stopwatch();
        try {
            if (this.context != null) {
                PowerManager powerManager = (PowerManager) this.context.getSystemService("power");
                wakeLock = powerManager.newWakeLock(1, "DownloadTaskWakeLock");
                wakeLock.acquire();
            }
            // Loops until status is 0 or three tries are used. break leaves early after renaming a
            // complete tmp file, or with status 3 when a stale one cannot be deleted.
            do {
                this.tryCount += 1;
                DaltaviaLog.verbose(TAG, "download file for " + this.taskInfo.uiTaskID + "[try count:" + this.tryCount + "]");
                File tmpFile = new File(this.tmpPath);
                // A leftover tmp file sets the resume offset. On the first try totalBytes is still
                // 0, so this match only fires on later tries.
                if (tmpFile.exists()) {
                    this.downloadedBytes = tmpFile.length();
                    if ((this.totalBytes > 0L) && (this.downloadedBytes == this.totalBytes)) {
                        DaltaviaLog.verbose(TAG, "downloaed file size is equal to file size. try to rename tmp file");
                        // A complete tmp file from an earlier try is renamed without a new
                        // request; if the rename fails, the file is deleted so it downloads again.
                        if (FileUtils.renameFile(this.tmpPath, this.finalPath)) {
                            this.status = 0;
                            this.progress = 10000;
                            notifyProgress();
                            break;
                        }
                        DaltaviaLog.warn(TAG, "rename tmp download file to final download file failed. delete it");
                        if (!tmpFile.delete()) {
                            DaltaviaLog.debug(TAG, "can not delete tmp download file :" + this.tmpPath);
                            this.status = 3;
                            break;
                        }
                    }
                }
                try {
                    this.status = 2;
                    checkCancelled();
                    URL url = new URL(this.taskInfo.strUrl);
                    if (this.proxy != null) {
                        this.connection = ((HttpURLConnection) url.openConnection(this.proxy));
                    } else {
                        this.connection = ((HttpURLConnection) url.openConnection());
                    }

                    this.connection.setConnectTimeout(this.connectTimeout);
                    this.connection.setReadTimeout(this.readTimeout);
                    this.connection.setInstanceFollowRedirects(true);
                    this.connection.setRequestMethod("GET");

                    this.connection.setDoInput(true);
                    this.connection.setUseCaches(false);

                    // resume from the bytes already in the tmp file
                    this.connection.setRequestProperty("Range", "bytes=" + this.downloadedBytes + "-");

                    checkCancelled();
                    // Content length is the remaining bytes after the Range offset, so the total
                    // adds the bytes already on disk, e.g. 4000 resumed + 6000 = 10000. A missing
                    // length is -1, and the total is set after the transfer.
                    this.contentLength = (long) this.connection.getContentLength();
                    this.responseCode = this.connection.getResponseCode();
                    // @formatter:off
                    this.totalBytes = (this.contentLength + this.downloadedBytes);

                    checkCancelled();
                    boolean handlerSolved = false;
                    String headerContentType = this.connection.getHeaderField("Content-Type");
                    // Only a header of exactly text/html, in any case, matches; a value with
                    // parameters such as a charset does not. This reply and a 416 are handled
                    // without reading the body, and any code other than 200 or 206 leaves status 2
                    // so the loop retries.
                    if ("text/html".equalsIgnoreCase(headerContentType)) {
                        this.status = 13;
                        handlerSolved = true;
                    } else if (this.responseCode == 416) {
                        File tmpFile2 = new File(this.tmpPath);
                        if (tmpFile2.exists()) {
                            tmpFile2.delete();
                        }
                        this.status = 14;
                        handlerSolved = true;
                    }

                    if (!handlerSolved) {
                        if ((this.responseCode == 200) || (this.responseCode == 206)) {
                            // A 200 to a Range request carries the whole file, so the partial file
                            // is discarded. With 4000 bytes resumed and a 10000-byte body, the
                            // total becomes 10000 rather than 14000.
                            if ((this.responseCode == 200) && (this.downloadedBytes > 0L)) {
                                new File(this.tmpPath).delete();
                                this.downloadedBytes = 0L;
                                this.totalBytes = this.contentLength;
                            }
                            transfer();
                            // Without a length the total is known only once the stream has ended.
                            if (this.contentLength < 0L) {
                                this.totalBytes = this.downloadedBytes;
                            }
                            checkCancelled();
                        }
                    }
                } catch (IOException ie) {
                    DaltaviaLog.logException(TAG, ie);
                    String message = ie.getMessage();
                    if ((message != null) && (message.toLowerCase().contains("no space left"))) {
                        DaltaviaLog.debug(TAG, "download failed because space is not enough");
                        this.status = 11;
                    } else {
                        this.status = 2;
                    }
                } finally {
                    // Runs after every try, failures included. It closes the connection and
                    // reports progress before a cancellation can escape, and it attempts the
                    // rename only when the counted bytes reach the expected total.
                    disconnect();
                    reportProgress();
                    checkCancelled();
                    if (this.downloadedBytes == this.totalBytes) {
                        verifyDownload();
                    }
                }
            } while ((this.status != 0) && (this.tryCount < 3));
        } catch (DaltaviaDownloadTask.CanceledException e) {
            // Can be raised from any checkpoint, including the try's finally, and ends the loop
            // with status 1.
            this.status = 1;
        } finally {
            if (wakeLock != null) {
                wakeLock.release();
            }
            notifyStatus();
            stopwatch.logElapsed(TAG, "download task for task id:" + this.taskInfo.uiTaskID, true);
        }
    }

    /**
     * Streams the body into the tmp file in 8 KB reads until end of stream, writing from offset
     * downloadedBytes. Progress goes to the listener at most about once per second, and
     * reportProgress in run() sends the remainder.
     */
    private void transfer() throws IOException, DaltaviaDownloadTask.CanceledException {
        InputStream responseStream = new BufferedInputStream(this.connection.getInputStream());
        RandomAccessFile outputFile = new RandomAccessFile(this.tmpPath, "rw");
        try {
            // "rw" mode creates the file if it is absent and starts writing at offset 0, so a seek
            // is needed only when resuming.
            if (this.downloadedBytes > 0L) {
                outputFile.seek(this.downloadedBytes);
            }

            byte[] buffer = new byte[8192];

            this.lastReportTime = System.currentTimeMillis();

            while (true) {
                int read = responseStream.read(buffer);
                if (read == -1) {
                    return;
                }
                checkCancelled();
                outputFile.write(buffer, 0, read);
                checkCancelled();
                this.downloadedBytes += read;
                this.bytesSinceReport += read;
                long timeNow = System.currentTimeMillis();
                if (timeNow - this.lastReportTime >= 1000L) {
                    // @formatter:off
                    this.speed = (int) (1000.0D * this.bytesSinceReport / (double) (timeNow - this.lastReportTime));
                    this.progress = (int) (10000.0D * this.downloadedBytes / this.totalBytes);
                    this.lastReportTime = System.currentTimeMillis();
                    String logStr = "download task [taskId=" + this.taskInfo.uiTaskID + ";speed=" + SpeedFormatter.formatSpeed(this.speed) + "]";
                    DaltaviaLog.verbose(TAG, logStr);
                    notifyProgress();
                    this.bytesSinceReport = 0L;
                }
            }
        } finally {
            outputFile.close();
        }
    }

    /**
     * Compares the tmp file's length on disk with totalBytes. A match renames the file, giving
     * status 0, or 3 if the rename fails. A mismatch deletes the file and sets status 2 so the
     * loop retries. A missing tmp file leaves status unchanged.
     */
    private void verifyDownload() {
        File downloadFile = new File(this.tmpPath);
        if (downloadFile.exists()) {
            long downloadedBytes = downloadFile.length();
            boolean isDownloaded = this.totalBytes == downloadedBytes;
            if (isDownloaded) {
                boolean renameSuccess = FileUtils.renameFile(this.tmpPath, this.finalPath);
                if (!renameSuccess) {
                    DaltaviaLog.warn(TAG, "rename tmp download file to final download file failed. delete it");
                    this.status = 3;
                } else {
                    this.status = 0;
                }
            } else {
                downloadFile.delete();
                String message = "downloaded file size[" + downloadedBytes + "] less than file real size[" + this.totalBytes + "]. so failed. ";
                DaltaviaLog.warn(TAG, message);
                this.status = 2;
            }
        }
    }

    /**
     * A checked exception whose only job is to carry a cancellation from any checkpoint to run().
     */
    private static class CanceledException extends Exception {
        private static final long serialVersionUID = 1L;

        private CanceledException() {
        }
    }
}
