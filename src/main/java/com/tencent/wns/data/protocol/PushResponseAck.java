/*
 * Acknowledges a received push by echoing its id and tag back to the server together with a data
 * string. Results are only logged, and no listener is notified.
 */
package com.tencent.wns.data.protocol;

import PUSHAPI.PushRsp;

import QMF_PROTOCAL.QmfDownstream;

import com.tencent.wns.log.WnsLogger;
import com.tencent.wns.util.WupCodec;

/**
 * 回复收到的push数据包的响应类；
 */

public final class PushResponseAck extends Request {

    /**
     * Holds the push id and tag that getBusiData copies into the reply.
     */
    public final static class PushRspInfo {
        long pushId = 0;
        String pushTag = "";

        public PushRspInfo(long pushId, String pushTag) {
            this.pushId = pushId;
            this.pushTag = pushTag;
        }
    }

    String pushData = null;
    boolean flag = false;
    PushRspInfo pushRspInfo = null;

    /**
     * The cookie becomes this request's request id.
     */
    public PushResponseAck(long cookie, PushRspInfo pushRspInfo, String pushData) {
        super(cookie);
        this.sessionIdEnabled = false;

        setCommand("wnscloud.pushrsp");

        this.pushRspInfo = pushRspInfo;
        // flag is always false here, so the encoded reply byte is 0.
        this.flag = false;
        this.pushData = pushData;
    }

    @Override
    final void onSuccess(QmfDownstream downstream) {
        WnsLogger.info("PushResponseAck", String.format("[Session No:%d] ", sessionNo) +
                String.format("[S:%d] ", sequence) + "requestSuccess");
    }

    @Override
    final void onFailure(int errCode, String errMsg) {
        WnsLogger.error("PushResponseAck", String.format("[Session No:%d] ", sessionNo) +
                String.format("[S:%d] ", sequence) + "requestFailed errCode = " + errCode);
    }

    @Override
    final byte[] getBusiData() {
        // pushRspInfo must be non-null by now; it is read only when the body is built.
        PushRsp req = new PushRsp(
                pushRspInfo.pushId,
                pushRspInfo.pushTag,
                flag ? (byte) 1 : (byte) 0,
                pushData);
        return WupCodec.encode(req);
    }
}
