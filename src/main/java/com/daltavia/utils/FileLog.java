/*
 * Writes log lines to a file through one background writer thread. init() derives the process name
 * from /proc, picks the log file and opens it in append mode, starts the writer and then sets
 * initialized. Each level method drops its message while initialized is false and otherwise puts
 * an entry on a bounded queue. The writer takes each entry, formats it with time, thread, level
 * and tag, and writes it to outputStream. If the writer hits an I/O error or is interrupted it
 * clears initialized, so later messages are dropped until init() succeeds again.
 */
package com.daltavia.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * 文件日志记录器
 */
final class FileLog {
	private static String logPath = null;
	private static OutputStream outputStream;
	/**
	 * Holds at most 20 entries; put() blocks the logging caller whenever the writer is that far
	 * behind.
	 */
	private static LinkedBlockingDeque<LogEntry> queue = new LinkedBlockingDeque<LogEntry>(20);
	/**
	 * Volatile because logging threads read it while the writer and init() write it.
	 */
	private static volatile boolean initialized = false;
	private static volatile boolean stopped = false;
	private static String processName;

	public static final class FileLogInitializer {
	}

	private static class LogEntry {
		public String tag;
		public String message;
		public long timestamp;
		public String level;
		public String threadName;

		/**
		 * The thread name is captured here, on the logging caller's thread, not later on the
		 * writer.
		 */
		public LogEntry(String tag, String message, String level, long timestamp) {
			this.tag = tag;
			this.message = message;
			this.timestamp = timestamp;
			this.level = level;
			this.threadName = Thread.currentThread().getName();
		}
	}

	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss: SSSS");

	private static Thread writerThread = new Thread() {
		public final void run() {
			try {
				while (!stopped) {
					LogEntry entry = queue.take();
					StringBuilder sb = new StringBuilder();
					sb.append(dateFormat.format(new Date(entry.timestamp))).append(" ");
					sb.append("[::").append(entry.threadName).append("::]     ");
					sb.append("[").append(entry.level).append("] ");
					sb.append("[").append(entry.tag).append("] ");
					sb.append(entry.message).append("\n");
					outputStream.write(sb.toString().getBytes());
				}
			} catch (InterruptedException e) {
				initialized = false;
			} catch (IOException e) {
				initialized = false;
				Log.e("FileLog", "throw ioexception when write file log", e);
			}
		}
	};

	public static void init(Context context, String logFilePath) {
		logPath = logFilePath;
		new FileLogInitializer();
		try {
			if (!initialized) {
				String pn = null;
				if (!TextUtils.isEmpty(processName)) {
					pn = processName;
				} else {
					int pid = Process.myPid();
					String inBuffer = FileUtils.readFile(new File(String.format("/proc/%d/cmdline", pid)));
					// For example, a cmdline of "com.example.app:push" followed by NUL padding
					// loses the "com.example.app:" prefix and the trailing non-word bytes, giving
					// "push" and the log file daltavia-push.log. A main process "com.example.app"
					// has no colon, so only the padding is stripped.
					pn = inBuffer.replaceAll("^[\\w\\.]+:", "").replaceAll("\\W+$", "");
					processName = pn;
				}
				String logName = "daltavia-" + pn + ".log";

				// With no path given, a debuggable app logs to the external storage root, falling
				// back to the files directory when that root is absent. Other apps log to the
				// application files directory.
				if (TextUtils.isEmpty(logPath)) {
					boolean isApkDebugable = isDebuggable(context);
					DaltaviaLog.verbose("FileLog", "isApkDebugable = " + isApkDebugable);
					if (isApkDebugable) {
						File sdDir = Environment.getExternalStorageDirectory();
						if (sdDir != null && sdDir.exists()) {
							logPath = sdDir.getAbsolutePath() + "/" + logName;
						} else {
							if (context == null) {
								Log.e("FileLog", "no external sdcard. so will not write file log");
								return;
							}
							logPath = context.getFilesDir().getAbsoluteFile() + "/" + logName;
						}
					} else {
						logPath = context.getApplicationContext().getFilesDir().getAbsolutePath() + "/" + logName;
					}
				}
				StringBuilder sb = new StringBuilder("we use file log path : ").append(logPath);
				File outFile = new File(logPath);

				// A file over 3 MB (3145728 bytes) is deleted first, so the append below starts a
				// new file.
				if (outFile.length() > 3 * 1024 * 1024) {
					outFile.delete();
				}
				// Append mode creates a missing file and keeps the earlier lines of an existing
				// one.
				outputStream = new FileOutputStream(logPath, true);
				if (!outFile.exists()) {
					outFile.createNewFile();
				}
				if (!outFile.exists()) {
					throw new IOException("can not create log file");
				}
				// A Thread can be started once, so after the writer has exited its run loop is
				// started again on a new thread.
				if (writerThread.getState() == Thread.State.NEW) {
					writerThread.start();
				} else {
					new Thread(writerThread).start();
				}

				initialized = true;
			}
		} catch (IOException e) {
			initialized = false;
			Log.e("FileLog", "cannot create  log file: " + e.getMessage());
		}
	}

	/**
	 * Any exception, such as one from a null context, yields false.
	 */
	private static boolean isDebuggable(Context context) {
		try {
			return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		} catch (Exception ex) {
		}
		return false;
	}

	public static void verbose(String tag, String message) {
		if (!initialized)
			return;

		try {
			// Blocks while the queue is full; if the caller is interrupted, the entry is dropped.
			queue.put(new LogEntry(tag, message, "verbose", System.currentTimeMillis()));
		} catch (InterruptedException e) {
		}
	}

	public static void debug(String tag, String message) {
		if (!initialized)
			return;

		try {
			queue.put(new LogEntry(tag, message, "debug", System.currentTimeMillis()));
		} catch (InterruptedException e) {
		}
	}

	public static void error(String tag, String message) {
		if (!initialized)
			return;

		try {
			queue.put(new LogEntry(tag, message, "error", System.currentTimeMillis()));
		} catch (InterruptedException e) {
		}
	}

	public static void warn(String tag, String message) {
		if (!initialized)
			return;

		try {
			queue.put(new LogEntry(tag, message, "warn", System.currentTimeMillis()));
		} catch (InterruptedException e) {
		}
	}

	public static void info(String tag, String message) {
		if (!initialized)
			return;

		try {
			queue.put(new LogEntry(tag, message, "info", System.currentTimeMillis()));
		} catch (InterruptedException e) {
		}
	}

	/**
	 * The stack trace is rendered into one error entry under the FileLog tag, with the caller's
	 * tag as its first line.
	 */
	public static void logException(String tag, Throwable ex) {
		if (!initialized)
			return;

		StringBuilder sb = new StringBuilder();
		sb.append(tag).append("\n");

		if (ex != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ex.printStackTrace(new PrintStream(baos));
			sb.append(new String(baos.toByteArray()));
		} else {
			sb.append(" null exception");
		}

		FileLog.error("FileLog", sb.toString());
	}

}
