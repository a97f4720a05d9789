/*
 * Takes one raw downstream packet; both implementations here return false on every path.
 */
package com.tencent.wns.data.push;

import QMF_PROTOCAL.QmfDownstream;

public interface PushDownstreamHandler {
	boolean handleDownstream(QmfDownstream downstream);
}
