package com.tencent.wns.client.inte;

/**WNS远程服务
 * 
 *
 */
public interface WnsRemoteService extends WnsService {}
