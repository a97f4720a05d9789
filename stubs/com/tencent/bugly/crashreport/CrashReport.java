// Stand-in for the Bugly crash report SDK (com.tencent.bugly.crashreport), an outside report service that is
// not rebuilt here: an uncaught exception is written to files/crash/ of the app (in the processes the strategy
// allows) instead of being uploaded, then handed on to the previous handler.
package com.tencent.bugly.crashreport;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public final class CrashReport {
    private CrashReport() {
    }

    public static class UserStrategy {
        private boolean uploadProcess = true;
        private String appChannel;

        public UserStrategy(Context context) {
        }

        public UserStrategy setUploadProcess(boolean uploadProcess) {
            this.uploadProcess = uploadProcess;
            return this;
        }

        public boolean isUploadProcess() {
            return uploadProcess;
        }

        public String getAppChannel() {
            return appChannel;
        }

        public UserStrategy setAppChannel(String appChannel) {
            this.appChannel = appChannel;
            return this;
        }
    }

    public static void initCrashReport(Context context, final String appId, boolean isDebug, final UserStrategy strategy) {
        if (strategy != null && !strategy.isUploadProcess()) {
            return;
        }
        final File dir = new File(context.getFilesDir(), "crash");
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                dir.mkdirs();
                try (PrintWriter out = new PrintWriter(new FileWriter(new File(dir, "crash-" + System.currentTimeMillis() + ".txt")))) {
                    out.println("app " + appId + " channel " + (strategy == null ? null : strategy.getAppChannel())
                            + " thread " + thread.getName());
                    error.printStackTrace(out);
                } catch (IOException ignored) {
                }
                if (previous != null) {
                    previous.uncaughtException(thread, error);
                }
            }
        });
    }
}
