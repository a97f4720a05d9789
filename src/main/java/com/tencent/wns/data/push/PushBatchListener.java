/*
 * Gets the new, deduplicated push messages for a uin; returning true lets BusinessPushHandler ack
 * the push and store its time.
 */
package com.tencent.wns.data.push;

import PUSHAPI.STMsg;

import java.util.ArrayList;

public interface PushBatchListener {
	boolean onPushMessages(long uin, ArrayList<STMsg> pushMsgs);
}
