package com.tencent.base.log;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Appends formatted log lines to a file in the given directory (or the app's files/log directory);
 * without a directory it writes nothing.
 */
public final class FileTracer extends BaseLogger {
    public static final String FILE_NAME = "wns.log";
    private final File file;

    public FileTracer(File dir) {
        File f = null;
        if (dir != null && (dir.isDirectory() || dir.mkdirs())) f = new File(dir, FILE_NAME);
        this.file = f;
    }

    public FileTracer(Context context) {
        this(context == null ? null : new File(context.getFilesDir(), "log"));
    }

    public File getFile() {
        return file;
    }

    @Override
    protected synchronized void write(int level, Thread thread, long time, String tag, String msg, Throwable tr) {
        if (file == null) return;
        try {
            FileWriter w = new FileWriter(file, true);
            try {
                w.write(formatter.format(level, thread, time, tag, msg, tr));
            } finally {
                w.close();
            }
        } catch (IOException ignored) {
        }
    }
}
