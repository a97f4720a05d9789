/*
 * Asks for a wid with the command "wnscloud.getwid" and turns the reply into a B2Ticket for the
 * callback. buildBusiData makes a client public key through openSSL and sends it with the current
 * wid. onResponse then uses that same openSSL object to compute a shared key from the server's
 * key, decrypts encode_B2 and decodes it. buildBusiData must therefore run before onResponse on
 * the same instance. Every failure path goes through onFailure, which reports the error code, and
 * createCodec supplies a PlainCryptor.
 */
package com.tencent.wns.data.protocol;

import QMF_PROTOCAL.QmfDownstream;

import LANRITIX.WnsCloudCmdGetB2Rsp;
import LANRITIX.WnsCloudCmdGetWidReq;
import LANRITIX.WnsCloudCmdGetWidRsp;

import android.os.Build;

import com.tencent.wns.data.B2Ticket;
import com.tencent.wns.log.WnsLogger;
import com.tencent.wns.openssl.OpenSSLNative;
import com.tencent.wns.service.ServiceHolder;
import com.tencent.wns.stat.StatManager;
import com.tencent.wns.util.WupCodec;
import com.tencent.wns.util.crypto.Cryptor;
import com.tencent.wns.util.crypto.PlainCryptor;

import crypto.cipher.util.SymmetricCipher;

public final class GetWidRequest extends Request {
	/**
	 * Keeps the key state made in buildBusiData; onResponse needs it to compute the shared key.
	 */
	OpenSSLNative openSSL;
	/**
	 * Null means no key was sent, either because key generation threw or because of the SDK check
	 * below.
	 */
	private byte[] clientKey;

	public GetWidRequest(long serial) {
		super(serial);
		setCommand("wnscloud.getwid");
	}

	@Override
	final byte[] buildBusiData() {
		WnsLogger.info("GetWidRequest", " getBusiData");
		try {
			openSSL = new OpenSSLNative();
			clientKey = openSSL.getPublicKey("");
		} catch (Throwable e) {
			WnsLogger.info("GetWidRequest", "getBusiData Faild", e);
			clientKey = null;
		}
		WnsLogger.info("GetWidRequest", "android.os.Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT);
		// On API level 24 and above the key is dropped even if it was made, so the request goes
		// out without a public key.
		if (Build.VERSION.SDK_INT >= 24){
			clientKey = null;
		}
		WnsCloudCmdGetWidReq getWidReq = new WnsCloudCmdGetWidReq();
		getWidReq.public_clientkey = clientKey;
		getWidReq.wid = getWid();
		return WupCodec.encode(getWidReq);

	}

	@Override
	final void onResponse(QmfDownstream downstream) {
		if (downstream == null) {
			onFailure(526, "服务器回应读取失败,downStream为空");
			return;
		}

		byte[] Busibuff = null;
		if (downstream != null) {
			Busibuff = downstream.BusiBuff;
		}

		long currentTime = 0;
		if (Busibuff != null && Busibuff.length > 0) {
			WnsLogger.info("GetWidRequest", String.format("[S:%d] ", seqNo)
					+ "GetWidRequest success");
			WnsCloudCmdGetWidRsp getWidRsp = WupCodec.decode(WnsCloudCmdGetWidRsp.class, Busibuff);
			if (getWidRsp == null) {
				onFailure(526, "服务器回应读取失败,getWidRsp解析失败");
				return;
			}
			WnsCloudCmdGetB2Rsp b2Rsp = null;
			byte[] public_serverkey = getWidRsp.public_serverkey;
			byte[] encode_b2 = getWidRsp.encode_B2;
			long wid = getWidRsp.wid;

			// The key-agreement branch runs when the server sent a key or this request sent one.
			// If clientKey is set but the server key is empty, the request fails as an invalid
			// server key. If both are absent, encode_b2 is decoded directly as plain data.
			if ((public_serverkey != null && public_serverkey.length != 0)
					|| clientKey != null) {
				if (public_serverkey == null || public_serverkey.length == 0) {
					onFailure(526, "服务器回应读取失败,服务器公钥非法");
					return;
				} else if (encode_b2 == null || encode_b2.length <= 0) {
					onFailure(526, "服务器回应读取失败,encodedB2非法");
					return;
				}

				try {
					byte[] shareSecretKey = openSSL.computeSharedKey(public_serverkey,
							"");

					if (shareSecretKey == null || shareSecretKey.length <= 0) {
						onFailure(526, "服务器回应读取失败,计算机共享密钥失败");
						return;
					}

					// The whole of encode_b2 is decrypted with the shared key before it is decoded
					// as a WnsCloudCmdGetB2Rsp.
					byte[] decryedBuff = SymmetricCipher.decrypt(encode_b2,
							encode_b2.length, shareSecretKey);
					b2Rsp = WupCodec.decode(WnsCloudCmdGetB2Rsp.class, decryedBuff);

				} catch (Exception ex) {
					WnsLogger.error("GetWidRequest", "Key Agree Failed", ex);
					onFailure(526, "服务器回应读取失败,异常");
					return;
				}
			} else {
				b2Rsp = WupCodec.decode(WnsCloudCmdGetB2Rsp.class, encode_b2);
			}
			if (b2Rsp == null) {
				onFailure(526, "服务器回应读取失败,b2Rsp为空");
				return;
			}

			if (callback != null) {
				// wid goes both as the first argument and inside the ticket, and resultFlag is
				// passed through as it stands.
				callback.onRequestResult(wid, 0, new B2Ticket(wid, b2Rsp.B2,
						b2Rsp.GTKEY_B2), resultFlag);
			}
			// The service is told the wid is ready only after the callback has the ticket.
			if (ServiceHolder.service != null) {
				ServiceHolder.service.onWidReady();
			}
		} else {
			if (callback != null) {
				// An empty or missing BusiBuff fails with code 526; currentTime is still 0 here.
				callback.onRequestFailed(currentTime, 526, "服务器回应读取失败");
			}
		}
		// Only a reply that got past the early returns reaches this report and the forced stats
		// flush.
		reportResult(getCommand(), downstream, "protocol = " + protocol);
		StatManager.getInstance().needReport = true;
		StatManager.getInstance().flush();
	}

	@Override
	final void onFailure(int errcode, String errMsg) {
		WnsLogger.error("GetWidRequest", String.format("[S:%d] ", seqNo)
				+ "GetWidRequest failed errCode = " + errcode + ", errMsg="
				+ errMsg);
		if (callback != null) {
			// Failures always pass 0L as the first argument, then report the error code under the
			// command.
			callback.onRequestFailed(0L, errcode, errMsg);
		}
		
		reportResult(getCommand(), errcode, "protocol = " + protocol);
	}

	@Override
	protected final Cryptor createCodec() {
		return new PlainCryptor();
	}
}
