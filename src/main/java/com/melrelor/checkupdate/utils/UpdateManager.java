/*
 * Singleton that owns the self-update download. start builds one DownloadTask from UpdateInfo and
 * registers a connectivity receiver that stops downloads when Wi-Fi gives way to mobile data.
 * checkStatus turns each button tap into the right action for the task's current state, and stop
 * unregisters the receiver. Results reach the screen only as Handler messages sent through
 * sendMessage, whose what field is a status code. start must run before checkStatus or stop,
 * because both use the context and task it stores.
 */
package com.melrelor.checkupdate.utils;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;

import com.daltavia.mobile.qqdownload.DownloadTask;
import com.daltavia.mobile.qqdownload.FileType;
import com.daltavia.mobile.qqdownload.QQDownloadManager;
import com.daltavia.utils.DaltaviaLog;
import com.melrelor.checkupdate.UpdateConfig;
import com.melrelor.checkupdate.UpdateInfo;

public class UpdateManager {

    private static final String TAG = UpdateManager.class.getSimpleName();

    /**
     * Public so MustUpdateActivity can read its id and status; it is null until start runs.
     */
    public DownloadTask downloadTask = null;
    private UpdateInfo updateInfo;

    private NetworkChangeReceiver receiver;
    private Context context;

    /**
     * 静态内部类，延迟初始化
     */
    private static final class InstanceHolder {
        private static UpdateManager instance = new UpdateManager();
    }

    /**
     * Get a instance of this class
     * @return UpdateManager
     */
    public static UpdateManager getInstance() {
        return InstanceHolder.instance;
    }



    /**
     * 发送消息
     */
    public static void sendMessage(Handler handler, int i, int status) {
        // The status goes in what and the int is boxed into obj, so sendMessage(h, 550, 2) reaches
        // the handler as what 2 with obj 550.
        Message message = handler.obtainMessage();
        message.what = status;
        message.obj = i;
        // With a zero delay, the message is queued and runs on the handler's thread, not inline.
        handler.sendMessageDelayed(message, 0);
    }

    public final void start(Context context,UpdateInfo updateInfo) {

        this.context = context;
        this.updateInfo = updateInfo;

        downloadTask = new DownloadTask();
        // The same temp path the screen installs from after a what-5 message.
        downloadTask.filePath = UpdateConfig.tempApkPath;
        downloadTask.fileName = PrefsManager.getProductName();
        downloadTask.setUrl(updateInfo.getApkUrl());
        // updateInfo must carry an md5, because toLowerCase is called on it directly; the hash is
        // stored in lower case.
        downloadTask.md5 = updateInfo.getMd5().toLowerCase();
        downloadTask.totalSize = updateInfo.getFileSize();
        downloadTask.fileType = FileType.SELF_APK;

        //初始化网络状态监听
        receiver = new NetworkChangeReceiver(
                new NetworkChangeReceiver.NetworkChangeListener() {
                    // autoStopAll affects every task in the download manager, not only the update
                    // task.
                    @Override
                    public final void onNetworkChanged() {
                        QQDownloadManager.getInstance().autoStopAll(); // 停止所有任务
                    }
                });
        NetworkChangeReceiver receiver = this.receiver;
        Context context1 = this.context;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on the context passed to start; stop unregisters it from that same stored
        // context.
        context1.registerReceiver(receiver.receiver, intentFilter);
    }

    /**
     * The task id comes from the package name of the context stored by start, not from the context
     * passed in, which is used only for installApk.
     */
    public final void checkStatus(Context context, Handler handler) {

        // 根据包名，获取下载任务id
        int taskId = DownloadTask.computeTaskId(this.context.getPackageName());
        // 根据taskId，获取下载任务
        DownloadTask taskInfo = QQDownloadManager.getInstance().getFile(taskId);
        // 已经有该任务
        if (taskInfo != null) {

            switch (taskInfo.status) {
                // A paused task is resumed by re-adding the task built in start, not the stored
                // record, but only if some network is connected; otherwise what 4 is posted.
                case STOPPED:
                    // 已经被暂停
                    if (AppUtils.isNetworkConnected(this.context)) {
                        // 如果网络连接正常，就执行下载
                        QQDownloadManager.getInstance().addTask(downloadTask, null);
                    } else {
                        // 如果网络未连接，就不执行下载
                        sendMessage(handler, 0, 4);
                    }
                    break;

                case ERROR_STOPPED:
                    // 出错停止状态
                    startDownload(handler);
                    break;
                // PENDING falls through to DOWNLOADING, so a tap on a queued or running task
                // pauses it.
                case PENDING:
                    // 等待中状态
                case DOWNLOADING:
                    // 正在下载中
                    QQDownloadManager.getInstance().stopTask(downloadTask.getTaskId());
                    break;
                // A finished task with its file still on disk is installed from the record's
                // filePath.
                case FINISHED:
                    // 完成状态
                    if (AppUtils.fileExists(taskInfo.filePath)) {
                        // 判断文件存在状态
                        sendMessage(handler, 0, 5);
                        PackageUtils.installApk(taskInfo.filePath, context);
                    } else {
                        // A finished record whose file is gone is removed first, and then a fresh
                        // download starts.
                        QQDownloadManager.getInstance().deleteTask(taskId);//根据id删除下载任务
                        startDownload(handler);
                    }
                    break;
                default:
                    break;

            }

        } else {
            startDownload(handler);
        }
    }

    private void startDownload(Handler handler) {
        if (AppUtils.isNetworkConnected(context)) {
            // what 1 resets the bar to 0 before the task is queued.
            sendMessage(handler, 0, 1);
            QQDownloadManager.getInstance().addTask(downloadTask, null);
            DaltaviaLog.debug(TAG, "开始下载" + downloadTask.status);
        } else {
            // When offline, what 4 reports the network failure and the task is not added.
            sendMessage(handler, 0, 4);
        }
    }

    public final void stop() {
        NetworkChangeReceiver receiver = this.receiver;
        Context context1 = context;
        try {
            // Any exception, such as from unregistering a receiver that is no longer registered,
            // is ignored.
            context1.unregisterReceiver(receiver.receiver);
        } catch (Exception localException) {
        }
    }
}
