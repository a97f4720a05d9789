/*
 * Runs a background loop that waits up to sixty seconds on a private lock, then asks the task
 * manager singleton to check the network, and stops once the thread is interrupted.
 */
package com.tencent.offlinemap.download.task;

import android.content.Context;

/**
 * 离线列表网络刷新线程
 * 
 */
public class NetRefreshThread extends Thread {

	private Context context;

	private Object lock = new Object();

	public NetRefreshThread(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		while (true) {
			try {
				setName("NetRefreshThread");
			} catch (Exception e) {
			}

			synchronized (lock) {
				try {
					if (this.isInterrupted()) {
						return;
					}
					lock.wait(60000);// 60秒检测一次
					OfflineTaskManager.getInstance(context).checkNetwork();
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}
