/*
 * Builds a request that sends the given command with an empty business payload and keeps the user
 * name as uid. Each step is logged to WnsLogger and to the LogBuffer request log under seqNo.
 * Responses and failures are also passed on to the callback when one is set.
 */
package com.tencent.wns.data.protocol;

import QMF_PROTOCAL.QmfDownstream;

import com.tencent.wns.log.LogBuffer;
import com.tencent.wns.log.WnsLogger;

public final class BindUidRequest extends Request {
	public BindUidRequest(long serial, String userName, String cmd, int timeout) {
		super(serial);
		setCommand(cmd);
		uid = userName;
		setTimeout(timeout);
		// The first request-log entry is written last, after the command, uid and timeout are set.
		// It is flagged true; every later entry for the same seqNo passes false.
		LogBuffer.getInstance().putRequestLog(seqNo, "seq=" + seqNo + ",cmd=" + cmd + ",timeout=" + requestTimeout + ",", true);
	}

	@Override
	final byte[] buildBusiData() {
		WnsLogger.info("BindUidRequest", String.format("[Session No:%d] ", sessionNo)
				+ String.format("[S:%d] ", seqNo)
				+ "BindUidRequest buildBusiData ,cmd=" + getCommand());
		// Returns an empty array, never null, so this request carries no business data.
		return new byte[0];
	}

	@Override
	final void onResponse(QmfDownstream downstream) {
		// A null downstream returns quietly: nothing is logged and the callback is not called, so
		// the caller gets no result.
		if (downstream == null) {
			return;
		}

		WnsLogger.info("BindUidRequest", String.format("[Session No:%d] ", sessionNo)
				+ String.format("[S:%d] ", seqNo)
				+ "BindUidRequest Success  ,cmd=" + getCommand());

		LogBuffer.getInstance().putRequestLog(
				seqNo,
				", Result[WnsCode=" + downstream.WnsCode + ", bizCode="
						+ downstream.BizCode + ",errMs="
						+ downstream.BizErrorMsg + "]", false);
		
		if (callback != null) {
			// Success always reports code 0 with no payload, whatever WnsCode or BizCode came
			// back; those values reach only the request log.
			callback.onRequestResult(getUin(), 0, null, false);
		}
	}

	@Override
	final void onFailure(int errcode, String errMsg) {
		WnsLogger.error("BindUidRequest", String.format("[Session No:%d] ", sessionNo)
				+ String.format("[S:%d] ", seqNo)
				+ "BindUidRequest Request Failed errCode = " + errcode
				+ ", cmd=" + getCommand());

		LogBuffer.getInstance().putRequestLog(
				seqNo,
				", Result[requestFailed errCode =" + errcode + ", errMsg="
						+ errMsg + "]", false);
		
		if (callback != null) {
			callback.onRequestFailed(getUin(), errcode, errMsg);
		}
	}

	@Override
	public final String describe() {
		// Each call to describe also appends its text to the request log.
		String desc = super.describe();
		LogBuffer.getInstance().putRequestLog(seqNo, desc, false);
		return desc;
	}
}
