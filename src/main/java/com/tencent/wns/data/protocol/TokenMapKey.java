/*
 * Keys for a token map, each tied to a fixed int code that value() returns.
 */
package com.tencent.wns.data.protocol;

public enum TokenMapKey {
	TOKEN_MAP_OPENID_KEY(1),
	TOKEN_MAP_LOGIN_TYPE_KEY(2);
	
	int value;
	
	TokenMapKey(int i) {
		this.value = i;
	}
	
	public final int value() {
		return value;
	}
}
