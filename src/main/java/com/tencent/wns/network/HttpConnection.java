package com.tencent.wns.network;

import java.nio.charset.Charset;

/**
 * Each packet is the body of an HTTP POST on a kept-alive socket; the server's replies come back
 * as HTTP responses whose headers WnsSession skips.
 */
public final class HttpConnection extends Connection {
	public HttpConnection(ConnectionListener listener) {
		super(listener);
	}

	@Override
	public int getConnectionType() {
		return 2;
	}

	@Override
	protected byte[] frame(byte[] packet) {
		byte[] head = ("POST / HTTP/1.1\r\nHost: " + getServerIP() + ":" + getServerPort()
				+ "\r\nContent-Type: application/octet-stream\r\nConnection: keep-alive\r\nContent-Length: "
				+ packet.length + "\r\n\r\n").getBytes(Charset.forName("ISO-8859-1"));
		byte[] out = new byte[head.length + packet.length];
		System.arraycopy(head, 0, out, 0, head.length);
		System.arraycopy(packet, 0, out, head.length, packet.length);
		return out;
	}
}
