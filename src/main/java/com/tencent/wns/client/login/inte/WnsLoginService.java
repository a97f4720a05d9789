/*
 * Declares the OAuth platform types for WNS login, with a checked lookup from an ordinal back to
 * its enum constant.
 */
package com.tencent.wns.client.login.inte;

public interface WnsLoginService {
	/**
	 * @hide		
	 */
	public static enum OauthType{
		/** QQ平台*/
		QQ_OAUTH,
		/** 微信平台*/
		WECHAT_OAUTH;
		
		/**
		 * Example: 0 gives QQ_OAUTH and 1 gives WECHAT_OAUTH; any negative value or a value of 2
		 * or more throws IllegalArgumentException.
		 */
		public static OauthType fromOrdinal(int ordinal){
			OauthType[] enums = values();
			if(ordinal < 0 || ordinal >= enums.length)
				throw new IllegalArgumentException();
			return enums[ordinal];
		}
	};
}
