/*
 * Shows the forced-update screen: a title with the current and newest versions, and one progress
 * button that drives the download of the new APK. onCreate registers as a QQDownloadManager
 * listener and hands the UpdateInfo to UpdateManager, which builds the download task. Each button
 * tap asks UpdateManager.checkStatus to start, resume, pause or install. Download callbacks are
 * filtered to the update task and turned into handler messages whose what code picks a UI state.
 * Progress is saved to prefs so the later stop states can redraw the bar at its last value.
 */
package com.melrelor.checkupdate.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavia.mobile.qqdownload.DownloadStatus;
import com.daltavia.mobile.qqdownload.DownloadStatusListener;
import com.daltavia.mobile.qqdownload.QQDownloadManager;
import com.daltavia.utils.DaltaviaLog;
import com.melrelor.checkupdate.R;
import com.melrelor.checkupdate.UpdateConfig;
import com.melrelor.checkupdate.UpdateInfo;
import com.melrelor.checkupdate.listener.ExitListener;
import com.melrelor.checkupdate.listener.UpdateCallback;
import com.melrelor.checkupdate.utils.AppUtils;
import com.melrelor.checkupdate.utils.NotificationState;
import com.melrelor.checkupdate.utils.PackageUtils;
import com.melrelor.checkupdate.utils.PrefsManager;
import com.melrelor.checkupdate.utils.UpdateManager;
import com.melrelor.checkupdate.view.TextProgressBarView;

/**
 * 功能: 强制更新界面
 */
public class MustUpdateActivity extends Activity implements View.OnClickListener,DownloadStatusListener {

    private TextProgressBarView progressView; // 进度条控件
    private TextView titleView; // 标题
    private String tag = MustUpdateActivity.class.getCanonicalName();

    /**
     * Read from the launching Intent's "updateInfo" extra; if it is null or has an empty URL, the
     * button never gets a click listener.
     */
    private UpdateInfo updateInfo;

    /**
     * True between onStop and the next onStart; it decides whether a network failure raises a
     * notification or a toast.
     */
    private boolean inBackground = false; // 是否最小化
    /**
     * Taken from AppUtils in onCreate, so the host must set it before this screen starts; if it is
     * null, the back key never calls onExit.
     */
    private ExitListener exitListener=null; // 退出接口
    /**
     * Has no methods to implement; its only use is being published through AppUtils.setCallback.
     */
    public UpdateCallback callback = new UpdateCallback() {}; //升级回调

    // 更新ui
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.what is the status code passed to UpdateManager.sendMessage, and msg.obj is the
            // int it boxed; each code sets the bar's fill, label and colour.
            switch (msg.what) {
                case 1:
                    //正在升级中,开始下载
                    progressView.setProgress(0);
                    progressView.setText("正在升级中");
                    progressView.setTextColor(getResources().getColor(R.color.download_text_color));
                    break;
                case 2:
                    // Raw progress is divided by 10 for the 0–100 bar, so an obj of 550 draws 55.
                    progressView.setProgress(Integer.parseInt(String.valueOf(msg.obj)) / 10);
                    progressView.setText("正在升级中");
                    progressView.setTextColor(getResources().getColor(R.color.rootguide_download_text_color));
                    // Saved with commit so that cases 3, 4 and 6 can redraw the bar at this last
                    // position.
                    PrefsManager.getInstance().prefs.edit().putInt("progress", Integer.parseInt(String.valueOf(msg.obj)) / 10).commit();
                    DaltaviaLog.debug(tag, "下载中 :" + msg.obj);

                    break;
                case 3:
                    //下载暂停
                    progressView.setProgress(PrefsManager.getInstance().getInt("progress"));
                    progressView.setText(R.string.text_download_pause);
                    progressView.setTextColor(getResources().getColor(R.color.download_text_color));
                    DaltaviaLog.debug(tag, "下载暂停");
                    progressView.setVisibility(View.VISIBLE);
                    break;

                case 4:
                    //网络连接异常
                    progressView.setProgress(PrefsManager.getInstance().getInt("progress"));
                    progressView.setText(R.string.text_download_stop);
                    progressView.setTextColor(getResources().getColor(R.color.download_text_color));
                    DaltaviaLog.debug(tag, "下载断开");
                    // While the screen is stopped, the failure is posted as a notification that
                    // reopens this activity; in the foreground a toast is shown instead.
                    if (inBackground) {
                        //在后台时
                        NotificationState notificationState = NotificationState.getInstance();
                        notificationState.notificationManager = (NotificationManager) MustUpdateActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);

                        Intent notificationIntent = new Intent(MustUpdateActivity.this,
                                MustUpdateActivity.class);
                        // SINGLE_TOP makes a tap on the notification reuse this activity when it
                        // is already on top, rather than stacking a second copy.
                        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        PendingIntent intent = PendingIntent.getActivity(MustUpdateActivity.this,
                                0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        PackageManager pm = MustUpdateActivity.this.getPackageManager();
                        try {
                            // The notification uses the app's own icon and label; if the package
                            // lookup fails, nothing is posted, but downloadCut is still written
                            // below.
                            ApplicationInfo ai = pm.getApplicationInfo(MustUpdateActivity.this.getPackageName(), 0);
                            notificationState.builder = new NotificationCompat.Builder(MustUpdateActivity.this)
                                    .setSmallIcon(ai.icon)
                                    .setContentTitle((String) pm.getApplicationLabel(ai))
                                    .setContentText(MustUpdateActivity.this.getResources().getString(R.string.text_notification_pause))
                                    .setWhen(System.currentTimeMillis())
                                    .setTicker(MustUpdateActivity.this.getResources().getString(R.string.text_notification_pause))
                                    .setAutoCancel(true)
                                    .setContentIntent(intent);
                            // The fixed id 100 means repeated failures replace one notification
                            // rather than adding more.
                            notificationState.notificationManager.notify(100, notificationState.builder
                                    .build());
                            DaltaviaLog.debug(notificationState.TAG, "发送通知");
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                            DaltaviaLog.debug(notificationState.TAG, e.toString());
                        }
                        // The flag is written only in the background branch, never when the toast
                        // is shown.
                        PrefsManager.getInstance().prefs.edit().putBoolean("downloadCut", true).commit();
                    } else {
                        //不在后台时
                        Toast.makeText(MustUpdateActivity.this, "下载失败：网络连接异常", Toast.LENGTH_SHORT).show();
                    }

                    break;
                case 5:
                    //更新
                    DaltaviaLog.debug(tag, "下载完成");
                    // Installs from UpdateConfig.tempApkPath, the same path UpdateManager.start
                    // gives the download task.
                    PackageUtils.installApk(UpdateConfig.tempApkPath, MustUpdateActivity.this);
                    progressView.setText("安装新版本");
                    progressView.setTextColor(getResources().getColor(R.color.white));
                    DaltaviaLog.debug(tag, "执行安装");
                    break;
                case 6:
                    //手机容量不足
                    progressView.setProgress(PrefsManager.getInstance().getInt("progress"));
                    progressView.setText(R.string.text_download_stop);
                    progressView.setTextColor(getResources().getColor(R.color.rootguide_download_text_color));
                    DaltaviaLog.debug(tag, "手机容量不足");
                    Toast.makeText(MustUpdateActivity.this, "手机容量不足", Toast.LENGTH_SHORT).show();
                    break;

                case 7:
                    //打开应用
                    DaltaviaLog.debug(tag, "打开应用");
                    break;
                case 8:
                    // Unlike case 6, this resets the bar to 0 instead of restoring the saved
                    // progress.
                    progressView.setProgress(0);
                    progressView.setText(R.string.text_download_stop);
                    progressView.setTextColor(getResources().getColor(R.color.rootguide_download_text_color));
                    DaltaviaLog.debug(tag, "手机容量不足");
                    Toast.makeText(MustUpdateActivity.this, "手机容量不足", Toast.LENGTH_SHORT).show();
                    break;

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.must_update_activity);

        // Paired with removeListener in onDestroy, so the download manager holds no reference to a
        // destroyed screen.
        QQDownloadManager.getInstance().addListener(this);

        updateInfo = (UpdateInfo) getIntent().getSerializableExtra("updateInfo");
        exitListener = AppUtils.getExitListener();
        AppUtils.setCallback(callback);

        titleView = (TextView) findViewById(R.id.second_title);
        progressView = (TextProgressBarView) findViewById(R.id.update_button);

        // Without a URL, the button stays inert because no click listener is attached.
        if (updateInfo != null && updateInfo.getApkUrl().length() > 0) {
            titleView.setText("当前版本: "
                    + PackageUtils.getVersionName(this, this.getPackageName())
                    + "/最新版本: " + updateInfo.getNewVersionName());
            progressView.setText(getResources().getString(R.string.update_button));
            progressView.setTextColor(Color.WHITE);
            // PackageUtils builds a replacement progress drawable, and the old bounds are copied
            // so it draws at the same size.
            Drawable progress = PackageUtils.createProgressDrawable(this, (LayerDrawable) progressView.getProgressDrawable());
            progress.setBounds(progressView.getProgressDrawable().getBounds());
            progressView.setProgressDrawable(progress);
            progressView.setProgress(0);

            // The bar starts full, at 100 of 100, behind the button label until a download message
            // changes it.
            progressView.setProgress(100);
            progressView.setMax(100);
            progressView.setOnClickListener(this);
        }

        // Always called; it builds the download task and registers the network receiver, and
        // checkStatus depends on the context stored here.
        UpdateManager.getInstance().start(this, updateInfo);
    }

    @Override
    public void onStart() {
        super.onStart();
        inBackground = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        inBackground = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        inBackground = false;
        QQDownloadManager.getInstance().removeListener(this);
        // Unregisters the connectivity receiver that start registered.
        UpdateManager.getInstance().stop();
    }

    @Override
    public void onClick(View v) {
        // A single tap covers every state; UpdateManager picks the action from the existing task
        // record.
        UpdateManager.getInstance().checkStatus(this,handler);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
             // The back key is consumed while the update task is DOWNLOADING, so the screen cannot
             // be left mid-download.
             if (UpdateManager.getInstance().downloadTask.status == DownloadStatus.DOWNLOADING) {
                        // 正在下载
                        return true;
             }
        }
        // Otherwise back finishes this screen and then hands control to the host through onExit.
        if(keyCode == KeyEvent.KEYCODE_BACK && exitListener != null) {
            MustUpdateActivity.this.finish();
            exitListener.onExit();
        }
        return false;
    }

    @Override
    public void onFileName(int taskId, String fileName) {
       DaltaviaLog.debug(tag, "onFileName");
    }

    @Override
    public void onStorageErrorInfo(int taskId, int errorCode, String errorInfo) {
        DaltaviaLog.debug(tag, "onStorageErrorInfo");
    }

    @Override
    public void onStatusChanged(int taskId, DownloadStatus downloadStatus) {
        DaltaviaLog.debug(tag, "onStatusChanged taskId = "+taskId+" , status = "+downloadStatus);
    }

    @Override
    public void onSizeKnown(int taskId, long fileSize) {
        if (!isUpdateTask(taskId)) {
            return;
        }
        // The value here is compared with fixed codes rather than used as a byte count: 0 posts
        // what 5 (install), 1 posts 3 (pause), 11 posts 6, 10002 posts 8, and any other value
        // posts 4 (network failure).
        if (fileSize == 0) {
            UpdateManager.sendMessage(handler, 0, 5);
        } else if (fileSize == 1) {
            UpdateManager.sendMessage(handler, 0, 3);
        } else if (fileSize == 11) {
            UpdateManager.sendMessage(handler, 0, 6);
        } else if (fileSize == 10002) {
            UpdateManager.sendMessage(handler, 0, 8);
        } else {
            UpdateManager.sendMessage(handler, 0, 4);
        }
    }

    @Override
    public void onProgress(int taskId, int progress, int fileLen) {
        if (isUpdateTask(taskId)) {
            // The raw progress travels in msg.obj, and the handler divides it by 10.
            UpdateManager.sendMessage(handler, progress, 2);
        }
    }

    /** The download manager tells every listener of every task; this screen follows its own. */
    private boolean isUpdateTask(int taskId) {
        // downloadTask is null until UpdateManager.start runs, so events that arrive before then
        // are ignored.
        return UpdateManager.getInstance().downloadTask != null && UpdateManager.getInstance().downloadTask.getTaskId() == taskId;
    }

}
