/*
 * Plain holder for the arguments that QqDownloadManager.createTask fills in and then passes one by
 * one to the downloader's task-creation call.
 */
package com.daltavia.mobile.qqdownload;

/**
 * 保存创建任务所需要的参数
 */
public final class DownloadTaskParams {

	public int taskType; // 任务类型
	public String taskId; // 任务ID
	public String url; // 下载URL
	public String savePath; // 文件存储路径
	public String fileName; // 文件名
	public boolean resumable; // 文件是否断点续传
	public com.tencent.halley.downloader.c_2 callback; // 任务状态变化回调
	public long fileSize; // 任务预估大小
}
