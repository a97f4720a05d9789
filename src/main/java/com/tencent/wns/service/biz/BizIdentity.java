/*
 * Static cloud and push uids shared and persisted by AbstractBizServant.
 */
package com.tencent.wns.service.biz;

/**
 * 业务身份类
 */
public final class BizIdentity {
	public static String cloudUid = "";
	public static String pushUid = "";
}
