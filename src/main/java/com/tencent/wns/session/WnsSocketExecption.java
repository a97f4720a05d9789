package com.tencent.wns.session;

/** A receive error with the WNS code that ends the session. */
public final class WnsSocketExecption extends Exception {
	public final int errCode;

	public WnsSocketExecption(String msg, int errCode) {
		super(msg);
		this.errCode = errCode;
	}
}
