package com.tencent.wns.session;

/** What PacketParser hands on: whole packets, TLV chunks, and the sequence of a packet still arriving. */
public interface TlvListener {
	boolean onRecvPacket(byte[] packet);

	boolean onRecvTlvPacket(boolean compressed, boolean last, int uncompressedLength, byte[] body);

	boolean onRecvPartialPacket(int seq);
}
