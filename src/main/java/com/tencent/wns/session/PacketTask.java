package com.tencent.wns.session;

import com.tencent.wns.data.protocol.Request;

/** A TLV chunk of a reply, to be handed to its request. */
public final class PacketTask {
	public final Request request;
	public final boolean last;
	public final byte[] data;

	public PacketTask(Request request, boolean last, byte[] data) {
		this.request = request;
		this.last = last;
		this.data = data;
	}
}
