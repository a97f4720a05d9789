/*
 * Gets a decoded log-upload request with its uin; LogUploadPushHandler ignores the returned value.
 */
package com.tencent.wns.data.push;

import QMF_LOG.WnsCmdLogUploadReq;

public interface LogUploadListener {
	boolean onLogUploadRequest(long uin, WnsCmdLogUploadReq logUploadReq);
}
