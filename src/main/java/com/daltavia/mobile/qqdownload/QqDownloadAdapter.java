package com.daltavia.mobile.qqdownload;

import android.content.Context;

import java.util.List;

/**
 * Abstract bridge onto the library's download interface. init, addTask and reinit are final
 * wrappers that forward to the single-letter overloads a subclass implements, while setListener
 * and a(c_2) do nothing here.
 */
public abstract class QqDownloadAdapter implements com.tencent.xuanfeng.libInterface.b_2 {

	public void setListener(DownloadResultListener _listener) {

	}

	@Override
	public final void a(com.tencent.xuanfeng.libInterface.c_2 callback) {
		
	}

	public final boolean init(Context context, com.tencent.xuanfeng.libInterface.d config) {
		return a(context, config);
	}

	public final int addTask(com.tencent.xuanfeng.libInterface.e info) {
		return a(info);
	}

	public final boolean reinit(Context context) {
		return a(context);
	}

	public abstract int removeTasks(String taskID, List<String> files, boolean cancel);

	public abstract boolean isAvailable();
}
