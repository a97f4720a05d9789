/*
 * Queues report events on one background HandlerThread and clears the queued batch on commit.
 * init() creates the thread and its Handler. sendEvent() posts message 1 carrying the event, and
 * the callback appends it to pending. commitEvents() posts message 2, and the callback logs the
 * count and empties pending. Both messages go through the same looper, so a commit handles every
 * event queued before it. Events sent before init() are dropped with an error log.
 */
package com.daltavia.reportsdk;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.daltavia.utils.DaltaviaLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 上报sdk，对外接口
 */
public class ReportSdk {
	private static final String tag = ReportSdk.class.getSimpleName();
	private static HashMap<String, short[]> cache = new HashMap<String, short[]>();
	private static Object lock = new Object();
	private static boolean reportEnabled = false;
	private static Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
	private static String appKey;
	private static Context appContext;
	private static boolean debugMode = false;
	private static Handler handler;
	private static boolean sending = false;
	private static final List<ReportEvent> pending = new ArrayList<ReportEvent>();

	/**
	 * Sets the app key and context and starts the report thread; later calls change nothing.
	 * Events sent are queued on that thread; commitEvents() closes the queued batch (no upload
	 * endpoint exists).
	 */
	public static synchronized void init(Context context, String key) {
		// A non-null handler marks a completed init. The method is synchronized so that two
		// concurrent first calls cannot each start a thread.
		if (handler != null) {
			return;
		}
		appContext = context.getApplicationContext();
		appKey = key;
		reportEnabled = true;
		HandlerThread thread = new HandlerThread("report-sdk");
		thread.start();
		handler = new Handler(thread.getLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// This runs on the report thread, and pending is read and changed only inside this
				// lock.
				synchronized (lock) {
					if (msg.what == 1) {
						pending.add((ReportEvent) msg.obj);
					} else if (msg.what == 2) {
						sending = true;
						DaltaviaLog.verbose(tag, "commit " + pending.size() + " events");
						pending.clear();
						sending = false;
					}
				}
				return true;
			}
		});
	}

	/**
	 * 上报一个事件，需要先调用Init方法初始化
	 * 
	 * @param event 要上报的事件
	 */
	public static void sendEvent(ReportEvent event) {
		if (appKey == null || appContext == null) {
			DaltaviaLog.error(tag, "Please call init() of ReportController first!");
		} else if (handler != null) {
			Message msg = handler.obtainMessage(1);
			msg.obj = event;
			handler.sendMessage(msg);
		}
	}

	// 提交事件使全部发送
	public static void commitEvents() {
		DaltaviaLog.verbose(tag, "commitEvents");
		// Requires init() to have run, since handler is assigned only there.
		handler.sendEmptyMessage(2);
	}

	public static class ReportException extends Exception {
		private static final long serialVersionUID = 1L;

		public ReportException(String detailMessage) {
			super(detailMessage);
		}
	}
}
