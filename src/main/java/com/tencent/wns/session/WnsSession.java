/*
 * Runs one client session over a TCP or HTTP connection and carries its requests and replies.
 * connect() picks the connection kind and posts message 1, and onEvent then resolves the host and
 * opens the socket on the connection's side. onConnect sends a handshake request, and
 * HandshakeCallback moves the session to connected or failed and reports the result to
 * SessionManager. handleRequest queues a request in RequestManager and posts message 2, which
 * encodes and sends it. onRecv collects incoming bytes in the PacketParser buffer and cuts out
 * whole packets in three framing modes for tlvListener. Read timeouts are counted here, and once a
 * configured threshold is reached the session forces a disconnect.
 */
package com.tencent.wns.session;

import QMF_PROTOCAL.QmfDownstream;

import LANRITIX.WnsCmdHandShakeRsp;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.tencent.base.AppContext;
import com.tencent.base.bytes.ByteUtil;
import com.tencent.base.os.info.DeviceInfo;
import com.tencent.base.os.info.NetworkInfo2;
import com.tencent.base.os.info.ServiceProvider;
import com.tencent.wns.config.ConfigDefaults;
import com.tencent.wns.config.ConfigManager;
import com.tencent.wns.config.Operator;
import com.tencent.wns.config.RedirectInfo;
import com.tencent.wns.data.protocol.HandShakeRequest;
import com.tencent.wns.data.protocol.Request;
import com.tencent.wns.data.protocol.RequestManager;
import com.tencent.wns.data.protocol.ResponseCallback;
import com.tencent.wns.data.protocol.SessionListener;
import com.tencent.wns.log.LogBuffer;
import com.tencent.wns.log.WnsLogger;
import com.tencent.wns.network.Connection;
import com.tencent.wns.network.ConnectionListener;
import com.tencent.wns.network.DnsResolver;
import com.tencent.wns.network.TcpConnection;
import com.tencent.wns.network.HttpConnection;
import com.tencent.wns.report.ReportData;
import com.tencent.wns.report.ReportManager;
import com.tencent.wns.service.WakeLockManager;
import com.tencent.wns.service.WnsGlobal;
import com.tencent.wns.util.BufferUtil;
import com.tencent.wns.util.SessionContext;
import com.tencent.wns.util.WupCodec;
import com.tencent.wns.util.crypto.Cryptor;
import com.tencent.wns.util.compress.Compression;
import com.tencent.wns.util.compress.CompressionFactory;

import java.util.Iterator;
import java.util.regex.PatternSyntaxException;

/**
 * Acts as the connection's event listener and as the target of its own posted messages, because
 * postMessage hands this object to Connection.PostMessage and onEvent handles the IDs posted.
 */
public final class WnsSession implements ConnectionListener, NotificationListener {
	/**
	 * Built in the constructor with requestListener, so RequestManager can send requests, read
	 * sessionNo and report errors back through this session.
	 */
	RequestManager requestManager = null; // 请求维护
	/**
	 * Set from the resolved address just before connecting in onEvent case 1. The handshake
	 * callback compares a redirect target against it.
	 */
	public String serverIp;
	boolean ready;
	/**
	 * Refreshed at the start of every onRecv call, even when the bytes do not finish a packet.
	 */
	public long lastRecvTime;
	public long lastRequestTime;
	long uin = 0L;
	/**
	 * Counts read timeouts since the last complete packet. tlvListener resets it on any parsed
	 * packet, and checkReadTimeout resets it after forcing a reconnect.
	 */
	int readTimeoutCount = 0;
	/**
	 * Assigned once per session. It is stamped on each request and used as the log prefix.
	 */
	int sessionNo = 0;
	Connection connection = null;
	ServerProfile serverProfile = null;
	/**
	 * Filled only when the handshake reply names a redirect IP that differs from serverIp.
	 * onConnectSuccess(1) signals that it is set.
	 */
	ServerProfile redirectProfile = null;
	/**
	 * Time from the start of DNS resolution to the start of the connect in onEvent case 1, so it
	 * measures resolution cost only.
	 */
	long connectCost = 0L;
	/**
	 * Set from the handshake reply; true only when cross_opr equals 1.
	 */
	boolean crossOperator = false;
	
	/**
	 * Passed into every handshake request. connect forces it to false for server types 7 and 8.
	 */
	private boolean longConnection = true;
	private PacketParser packetParser = null;
	private long connectStartTime = 0L;
	private long stateChangeTime = 0L;
	/**
	 * Set to 1 by connect, to 2 by onConnectSuccess, and to 0 by onConnectFail, by errors while
	 * connected and by a 514 timeout. canRelease, isConnected, onError and markRequestSent branch
	 * on it.
	 */
	private int state = 0;
	
	/**
	 * Field initializers run before this body, so requestListener and tlvListener already exist
	 * when they are handed to RequestManager and PacketParser.
	 */
	public WnsSession() {
		connection = null;
		serverProfile = null;
		readTimeoutCount = 0;
		sessionNo = SessionUtil.generateSessionNo();
		requestManager = new RequestManager(requestListener);
		packetParser = new PacketParser(tlvListener);
		state = 0;
	}
	
	/**
	 * Returns false only for a null profile or protocol 0; otherwise it returns true whatever
	 * happens to the connection. On the first call it creates a TcpConnection for protocol 1 or an
	 * HttpConnection for protocol 2 and starts it. A start failure is reported to SessionManager
	 * as error 562, and the method still posts message 1. On later calls a different protocol
	 * stops the old connection and starts a new one, while the same protocol keeps the existing
	 * connection.
	 */
	public boolean connect(long uin, ServerProfile serverProfile,
			boolean longConnection) {
		if (serverProfile == null || serverProfile.getProtocol() == 0) {
			return false;
		}
		this.uin = uin;
		this.longConnection = longConnection;
		readTimeoutCount = 0;
		if (this.serverProfile == null) {
			if (serverProfile.getProtocol() == 1) {
				this.connection = new TcpConnection(this);
			} else if (serverProfile.getProtocol() == 2) {	
				this.connection = new HttpConnection(this);
			}
			this.serverProfile = serverProfile;
			
			boolean startSuccess = false;
			try {
				startSuccess = this.connection.start();
			} catch (Throwable e) {
				WnsLogger.error("Session", "connection start failed", e);
			}
			if (!startSuccess) {
				SessionManager.getInstance();
				SessionManager.onSessionError(this, 562);
			}
		} else {
			if (this.serverProfile.getProtocol() != serverProfile.getProtocol()) {
				if (this.connection != null) {
					this.connection.stop();
				}
				if (serverProfile.getProtocol() == 1) {
					this.connection = new TcpConnection(this);
				} else if (serverProfile.getProtocol() == 2) {	
					this.connection = new HttpConnection(this);
				}		
				this.serverProfile = serverProfile;

				try {
					this.connection.start();
				} catch (Throwable e) {
					WnsLogger.error("Session", "connection start failed", e);
				}
			}
		}
		// The profile is replaced even when the protocol is unchanged, so a new server address on
		// the same connection takes effect in onEvent case 1.
		this.serverProfile = serverProfile;
	
		// Server types 7 and 8 always use short connections, whatever the caller passed in.
		if (this.serverProfile.getServerType() == 7
				|| this.serverProfile.getServerType() == 8) {
			this.longConnection = false;
		} 
		
		// The actual resolve and connect happen later when onEvent handles message 1. The result
		// of postMessage is not checked here.
		state = 1;
		postMessage(1, null);
		
		return true;
	}
	
	/**
	 * Times out every tracked request with 515 after dropping the handshake, but unlike close it
	 * leaves the connection running.
	 */
	public void forceAllTimeout() {
		if (requestManager != null) {
			requestManager.removeHandshake();
			requestManager.forceAllTimeout(515, "forceAllTImeout");
		}
	}
	
	/**
	 * Requests are failed before the connection is stopped. Clearing the field afterwards makes
	 * any later postMessage log an error and return false.
	 */
	public void close() {
		if (requestManager != null) {
			requestManager.removeHandshake();
			requestManager.forceAllTimeout(515, "close session");
		}
		
		if (connection != null) {
			connection.stop();
			connection = null;
		}
	}
	
	/**
	 * Same sequence as close, except that the caller's error code is given to every outstanding
	 * request.
	 */
	public void closeWithError(int errCode) {
		if (requestManager != null) {
			requestManager.removeHandshake();
			requestManager.forceAllTimeout(errCode, "close session");
		}
		
		if (connection != null) {
			connection.stop();
			connection = null;
		}
	}
	
	// 有未完成的请求时，投递超时检查消息
	public boolean checkRequestTimeout() {
		if (requestManager.pendingRequests.isEmpty()) {		
			return true;
		} else {
			return postMessage(3, null);
		}	
	}
	
	/**
	 * @description 发送请求
	 * @param request 代表要发送的请求
	 * @return 返回true表示请求被成功的发到队列中，返回false表示该请求发送失败
	 * */
	public boolean handleRequest(Request request) {
		if (request == null) {
			WnsLogger.error("Session", String.format("[Session No:%d] ", sessionNo) + "handleRequest request == null");
			return false;
		}
		boolean result = false;
		WnsLogger.debug("Session", String.format("[Session No:%d] ", sessionNo) + String.format("[S:%d] ", request.seqNo) + String.format("[C:%s] ", request.getCommand()) + "handleRequest, SvrIp = " + this.serverIp);
		this.lastRequestTime = System.currentTimeMillis();
		
		// request加入等待队列
		requestManager.waitingRequests.put(request.seqNo, request);
		request.setSessionNo(this.sessionNo);
		// 通知消息对象处理
		result = postMessage(2, request);
		if (!result) {
			// A rejected post fails the request at once with 520 and makes this method return
			// false.
			request.onFailed(520, "wns not ready");
		}
		
		if (connection != null) {
			connection.wakeUp();
		}
		return result;
	}
	
	/**
	 * Looks only at pendingRequests; requests still in waitingRequests do not count.
	 */
	public boolean isRequestEmpty() {
		return requestManager.pendingRequests.isEmpty();
	}
	
	public int getRequestCount() {
		return requestManager.pendingRequests.size();
	}
	
	/**
	 * For example, state 1 gives false, state 2 with three pending requests gives false, state 2
	 * with none gives true, and state 0 gives true.
	 */
	public boolean canRelease() {
		switch (state) {
		case 1:
			return false;
		case 2:
			if (requestManager.pendingRequests.size() == 0) {
				return true; // 对于已经连接上的Session，如果队列没有请求，允许释放
			}
			return false;
		default:
			return true;
		}
	}
	
	public boolean isConnected() {
		switch (state) {
		case 2:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * connectStartTime is taken after DNS, so the duration covers connect plus handshake. For
	 * example, a connect started at 1000 and a handshake finished at 1350 give 350 ms.
	 */
	public long getDuration() {
		return stateChangeTime - connectStartTime;
	}
	
	/**
	 * type is 1 when the handshake callback has stored redirectProfile, and 0 otherwise.
	 */
	public void onConnectSuccess(int type) {
		stateChangeTime = System.currentTimeMillis();
		state = 2;
		LogBuffer.getInstance().appendConnectionLog("[会话][成功][" + this.serverProfile.getSimpleString() + "] 重定向:" + type + " 耗时:" + this.getDuration() + "ms");
		SessionManager.getInstance();
		SessionManager.onSessionOpened(this, type);
	}
	
	/**
	 * The callers shown pass 1 for a DNS or connect failure, 2 for a handshake failure or an error
	 * while connecting, and 3 for error 526 while connecting.
	 */
	public void onConnectFail(int errType) {
		stateChangeTime = System.currentTimeMillis();
		state = 0;
		LogBuffer.getInstance().appendConnectionLog("[会话][失败][" + this.serverProfile.getSimpleString() + "] 信息:" + SessionUtil.getConnectFailReason(errType) + ", 耗时:" + this.getDuration() + "ms");
		SessionManager.getInstance();
		SessionManager.onSessionFailed(this, errType);
	}
	
	@Override
	public boolean onStart() {
		if (serverProfile != null && serverProfile.getProtocol() == 1) {
			Thread.currentThread().setName("TcpSession");
		} else if (serverProfile != null && serverProfile.getProtocol() == 2) {
			Thread.currentThread().setName("HttpSession");
		}	
		return true;
	}

	@Override
	public boolean onConnect(boolean isSucess, int errorCode) {
		if (isSucess) {
			reportConnect(errorCode);
			int handshakeTimeout = (int) ConfigManager.getInstance().listener.getLong("HandshakeTimeout", 0L);
			byte netType = Operator.Unknown.operatorCode();
			if (NetworkInfo2.isMobile()) {
				netType = Operator.getProviderCode(NetworkInfo2.getCurrentNetwork().getProvider().getName());
			} else if (NetworkInfo2.isWifi()) {
				netType = Operator.WIFI.operatorCode();
			}	
			HandShakeRequest request = new HandShakeRequest(uin, longConnection, new HandshakeCallback(), (byte) serverProfile.getServerType(), netType);
			request.setTimeout(handshakeTimeout);
			request.handshakeFlag = 1;
			if (requestManager != null) {
				requestManager.sessionHash = 0;
			}
			LogBuffer.getInstance().appendConnectionLog("[会话][握手][" + this.serverProfile.getSimpleString() + "]");
			handleRequest(request);
		} else {
			reportConnect(errorCode);
			onConnectFail(1);
		}
		return true;	
	}

	@Override
	public boolean onDisconnect() {
		WnsLogger.info("Session", String.format("[Session No:%d] ", sessionNo) + "OnDisconnect");
		packetParser.position = 0;
		packetParser.parseMode = 0;
		if (requestManager != null) {
			requestManager.removeHandshake();
			requestManager.handleRemainRequests();
		}
		return true;
	}

	@Override
	public boolean onError(int errorCode) {
		WnsLogger.error("Session", String.format("[Session No:%d] ", sessionNo) + "onError socketStatus " + errorCode);
		
		switch (state) {
		case 1:
			this.requestManager.removeHandshake();
			if (errorCode == 526) {
				onConnectFail(3);
			} else {
				onConnectFail(2); // 连接已经失败
			}
			return true;
		case 2:
			state = 0;
			
			requestManager.handleRemainRequests();
			SessionManager.getInstance();
			SessionManager.onSessionError(this, errorCode);
			return true;
		default:
			WnsLogger.error("Session", String.format("[Session No:%d] ", sessionNo) + "onError wrong state = " + state);
			return true;
		}
	}

	@Override
	public boolean onTimeOut(int seqNo, int errorCode) {
		WnsLogger.debug("Session", String.format("[Session No:%d] ", sessionNo) + "OnTimeOut seqNo = " + seqNo + ",reason = " + errorCode);

		switch (errorCode) {
		case 515:
		case 527:
			Request request = requestManager.pendingRequests.remove(seqNo);
			if (request != null) {
				request.onTimeout(515, "read time out");
			}
			readTimeoutCount++;
			checkReadTimeout();
			break;
		case 514:
			state = 0;
			postMessage(4, null);
			
			SessionManager.getInstance();
			SessionManager.onSessionError(this, 514);
			break;
		case 530:
			Request req = requestManager.pendingRequests.get(seqNo);
			if (req != null && !req.timeoutExtended) {
				// For example, with RequestTimeout 60000, remain is 30000. A 20000 ms request that
				// started 15000 ms ago has interval 5000, which is less than 30000, so it is
				// extended by 25000. timeoutExtended blocks a second extension.
				int interval = req.getTimeout() - (int)(System.currentTimeMillis() - req.startTime);
				long remain = ConfigManager.getInstance().listener.getLong("RequestTimeout", 0L) / 2;
				if (interval < remain) {
					req.extendTimeout(remain - interval);
					req.timeoutExtended = true;
				}
			}
			break;
		default:
			break;
		}

		return true;
	}
	
	@Override
	public boolean onRecv(byte[] data) {
		int wakeLock = -1;
		if (packetParser == null) {
			return true;
		}
		
		lastRecvTime = System.currentTimeMillis();
		try {
			// In the background a wake lock, lasting WakeLockOnRecvLife (default 1000 ms), keeps
			// the device awake while parsing. The finally block releases it on every exit path;
			// the initial -1 covers the foreground case.
			if (!WnsGlobal.isForeground()) {
				wakeLock = WakeLockManager.getInstance().acquire(AppContext.getContext(), ConfigManager.getInstance().listener.getLong("WakeLockOnRecvLife", 1000L));
			}
			PacketParser parser = this.packetParser;
			// When the parser has no buffer, incoming bytes are ignored and the call returns true.
			if (parser.buffer != null) {
				// 追加到接收缓冲区
				int length = data.length;
				// The buffer grows to exactly position plus the new length. For example, a
				// 1024-byte buffer holding 1000 bytes that receives 100 becomes an 1100-byte
				// array. On OutOfMemoryError this call's bytes are dropped and parsing goes on
				// with what was already buffered.
				if (parser.buffer.length - parser.position < length) {
					try {
						byte[] newBuffer = new byte[parser.position + length];
						System.arraycopy(parser.buffer, 0, newBuffer, 0, parser.position);
						System.arraycopy(data, 0, newBuffer, parser.position, length);
						parser.buffer = newBuffer;
						parser.position = length + parser.position;
					} catch (OutOfMemoryError e) {
						WnsLogger.error(PacketParser.TAG, "append new byte fail", e);
					}
				} else {
					System.arraycopy(data, 0, parser.buffer, parser.position, length);
					parser.position = length + parser.position;
				}
				
				// 循环解析，直到缓冲区内没有完整的包
				while (true) {
					// Read on each pass, so a configuration change applies from the next packet.
					// Every length check below treats values above it as a framing error.
					int maxPacketSize = (int) ConfigManager.getInstance().listener.getLong("MaxPacketSize", 0L);
					boolean parsed;
					// Mode 1 frames use a 5-byte header: a length that includes the header, then a
					// flag byte at offset 4.
					if (parser.parseMode == 1) {
						if (parser.position < 5) {
							parsed = false;
						} else {
							int packetLen = ByteUtil.readPacketLength(parser.buffer);
							// Any framing exception leaves the loop and is handled by the catch
							// block, which disconnects and calls onError with 517.
							if (packetLen < 5 || packetLen > maxPacketSize) {
								throw new WnsSocketExecption("parseTlvPacket() [wrong packetlen = " + packetLen + "]", 517);
							}
							if (packetLen > parser.position) {
								parsed = false;
							} else {
								byte flag = parser.buffer[4];
								int unCompressLen = 0;
								boolean isLast;
								// Flag bit 0 marks the last chunk and returns the parser to mode 0
								// for the next bytes. Bit 1 marks compression, and any flag
								// without it is treated as uncompressed.
								if ((flag & 1) == 1) {
									parser.parseMode = 0;
									isLast = true;
								} else {
									isLast = false;
								}
								boolean isCompressed;
								if ((flag & 2) == 2) {
									isCompressed = true;
								} else if ((flag & 0) == 0) {
									isCompressed = false;
								} else {
									isCompressed = false;
								}
								// A compressed chunk carries its uncompressed size as a 4-byte int
								// at offset 5, which makes the header 9 bytes. For example,
								// packetLen 105 then leaves a 96-byte body.
								int headerLen = 5;
								if (isCompressed) {
									headerLen = 9;
									unCompressLen = ByteUtil.readInt(parser.buffer, 5);
								}
								if (unCompressLen > maxPacketSize) {
									throw new WnsSocketExecption("parseTlvPacket() wrong unCompressLen = " + unCompressLen, 517);
								}
								int compressLen = packetLen - headerLen;
								WnsLogger.info(PacketParser.TAG, "parseTlvPacket [packetLen = " + packetLen + ",compressLen = " + compressLen + ", unCompressLen = " + unCompressLen + ",isCompressed = " + isCompressed + ",isLast = " + isLast + "]");
								byte[] body = new byte[compressLen];
								System.arraycopy(parser.buffer, headerLen, body, 0, compressLen);
								boolean handled = false;
								if (parser.listener != null) {
									handled = parser.listener.onRecvTlvPacket(isCompressed, isLast, unCompressLen, body);
								}
								if (!handled) {
									WnsLogger.info(PacketParser.TAG, "tlv packet decode error: " + ByteUtil.toHexString(parser.buffer, packetLen));
									throw new WnsSocketExecption("tlv packet decode error", 517);
								}
								// A listener that rejects the chunk, or a missing listener, raises
								// a decode error before discard. A handled frame is removed from
								// the buffer, and the loop tries the next one.
								parser.discard(packetLen);
								parsed = true;
							}
						}
					} else if (parser.parseMode == 2) {
						// Mode 2 frames carry the length as an int at offset 1 and the flag at
						// offset 5. Six bytes are needed before the length can be read, and 7 is
						// the smallest length accepted.
						if (parser.position < 6) {
							parsed = false;
						} else {
							int packetLen = ByteUtil.readInt(parser.buffer, 1);
							if (packetLen < 7 || packetLen > maxPacketSize) {
								throw new WnsSocketExecption("parseNewTlvPacket() [wrong packetlen = " + packetLen + "]", 517);
							}
							if (packetLen > parser.position) {
								parsed = false;
							} else {
								byte flag = parser.buffer[5];
								int unCompressLen = 0;
								boolean isLast;
								if ((flag & 1) == 1) {
									parser.parseMode = 0;
									isLast = true;
								} else {
									isLast = false;
								}
								boolean isCompressed;
								if ((flag & 2) == 2) {
									isCompressed = true;
								} else if ((flag & 0) == 0) {
									isCompressed = false;
								} else {
									isCompressed = false;
								}
								// A compressed chunk adds a 4-byte uncompressed size at offset 6,
								// which makes the header 10 bytes.
								int headerLen = 6;
								if (isCompressed) {
									headerLen = 10;
									unCompressLen = ByteUtil.readInt(parser.buffer, 6);
								}
								if (unCompressLen > maxPacketSize) {
									throw new WnsSocketExecption("parseNewTlvPacket() wrong unCompressLen = " + unCompressLen, 517);
								}
								// The final byte of each mode 2 frame is not part of the body. For
								// example, an uncompressed packetLen of 50 yields a 43-byte body
								// taken from offsets 6 through 48.
								int compressLen = packetLen - headerLen - 1;
								WnsLogger.info(PacketParser.TAG, "parseNewTlvPacket [packetLen = " + packetLen + ",compressLen = " + compressLen + ", unCompressLen = " + unCompressLen + ",isCompressed = " + isCompressed + ",isLast = " + isLast + "]");
								byte[] body = new byte[compressLen];
								System.arraycopy(parser.buffer, headerLen, body, 0, compressLen);
								boolean handled = false;
								if (parser.listener != null) {
									handled = parser.listener.onRecvTlvPacket(isCompressed, isLast, unCompressLen, body);
								}
								if (!handled) {
									WnsLogger.info(PacketParser.TAG, "tlv new packet decode error: " + ByteUtil.toHexString(parser.buffer, packetLen));
									throw new WnsSocketExecption("tlv new packet decode error", 517);
								}
								parser.discard(packetLen);
								parsed = true;
							}
						}
					} else {
						// Mode 0 is a full packet with an 8-byte minimum header. packetLen stays
						// -1 whenever more bytes are needed before the length can be known.
						long packetLen;
						lengthCheck: {
							if (parser.position < 8) {
								if (parser.position != 0) {
									WnsLogger.info(PacketParser.TAG, "getPacketLen [position = " + parser.position + "] < TCP_PACKAGE_HEADER_LENGTH(8)");
								}
								packetLen = -1L;
							} else {
								// An HTTP response header in front of the packet is skipped once
								// its end is found. If more than 2048 bytes arrive without a
								// header end, the stream is rejected.
								if (BufferUtil.isHttp(parser.buffer)) {
									int headerEnd = BufferUtil.findHeaderEnd(parser.buffer);
									if (headerEnd <= 0) {
										if (parser.position > 2048) {
											WnsLogger.info(PacketParser.TAG, "HTTP CONTENT : " + ByteUtil.toAsciiString(parser.buffer, 2048));
											throw new WnsSocketExecption("wrong packet\uff0ccannot find http header end", 517);
										}
										packetLen = -1L;
										break lengthCheck;
									}
									// 跳过http头
									parser.discard(headerEnd - 1);
								}
								// After any HTTP header is skipped, the buffer must begin with the
								// packet header; otherwise the stream is treated as corrupt.
								if (!BufferUtil.hasWnsHeader(parser.buffer)) {
									WnsLogger.info(PacketParser.TAG, "no wns head: " + ByteUtil.toHexString(parser.buffer, 2048));
									throw new WnsSocketExecption("wrong packet\uff0cno wns head", 517);
								}
								packetLen = ByteUtil.readWnsPacketLength(parser.buffer);
							}
						}
						if (packetLen == -1L) {
							parsed = false;
						} else {
							if (packetLen < 8L || packetLen > maxPacketSize) {
								throw new WnsSocketExecption("[wrong packetlen = " + packetLen + "]", 517);
							}
							if (packetLen > parser.position) {
								// 包未收全时，若已能读出序号，则通知上层
								if (parser.position >= 26 && parser.buffer[8] >= 4) {
									int extraLen = ByteUtil.readExtraLength(parser.buffer);
									if (parser.position >= extraLen + 28 + 4 + 4) {
										WnsLogger.info(PacketParser.TAG, "[package size = " + packetLen + " position = " + parser.position + "]");
										int packageSeq = ByteUtil.readInt(parser.buffer, extraLen + 28 + 4);
										if (parser.listener != null) {
											parser.listener.onRecvPartialPacket(packageSeq);
										}
									}
								}
								parsed = false;
							} else {
								// Bit 0x80000 of the int at offset 10 means mode 2 frames follow
								// this packet; without it the parser stays in mode 0.
								if ((ByteUtil.readInt(parser.buffer, 10) & 0x80000) == 524288) {
									parser.parseMode = 2;
								} else {
									parser.parseMode = 0;
								}
								WnsLogger.info(PacketParser.TAG, "parseNormalPacket [packetLen = " + packetLen + "]");
								// The whole packet, header included, is copied for the listener.
								// Its return value is not checked, unlike the chunked modes.
								byte[] packet = new byte[(int) packetLen];
								System.arraycopy(parser.buffer, 0, packet, 0, (int) packetLen);
								if (parser.listener != null) {
									parser.listener.onRecvPacket(packet);
								}
								parser.discard((int) packetLen);
								parsed = true;
							}
						}
					}
					// The loop keeps cutting packets until the buffered bytes no longer hold a
					// complete one, so one read may deliver several packets.
					if (!parsed) {
						return true;
					}
				}
			}
		} catch (WnsSocketExecption e) {
			// A framing error asks the connection to disconnect (message 4) and then runs the
			// state-dependent error handling with the exception's code.
			WnsLogger.error("Session", String.format("[Session No:%d] ", sessionNo) + "OnRecv", e);
			postMessage(4, null);
			this.onError(e.errCode);
			return false;
		} catch (Exception e) {
			// Any other exception is only logged. The connection is kept, and the caller gets
			// false.
			WnsLogger.error("Session", String.format("[Session No:%d] ", sessionNo) + "OnRecv", e);
			return false;
		} finally {
			WakeLockManager.getInstance().release(wakeLock);
		}
		
		return true;
	}
	
	@Override
	public boolean refreshRequest(int packageSeq) {
		if (requestManager.pendingRequests.containsKey(packageSeq)) {
			Request request = requestManager.pendingRequests.get(packageSeq);
			if (request != null) {
				request.sendBeginTime = System.currentTimeMillis();
			}
			return true;
		}
		return false;
	}
	
	@Override
	public boolean markRequestSent(int packageSeq) {
		boolean ret = false;
		if (requestManager.pendingRequests.containsKey(packageSeq)) {
			Request request = requestManager.pendingRequests.get(packageSeq);
			if (request != null) {
				request.sendEndTime = System.currentTimeMillis();
				request.sendDone = true;
			}
			ret = true;
		}
		boolean needWakeup = false;
		
		switch (state) {
		case 1:
			break;
		case 2: {
			// 所有请求都已发送完毕时才需要处理
			boolean allSent = true;
			Iterator<Integer> iterator = requestManager.pendingRequests.keySet().iterator();
			while (iterator.hasNext()) {
				Integer key = iterator.next();
				Request request = requestManager.pendingRequests.get(key);
				if (request != null && !request.sendDone) {
					allSent = false;
					break;
				}
			}
			needWakeup = allSent;
			break;
		}
		default:
			needWakeup = true;
			break;
		}
		
		if (needWakeup) {
			// Message 10 goes to SessionManager's handler only when not in the foreground and
			// EnableWakeLockDelay is 0.
			SessionManager mgr = SessionManager.getInstance();
			if (SessionManager.handler != null && mgr.runtimeState != WnsGlobal.RuntimeState.Foreground
					&& ConfigManager.getInstance().listener.getLong("EnableWakeLockDelay", 0L) == 0L) {
				SessionManager.handler.sendEmptyMessage(10);
			}
		}	
		return ret;
	}
	
	@Override
	public void onEvent(int uMsgID, Object msg) {
		switch (uMsgID) {
		case 1: {
			if (serverProfile == null) {
				WnsLogger.error("Session", String.format("[Session No:%d] ", sessionNo) + "OnMsgProc mServerProfile == null!!!");
				onConnectFail(1);
				break;
			}
			long dnsStartTime = System.currentTimeMillis();
			String realServerIp = "";
			// Only the configured default and backup host names go through DNS; any other server
			// value is used as the address directly. A null resolution fails the connect with type
			// 1.
			if (ConfigDefaults.getDefaultHost().equals(serverProfile.getServerIP())
					|| ConfigDefaults.getBackupHost().equals(serverProfile.getServerIP())) {
				realServerIp = DnsResolver.getInstance().resolve(serverProfile.getServerIP());
				LogBuffer.getInstance().appendConnectionLog("[会话][开始][" + this.serverProfile.getSimpleString() + "] [域名解析:" + realServerIp + "]");
				if (realServerIp == null) {
					onConnectFail(1);
					break;
				}
				
			} else {
				realServerIp = serverProfile.getServerIP();
				LogBuffer.getInstance().appendConnectionLog("[会话][开始][" + this.serverProfile.getSimpleString() + "]");
			}
			WnsLogger.info("Session", String.format("[Session No:%d] ", sessionNo) + "connect " + serverProfile + ", ip = " + realServerIp);

			// connectStartTime is taken after resolution, which keeps DNS time in connectCost and
			// out of getDuration.
			connectStartTime = System.currentTimeMillis();
			connectCost = connectStartTime - dnsStartTime;
			int connectTimeout = (int) ConfigManager.getInstance().listener.getLong("ConnectTimeout", 0L);
			if(connection != null) {
				this.serverIp = realServerIp;
				connection.connect(realServerIp,
						serverProfile.getServerPort(),
						serverProfile.getProxyIP(),
						serverProfile.getPorxyPort(),
						connectTimeout, 0);
			}
			break;
		}
		case 2: {
			Request request = (Request) msg;
			// removeWaiting returning null means the request was already taken, so the same
			// request is never encoded twice. HTTP sessions turn off the session id before
			// encoding.
			if (request != null && requestManager.removeWaiting(request) != null) {
				if (serverProfile != null && serverProfile.getProtocol() == 2) {
					requestManager.setSessionIdEnabled(false);
				}
					
				byte[] realData = requestManager.encodeRequest(request);
				if (realData == null) {
					// When a handshake cannot be encoded, a fresh handshake with a cleared
					// sessionHash is encoded instead. Its bytes are sent under the original
					// request's seqNo, and the original request's send fields are recorded. Any
					// other encode failure fails the request with 526.
					if ("wnscloud.handshake".equals(request.getCommand())) {
						int timeoutRep = (int) ConfigManager
								.getInstance().listener.getLong("HandshakeTimeout", 0L);
						
						byte netType = Operator.Unknown.operatorCode();
						if (NetworkInfo2.isMobile()) {
							netType = Operator.getProviderCode(NetworkInfo2.getCurrentNetwork().getProvider().getName());							
						} else if (NetworkInfo2.isWifi()) {
							netType = Operator.WIFI.operatorCode();
						}	
						HandShakeRequest handShakeRequest = new HandShakeRequest(uin, longConnection,
								new HandshakeCallback(), (byte) serverProfile.getServerType(), netType);
						handShakeRequest.setTimeout(timeoutRep);
						if (requestManager != null) {
							requestManager.sessionHash = 0;
						}
						realData = requestManager.encodeRequest(handShakeRequest);
						if(realData == null) {
							request.onFailed(526, "wns package error");
							break;
						}	
					} else {
						request.onFailed(526, "wns package error");	
						break;
					}
				}
				request.serverIp = connection.getServerIP();
				request.serverPort = connection.getServerPort();
				request.sendTime = System.currentTimeMillis();
				request.connectionType = connection.getConnectionType();
				
				connection.SendData(realData, request.seqNo, request.sendTimeout, request.sendPriority);
			}
			break;
		}
		case 3:
			// The count from RequestManager is added to the running total, so a threshold of 3
			// trips on the third read timeout counted by either onTimeOut or this check.
			readTimeoutCount += requestManager.checkReadTimeout();
			checkReadTimeout();
			break;
		case 4: {
			if (connection != null) {
				connection.disconnect();
			}
			break;
		}
		default:
			WnsLogger.error("Session", String.format("[Session No:%d] ", sessionNo) + "OnMsgProc unknow uMsgID = " + uMsgID);
		}
	}

	/**
	 * Returns false when there is no connection or the connection's queue rejects the message; a
	 * NullPointerException from the post also ends with false.
	 */
	final boolean postMessage(int uMsgID, Object msg) {
		boolean result = false;
		
		if (connection == null) {
			WnsLogger.error("Session", String.format("[Session No:%d] ", sessionNo) + "postMessage " + uMsgID + " mConn == null!!!!");
		} else {
			try {
				result = connection.PostMessage(uMsgID, msg, 0, this);
				if (!result) {
					WnsLogger.error("Session", String.format("[Session No:%d] ", sessionNo) + "mMessage must be full!!!!uMsg = " + uMsgID);
				}
			}catch(NullPointerException e){}
				
		}
		return result;	
	}
	
	/**
	 * Once the threshold is reached, the order is disconnect, hand leftover requests to
	 * RequestManager, reset the count, then report error 515 to SessionManager.
	 */
	private void checkReadTimeout() {
		long threshold = ConfigManager.getInstance().listener.getLong("TimeoutRetryThreshold", 0L);
		if (readTimeoutCount >= threshold) {
			WnsLogger.error("Session", String.format("[Session No:%d] ", sessionNo) + "checkIsReadTimeOutTooMany" + " mReadTimeoutCount = " + readTimeoutCount + ",force reconnect");
			postMessage(4, null);
			
			requestManager.handleRemainRequests();
			
			readTimeoutCount = 0;
			SessionManager.getInstance();
			SessionManager.onSessionError(this, 515);
		}
	}
	
	/**
	 * Skipped when no network is available, and skipped for failed HTTP connects. The signal level
	 * is the mobile level, or the Wi-Fi RSSI scaled to 0 to 4, or -1 when getWifiInfo returns the
	 * "N/A" placeholder.
	 */
	private void reportConnect(int err) {
		int signalStrength;
		if (!NetworkInfo2.isAvailable()) {
			return;
		}
		if (serverProfile != null && serverProfile.getProtocol() == 2 && err != 0) {
			return; // http协议如果连接失败不将数据上报
		}
		
		if (NetworkInfo2.isMobile()) {
			signalStrength = NetworkInfo2.getMobileSignalLevel();
		} else {
			Object info = DeviceInfo.getWifiInfo("N/A");		
			signalStrength = (info == "N/A") ? -1 : WifiManager.calculateSignalLevel(((WifiInfo) info).getRssi(), 5);
		}
		String signalStrengthStr = "" + "signalStrength = " + signalStrength;
		String throughputStr = "";
		int errCode = 0;
		int connectType = 0;
		String ip = "";
		int port = 0;
		String result;
		long connectTimeCost;
		StringBuffer sb = new StringBuffer();
		sb.append("connect result:[" + serverProfile);
		sb.append(", ");
		sb.append(signalStrengthStr);
		sb.append(throughputStr);
		result = sb.toString();
		
		connectTimeCost = System.currentTimeMillis() - connectStartTime;
		
		/* 判断连接类型 */
		if (err == 0) {
			switch (serverProfile.getServerType()) {
			case 1:
				connectType = 541;
				break;
			case 2:
				connectType = 542;
				break;
			case 3:
				connectType = 543;
				break;
			case 4:
				connectType = 544;
				break;
			case 5:
				connectType = 545;
				break;
			case 6:
				connectType = 546;
				break;
			case 8:
				connectType = 572;
				break;
			default:
				break;
			}
		} else {
			connectType = err;
			WnsGlobal.RuntimeState state = WnsGlobal.getRuntimeState();
			if (state == WnsGlobal.RuntimeState.Foreground) {
				connectType = 564;
			} else if (state == WnsGlobal.RuntimeState.Background) {
				connectType = 565;
			} else if (state == WnsGlobal.RuntimeState.PowerSaving) {
				connectType = 566;
			}
		}
		errCode = connectType;		
		/* 获取建立连接的ip */
		if (this.connection != null) {
			ip = this.connection.getServerIP();
		}
		/* 获取建立连接的端口 */
		if (this.connection != null) {
			port = this.connection.getServerPort();
		}
		/* 数据统计上报 - 连接 */
		ReportData data = ReportManager.getInstance().createReportData();
		data.put(10, "wnscloud.internal.connect");
		data.put(15, ip);
		data.put(16, port);
		data.put(9, uin);
		data.put(12, connectTimeCost);
		data.put(11, errCode);
		data.put(17, result);
		ReportManager.getInstance().report(data);
		// The same fields are sent a second time under a separate name when SessionUtil reports
		// this as the first connect.
		if (SessionUtil.isFirstConnect()) {
			/* 数据统计上报 - 首次连接 */
			data = ReportManager.getInstance().createReportData();
			data.put(10, "wnscloud.internal.connect.first");
			data.put(15, ip);
			data.put(16, port);
			data.put(9, uin);
			data.put(12, connectTimeCost);
			data.put(11, errCode);
			data.put(17, result);
			ReportManager.getInstance().report(data);
		}
		
		WnsLogger.warn("Session", String.format("[Session No:%d] ", sessionNo) + result + ",timecost = " + connectTimeCost + "ms,errorCode = " + errCode + "]");	
	}
	
	
	/**
	 * Null and any other provider map to 0; the three named carrier constants map to 1, 2 and 3.
	 */
	static int providerToCode(ServiceProvider sp) {
		if (sp == null) {
			return 0;
		} else if (sp == ServiceProvider.CHINA_MOBILE) {
			return 1;
		} else if (sp == ServiceProvider.CHINA_UNICOM) {
			return 2;
		} else if (sp == ServiceProvider.CHINA_TELECOM) {
			return 3;
		}
		return 0;
	}
	
	/**
	 * Receives packets cut out by onRecv. Returning false from either packet method makes onRecv
	 * raise a 517 error and drop the connection.
	 */
	private TlvListener tlvListener = new TlvListener() { // 实现TlvListener接口，当成功解析收到包时，进行回调
		@Override
		public boolean onRecvPacket(byte[] data) {
			readTimeoutCount = 0;
			return requestManager.onRecv(data);
		}

		@Override
		public boolean onRecvTlvPacket(boolean isCompress, boolean isLast, int unCompressLen,
				byte[] data) {
			// Chunks carry no sequence number here, so the owning request is found through
			// sessionContext.seqNo. The last chunk removes the request from pendingRequests and
			// stamps responseTime.
			readTimeoutCount = 0;
			RequestManager manager = requestManager;
			Request request = manager.pendingRequests.get(manager.sessionContext.seqNo);
			if (request == null) {
				WnsLogger.error("RequestManager", "onTlvRecv request == null");
				return false;
			}
			if (isLast) {
				manager.pendingRequests.remove(Integer.valueOf(manager.sessionContext.seqNo));
				request.responseTime = System.currentTimeMillis();
			}
			
			// Requests without a callback are consumed with true and produce no task. The reported
			// response size adds 9 to the body length.
			if (request.hasCallback) { // 有回调
				request.setResponseSize(data.length + 9);
				byte[] plainData = null;
				if (manager.sessionContext != null) {
					SessionContext context = manager.sessionContext;
					// With a session context, each chunk is decrypted using its cipher type and
					// key. A null result fails the request with 554.
					Cryptor cryptor = context.createCryptor(context.cryptType, context.cryptKey);
					if (cryptor == null) {
						WnsLogger.error("RequestManager", "onTlvRecv createCryptor fail");
						return false;
					}
					plainData = cryptor.decrypt(data);
					if (plainData == null) {
						manager.pendingRequests.remove(Integer.valueOf(manager.sessionContext.seqNo));
						request.setResultCode(Integer.valueOf(554));
						request.onFailed(554, "onTlvRecv decrypt fail!");
						return false;
					}
				}
				PacketTask packetTask;
				// Compressed chunks are unzipped after decryption, and the size must match the
				// header. For example, an expected 4096 bytes that unzip to 4000 fail the request
				// with 556.
				if (plainData != null && isCompress) {
					Compression compression = CompressionFactory.createCompression(CompressionFactory.METHOD.ZIP);
					if (compression == null) {
						WnsLogger.error("RequestManager", "onTlvRecv createCompression fail");
						return false;
					}
					byte[] uncompressBuf = compression.decompress(plainData);
					if (uncompressBuf == null) {
						manager.pendingRequests.remove(Integer.valueOf(manager.sessionContext.seqNo));
						request.setResultCode(Integer.valueOf(555));
						request.onFailed(555, "onTlvRecv decompress fail uncompressBuf = null!");
						return false;
					}
					if (unCompressLen != uncompressBuf.length) {
						manager.pendingRequests.remove(Integer.valueOf(manager.sessionContext.seqNo));
						request.setResultCode(Integer.valueOf(556));
						request.onFailed(556, "onTlvRecv decompress fail uncompressLen[" + unCompressLen + "]  != uncompressBuf.length[" + uncompressBuf.length + "]");
						return false;
					}
					packetTask = new PacketTask(request, isLast, uncompressBuf);
				} else {
					packetTask = new PacketTask(request, isLast, plainData != null ? plainData : data);
				}
				// The chunk is handed to SessionManager as a PacketTask with its last-chunk flag,
				// so partial responses reach the request as they arrive.
				request.onResponseReceived();
				SessionManager.getInstance();
				SessionManager.dispatchTask(packetTask, 1);
			}
			return true;
		}
		
		@Override
		public boolean onRecvPartialPacket(int packageSeq) {
			// Returns onTimeOut's result, which is always true, so partial notices never break
			// parsing.
			return onTimeOut(packageSeq, 530);
		}
	};
	
	/**
	 * Lets RequestManager resend through handleRequest, query whether a sequence has left the
	 * connection, and trigger this session's error handling.
	 */
	private SessionListener requestListener = new SessionListener() { // 实现SessionListener接口，供RequestManager回调

		@Override
		public boolean sendRequest(Request request) {
			return handleRequest(request);
		}

		@Override
		public int getSessionNo() {
			return sessionNo;
		}

		@Override
		public boolean isSendDone(int packageSeq) {
			boolean result = false;
			if (connection != null) {
				result = connection.isSendDone(packageSeq);
			}
			return result;
		}

		@Override
		public void onError(int errorCode) {
			WnsSession.this.onError(errorCode);
		}
	};
	
	/**
	 * A null response object leaves the session connecting. An empty business buffer counts as
	 * success without a redirect. A reply that cannot be decoded fails the connect with type 2.
	 */
	private final class HandshakeCallback implements ResponseCallback {
		@Override
		public void onRequestResult(long sessionHash, int packageSeq, 
				Object obj, boolean isSuccess) {
			if (obj != null) {
				QmfDownstream downField = (QmfDownstream)obj;
				if (downField.BusiBuff == null || downField.BusiBuff.length == 0) {
					onConnectSuccess(0);
				} else {
					WnsCmdHandShakeRsp rsp = WupCodec.decode(WnsCmdHandShakeRsp.class, downField.BusiBuff);
					if (rsp != null) {
						if (rsp.clientinfo != null && rsp.clientinfo.length() > 0) {
							parseAndReportClientInfo(WnsSession.this, rsp.clientinfo);
						}
					
						crossOperator = (rsp.cross_opr == 1 ? true : false);
						WnsLogger.info("Session", String.format("[Session No:%d] ", sessionNo) + String.format("[S:%d] ", downField.Seq) + "HandShake success [clientinfo = " + rsp.clientinfo + ",uprinciple = " + (int) rsp.uprinciple + ",cross_opr = " + (int) rsp.cross_opr + "]");
						// Only the first redirect entry is used, and the list is cleared. A target
						// equal to serverIp counts as plain success whatever port it names;
						// otherwise redirectProfile reuses the current proxy and protocol with
						// server type 2.
						if (rsp.redirect.size() > 0) {
							RedirectInfo redirectInfo = ConfigDefaults.parseRedirect(rsp.redirect.get(0));
							rsp.redirect.clear();
							if (serverIp.equals(redirectInfo.ip)) {
								WnsLogger.warn("Session", "HandShake need redirect ip = " +
										redirectInfo.ip + ", port = " + redirectInfo.port + ", but the same with current IP, so return success.");
								onConnectSuccess(0);
							} else {
								WnsLogger.warn("Session", "HandShake need redirect ip = " +
										redirectInfo.ip + ", port = " + redirectInfo.port);
								redirectProfile = new ServerProfile(redirectInfo.ip, redirectInfo.port, serverProfile.getProxyIP(), serverProfile.getPorxyPort(),
										serverProfile.getProtocol(), 2);
								onConnectSuccess(1);
							}
						} else {
							onConnectSuccess(0);
						}
					} else {
						onConnectFail(2);
					}
				}
			}
		}
		
		/**
		 * The first "/"-separated field becomes the report's client IP, and the last must be an
		 * integer location or nothing more happens. On Wi-Fi the location is stored but no match
		 * report is sent.
		 */
		private void parseAndReportClientInfo(WnsSession session, String clientInfo) {
			ConfigDefaults config = ConfigManager.getInstance().mapSink;
			if (config == null) {
				return;
			}
			String[] array = null;
			try {
				array = clientInfo.split("/");
			} catch (PatternSyntaxException e) {
				return;
			}
			
			if (array == null || array.length <= 0) {
				return;
			}
			ReportManager.getInstance().clientIp = array[0];
			String dstLocation = array[array.length - 1];
			int location = -1;
			try {
				location = Integer.parseInt(dstLocation);
			} catch (NumberFormatException e) {
				return;
			}
			config.setLocation(location);
			if (NetworkInfo2.isWifi()) {
				return;
			}
			byte dstProv = 0;
			// Locations 3, 5 and 8 map to operator codes; any other location leaves dstProv at 0.
			switch (location) {
			case 3:
				dstProv = Operator.CMCT.operatorCode();
				break;
			case 5:
				dstProv = Operator.Unicom.operatorCode();
				break;
			case 8:
				dstProv = Operator.CMCC.operatorCode();
				break;
			}
			
			int srcProv = providerToCode(NetworkInfo2.getSimProvider());
			int srcLocalProv = providerToCode(NetworkInfo2.getLocalProvider());
			// Bit 0 marks the SIM provider differing from the local provider, bit 1 the target
			// differing from the local one, and bit 2 the target differing from the SIM one. For
			// example, srcProv 1, srcLocalProv 2 and dstProv 1 give 1 | 2 = 3.
			int result = 0;
			if (srcProv != srcLocalProv) {
				result |= 1;
			}
			if (dstProv != srcProv) {
				result |= (1 << 2);
			}
			if (dstProv != srcLocalProv) {
				result |= (1 << 1);
			}
			String srcStr = NetworkInfo2.getProviderName();
			String extraCode = dstProv + "|" + NetworkInfo2.getNetworkTypeName() + "|" + srcStr;
			/* 数据统计上报 - 网络匹配 */
			ReportData data = ReportManager.getInstance().createReportData();
			data.put(10, "wnscloud.internal.netmatchinfo");
			data.put(11, result);
			data.put(17, extraCode);
			data.put(9, session.uin);
			ReportManager.getInstance().report(data);	
		}

		/**
		 * Any handshake failure, whatever its code, fails the connect with type 2.
		 */
		@Override
		public void onRequestFailed(long sessionHash, int errorCode,
				String extraCode) {
			onConnectFail(2);
		}

		/**
		 * Data pushed during the handshake is ignored.
		 */
		@Override
		public void onPushData(boolean isCompressed, byte[] data) {
		}
	}
}
