/*
 * Uploads the log file covering a time window, as a Runnable queued on the shared thread pool.
 * Both schedule methods build an instance and execute it. The constructors store the request and
 * normalize the window so the start is not after the end and missing bounds are filled in. run
 * asks BaseLogger for the log file ending at endTime and spanning the window, reports false if
 * that file is missing or empty, and otherwise passes it to LogUploader.uploadFile and reports
 * that result. backupServer is always null here, so only the primary server is tried.
 */
package com.tencent.wns.service.upload;

import com.tencent.base.os.ThreadPool;
import com.tencent.wns.log.BaseLogger;
import com.tencent.wns.log.WnsLogger;

import java.io.File;

/**
 * 上传跟踪数据（即日志文件）
 */
public final class TraceUploader implements Runnable {
	private long traceId;
	private long startTime;
	private long endTime;
	private String server;
	private int mode;
	private UploadCallback callback;
	private String feedbackTitle;
	private String feedback;
	private String category;
	private String backupServer;
	private long batchId;
	private String attachInfo;

	/**
	 * feedbackTitle, feedback, category and callback stay null on this path. The upload carries no
	 * feedback text, and no result is reported.
	 */
	public static void schedule(long traceId, String server, long startTime, long endTime, int mode, long batchId, String attachInfo) {
		TraceUploader uploader = new TraceUploader(traceId, server, startTime, endTime, mode, batchId, attachInfo);
		ThreadPool.getExecutor().execute(uploader);
	}

	private TraceUploader(long traceId, String server, long startTime, long endTime, int mode, long batchId, String attachInfo) {

		this.traceId = traceId;
		this.server = server;
		this.backupServer = null;
		this.startTime = startTime;
		this.endTime = endTime;
		this.mode = mode;

		this.batchId = batchId;
		this.attachInfo = attachInfo;

		normalizeTimeRange();
	}

	/**
	 * The callback, if non-null, is invoked on the pool thread that runs the upload.
	 */
	public static void scheduleWithFeedback(long traceId, String server, long startTime, long endTime, String feedbackTitle, String feedback, String category, long batchId, String attachInfo, UploadCallback callback) {
		TraceUploader uploader = new TraceUploader(traceId, server, startTime, endTime, feedbackTitle, feedback, category, batchId, attachInfo, callback);
		ThreadPool.getExecutor().execute(uploader);
	}

	private TraceUploader(long traceId, String server, long startTime, long endTime, String feedbackTitle, String feedback, String category, long batchId, String attachInfo, UploadCallback callback) {

		this.traceId = traceId;
		this.server = server;
		this.backupServer = null;
		this.startTime = startTime;
		this.endTime = endTime;
		this.mode = 0;
		this.feedbackTitle = feedbackTitle;
		this.feedback = feedback;
		this.callback = callback;
		this.category = category;

		this.batchId = batchId;
		this.attachInfo = attachInfo;

		normalizeTimeRange();
	}

	/**
	 * Times are in milliseconds. With start 5000 and end 2000, the values are swapped to 2000 and
	 * 5000. With both at 0, end becomes now and start becomes now minus 86,400,000.
	 */
	private void normalizeTimeRange() {
		if (startTime > endTime) {
			long t = startTime;
			startTime = endTime;
			endTime = t;
		}

		// Runs after the swap, so filling endTime here cannot leave the start after the end unless
		// startTime was positive.
		if (endTime <= 0) {
			endTime = System.currentTimeMillis();
		}

		// 未指定开始时间时默认取结束时间前一天
		if (startTime <= 0) {
			startTime = endTime - 24 * 3600L * 1000L;
		}

	}

	@Override
	public final void run() {
		WnsLogger.debug("TraceSender", "BEGIN TraceUpload of " + traceId + " with SERVER = " + server);

		// The file is chosen from the window's end time and its length in milliseconds; the
		// default one-day window passes 86,400,000.
		File file = BaseLogger.getLogFile(endTime, Math.abs(endTime - startTime));
		
		WnsLogger.debug("TraceSender", String.format("Upload LogTime from [%s] to [%s]", BaseLogger.formatTime(endTime), BaseLogger.formatTime(startTime)));
		// A null, missing or empty file ends the run here without contacting any server.
		if (file == null || !file.exists() || file.length() == 0) {
			WnsLogger.error("TraceSender", "END TraceUpload of " + traceId + " With File Error : " + file);
			if(callback != null){
				callback.onUploadResult(false);
			}
			return;
		}

		// A batchId of 0 makes uploadFile use the current time in seconds as the batch id.
		boolean result = LogUploader.uploadFile(this.traceId, this.server, file, this.feedbackTitle, this.feedback, this.category, this.backupServer, batchId, attachInfo);

		if(callback != null){
			callback.onUploadResult(result);
		}
	}
}
