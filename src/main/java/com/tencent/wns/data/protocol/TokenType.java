/*
 * Token types, each with a fixed int code that value() returns; EMPTY maps to 0.
 */
package com.tencent.wns.data.protocol;

public enum TokenType {
	A2(64),
	SID(128),
	REFRESHTOKEN_QQ(224),
	REFRESHTOKEN_WECHAT(192),
	EMPTY(0);
	
	int tokenType;
	
	TokenType(int t) {
		tokenType = t;
	}
	
	public final int value() {
		return tokenType;
	}
}
