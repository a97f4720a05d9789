/*
 * Receives request outcomes and pushed data; the shown requests pass code 0 for plain success and
 * 548 for heartbeat config.
 */
package com.tencent.wns.data.protocol;

public interface ResponseCallback {

    public void onRequestResult(long reqid, int cmd, Object obj, boolean isload);

    public void onRequestFailed(long reqid, int errCode, String errMsg);

    // 获取业务下发的数据PUSH
    public void onPushData(boolean fix, byte[] data);

}
