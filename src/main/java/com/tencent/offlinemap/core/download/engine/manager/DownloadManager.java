/*
 * Fetches an offline-data package into one file under the task's target directory, trying the main
 * URL and then each backup URL. When the server honours a Range request, a partial file is
 * appended to rather than restarted. A shared singleton keeps, per URL, the file last written from
 * it, guarded by the instance lock: download records the entry before connecting, and
 * getCacheItems hands back a copy. Progress is reported to the listener after each buffer, and an
 * AtomicBoolean can stop the copy between reads.
 */
package com.tencent.offlinemap.core.download.engine.manager;

import android.content.Context;

import com.tencent.offlinemap.cache.model.CacheItem;
import com.tencent.offlinemap.download.task.OfflineData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads a task's package over HTTP into its task file, resuming a partial file with a Range
 * request, and remembers which URL each file came from.
 */
public class DownloadManager {
	/** Result of download(): done, or stopped by the cancel flag; an HTTP failure gives its status code. */
	public static final int RESULT_OK = 0, RESULT_CANCELLED = -1;

	public interface ProgressListener {
		void onProgress(long downloaded, long total);
	}

	private static DownloadManager instance;
	private final Map<String, List<CacheItem>> cacheItems = new HashMap<String, List<CacheItem>>();

	/**
	 * The context is not used; every caller shares one instance and its URL map.
	 */
	public static synchronized DownloadManager getInstance(Context context) {
		if (instance == null) {
			instance = new DownloadManager();
		}
		return instance;
	}

	public static String getTaskFilePath(OfflineData task) {
		return new File(task.targetFileDir, task.targetFileName).getAbsolutePath();
	}

	public synchronized List<CacheItem> getCacheItems(String url) {
		List<CacheItem> items = cacheItems.get(url);
		// Returns a copy, so callers can iterate without holding the lock; an unknown URL gives an
		// empty list.
		return items == null ? new ArrayList<CacheItem>() : new ArrayList<CacheItem>(items);
	}

	/** Tries the main URL, then the backup URLs; throws when none could be reached. */
	public int download(OfflineData task, ProgressListener listener, AtomicBoolean cancel) throws IOException {
		// The main URL comes first, then the backups in their stored order. All of them write to
		// the same target file, so a later URL can resume what an earlier one left.
		List<String> urls = new ArrayList<String>();
		urls.add(task.downloadUrl);
		if (task.assDownloadUrls != null) {
			urls.addAll(task.assDownloadUrls);
		}
		File file = new File(getTaskFilePath(task));
		int result = RESULT_CANCELLED;
		IOException failure = null;
		for (String url : urls) {
			try {
				result = download(url, file, listener, cancel);
				// Any other HTTP status moves on to the next URL, and the last status is kept as
				// the result.
				if (result == RESULT_OK || result == RESULT_CANCELLED) {
					return result;
				}
			} catch (IOException e) {
				failure = e;
			}
		}
		// An exception from any URL wins over a status code from a later one. Example: the main
		// URL throws and a backup returns 404, so the exception is thrown.
		if (failure != null) {
			throw failure;
		}
		return result;
	}

	private int download(String url, File file, ProgressListener listener, AtomicBoolean cancel) throws IOException {
		synchronized (this) {
			List<CacheItem> items = cacheItems.get(url);
			if (items == null) {
				cacheItems.put(url, items = new ArrayList<CacheItem>());
			}
			// The list is cleared first, so it holds at most one item: the file most recently
			// fetched from this URL.
			items.clear();
			items.add(new CacheItem(url, file.getAbsolutePath()));
		}
		file.getParentFile().mkdirs();
		// The bytes already on disk set the resume point; 0 means a plain request with no Range
		// header.
		long have = file.exists() ? file.length() : 0;
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (have > 0) {
				connection.setRequestProperty("Range", "bytes=" + have + "-");
			}
			int code = connection.getResponseCode();
			if (code == 416 && have > 0) {
				// the file is already whole
				return RESULT_OK;
			}
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
				return code;
			}
			// A 200 means the server sent the whole body, so the file is rewritten from the start
			// rather than appended to.
			boolean append = code == HttpURLConnection.HTTP_PARTIAL;
			long done = append ? have : 0;
			long length = connection.getContentLength();
			// Example: with 1000 bytes on disk, a 206 carrying 500 bytes gives a total of 1500. An
			// unknown length passes -1 to the listener.
			long total = length < 0 ? -1 : done + length;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file, append);
			try {
				byte[] buffer = new byte[16 * 1024];
				int n;
				while ((n = in.read(buffer)) != -1) {
					// Checked after each read and before writing, so a cancel drops that buffer;
					// the streams are still closed in the finally block.
					if (cancel.get()) {
						return RESULT_CANCELLED;
					}
					out.write(buffer, 0, n);
					done += n;
					listener.onProgress(done, total);
				}
			} finally {
				in.close();
				out.close();
			}
			return RESULT_OK;
		} finally {
			connection.disconnect();
		}
	}
}
