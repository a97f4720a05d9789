/*
 * A singleton that decodes a WnsCmdLogUploadReq, either from a whole downstream's BusiBuff or from
 * one push message's Data. It passes the request and the uin to listener when one is set.
 * BusinessPushHandler reaches it through the "wns.logupload" tag.
 */
package com.tencent.wns.data.push;

import PUSHAPI.STMsg;

import QMF_LOG.WnsCmdLogUploadReq;

import QMF_PROTOCAL.QmfDownstream;

import com.tencent.wns.log.WnsLogger;
import com.tencent.wns.util.WupCodec;

public class LogUploadPushHandler implements PushDownstreamHandler,
		PushMessageHandler {
	private static LogUploadPushHandler instance = new LogUploadPushHandler();
	private static final String tag = LogUploadPushHandler.class.getName();
	public LogUploadListener listener = null;

	public static LogUploadPushHandler getInstance() {
		return instance;
	}

	private LogUploadPushHandler() {
	}

	@Override
	public final boolean handleDownstream(QmfDownstream downstream) {
		// A null downstream returns false without logging anything.
		if (downstream != null) {
			WnsCmdLogUploadReq req = WupCodec.decode(
					WnsCmdLogUploadReq.class, downstream.BusiBuff);
			if (req == null) {
				WnsLogger.error(tag, "WnsCmdLogUploadReq == null");
				return false;
			}
			if (listener != null) {
				listener.onLogUploadRequest(downstream.Uin, req);
			}
		}
		// Returns false even after the listener was called.
		return false;
	}

	@Override
	public final boolean onPushMessage(STMsg pushMsg, Long uin) {
		WnsLogger.debug(tag, "handleSTMsg upload log.");
		if (pushMsg == null) {
			return false;
		}
		WnsCmdLogUploadReq req = WupCodec.decode(
				WnsCmdLogUploadReq.class, pushMsg.Data);
		if (req == null) {
			WnsLogger.error(tag, "WnsCmdLogUploadReq == null");
			return false;
		}
		if (listener != null) {
			listener.onLogUploadRequest(uin, req);
		}
		// True means the message decoded, even when no listener was there to get it; a null
		// message or a failed decode returns false.
		return true;
	}
}
