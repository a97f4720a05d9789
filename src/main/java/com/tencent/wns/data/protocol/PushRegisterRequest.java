/*
 * Registers whether this client wants push delivery, sending the on/off switch plus the two vendor
 * ids. The body is built from BizIdentity.pushUid rather than the uid given to the constructor.
 * Success reaches the listener only when the server returns business data; failure always reaches
 * it.
 */
package com.tencent.wns.data.protocol;

import QMF_PROTOCAL.QmfDownstream;

import LANRITIX.WnsCmdPushRegisterReq;

import com.tencent.wns.log.WnsLogger;
import com.tencent.wns.service.biz.BizIdentity;
import com.tencent.wns.util.WupCodec;

/**
 * 设置设置允许接收push的请求类；
 */
public final class PushRegisterRequest extends Request {
    /**
     * The constructor sets onOff, flag and scene, so these initial values never reach the request.
     */
    public boolean onOff = true;
    public int flag = 1;
    private short scene = 0;
    public String xiaomiId, huaweiId;

    public PushRegisterRequest(long requestId, boolean onOff, String uid, String xiaomiId, String huaweiId) {
        super(requestId);
        // Request id 999 selects the anonymous register command.
        setCommand((requestId == 999) ? "wnscloud.anony.register" : "wnscloud.push.register");

        this.onOff = onOff;
        // flag is always 0 after construction, whatever value the field started with.
        this.flag = 0;
        this.scene = 0;
        this.uid = uid;

        this.xiaomiId = xiaomiId;
        this.huaweiId = huaweiId;

        WnsLogger.info("PushRegisterRequest", "PUSH-REGISTER init, with ON-OFF = " + this.onOff + " & flag = " + this.flag + ",scene=" + scene);
    }

    @Override
    final void onSuccess(QmfDownstream downstream) {
        // A null downstream ends the call with no log and no listener callback.
        if (downstream == null) {
            return;
        }
        WnsLogger.info("PushRegisterRequest", String.format("[Session No:%d] ", sessionNo) +
                String.format("[S:%d] ", sequence) + "PushRegisterRequest Success");

        // The whole downstream is passed with code 0, and only when BusiBuff is non-empty;
        // otherwise success is silent.
        if (downstream.BusiBuff != null && downstream.BusiBuff.length > 0 && listener != null) {
            listener.onRequestResult(getRequestId(), 0, downstream, false);
        }
    }

    @Override
    final void onFailure(int errCode, String errMsg) {
        WnsLogger.error("PushRegisterRequest", String.format("[Session No:%d] ", sessionNo) +
                String.format("[S:%d] ", sequence) + "PUSH-REGISTER Request Failed errCode = " + errCode);
        if (listener != null) {
            listener.onRequestFailed(getRequestId(), errCode, errMsg);
        }
    }

    @Override
    final byte[] getBusiData() {
        WnsLogger.info("PushRegisterRequest", String.format("[Session No:%d] ", sessionNo) +
                String.format("[S:%d] ", sequence) + "PUSH-REGISTER buildBusiData,anonyId=" + anonyId + ",xiaomiId=" + xiaomiId + ",huaweiId=" + huaweiId);
        byte[] busiBuffer = null;
        // pushUid supplies both the byte id (from the platform default charset) and the string id;
        // other fields are fixed zeros, false or empty strings.
        WnsCmdPushRegisterReq req = new WnsCmdPushRegisterReq(BizIdentity.pushUid.getBytes(), null, onOff, false,
                (short) 0, (short) 0, BizIdentity.pushUid, flag,
                "",
                scene,
                "",
                xiaomiId,
                huaweiId);
        busiBuffer = WupCodec.encode(req);

        // 业务数据为空时改为发送一个字节
        if (busiBuffer.length == 0) {
            // An encoding of zero length is replaced by the single byte 32.
            busiBuffer = new byte[]{32};
        }

        return busiBuffer;
    }

}
