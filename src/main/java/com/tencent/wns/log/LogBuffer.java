/*
 * Collects diagnostic text in memory for later dumping, in three parts: the latest network state,
 * a running connection log, and the request logs for at most three sequence numbers. The network
 * and connection parts are cleared when network state changes, and every entry starts with a
 * local-time stamp. The public mutators and dump are synchronized on the single instance, so
 * callers from any thread share one buffer. dump joins the parts under fixed headings, writes the
 * result to WnsLogger at debug level and returns it.
 */
package com.tencent.wns.log;

import android.net.NetworkInfo;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.SparseArray;

public class LogBuffer {
	public static final String TAG = LogBuffer.class.getSimpleName();

	/**
	 * Volatile so the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile LogBuffer instance = null;

	private StringBuilder networkLog = null;
	private StringBuilder connectionInfo = null;
	private StringBuilder connectionLog = null;
	private SparseArray<String> requestLogs = null;

	LogBuffer() {
		networkLog = new StringBuilder();
		connectionInfo = new StringBuilder();
		connectionLog = new StringBuilder();
		requestLogs = new SparseArray<String>();
	}

	public static LogBuffer getInstance() {
		if (instance == null) {
			synchronized (LogBuffer.class) {
				if (instance == null) {
					instance = new LogBuffer();
				}
			}
		}

		return instance;
	}

	synchronized private void clearNetworkLog() {
		if (networkLog.length() > 0) {
			// The builder is replaced, not appended to, so the network section holds only the most
			// recent entry.
			networkLog = new StringBuilder();
		}
	}

	public synchronized void clearConnectionLog() {
		if (connectionLog.length() > 0) {
			connectionLog = new StringBuilder();
		}
	}

	/**
	 * 生成当前时间的时间戳
	 * 
	 * @return 字符串时间戳，例如[19:50:16.342]
	 */
	private static String timestamp() {
		long timestamp = System.currentTimeMillis();
		// The milliseconds are zero-padded to three digits below, so 7 becomes "007" and 42
		// becomes "042".
		long ms = timestamp % 1000;
		Time t = new Time();
		t.set(timestamp);

		StringBuilder stamp = new StringBuilder();
		stamp.append("[").append(t.format("%H:%M:%S")).append(".");
		if (ms < 10)
			stamp.append("00");
		else if (ms < 100)
			stamp.append('0');
		stamp.append(ms).append("] ");

		return stamp.toString();
	}

	public synchronized void appendNetworkInfo(NetworkInfo info) {
		clearNetworkLog();

		// A null NetworkInfo means no network, and any connection lines from before the loss are
		// dropped along with it.
		if (info == null) {
			networkLog.append(timestamp()).append("no network\n");

			// 网络断开，重置连接相关信息
			clearConnectionLog();
		} else {
			networkLog.append(timestamp()).append(info).append("\n");
		}

	}

	public synchronized void appendConnectionLog(String msg) {
		if (connectionLog == null || TextUtils.isEmpty(msg))
			return;

		connectionLog.append(timestamp()).append(msg).append("\n");
	}

	public synchronized void putRequestLog(int seq, String msg, boolean newRequest) {
		if (requestLogs == null || TextUtils.isEmpty(msg))
			return;

		if (newRequest) {
			// SparseArray keeps keys sorted, so keyAt(0) is the smallest seq: with keys 5, 6 and
			// 7, a new 8 evicts 5. A new request that reuses a stored seq still evicts one entry
			// first.
			if (requestLogs.size() >= 3) {
				requestLogs.remove(requestLogs.keyAt(0));
			}

			requestLogs.put(seq, timestamp() + msg);
		} else {
			// Follow-up text joins only a seq still held; once evicted, its later messages are
			// dropped. It is added with no timestamp or separator.
			String log = requestLogs.get(seq);
			if (log != null) {
				requestLogs.put(seq, log + msg);
			}
		}
	}

	/**
	 * Called only from dump, which already holds the lock; entries come out in ascending seq
	 * order.
	 */
	private String joinRequestLogs() {
		if (requestLogs == null || requestLogs.size() == 0)
			return "";

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < requestLogs.size(); ++i) {
			sb.append(requestLogs.valueAt(i)).append("\n");
		}

		return sb.toString();
	}

	public synchronized String dump() {
		StringBuilder sb = new StringBuilder();
		sb.append("==============联网信息============\n");
		sb.append((networkLog == null ? "" : networkLog.toString())).append("\n");

		sb.append("\n==============连接信息============\n");
		sb.append((connectionInfo == null ? "" : connectionInfo.toString())).append("\n");
		sb.append((connectionLog == null ? "" : connectionLog.toString())).append("\n");

		sb.append("\n==============请求信息============\n");
		sb.append(joinRequestLogs()).append("\n");

		String log = sb.toString();
		WnsLogger.debug(TAG, "\n" + log);
		return log;
	}

}
