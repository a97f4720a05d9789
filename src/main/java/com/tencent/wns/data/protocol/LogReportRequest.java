/*
 * Sends a caller-supplied byte payload under the report-log command. Success and failure are only
 * logged; no listener is ever called.
 */
package com.tencent.wns.data.protocol;

import QMF_PROTOCAL.QmfDownstream;

import com.tencent.wns.log.WnsLogger;

public final class LogReportRequest extends Request {
    byte[] payload = null;

    public LogReportRequest(long requestId, byte[] payload) {
        super(requestId);
        setCommand("wnscloud.reportlog");
        this.payload = payload;
    }

    @Override
    final void onSuccess(QmfDownstream downstream) {
        WnsLogger.info("LogReportRequest", String.format("[Session No:%d] ", sessionNo) +
                String.format("[S:%d] ", sequence) + "LogReportRequest success");
    }

    @Override
    final void onFailure(int errCode, String errMsg) {
        WnsLogger.error("LogReportRequest", String.format("[Session No:%d] ", sessionNo) +
                String.format("[S:%d] ", sequence) + "LogReportRequest Failed errCode = " + errCode);
    }

    @Override
    final byte[] getBusiData() {
        // The stored array is returned as is, so changes made to it after construction are what
        // gets sent.
        return payload;
    }
}
