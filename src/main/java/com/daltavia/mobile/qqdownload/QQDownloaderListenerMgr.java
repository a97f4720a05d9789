package com.daltavia.mobile.qqdownload;

import java.util.Set;

/**
 * Empty defaults for every status callback, so a subclass overrides only the ones it needs and
 * declares which kinds it wants in getCallbackTypes.
 */
public abstract class QQDownloaderListenerMgr implements DownloadStatusListener {

    /**
     * 
     * 回调函数类型. 每个新增的回调函数类型请声明在以下位置
     */

    public enum CALLBACK_TYPE {
        /** 任务状态变化通知 */
        ON_STATUS_CHANGE,
        /** 返回设置的文件名 */
        ON_FILE_NAME,
        /** 完成 */
        ON_COMPLETE,
        /** 返回设置的保存路径 */
        ON_TASK_INFO,
        /** 获取当然文件是否只有uiTaskID */
        ON_ONLY_SRC_URL,
        /** 下载链接信息 */
        ON_DOWNLOAD_INFO,
        /** 文件保存路径信息 */
        ON_STORAGE_INFO,

        ON_WAIT_START,
    }

    /**
     * 回调函数任务状态. {@link #CALLBACK_TYPE}
     * 
     * @param status
     */
    @Override
    public void onStatusChanged(int taskId, DownloadStatus status) {

    }

    /**
     * 返回下载完成之后的文件路径
     * 
     * @param strPathName
     */
    @Override
    public void onFinished(int taskId, String strPathName) {

    }

    /**
     * 下载文件的大小
     * 
     * @param ririgin
     */
    @Override
    public void onSizeKnown(int taskId, long ririgin) {

    }

    /**
     * progress and speed are passed on unchanged from the downloader.
     */
    @Override
    public void onProgress(int taskId, int progress, int speed) {

    }

    /**
     * 回调错误信息
     * 
     * @param nErrID
     * @param strMsg
     */
    @Override
    public void onError(int taskId, int nErrID, String strMsg) {

    }

    /**
     * 下载类型列表
     */
    public abstract Set<CALLBACK_TYPE> getCallbackTypes();

}
