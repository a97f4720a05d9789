package com.tencent.wns.client.inte;

/**
 * 包含各种WNS监听器
 * @hide
 *
 */
public final class WnsListeners {
	
    /**
     * 数据包监听器
     * 用来处理发送请求后服务器的返回包
     */
    public static interface DataListener{

        /**
         * 回包处理函数
         * @param pkg 回包信息
         */
        void onData(WnsPacket.ReplyMessage pkg);

    }

    /**
     * 推送包监听器
     */
    public static interface PushListener{

        /**
         * 推送处理函数
         * @param pkg 回包信息
         */
        void onPush(WnsPacket.ResponseMessage pkg);

    }

    /**
     * 认证监听器
     */
    public static interface AuthListener{

        /**
         * 认证处理函数
         * @param request 鉴权包
         */
        void onAuth(WnsPacket.RequestMessage request);

    }

}
