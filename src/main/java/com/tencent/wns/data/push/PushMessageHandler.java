package com.tencent.wns.data.push;

import PUSHAPI.STMsg;

/**
 * Handles one push message for a uin; BusinessPushHandler picks the handler by MsgTag.
 */
public interface PushMessageHandler {
	boolean onPushMessage(STMsg pushMsg, Long uin);
}
