package com.tencent.wns.client.inte;

/**
 * Holder for message interfaces only; every message exposes cmd, seq, return code and error text.
 */
public final class WnsPacket {

	/**
	 * @hide		
	 */
	public interface WnsMessage {

		/**
		 * 获取请求对应的CMD
		 *
		 * @return CMD
		 */
		int getCmd();

		/**
		 * 获取请求对应的Seq号
		 *
		 * @return Seq号
		 */
		int getSeq();

		/**
		 * 返回码
		 * @return
		 */
		int getRetCode();

		/**
		 * 错误信息
		 * @return
		 */
		String getErrMsg();
	}

	/**
	 * 请求数据包
	 *        @hide
	 */
	public interface RequestMessage extends WnsMessage {

	}

	/**
	 * 响应数据包
	 *     @hide
	 */
	public interface ResponseMessage extends WnsMessage {

	}

	/**
	 * 通知包
	 *    @hide
	 */
	public interface NotifyMessage extends WnsMessage {

	}

	/**
	 * 回包
	 *    @hide
	 */
	public interface ReplyMessage extends WnsMessage {
		/**
		 * 获取请求Body
		 *
		 * @return body字节数组
		 */
		byte[] getPayload();
	}
}
