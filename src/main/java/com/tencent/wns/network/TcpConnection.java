package com.tencent.wns.network;

/** Packets go on the socket as they are. */
public final class TcpConnection extends Connection {
	public TcpConnection(ConnectionListener listener) {
		super(listener);
	}

	@Override
	public int getConnectionType() {
		return 1;
	}

	@Override
	protected byte[] frame(byte[] packet) {
		return packet;
	}
}
