package com.daltavia.mobile.qqdownload;

import java.util.List;

public abstract class QqDownloadAdapter implements com.tencent.xuanfeng.libInterface.b_2 {

	public void setListener(DownloadResultListener _listener) {

	}

	@Override
	public final void a(com.tencent.xuanfeng.libInterface.c_2 callback) {
		
	}

	public abstract int removeTasks(String taskID, List<String> files, boolean cancel);

	public abstract boolean isAvailable();
}
