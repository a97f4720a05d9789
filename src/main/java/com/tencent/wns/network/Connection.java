package com.tencent.wns.network;

import com.tencent.wns.log.WnsLogger;
import com.tencent.wns.session.NotificationListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A socket connection to an access server with its own event thread: every listener call and every
 * posted message runs there, in order. A reader thread passes received bytes to the event thread.
 */
public abstract class Connection {
	protected final ConnectionListener listener;
	private ScheduledThreadPoolExecutor events;
	private volatile Socket socket;
	private volatile String serverIp;
	private volatile int serverPort;
	private final Set<Integer> sent = Collections.synchronizedSet(new HashSet<Integer>());

	protected Connection(ConnectionListener listener) {
		this.listener = listener;
	}

	/** 1 TCP, 2 HTTP. */
	public abstract int getConnectionType();

	/** The bytes that go on the wire for one packet. */
	protected abstract byte[] frame(byte[] packet);

	public final synchronized boolean start() {
		if (events != null) return true;
		events = new ScheduledThreadPoolExecutor(1);
		return post(0, new Runnable() {
			public void run() {
				listener.onStart();
			}
		});
	}

	public final synchronized void stop() {
		disconnectNow(false);
		if (events != null) {
			events.shutdown();
			events = null;
		}
	}

	/** Sends are written as they come; there is no idle wait to break. */
	public final void wakeUp() {
	}

	private synchronized boolean post(int delayMs, Runnable r) {
		if (events == null || events.isShutdown()) return false;
		events.schedule(r, Math.max(0, delayMs), TimeUnit.MILLISECONDS);
		return true;
	}

	public final boolean PostMessage(final int what, final Object obj, int delayMs, final NotificationListener target) {
		return post(delayMs, new Runnable() {
			public void run() {
				target.onEvent(what, obj);
			}
		});
	}

	/** Connects on the calling (event) thread and tells the listener the result. */
	public final void connect(String ip, int port, String proxyIp, int proxyPort, int timeoutMs, int unused) {
		disconnectNow(false);
		serverIp = ip;
		serverPort = port;
		final Socket s = new Socket();
		try {
			String host = proxyIp != null && proxyPort > 0 ? proxyIp : ip;
			int p = proxyIp != null && proxyPort > 0 ? proxyPort : port;
			s.connect(new InetSocketAddress(host, p), timeoutMs > 0 ? timeoutMs : 20000);
			s.setTcpNoDelay(true);
		} catch (IOException e) {
			WnsLogger.warn("Connection", "connect " + ip + ":" + port + " failed: " + e);
			try {
				s.close();
			} catch (IOException ignored) {
			}
			listener.onConnect(false, 519);
			return;
		}
		socket = s;
		sent.clear();
		Thread reader = new Thread(new Runnable() {
			public void run() {
				read(s);
			}
		}, "Wns.Connection.Reader");
		reader.setDaemon(true);
		reader.start();
		listener.onConnect(true, 0);
	}

	private void read(final Socket s) {
		byte[] buf = new byte[8192];
		try {
			InputStream in = s.getInputStream();
			int n;
			while ((n = in.read(buf)) > 0) {
				final byte[] data = new byte[n];
				System.arraycopy(buf, 0, data, 0, n);
				post(0, new Runnable() {
					public void run() {
						if (socket == s) listener.onRecv(data);
					}
				});
			}
		} catch (IOException ignored) {
		}
		post(0, new Runnable() {
			public void run() {
				if (socket == s) {
					disconnectNow(true);
					listener.onError(514);
				}
			}
		});
	}

	public final void disconnect() {
		disconnectNow(true);
	}

	private void disconnectNow(boolean notify) {
		Socket s = socket;
		socket = null;
		if (s == null) return;
		try {
			s.close();
		} catch (IOException ignored) {
		}
		if (notify) listener.onDisconnect();
	}

	/** Queues the packet; its sequence counts as sent once it is written. */
	public final boolean SendData(final byte[] data, final int seq, int timeoutMs, int priority) {
		return post(0, new Runnable() {
			public void run() {
				Socket s = socket;
				if (s == null) {
					listener.onError(514);
					return;
				}
				try {
					listener.refreshRequest(seq);
					OutputStream os = s.getOutputStream();
					os.write(frame(data));
					os.flush();
					sent.add(seq);
					listener.markRequestSent(seq);
				} catch (IOException e) {
					disconnectNow(true);
					listener.onError(514);
				}
			}
		});
	}

	public final boolean isSendDone(int seq) {
		return sent.contains(seq);
	}

	public final String getServerIP() {
		return serverIp;
	}

	public final int getServerPort() {
		return serverPort;
	}
}
