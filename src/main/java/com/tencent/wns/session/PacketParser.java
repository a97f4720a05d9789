package com.tencent.wns.session;

/**
 * The receive buffer of a session: bytes at [0, position), parsed by WnsSession in mode 0 (packets),
 * 1 or 2 (TLV chunks).
 */
public final class PacketParser {
	public static final String TAG = "PacketParser";
	public int position = 0;
	public int parseMode = 0;
	public byte[] buffer = new byte[8192];
	public final TlvListener listener;

	public PacketParser(TlvListener listener) {
		this.listener = listener;
	}

	/** Drops the first n bytes. */
	public void discard(int n) {
		n = Math.min(Math.max(n, 0), position);
		System.arraycopy(buffer, n, buffer, 0, position - n);
		position -= n;
	}
}
