package com.melrelor.checkupdate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.daltavia.utils.DaltaviaLog;
import com.melrelor.checkupdate.parser.UpdateInfoParser;
import com.melrelor.checkupdate.ui.MustUpdateActivity;
import com.melrelor.checkupdate.utils.PackageUtils;
import com.melrelor.checkupdate.view.UpdateDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the update server (manifest meta-data UPDATE_SERVER, or UPDATE_TEST_SERVER) whether a newer
 * version exists, then offers it: MustUpdateActivity when forced, else UpdateDialog.
 * Status codes to the listener: 2 the check failed, 3 the app is the newest, 6 no space.
 */
public class UpdateChecker {
    private static final String TAG = UpdateChecker.class.getSimpleName();
    public Context context;
    private boolean useTestServer;
    private UpdateInfo updateInfo;
    private static UpdateListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface UpdateListener {
        void onStatus(int status);

        void onUpdateInfo(UpdateInfo updateInfo);
    }

    private static final class InstanceHolder {
        private static final UpdateChecker instance = new UpdateChecker();
    }

    public static UpdateChecker getInstance() {
        return InstanceHolder.instance;
    }

    public static void notifyStatus(int status) {
        if (listener != null) {
            listener.onStatus(status);
        }
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
        File folder = new File(this.context.getCacheDir(), "update");
        folder.mkdirs();
        UpdateConfig.tempApkPath = new File(folder, this.context.getPackageName() + ".apk").getPath();
    }

    public void setUseTestServer(boolean useTestServer) {
        this.useTestServer = useTestServer;
    }

    public boolean hasUpdate() {
        return updateInfo != null && updateInfo.isCanUpdate();
    }

    /**
     * Runs the request off the calling thread; the listener and the offer run on the main thread.
     */
    public void checkUpdate(final String packageName, final Activity activity, UpdateListener updateListener,
                            final boolean autoCheck) {
        listener = updateListener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final UpdateInfo info = request(packageName);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onChecked(info, activity, autoCheck);
                    }
                });
            }
        }, "update-check").start();
    }

    private UpdateInfo request(String packageName) {
        String server = serverUrl();
        if (server == null) {
            DaltaviaLog.warn(TAG, "no update server set");
            return null;
        }
        try {
            String url = Uri.parse(server).buildUpon()
                    .appendQueryParameter("package", packageName)
                    .appendQueryParameter("version_code", String.valueOf(PackageUtils.getVersionCode(context, packageName)))
                    .appendQueryParameter("channel", String.valueOf(PackageUtils.getInstallChannel(context)))
                    .build().toString();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != 200) {
                    DaltaviaLog.warn(TAG, "update server answered " + connection.getResponseCode());
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                return UpdateInfoParser.parse(out.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            DaltaviaLog.logException(TAG, e);
            return null;
        }
    }

    private String serverUrl() {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString(useTestServer ? "UPDATE_TEST_SERVER" : "UPDATE_SERVER");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private void onChecked(UpdateInfo info, Activity activity, boolean autoCheck) {
        DaltaviaLog.debug(TAG, "update info = " + info + ", autoCheck = " + autoCheck);
        if (info == null) {
            notifyStatus(2);
            return;
        }
        updateInfo = info;
        // each offered version downloads to a file of its own
        UpdateConfig.tempApkPath = new File(new File(context.getCacheDir(), "update"),
                context.getPackageName() + "-" + info.getVersionCode() + ".apk").getPath();
        if (listener != null) {
            listener.onUpdateInfo(info);
        }
        if (!info.isCanUpdate()) {
            notifyStatus(3);
        } else if (activity != null && !activity.isFinishing()) {
            if (info.isMustUpdate()) {
                activity.startActivity(new Intent(activity, MustUpdateActivity.class).putExtra("updateInfo", info));
            } else {
                new UpdateDialog(activity, info);
            }
        }
    }
}
