/*
 * A singleton that handles push downstreams. It decodes a Push and routes each message either to a
 * handler registered for its MsgTag or, after a time-based dedup check, into a batch for
 * pushListener. It then acks the push and stores its ptime in the "wns_data" preferences.
 * handleDownstream is synchronized, so the stored time and the acks follow one batch at a time.
 */
package com.tencent.wns.data.push;

import PUSHAPI.Push;
import PUSHAPI.STMsg;

import QMF_PROTOCAL.QmfDownstream;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tencent.base.AppContext;
import com.tencent.wns.config.ConfigManager;
import com.tencent.wns.data.protocol.PushResponseAck;
import com.tencent.wns.log.WnsLogger;
import com.tencent.wns.session.SessionManager;
import com.tencent.wns.util.WupCodec;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public final class BusinessPushHandler implements PushDownstreamHandler {
	private static BusinessPushHandler instance = new BusinessPushHandler();
	public PushBatchListener pushListener = null;
	/**
	 * Set to the newest decoded ptime before any filtering; this field is what gets stored once a
	 * batch is acked.
	 */
	public long lastPushTime = 0;
	/**
	 * Maps MsgTag to a handler; the constructor registers the log-upload handler under
	 * "wns.logupload".
	 */
	private ConcurrentHashMap<String, PushMessageHandler> handlers = new ConcurrentHashMap<String, PushMessageHandler>();

	public static BusinessPushHandler getInstance() {
		return instance;
	}

	BusinessPushHandler() {
		handlers.put("wns.logupload", LogUploadPushHandler.getInstance());
	}

	@Override
	public final synchronized boolean handleDownstream(QmfDownstream downstream) {
		try {
			if (downstream == null) {
				WnsLogger.info("BusinessPush", "Push's content is null");
				return false;
			}

			if (downstream.BusiBuff == null) {
				return false;
			}

			Push push = WupCodec.decode(Push.class, downstream.BusiBuff);

			if (push == null) {
				WnsLogger.error("BusinessPush", "Push null");
				return false;
			}

			lastPushTime = push.ptime;

			Context context = AppContext.getContext();
			SharedPreferences sp = context.getSharedPreferences("wns_data",
					Context.MODE_PRIVATE);
			// This local shadows the field: it is the ptime stored at the last ack, or 0 if none
			// was stored.
			long lastPushTime = sp.getLong("pushTime", 0);

			if (pushListener != null) {
				final ArrayList<STMsg> newPushMsgs = new ArrayList<STMsg>();

				// stays true while no message is handed to the listener
				boolean noNewMsgs = true;

				for (STMsg pushMsg : push.vecMsg) {
					if (!TextUtils.isEmpty(pushMsg.MsgTag)) {
						PushMessageHandler handler = this.handlers
								.get(pushMsg.MsgTag);
						if (handler != null) {
							// A message taken by a tag handler skips dedup, never reaches the
							// listener, and leaves noNewMsgs as it was.
							handler.onPushMessage(pushMsg, downstream.Uin);
							continue;
						}
					}

					// Bit 0x01 of Flag skips dedup. For example, with a stored time of 100,
					// AddTime 100 without the flag is dropped, while AddTime 101, or any time with
					// the flag, is kept.
					boolean ignoreDedup = (pushMsg.Flag & (byte)0x01) != 0;
					if (ignoreDedup || lastPushTime < pushMsg.AddTime) {
						WnsLogger.info("BusinessPush", "AddTime = "
								+ pushMsg.AddTime + ", ignoreDeduplication = "
								+ ignoreDedup);
						newPushMsgs.add(pushMsg);
						noNewMsgs = false;
					}
				}

				// Acks, and stores the push time, when nothing new was found or when the listener
				// accepts the batch; a listener returning false suppresses both, so the redelivered
				// batch passes the time check. Without a listener nothing is acked.
				if (noNewMsgs
						|| pushListener.onPushMessages(downstream.Uin,
								newPushMsgs)) {
					SharedPreferences.Editor editor = sp.edit();
					editor.putLong("pushTime", this.lastPushTime);
					editor.commit();
					SessionManager sessionManager = SessionManager.getInstance();
					PushResponseAck.PushRspInfo rspInfo = new PushResponseAck.PushRspInfo(
							push.ptime, push.Mark);
					// The ack timeout comes from the config key "RequestTimeout", defaulting to
					// 60000, cast to int.
					int timeout = (int) ConfigManager.getInstance().listener.getLong(
							"RequestTimeout", 60000L);
					PushResponseAck ack = new PushResponseAck(downstream.Uin,
							rspInfo, push.sUID);
					ack.setTimeout(timeout);
					sessionManager.sendRequest(ack);
				}
			}
		} catch (Exception e) {
			WnsLogger.error("BusinessPush", "handlePush fail", e);
		}
		// Returns false on every path, including after an exception, which is only logged.
		return false;
	}
}
