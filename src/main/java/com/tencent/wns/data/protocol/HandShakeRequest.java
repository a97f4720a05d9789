/*
 * Sends the "wnscloud.handshake" command with a redirect flag and connection info made from
 * ipPrinciple, apnType and a background byte. On a response, the callback first gets the whole
 * downstream. The result is then reported under "wnscloud.internal.handshake", saying whether the
 * decoded reply named a redirect address. On failure, the callback is told and the same report key
 * is used. Code 526 also adds WupCodec's last error and forces a stats flush. createCodec supplies
 * a PlainCryptor.
 */
package com.tencent.wns.data.protocol;

import QMF_PROTOCAL.QmfDownstream;

import LANRITIX.SdkConnMgrInfo;
import LANRITIX.WnsCmdHandShakeReq;
import LANRITIX.WnsCmdHandShakeRsp;
import LANRITIX.WnsIpInfo;

import com.tencent.base.bytes.ByteUtil;
import com.tencent.wns.config.Operator;
import com.tencent.wns.log.WnsLogger;
import com.tencent.wns.stat.StatManager;
import com.tencent.wns.util.WupCodec;
import com.tencent.wns.util.crypto.Cryptor;
import com.tencent.wns.util.crypto.PlainCryptor;

public final class HandShakeRequest extends Request {
	/**
	 * Encoded as byte 1 when true and 0 when false.
	 */
	boolean needRedirect = false;
	
	private byte ipPrinciple = 4;
	private byte apnType = Operator.Unknown.operatorCode();
	/**
	 * The constructor always sets this to 0, so the request always sends 0 here.
	 */
	private byte isBackground = 0;
	
	public HandShakeRequest(long serial, boolean needRedirect, ResponseCallback callback, byte ipPrinciple, byte apnType) {
		super(serial);
		this.needRedirect = needRedirect;
		setCommand("wnscloud.handshake");
		setCallback(callback);

		this.ipPrinciple = ipPrinciple;
		this.apnType = apnType;
		this.isBackground = 0;
	}

	@Override
	final byte[] buildBusiData() {
		WnsLogger.info("HandShakeRequest", String.format("[Session No:%d] ", sessionNo)
			+ String.format("[S:%d] ", seqNo)
			+ "getBusiData needRedirect = " + needRedirect
			+ ",ipPrinciple = " + ipPrinciple
			+ ",apnType =" + apnType
			+ ",isBackground = " + isBackground);

		return WupCodec.encode(new WnsCmdHandShakeReq(
				needRedirect ? (byte)0x01 : (byte)0x00,
				new SdkConnMgrInfo(ipPrinciple, apnType, isBackground)));
	}

	@Override
	final void onResponse(QmfDownstream downstream) {
		if (downstream == null) {
			return;
		}

		WnsLogger.info("HandShakeRequest", String.format("[Session No:%d] ", sessionNo)
				+ String.format("[S:%d] ", seqNo)
				+ "HandShakeRequest success");
		
		if (callback != null) {
			// The callback gets the raw downstream before BusiBuff is examined, so it sees every
			// non-null reply.
			callback.onRequestResult(getUin(), 0, downstream, false);
		}

		if (downstream.BusiBuff == null || downstream.BusiBuff.length <= 0) {
			reportResult("wnscloud.internal.handshake", downstream, "no need redirect");
		} else {
			WnsCmdHandShakeRsp resp = WupCodec.decode(WnsCmdHandShakeRsp.class, downstream.BusiBuff);
			// A null decode, a null list or an empty list all count as no redirect; when there are
			// several entries, only the first is reported.
			if (resp != null && resp.redirect != null
					&& resp.redirect.size() > 0) {
				WnsIpInfo ipInfo = resp.redirect.get(0);
				// ipInfo.ip is an int turned into bytes and shown as a dotted address, followed by
				// the port.
				reportResult("wnscloud.internal.handshake", downstream, "need redirect ip = "
						+ ByteUtil.bytesToDotted(ByteUtil.intToBytes(ipInfo.ip))
						+ ",port = " + ipInfo.port);
			} else {
				reportResult("wnscloud.internal.handshake", downstream, "no need redirect");
			}
		}
	}

	@Override
	final void onFailure(int errcode, String errMsg) {
		WnsLogger.error("HandShakeRequest", String.format("[Session No:%d] ", sessionNo)
			+ String.format("[S:%d] ", seqNo)
			+ "HandShakeRequest Failed errCode = " + errcode);

		if (callback != null) {
			callback.onRequestFailed(getUin(), errcode, errMsg);
		}

		// For 526 only, the description takes WupCodec's last error, and needReport plus flush
		// push the stats out at once.
		if (errcode == 526) {
			String desc = "no need redirect current errMessage = " + WupCodec.takeLastError();
			reportResult("wnscloud.internal.handshake", errcode, desc);
			StatManager.getInstance().needReport = true;
			StatManager.getInstance().flush();
		} else {
			reportResult("wnscloud.internal.handshake", errcode, "no need redirect");
		}
	}

	@Override
	protected final Cryptor createCodec() {
		return new PlainCryptor();
	}
}
