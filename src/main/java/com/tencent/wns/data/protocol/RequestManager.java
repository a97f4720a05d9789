/*
 * Matches packets coming back from the server to requests sent earlier, and routes packets that
 * match no request to push handlers. encodeRequest builds a request's bytes and, for requests with
 * a session id, records the request in pendingRequests under its sequence. onRecv parses a
 * received payload's header and body into the shared parser, and handleResponse then looks the
 * reply up by its Seq. The session hash is state shared by these methods: encodeRequest recomputes
 * and caches it, and it is reset to 0 on certain reply codes or when session ids are turned off.
 * The timeout and cleanup methods drain pendingRequests and waitingRequests.
 */
package com.tencent.wns.data.protocol;

import QMF_PROTOCAL.QmfDownstream;

import android.text.TextUtils;

import com.qq.jce.wup.WupAttributes;
import com.tencent.base.bytes.ByteUtil;
import com.tencent.base.util.bits.FlagUtil;
import com.tencent.wns.client.error.ErrorMessageTable;
import com.tencent.wns.config.ConfigManager;
import com.tencent.wns.data.Client;
import com.tencent.wns.data.KeyAliasRegistry;
import com.tencent.wns.data.push.BusinessPushHandler;
import com.tencent.wns.data.push.LogUploadPushHandler;
import com.tencent.wns.data.push.PushDownstreamHandler;
import com.tencent.wns.log.WnsLogger;
import com.tencent.wns.service.WnsGlobal;
import com.tencent.wns.session.SessionManager;
import com.tencent.wns.ticket.TicketStore;
import com.tencent.wns.util.DeviceInfo;
import com.tencent.wns.util.Parser;
import com.tencent.wns.util.SessionContext;
import com.tencent.wns.util.WupCodec;
import com.tencent.wns.util.compress.CompressionFactory;
import com.tencent.wns.util.crypto.Cryptor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class RequestManager {
    /**
     * Requests awaiting a reply, keyed by request sequence. handleResponse matches replies by the
     * downstream's Seq, and the timeout and cleanup methods remove entries from this map.
     */
    @SuppressWarnings("serial")
    public ConcurrentHashMap<Integer, Request> pendingRequests = new ConcurrentHashMap<Integer, Request>();
    /**
     * Keyed by sequence. Within this class, entries are only read and removed, through
     * removeWaiting, in forceAllTimeout and handleRemainRequests.
     */
    @SuppressWarnings("serial")
    public ConcurrentHashMap<Integer, Request> waitingRequests = new ConcurrentHashMap<Integer, Request>();
    /**
     * Push handlers keyed by exact service command. The constructor registers two. handleResponse
     * falls back to BusinessPushHandler for push packets whose command has no entry.
     */
    private ConcurrentHashMap<String, PushDownstreamHandler> pushHandlers = new ConcurrentHashMap<String, PushDownstreamHandler>();
    private SessionListener listener = null;
    /**
     * onRecv overwrites the parser's fields for every payload, so they describe only the most
     * recently parsed packet.
     */
    public Parser parser = new Parser();
    public SessionContext sessionContext = new SessionContext(parser);

    /**
     * This is true only when setSessionIdEnabled was asked to enable it and the config value
     * EnableSessionId is 1.
     */
    private boolean sessionIdEnabled = false;
    /**
     * encodeRequest compares each new hash with this cached value. It is reset to 0 when a reply
     * rejects the hash, on code 1065, and whenever session ids are off.
     */
    public long sessionHash = 0;

    /**
     * This key in the reply's Extra attributes carries a download address in the code 1915 case.
     */
    final private String downloadUrlKey = "app_dl_url";
    final private String pushAttachKey = "PUSH_ATTACH";


    public RequestManager(final SessionListener listener) {
        // The handlers are registered before any packet can be dispatched, so the two built-in
        // push commands always find their handler.
        pushHandlers.put("wns.logupload", LogUploadPushHandler.getInstance());
        pushHandlers.put("wns.push", BusinessPushHandler.getInstance());
        this.listener = listener;
    }


    /**
     * Encode Request
     */
    final public byte[] encodeRequest(final Request request) {
        byte[] sendBuf = null;
        if (null != request) {
            // The hash is sent by default. It is left out only when session ids are on and the
            // computed hash equals the cached one.
            boolean isSendSessionHash = true;
            if (sessionIdEnabled) {
                byte[] data = request.getRawData();
                Client client = WnsGlobal.getClient();
                // The hash covers the request's raw bytes, the device info, the session tag and
                // the client's identifying values. A null client contributes an empty string.
                // String.hashCode gives an int, which is widened to long.
                long newSessionHash = (new StringBuilder()).append(ByteUtil.bytesToString(data)).append(DeviceInfo.getInstance().getInfo(false)).append(Request.getSessionTag()).append(client == null ? ("") : (client.getAppId() + client.getChannelId() + client.getAppKey() + client.getVersion())).toString().hashCode();
                // When the inputs match the previous packet, as with a repeat of an identical
                // request, the packet omits the hash and relies on the one already sent.
                if (newSessionHash == sessionHash) {
                    isSendSessionHash = false;
                } else {
                    sessionHash = newSessionHash;
                    isSendSessionHash = true;
                }
            }

            sendBuf = request.buildPacket(sessionHash, isSendSessionHash);

            if (null != sendBuf) {
                // Only requests with a session id are tracked for a reply. Other requests get no
                // entry, so handleResponse never matches them and checkReadTimeout never times
                // them out.
                if (request.hasSessionId) {
                    pendingRequests.put(request.sequence, request);
                }
            } else {
                WnsLogger.error("RequestManager", "sendBuf is NULL handle Request fail");
            }
        }
        return sendBuf;
    }

    /**
     * This either completes a pending request or passes the downstream to a push handler. seqNo is
     * the packet sequence from the header; it is used for the ticket lookup and stored on the
     * request. rsp.Seq is the key into pendingRequests. When finished is false the request leaves
     * pendingRequests now. When it is true the request stays, so later packets with the same Seq
     * reach it again.
     */
    final private void handleResponse(final long seqNo, final boolean finished, final QmfDownstream rsp, final long startTime, boolean isPush) {
        if (null != rsp) {
            // The session number is 0 when there is no listener.
            String seqInfo1 = String.format("[Session No:%d] ", this.listener != null ? this.listener.getSessionId() : 0);
            String seqInfo2 = String.format("[S:%d] ", rsp.Seq);
            String cmdInfo = String.format("[C:%s] ", rsp.ServiceCmd);
            String wnsCodeInfo = new StringBuilder("handleResponse").append(" [WnsCode = ").append(rsp.WnsCode).append("]").toString();

            WnsLogger.info("RequestManager",
                           seqInfo1 + seqInfo2 + cmdInfo + wnsCodeInfo);


            final Request request = pendingRequests.get(rsp.Seq);

            // 处理Response
            if (null != request && (request.getCommand().equalsIgnoreCase(rsp.ServiceCmd) || TextUtils.isEmpty(rsp.ServiceCmd)) && !isPush) {
                if (!finished) {
                    pendingRequests.remove(rsp.Seq);
                }

                request.setSent(finished);
                request.startTime = startTime;
                request.recvTime = System.currentTimeMillis();

                if (!finished) {
                    request.sendTime = System.currentTimeMillis();
                }

                // 处理错误信息
                if (rsp.WnsCode == 1915) {
                    WupAttributes wupBuffer = new WupAttributes();
                    wupBuffer.decode(rsp.Extra);

                    String downlaodUrl = null;
                    if (!wupBuffer.isEmpty() && wupBuffer.containsKey(downloadUrlKey)) {
                        downlaodUrl = (String) wupBuffer.get(downloadUrlKey);
                    }

                    String msg = (rsp.BizErrorMsg != null ? rsp.BizErrorMsg : "对不起，您的QQ号码没有获得内测资格，请下载外网正式版使用。");
                    SessionManager.getInstance().handleBizError(rsp.WnsCode, msg, downlaodUrl);
                }

                // The cached hash is dropped so that the retried request's encodeRequest computes
                // and sends a fresh one. In this branch the request is not passed to
                // SessionManager.handleRequest. retryRequest defaults to the session's
                // sendRequest.
                if (rsp.WnsCode == 1053) {
                    WnsLogger.error("RequestManager", "handleResponse WnsCode == Error.WNS_CODE_ACC_INVALID_SESSIONHASH");
                    sessionHash = 0;

                    if (null != listener) {
                        listener.retryRequest(request);
                    }
                } else {
                    // reconnect defaults to the session's onError. The request is still completed
                    // below.
                    if (rsp.WnsCode == 1062) {
                        WnsLogger.warn("RequestManager", "handleResponse WnsCode == " + rsp.WnsCode + ", reconnect");
                        if (null != listener) {
                            listener.reconnect(rsp.WnsCode);
                        }
                    } else if (rsp.WnsCode == 1065) {
                        // This forgets the cached hash and removes the ticket stored for this
                        // packet's sequence, and the request is still completed below.
                        sessionHash = 0;
                        TicketStore.removeTicket(seqNo);
                    }

                    // lastSeqNo and the downstream are set on the request before SessionManager
                    // receives it, so the reply travels with the request.
                    if (request.hasSessionId) {
                        request.lastSeqNo = seqNo;
                        request.storeDownstream(rsp);

                        SessionManager.getInstance().handleRequest(request, 0);
                    }
                }
            } else {
                // Unmatched packets are routed by an exact, case-sensitive lookup of the command.
                // For example, wns.logupload goes to LogUploadPushHandler.
                String cmd = rsp.ServiceCmd;

                if (null != cmd && cmd.length() > 0) {
                    PushDownstreamHandler pushHandler = pushHandlers.get(cmd);

                    // A push packet with an unknown command still reaches the business handler. A
                    // non-push reply with an unknown command and no matching request is only
                    // logged.
                    if (pushHandler == null && isPush) {
                        pushHandler = BusinessPushHandler.getInstance();
                    }

                    if (null != pushHandler) {
                        WnsLogger.warn("RequestManager", "is push message coming");
                        pushHandler.handleDownstream(rsp);
                    } else {
                        WnsLogger.error("RequestManager",
                                        " got a unknown message1: cmd=" + rsp.ServiceCmd + ", seqNo=" + rsp.Seq);
                    }
                } else {
                    WnsLogger.error("RequestManager",
                                    " got a unknown message2: cmd=" + rsp.ServiceCmd + ", seqNo=" + rsp.Seq);
                }
            }
        } else {
            WnsLogger.warn("RequestManager", "handleResponse : null QmfDownstream.");
        }
    }

    /**
     * 是否支持SessionHash, 通过服务器返回的Flag来设置
     */
    final public void setSessionIdEnabled(boolean enabled) {
        // The config switch overrides the server's flag. Unless EnableSessionId is exactly 1,
        // session ids stay off whatever the packet said.
        if (ConfigManager.getInstance().listener.getLong("EnableSessionId", 0L) == 1L) {
            sessionIdEnabled = enabled;
        } else {
            sessionIdEnabled = false;
        }

        // Turning session ids off also clears the cached hash, so after a later enable
        // encodeRequest compares against 0.
        if (!this.sessionIdEnabled) {
            this.sessionHash = 0;
        }

    }

    /**
     * DataHandler接收到接收事件回调
     *
     * @return 是否解析成功
     */
    final public boolean onRecv(final byte[] payload) {
        // Returns true only when a downstream was parsed and handed to handleResponse. A null
        // payload, a ping, a parse or decrypt failure and an IOException all return false. A
        // failed non-ping parse is still passed to handleResponse as a code 601 reply under
        // parser.type, so a pending request with that Seq is completed with an error instead of
        // waiting for checkReadTimeout.
        boolean finished = false;

        if (payload == null) {
            finished = false;
        } else {
            parser.payload = payload;
            QmfDownstream downStream = null;

            try {
                long startTime = System.currentTimeMillis();

                // 解析包头及包体
                parser.isPing = false;
                if (parser.payload != null) {
                    ByteArrayInputStream stream = new ByteArrayInputStream(parser.payload);
                    // Header layout: magic (4 bytes), an unread 4-byte field, version (1), crypt
                    // type (1), flags (4), another unread 4-byte field, sequence (8), extra length
                    // (2), then the extra bytes. A payload whose first four bytes differ from
                    // PacketBase.magic is left unparsed.
                    if (ByteUtil.bytesEqual(ByteUtil.readFourBytes(stream), PacketBase.magic)) {
                        ByteUtil.readFourBytes(stream);
                        int version = stream.read();
                        byte cryptType = parser.cryptType = (byte) stream.read();
                        int flags = ByteUtil.bytesToInt(ByteUtil.readFourBytes(stream));
                        // Flag bit 256 marks a heartbeat, which has no body. The other bits are
                        // read only for packets that are not pings.
                        parser.isPing = FlagUtil.hasFlag(flags, 256);
                        if (parser.isPing) {
                            WnsLogger.info("Parser", "this is ping request");
                        } else {
                            parser.finished = FlagUtil.hasFlag(flags, 16);
                            parser.sessionIdEnabled = FlagUtil.hasFlag(flags, 32);
                            parser.cmdSuccess = FlagUtil.hasFlag(flags, 64);
                            // This is written to a shared registry, so the latest packet's bit
                            // decides whether TransferRequest rewrites error 2103.
                            KeyAliasRegistry.getInstance().shortCmdSupported = FlagUtil.hasFlag(flags, 512);
                            parser.flag128 = FlagUtil.hasFlag(flags, 128);
                            parser.isPush = FlagUtil.hasFlag(flags, 1024);
                            ByteUtil.readFourBytes(stream);
                            byte[] sequenceBytes = new byte[8];
                            ByteUtil.readBytes(stream, sequenceBytes, 8);
                            long sequence = parser.sequence = ByteUtil.bytesToLong(sequenceBytes);
                            byte[] extraLengthBytes = new byte[2];
                            ByteUtil.readBytes(stream, extraLengthBytes, 2);
                            int extraLength = ByteUtil.twoBytesToInt(extraLengthBytes);
                            parser.extra = new byte[extraLength];
                            ByteUtil.readBytes(stream, parser.extra, extraLength);
                            // The fixed header before the extra bytes is 4+4+1+1+4+4+8+2 = 28
                            // bytes, so the version-specific fields start at extraLength + 28.
                            int offset = extraLength + 28;
                            Cryptor cryptor = parser.createCryptor(cryptType, sequence);
                            if (cryptor == null) {
                                WnsLogger.error("Parser", "createCryptor fail");
                            } else {
                                // Version 2 has one more 4-byte field. Versions 3 and 4 have that
                                // field plus a 4-byte type, which is used below as a fallback Seq.
                                // Other versions add nothing. Example: extraLength 10 with version
                                // 3 puts the body at 10 + 28 + 8 = 46.
                                switch (version) {
                                    case 2: {
                                        ByteUtil.readFourBytes(stream);
                                        offset += 4;
                                        break;
                                    }
                                    case 3:
                                    case 4: {
                                        ByteUtil.readFourBytes(stream);
                                        offset += 4;
                                        parser.type = ByteUtil.bytesToInt(ByteUtil.readFourBytes(stream));
                                        offset += 4;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                byte[] data = parser.payload;
                                QmfDownstream parsed;
                                // The body runs from offset to the end of the payload. If offset
                                // is past the payload length, the packet counts as unparsable and
                                // parsed stays null.
                                if (cryptor != null && offset <= data.length) {
                                    byte[] body = new byte[data.length - offset];
                                    System.arraycopy(parser.payload, offset, body, 0, data.length - offset);
                                    byte[] decrypted = cryptor.decrypt(body);
                                    if (decrypted != null) {
                                        // Flag 2 marks a compressed body. Flag 8 selects ZIP ahead
                                        // of flag 4's SNAPPY, and when neither bit is set the NONE
                                        // method is used.
                                        if (FlagUtil.hasFlag(flags, 2)) {
                                            byte[] decompressed = FlagUtil.hasFlag(flags, 8)
                                                    ? CompressionFactory.create(CompressionFactory.METHOD.ZIP).decompress(decrypted)
                                                    : FlagUtil.hasFlag(flags, 4)
                                                    ? CompressionFactory.create(CompressionFactory.METHOD.SNAPPY).decompress(decrypted)
                                                    : CompressionFactory.create(CompressionFactory.METHOD.NONE).decompress(decrypted);
                                            parsed = WupCodec.decode(QmfDownstream.class, decompressed);
                                        } else {
                                            parsed = WupCodec.decode(QmfDownstream.class, decrypted);
                                        }
                                    } else {
                                        parsed = null;
                                    }
                                } else {
                                    parsed = null;
                                }
                                if (parsed != null) {
                                    // For versions above 2, a non-positive Seq in the body is
                                    // replaced by the header's type. For example, Seq 0 with type
                                    // 17 becomes 17, so the reply can still match a pending
                                    // request.
                                    if (version > 2 && parsed.Seq != parser.type && parsed.Seq <= 0) {
                                        parsed.Seq = parser.type;
                                    }
                                    downStream = parsed;
                                    sessionContext.set(parsed.Seq, cryptType, sequence);
                                }
                            }
                        }
                    }
                }

                if (downStream == null) {
                    if (parser.isPing) {
                        // 心跳包没有包体，移除等待中的ping请求
                        Request request = null;

                        // This removes only the first pending wnscloud.ping request found. The
                        // map's iteration order decides which one if there are several.
                        for(Integer id : pendingRequests.keySet()) {

                            request = pendingRequests.get(id);
                            if (request != null) {
                                if(TextUtils.equals(request.getCommand(), "wnscloud.ping")) {
                                    pendingRequests.remove(id);
                                    break;
                                }
                            }
                        }
                    } else {
                        // Builds a code 601 reply keyed by parser.type, so a request waiting on
                        // that sequence gets an error result.
                        downStream = new QmfDownstream();
                        downStream.Seq = parser.type;
                        downStream.WnsCode = 601;
                        downStream.BizErrorMsg = ErrorMessageTable.getMessage(601);

                        handleResponse(parser.sequence, parser.finished, downStream, startTime, parser.isPush);
                    }
                    finished = false;
                } else {
                    // The session-id setting follows each successfully parsed packet's flag,
                    // subject to the config, and is applied before handleResponse runs.
                    setSessionIdEnabled(parser.sessionIdEnabled);
                    if (parser.cmdSuccess) {
                        // 处理WUP单个命令成功事件
                        SessionManager.getInstance().onCmdSuccess(downStream.ServiceCmd);
                    }

                    handleResponse(parser.sequence, parser.finished, downStream, startTime, parser.isPush);

                    finished = true;
                }
            } catch (IOException e) {
                WnsLogger.debug("RequestManager", "OnRecv IOException");
                finished = false;
            }
        }

        return finished;
    }

    final public int checkReadTimeout() {
        // Timed-out requests are removed during the scan and failed only after it, so the
        // callbacks run outside the map iteration. The return value is how many were failed with
        // code 515; for example, 2 expired requests out of 5 pending returns 2.
        int cnt = 0;
        ConcurrentLinkedQueue<Request> failList = new ConcurrentLinkedQueue<Request>();

        for(Integer id : pendingRequests.keySet()) {
            Request r = pendingRequests.get(id);
            if (r != null && r.isTimeout()) {
                pendingRequests.remove(id);
                failList.add(r);
            }
        }

        for(Request r : failList) {
            WnsLogger.error("RequestManager", "Request read time out command = " + r.getCommand() + " seqNo = " + r.sequence);

            if (r != null) {
                r.setResult(Integer.valueOf(515));
                r.failLocal(515, "read time out");
                cnt++;
            }
        }


        failList.clear();
        return cnt;
    }

    final public void forceAllTimeout(int errCode, String errMsg) {
        // Empties both maps and fails every request found with the caller's code and message. Each
        // pending request is also removed from waitingRequests by its sequence. onFailure is
        // called only after both scans finish.
        ConcurrentLinkedQueue<Request> failList = new ConcurrentLinkedQueue<Request>();

        for(Integer id : pendingRequests.keySet()) {
            if (id != null) {
                Request r = pendingRequests.remove(id);
                if (r != null) {
                    failList.add(r);
                    removeWaiting(r);
                }
            }
        }

        for (Map.Entry<Integer, Request> entry : waitingRequests.entrySet()) {
            Request r = entry.getValue();
            if (r != null) {
                removeWaiting(r);
                failList.add(r);
            }
        }

        for(Request r : failList) {
            if (r != null) {
                WnsLogger.error("RequestManager", "forceAllTimeout requestMap request = " + r.getCommand() + " error code = " + errCode);
                r.onFailure(errCode, errMsg);
            }
        }

        failList.clear();
    }

    public final void handleRemainRequests() {
        // Clears pendingRequests after a session ends. The map key is passed to isSessionActive,
        // which by default asks the session whether that sequence finished sending. Requests not
        // fully sent are cancelled through SessionManager. Requests that were fully sent, or every
        // request when there is no listener, fail with code 532.
        for(Integer id : pendingRequests.keySet()) {
            Request r = pendingRequests.remove(id);
            if (r != null) {
                if (null != listener && !listener.isSessionActive(id.intValue())) {
                    WnsLogger.error("RequestManager", "remainRequest remain "
                                    + " request = " + r.getCommand() + ",seqNo = " + r.sequence);

                    SessionManager.getInstance().cancelRequest(r);
                } else {
                    WnsLogger.error("RequestManager", "remainRequest timeout " + " request = " + r.getCommand() + ",seqNo = " + r.sequence);
                    r.onFailure(532, "send done but network broken");
                }

                removeWaiting(r);
            }
        }

        // Every waiting request is removed and cancelled through SessionManager, without any check
        // against the session.
        for (Map.Entry<Integer, Request> entry : waitingRequests.entrySet()) {
            removeWaiting(entry.getValue());

            // waitingRequests全部重发
            SessionManager.getInstance().cancelRequest(entry.getValue());
        }
    }


    public final void removeHandshake( ) {
        // Removes at most one pending wnscloud.handshake request, the first one the iteration
        // meets. It is dropped without any callback.
        for(Integer id : pendingRequests.keySet()) {
            Request r = pendingRequests.get(id);
            if(r != null) {
                if(TextUtils.equals(r.getCommand(), "wnscloud.handshake")) {
                    pendingRequests.remove(id);
                    break;
                }
            }
        }
    }


    public final Request removeWaiting( final Request r ) {
    	// Looks the request up by r.sequence. Returns the removed request, or null if r is null or
    	// had no entry.
    	return (r != null)?waitingRequests.remove( r.sequence ):null;
    }
}
