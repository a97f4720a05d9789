/*
 * Shows a modal progress dialog for one APK download and reacts to the download manager's
 * callbacks. The constructor styles the bar, shows the dialog, registers as a listener and asks
 * UpdateManager to check status with the handler. Callbacks for this dialog's url only post codes
 * to that handler, which updates the bar, installs the APK or swaps in an ErrorDialog. onStop
 * unregisters and stops UpdateManager.
 */
package com.melrelor.checkupdate.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavia.mobile.qqdownload.DownloadStatus;
import com.daltavia.mobile.qqdownload.DownloadStatusListener;
import com.daltavia.mobile.qqdownload.DownloadTask;
import com.daltavia.mobile.qqdownload.QQDownloadManager;
import com.daltavia.utils.DaltaviaLog;
import com.melrelor.checkupdate.R;
import com.melrelor.checkupdate.UpdateChecker;
import com.melrelor.checkupdate.UpdateConfig;
import com.melrelor.checkupdate.utils.PackageUtils;
import com.melrelor.checkupdate.utils.UpdateManager;

public class DownloadDialog extends AlertDialog implements
        DownloadStatusListener {
    private static final String TAG = DownloadDialog.class.getSimpleName();
    private TextView titleView;
    private Context context;
    private ProgressBar progressBar;

    private String taskId = "";

    /**
     * Consuming BACK only while the shared download task is DOWNLOADING keeps the dialog open
     * during a transfer. In any other state the key passes through.
     */
    DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            return keyCode == KeyEvent.KEYCODE_BACK &&
                    UpdateManager.getInstance().downloadTask.status == DownloadStatus.DOWNLOADING;
        }
    };


    public DownloadDialog(Context context, String url) {
        super(context);
        this.context = context;
        // A null url leaves taskId empty. Callbacks compare against the id computed from this
        // string, so it must be the same url the download runs under.
        if (url != null) taskId = url;
        LayoutInflater inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.download_dialog, null);
        titleView = (TextView) layout.findViewById(R.id.top_title);
        progressBar = (ProgressBar) layout.findViewById(R.id.update_progressbar);
        progressBar.setMax(100);
        // The bar's drawable is replaced by a copy tinted with getNormalColor. Its bounds are
        // carried over so the new drawable draws in the same area.
        Drawable drawable = PackageUtils.createProgressDrawable(getContext(), (LayerDrawable)progressBar.getProgressDrawable());
        drawable.setBounds(progressBar.getProgressDrawable().getBounds());
        progressBar.setProgressDrawable(drawable);
        progressBar.setProgress(0);
        progressBar.setProgress(100);

        // show() runs before setContentView because AlertDialog installs its own layout when first
        // shown. Setting the content afterwards replaces that layout with download_dialog.
        show();
        getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setContentView(layout);
        setCanceledOnTouchOutside(false);
        QQDownloadManager.getInstance().addListener(this);
        UpdateManager.getInstance().checkStatus(this.context, handler);
        setOnKeyListener(keyListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        QQDownloadManager.getInstance().removeListener(this);
        UpdateManager.getInstance().stop();
    }

    @Override
    public void onStatusChanged(int taskId, DownloadStatus status) {
        DaltaviaLog.debug(TAG, "onStatusChanged ： " + status);

    }

    @Override
    public void onSizeKnown(int taskId, long result) {

        // The manager reports every task, so only the one whose id is computed from this dialog's
        // url is handled. Results become handler codes. 0 gives 5, which dismisses and installs.
        // 11 gives 6 and 10002 gives 8; both toast and dismiss, and 6 also opens an ErrorDialog. 1
        // gives 3, which has no handler case. Anything else gives 4, the error dialog.
        if(taskId == DownloadTask.computeTaskId(this.taskId)){
            if (result == 0) {
                UpdateManager.sendMessage(handler, 0, 5);

            } else if (result == 1) {
                UpdateManager.sendMessage(handler, 0, 3);

            } else if (result == 11) {
                UpdateManager.sendMessage(handler, 0, 6);

            } else if (result == 10002) {
                UpdateManager.sendMessage(handler, 0, 8);

            } else {
                UpdateManager.sendMessage(handler, 0, 4);

            }
        }else {
            DaltaviaLog.debug(TAG, "onSizeKnown for other task : " + taskId);
        }
    }

    @Override
    public void onFinished(int taskId, String fileName) {
        DaltaviaLog.debug(TAG, "onFileName");

    }

    @Override
    public void onProgress(int taskId, int progress, int info) {

        if(taskId == DownloadTask.computeTaskId(this.taskId)){
            DaltaviaLog.debug(TAG, "onTaskInfo ： " + progress + " , arg2  = " + info);
            UpdateManager.sendMessage(handler, progress, 2);
        }


    }

    /**
     * Created while the dialog is built, so it runs on the looper of the constructing thread. The
     * download callbacks only send messages here, and every view change happens in this method.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    progressBar.setProgress(0);
                    DaltaviaLog.debug(TAG, "开始下载");
                    break;
                case 2:
                    // The payload is divided by 100 for a bar whose max is 100, so a reported 4500
                    // shows as 45.
                    progressBar.setProgress(Integer.parseInt(String.valueOf(msg.obj)) / 100);
                    DaltaviaLog.debug(TAG, "下载中 :" + msg.obj);

                    break;
                case 4:
                    DaltaviaLog.debug(TAG, "下载断开");
                    // This dialog is replaced by an ErrorDialog for the same url, whose OK button
                    // starts a fresh DownloadDialog.
                    dismiss();
                    new ErrorDialog(context,taskId);
                    break;
                case 5:
                    dismiss();
                    DaltaviaLog.debug(TAG, "下载完成");
                    PackageUtils.installApk(UpdateConfig.tempApkPath, context);
                    break;
                case 6:
                    DaltaviaLog.debug(TAG, "手机容量不足");
                    UpdateChecker.notifyStatus(6);
                    Toast.makeText(getContext(), "手机容量不足", Toast.LENGTH_SHORT)
                            .show();
                    // The ErrorDialog shows itself in its constructor, so its second line is
                    // overwritten after it is already visible.
                    ErrorDialog errorDialog = new ErrorDialog(context,taskId);
                    String secondText = getContext().getResources().getString(R.string.nospace_error_text);
                    errorDialog.secondTitle.setText(secondText);
                    dismiss();
                    break;
                case 7:
                    dismiss();
                    break;
                case 8:
                    Toast.makeText(getContext(), "手机容量不足", Toast.LENGTH_SHORT)
                            .show();
                    dismiss();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onError(int taskId, int errorCode, String errorMessage) {



    }

}
