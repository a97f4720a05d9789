/*
 * Offers a newly found version. It shows the version name and description from UpdateInfo, starts
 * UpdateManager with that info, and on OK checks free external storage against the reported file
 * size. With enough space it closes and hands the APK url to a non-cancelable DownloadDialog.
 * Otherwise it reports status 6, shows a toast and stays open. Cancel only dismisses.
 */
package com.melrelor.checkupdate.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavia.utils.DaltaviaLog;
import com.melrelor.checkupdate.R;
import com.melrelor.checkupdate.UpdateChecker;
import com.melrelor.checkupdate.UpdateInfo;
import com.melrelor.checkupdate.utils.PackageUtils;
import com.melrelor.checkupdate.utils.UpdateManager;

public class UpdateDialog extends AlertDialog implements View.OnClickListener {
    private static final String TAG = UpdateDialog.class.getSimpleName();

    private Activity activity;
    private String versionText, descriptionText;
    private int fileSize;
    private String apkUrl;
    public Button okButton, cancelButton;

    public UpdateDialog(Activity activity, UpdateInfo updateInfo) {
        super(activity);
        this.activity = activity;
        this.versionText = "发现新版本: " + updateInfo.getNewVersionName();
        this.descriptionText = updateInfo.getVersionDescribtion();
        this.fileSize = updateInfo.getFileSize();
        this.apkUrl = updateInfo.getApkUrl();

        LayoutInflater inflater; //动态加载dialog布局
        inflater = (LayoutInflater) this.activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.update_dialog, null);
        ((TextView) layout.findViewById(R.id.dialog_top_title))
                .setText(versionText);
        ((TextView) layout.findViewById(R.id.dialog_second_title))
                .setText(descriptionText);
        okButton = ((Button) layout.findViewById(R.id.button_ok));
        ((Button) layout.findViewById(R.id.button_ok)).setBackgroundColor(PackageUtils.getNormalColor(this.activity));
        okButton.setOnClickListener( this);
        cancelButton = ((Button) layout.findViewById(R.id.button_cancel));
        cancelButton
                .setOnClickListener(this);

        // The dialog is shown only while the activity is alive, since adding a window for a
        // finishing or destroyed activity fails. UpdateManager.start below runs in either case.
        if (this.activity != null && !this.activity.isFinishing() && !this.activity.isDestroyed()) {
            show();
            DaltaviaLog.debug(TAG, "init  show");
            // WRAP_CONTENT is applied through the window attributes after show(), and the layout
            // is set last so it replaces AlertDialog's default content.
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getWindow().setAttributes(params);

            getWindow().setContentView(layout);
        }else{
            DaltaviaLog.debug(TAG, "init mActivity is finishing ");
        }


        setCanceledOnTouchOutside(false);
        UpdateManager.getInstance().start(this.activity, updateInfo);

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_cancel) {
            dismiss();
        }
        if (v.getId() == R.id.button_ok) {

            long downloadSize = fileSize;

            boolean isEnough = false;
            String pathString = Environment.getExternalStorageDirectory().getAbsolutePath();
            long blockSize;
            int avCounts;
            StatFs statfs = new StatFs(pathString);
            int blockCounts = statfs.getBlockCount();
            DaltaviaLog.error("storage", "blockCounts" + blockCounts);
            avCounts = statfs.getAvailableBlocks();
            DaltaviaLog.error("storage", "avCounts" + avCounts);
            blockSize = statfs.getBlockSize();
            DaltaviaLog.error("storage", "blockSize" + blockSize);
            // avCounts is an int but blockSize is a long, so the product is computed in long:
            // 100000 free blocks of 4096 bytes give 409600000 bytes.
            long spaceLeft = avCounts * blockSize;
            DaltaviaLog.error("storage", "spaceLeft" + spaceLeft);
            DaltaviaLog.error("storage", "downloadSize" + downloadSize);
            // fileSize is compared directly to a byte count, and equal values count as enough
            // space.
            if (spaceLeft < downloadSize) {
                isEnough = false;
            } else {
                isEnough = true;
            }
            if (!isEnough) {
                UpdateChecker.notifyStatus(6);
                Toast.makeText(activity, "手机容量不足", Toast.LENGTH_SHORT)
                        .show();
            } else {
                // This dialog is dismissed before the download dialog opens, so only one of them
                // is on screen.
                dismiss();
                new DownloadDialog(activity, apkUrl).setCancelable(false);
            }
        }
    }

}
