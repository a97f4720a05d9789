package com.tencent.offlinemap.api;

public interface InitListener {
	void onInited(boolean success);
}
