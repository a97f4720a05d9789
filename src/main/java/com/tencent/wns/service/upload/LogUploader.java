/*
 * Uploads a log file to a report server in 512 KiB chunks, each wrapped in a WnsCmdReportLog and
 * sent as an HTTP POST. uploadAsync checks the file, then runs uploadFile on the shared thread
 * pool and reports the outcome to an optional callback. uploadFile reads the file in order and
 * hands each chunk, with its byte offset, to uploadChunk; it stops at the first failed chunk or
 * when the network type changes. uploadChunk tries the primary server and then, if one is given,
 * the backup server, through postData. postData records in the static proxyMode whether a direct
 * or a proxied request first succeeded, and later requests take that route.
 */
package com.tencent.wns.service.upload;

import QMF_LOG.LogInfo;
import QMF_LOG.WnsCmdReportLog;

import com.tencent.base.bytes.ByteUtil;
import com.tencent.base.os.Http;
import com.tencent.base.os.ThreadPool;
import com.tencent.base.os.info.NetworkInfo2;
import com.tencent.base.os.info.NetworkType;
import com.tencent.base.util.Digest;
import com.tencent.wns.data.protocol.LogReportRequest;
import com.tencent.wns.log.BaseLogger;
import com.tencent.wns.log.WnsLogger;
import com.tencent.wns.util.WupCodec;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class LogUploader {

	/**
	 * Shared by all uploads and pool threads. It starts at NeverTry and moves once, to Direct or
	 * ViaProxy, after the first successful POST; nothing in this class resets it. volatile makes
	 * that change visible across threads.
	 */
	private static volatile Http.HttpProxyMode proxyMode = Http.HttpProxyMode.NeverTry;

	/**
	 * Returning true only means the upload was queued, not that it succeeded. The real result
	 * reaches the callback later, on a pool thread.
	 */
	public static boolean uploadAsync(final long traceId, final String server, final File file, final String feedbackTitle, final String feedback,
			final String category, final String backupServer, final UploadCallback callback) {
		// A missing or empty file is reported at once and nothing is queued.
		if (!file.exists() || file.length() == 0) {
			if (callback != null) {
				callback.onUploadResult(false);
			}
			return false;
		}

		ThreadPool.getExecutor().execute(new Runnable() {

			@Override
			public void run() {
				// default batchid will be auto create in upload function.
				boolean ok = uploadFile(traceId, server, file, feedbackTitle, feedback, category, backupServer, 0, "");
				if (callback != null) {
					callback.onUploadResult(ok);
				}
			}
		});

		return true;
	}

	/**
	 * 分块上传日志文件，网络类型变化时中止
	 * 
	 * @param batchId
	 *            为0时使用当前时间（秒）
	 * @return 全部分块上传成功时返回true
	 */
	public static boolean uploadFile(long traceId, String server, File file, String feedbackTitle, String feedback, String category, String backupServer,
			long batchId, String attachInfo) {
		// Seconds since the epoch, so a defaulted batchId is in seconds rather than milliseconds.
		long timenow = System.currentTimeMillis() / 1000;
		BufferedInputStream bis = null;
		final int BUFFER_SIZE = 524288;
		long offset = 0;

		try {
			if (file == null || !file.exists() || file.length() == 0) {
				return false;
			}
			long total_size = file.length();
			if (0 == batchId) {
				batchId = timenow;
			}
			WnsLogger.error("WnsUploader", "upload batchId = " + batchId);
			
			// The type is captured once, before reading. Each chunk compares it with the current
			// type and returns false on any difference, so moving to another network mid-upload
			// aborts the rest.
			NetworkType networkType = NetworkInfo2.getType();
			if(null == networkType) networkType = NetworkType.NONE;
			
			bis = new BufferedInputStream(new FileInputStream(file));
			byte[] buf = new byte[BUFFER_SIZE];
			int len = 0;

			boolean ok = false;
			while (-1 != (len = bis.read(buf, 0, BUFFER_SIZE))) {
				if(networkType != NetworkInfo2.getType()) return false;
				
				// A read may return fewer than BUFFER_SIZE bytes, so each chunk is trimmed to len.
				// For example, a 1,200,000-byte file read in full buffers gives chunks at offsets
				// 0, 524288 and 1048576, and the last one holds 151424 bytes.
				byte[] newBuf = new byte[len];
				System.arraycopy(buf, 0, newBuf, 0, newBuf.length);
				ok = uploadChunk(server, backupServer, traceId, newBuf, feedbackTitle, feedback, category, batchId, attachInfo, total_size, offset);
				if (!ok) {
					break;
				}
				offset += len;
			}
			// Because the loop breaks on failure, this is false if any chunk failed and true only
			// when every chunk was sent.
			return ok;
		} catch (IOException e) {
			// I/O errors are logged at level 8 and give false. The finally block closes the stream
			// on every path, including the early returns.
			BaseLogger.log(8, "WnsUploader", "", e);
		} finally {
			Digest.closeQuietly(bis);
		}

		return false;
	}

	/**
	 * Builds a request with one LogInfo that carries the chunk in log_binary_detail and its
	 * offset, with the text fields blanked. It encodes the request with WupCodec, wraps it with
	 * traceId in a LogReportRequest and serializes it. Any exception along the way gives false.
	 */
	private static boolean uploadChunk(String server, String backupServer, long traceId, byte[] buf, String feedbackTitle, String feedback,
			String category, long batchId, String attachInfo, long total_size, long offset) {
		try {
			WnsCmdReportLog req = new WnsCmdReportLog();
			req.loglist = new ArrayList<LogInfo>();
			LogInfo logInfo = new LogInfo();
			logInfo.time = 0L;
			logInfo.hint1 = 0;
			logInfo.hint2 = 0;
			logInfo.loglevel = 0;
			logInfo.log_detail = "";
			logInfo.log_binary_detail = buf;
			logInfo.offset = (int) offset;
			req.loglist.add(logInfo);
			req.plat = 2;
			req.size = req.loglist.size();
			req.sUID = ByteUtil.bytesToString(req.UID);
			req.sFeedbackTitle = feedbackTitle;
			req.sFeedback = feedback;
			req.category = category;
			req.total_size = (int) total_size;
			req.attach_info = attachInfo;
			req.batchid = batchId;

			LogReportRequest logReq = new LogReportRequest(traceId, WupCodec.encode(req));
			byte[] data = logReq.toBytes(0, true);
			final String method = "POST";

			// 先尝试主服务器
			boolean isLogUploadOk = postData(server, method, data);

			// 再尝试备用服务器
			if (!isLogUploadOk) {
				// The identical serialized bytes are resent, and only when a backup server was
				// supplied.
				if (backupServer != null) {
					isLogUploadOk = postData(backupServer, method, data);
				}
			}

			return isLogUploadOk;
		} catch (Exception e) {
			BaseLogger.log(8, "WnsUploader", "", e);
		}
		return false;
	}

	/**
	 * In NeverTry mode it sends directly first; if that fails and the system reports a proxy, it
	 * retries through the default proxy. Whichever route succeeds first is fixed for later calls.
	 * Direct and ViaProxy use only their own route, with no fallback. Any other mode gives false.
	 */
	private static boolean postData(String url, String method, byte[] postBody) {
		switch (proxyMode) {
		case NeverTry:
			boolean ok = Http.isSuccess(Http.request(url, method, postBody, false, null, null));
			if (ok) {
				proxyMode = Http.HttpProxyMode.Direct;
			} else if (NetworkInfo2.hasProxy()) {
				ok = Http.isSuccess(Http.request(url, method, postBody, false, Http.DefaultProxy.INSTANCE, null));
				if (ok) {
					proxyMode = Http.HttpProxyMode.ViaProxy;
				}
			}
			return ok;

		case Direct:
			return Http.isSuccess(Http.request(url, method, postBody, false, null, null));

		case ViaProxy:
			return Http.isSuccess(Http.request(url, method, postBody, false, Http.DefaultProxy.INSTANCE, null));

		default:
			return false;
		}
	}
}
