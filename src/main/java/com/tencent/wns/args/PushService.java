/*
 * Receives server push deliveries as started-service Intents and passes them to the subclass as
 * one batch through onPushBatch. Only Intents whose action equals pushAction are read. The service
 * always falls back to the default start behaviour afterwards.
 */
package com.tencent.wns.args;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.tencent.base.AppContext;
import com.tencent.wns.client.push.PushMessage;

/**
 * 将到达的服务端推送消息,转交给集成方进行处理,集成方要继承于这个类,且必须要在应用安装包的<manifest></manifest>节点中进行注册
 *
 *
 */
public abstract class PushService extends Service
{
	/**
	 * Built once from the application's package name, so each app listens on its own action
	 * string.
	 */
	public static String pushAction = String.format("wns.push.to.%s", AppContext.getPackageName());//接收推送消息的Intent Action

	public PushService()
	{
		super();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && pushAction.equals(intent.getAction())) {
			try {
				final int type = intent.getIntExtra("push.type", 0);
				if (type == 1) {//多条推送
					int count = intent.getIntExtra("push.count", 0);
					PushMessage msgs[] = new PushMessage[count];
					for (int index = 0; index < count; index++) 
					{
						// Extras are keyed by index suffix, so the first message is read from
						// push.time0, push.data0 and push.msgtag0.
						String postfix = String.valueOf(index);
						PushMessage msg = PushMessage.create();
						msg.time = intent.getLongExtra("push.time" + postfix, 0);
						msg.data = intent.getByteArrayExtra("push.data" + postfix);
						msg.msgTag = intent.getStringExtra("push.msgtag" + postfix);
						msgs[index] = msg;
					}
					// When push.count is missing or zero, the array is empty and the subclass is
					// not called.
					if (count > 0)
						onPushBatch(msgs);
				} else if (type == 3) {//sso鉴权过期
					boolean deliverCurrentAuth = intent.getBooleanExtra("push.expired", false);
					String qua = intent.getStringExtra("push.data");
				}
			} catch (Throwable e) {
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public abstract boolean onPushBatch(PushMessage[] msgs);
}
