/*
 * Delivers a parsed reply to the request that sent it. dispatchResult sets the downstream as the
 * result on success and forwards the decrypted bytes to onPushData. completeRequest reports
 * success or failure, decompressing the business payload first when the reply's control attributes
 * ask for it. Both methods are synchronized on the instance, so calls through one manager never
 * overlap.
 */
package com.tencent.wns.data.protocol;

import QMF_PROTOCAL.QmfBusiControl;
import QMF_PROTOCAL.QmfDownstream;

import com.qq.jce.wup.WupAttributes;
import com.tencent.wns.log.WnsLogger;
import com.tencent.wns.util.compress.Compression;
import com.tencent.wns.util.compress.CompressionFactory;

/**
 * Response处理类，将服务器返回的结果分发给对应的请求
 * 
 */
public final class ResponseManager {

	/**
	 * 解析Response成功，将Response返回给Caller
	 */
	public final synchronized void dispatchResult(final Request request, boolean success, byte[] decryptBuff) {
		if (true == success) {
			request.setResult(request.getDownstream());
		}
		if (request != null) {
			request.onPushData(success, decryptBuff);
		}
	}

	/**
	 * 处理请求完成后，通知Service解析后的Response结果
	 */
	public final synchronized void completeRequest(final Request request) {
		if (null != request) {
			QmfDownstream rsp = request.getDownstream();
			if (rsp != null) {
				try {
					// An earlier dispatchResult may already have set the result, and it is not
					// replaced here.
					if (!request.hasResult()) {
						request.setResult(rsp);
					}

					// 成功包时，将数据返回给调用者
					if (rsp.WnsCode == 0) {
						WupAttributes wupBuffer = new WupAttributes();
						wupBuffer.decode(rsp.Extra);

						final String busiCompCtl = "busiCompCtl";

						Compression compression = null;
						QmfBusiControl busiCtrl = null;
						busiCtrl = (QmfBusiControl) wupBuffer.get(busiCompCtl);
						// compFlag 1 selects ZIP and 2 selects GZIP. Any other non-zero value is
						// logged, and the method returns without calling onSuccess or onFailure.
						if (null != busiCtrl && busiCtrl.compFlag != 0) {
							if (1 == busiCtrl.compFlag) {
								compression = CompressionFactory.create(CompressionFactory.METHOD.ZIP);
							} else if (2 == busiCtrl.compFlag) {
								compression = CompressionFactory.create(CompressionFactory.METHOD.GZIP);
							}

							if (null == compression) {
								WnsLogger.error(
										"ResponseManager",
										"decompress fail , busiCtrl.compFlag = "
												+ busiCtrl.compFlag);

								return;
							}

							rsp.BusiBuff = compression.decompress(rsp.BusiBuff);
						}

						request.onSuccess(rsp);
					} else {
						request.onFailure(rsp.WnsCode, rsp.BizErrorMsg);
					}
				} catch (Exception e) {
					String seqInfo = String.format("[S:%d] ", request.sequence);
					WnsLogger.error("ResponseManager", seqInfo + "requestComplete fail", e);
				}
			}
		}
	}
}
