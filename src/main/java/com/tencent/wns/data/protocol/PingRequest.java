/*
 * Sends a ping whose packet is a fixed byte sequence rather than one built from business data.
 * Success does nothing, and failure is logged with its table message and passed to the listener.
 */
package com.tencent.wns.data.protocol;

import QMF_PROTOCAL.QmfDownstream;

import com.tencent.wns.client.error.ErrorMessageTable;
import com.tencent.wns.log.WnsLogger;

public final class PingRequest extends Request {

    public PingRequest(long requestId) {
        super(requestId);
        setCommand("wnscloud.ping");
    }

    /**
     * A successful ping gives the listener no callback.
     */
    @Override
    final void onSuccess(QmfDownstream downstream) {

    }

    @Override
    final void onFailure(int errCode, String errMsg) {
        WnsLogger.error("PingRequest", String.format("[S:%d] ", sequence) +
                String.format("[C:%s] ", getCommand()) + "requestFailed errCode = " + errCode +
                ErrorMessageTable.getMessage(errCode));

        if (listener != null) {
            listener.onRequestFailed(getRequestId(), errCode, errMsg);
        }
    }

    @Override
    final byte[] getBusiData() {
        // This request's own buildPacket never calls this method.
        return null;
    }

    // 固定的ping包
    @Override
    public final byte[] buildPacket(long cookieValue, boolean stats) {
        // cookieValue and stats are ignored; each call returns a new 32-byte array with the same
        // contents.
        return new byte[]{0x77, 0x6E, 0x73, 0x00, 0x00, 0x00, 0x00, 0x20, 0x02, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x01, 0x00, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    }
}
