package com.tencent.offlinemap.api;

public interface DeleteListener {
	void onDeleteFinish(boolean isSuccess);
}
