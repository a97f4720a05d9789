package com.tencent.wns.data.protocol;

import QMF_PROTOCAL.QmfDownstream;
import QMF_PROTOCAL.QmfTokenInfo;

import com.qq.jce.wup.WupAttributes;
import com.tencent.wns.data.B2Ticket;
import com.tencent.wns.data.Client;
import com.tencent.wns.log.WnsLogger;
import com.tencent.wns.report.ReportData;
import com.tencent.wns.report.ReportManager;
import com.tencent.wns.service.WnsGlobal;
import com.tencent.wns.ticket.TicketStore;
import com.tencent.wns.util.crypto.Cryptor;
import com.tencent.wns.util.crypto.PlainCryptor;
import com.tencent.wns.util.crypto.TicketCryptor;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One WNS request. Subclasses give the command and the business bytes (buildBusiData, getBusiData
 * or getData) and handle the reply (onResponse or onSuccess, and onFailure). buildPacket packs it
 * with a WupRequestPacker into a "wns\0" packet: version 4 header, crypt type of createCryptor(),
 * the B2 ticket as key field, then the encrypted JCE QmfUpstream.
 */
public abstract class Request {
    private static final AtomicInteger seqCounter = new AtomicInteger(1);

    /** Request and packet sequence (the same number under both names). */
    public int seqNo;
    public int sequence;
    public int sessionNo;
    public ResponseCallback callback;
    public ResponseCallback listener;
    public String uid;
    public int requestTimeout;
    public int timeout;
    public byte[] extraData;
    public int flags;
    public boolean noRetry;
    public boolean async;
    public long anonyId;
    public boolean sessionIdEnabled = true;
    public boolean hasSessionId = true;
    public B2Ticket b2Ticket;
    public B2Ticket stTicket;
    public final WupRequestPacker packet = new WupRequestPacker();
    public int protocol;
    public boolean resultFlag;
    public byte priority;
    public long startTime;
    public long recvTime;
    public long sendTime;
    public long sendBeginTime;
    public long sendEndTime;
    public long responseTime;
    public long lastSeqNo;
    public int handshakeFlag;
    public boolean timeoutExtended;
    public String serverIp;
    public int serverPort;
    public int connectionType;
    public int sendTimeout;
    public int sendPriority;
    public boolean sendDone;
    public boolean hasCallback;

    private final long uin;
    private String command = "";
    private Object result;
    private QmfDownstream downstream;
    private int responseSize;
    private Integer resultCode;
    private boolean sent;

    public Request(long uin) {
        this.uin = uin;
        this.seqNo = this.sequence = seqCounter.getAndIncrement();
        this.startTime = System.currentTimeMillis();
    }

    public static String getClientInfo() {
        Client c = WnsGlobal.getClient();
        return c == null ? "" : "V1_AND_WNS_" + c.getAppId() + "_" + c.getVersion() + "_" + c.getChannelId();
    }

    public static int getAppId() {
        return PacketBase.getAppId();
    }

    /** Part of the session hash: the client's identity string. */
    public static String getSessionTag() {
        return getClientInfo();
    }

    public final void setCommand(String command) {
        this.command = command;
    }

    public final String getCommand() {
        return command;
    }

    public final void setTimeout(int timeout) {
        this.timeout = timeout;
        this.requestTimeout = timeout;
    }

    public final int getTimeout() {
        return timeout;
    }

    public final void setCallback(ResponseCallback callback) {
        this.callback = callback;
        this.listener = callback;
        this.hasCallback = callback != null;
    }

    public final long getUin() {
        return uin;
    }

    public final long getWid() {
        return uin;
    }

    public final long getRequestId() {
        return uin;
    }

    public final String getKey() {
        return command;
    }

    public final void setSessionNo(int sessionNo) {
        this.sessionNo = sessionNo;
    }

    // ---- body and reply, in the forms that subclasses override ----

    byte[] getData() {
        return new byte[0];
    }

    byte[] buildBusiData() {
        return getData();
    }

    byte[] getBusiData() {
        return buildBusiData();
    }

    void onResponse(QmfDownstream downstream) {
    }

    void onSuccess(QmfDownstream downstream) {
        onResponse(downstream);
    }

    void onFailure(int errCode, String errMsg) {
        if (callback != null) callback.onRequestFailed(getRequestId(), errCode, errMsg);
    }

    public void onFailed(int errCode, String errMsg) {
        onFailure(errCode, errMsg);
    }

    public void onTimeout(int errCode, String errMsg) {
        onFailure(errCode, errMsg);
    }

    public void failLocal(int errCode, String errMsg) {
        onFailure(errCode, errMsg);
    }

    /** Partial results of a TLV (chunked) reply. */
    public void onPushData(boolean hasNext, byte[] data) {
        if (callback != null) callback.onPushData(hasNext, data);
    }

    protected void fillExtra(WupAttributes extra) {
    }

    /** The crypt type 1 cipher when the uin has a ticket with a GT key, else plain. */
    protected Cryptor createCodec() {
        B2Ticket t = TicketStore.getTicket(uin);
        return t != null && t.getB2Gt() != null ? new TicketCryptor((byte) 1, t.getB2Gt()) : new PlainCryptor();
    }

    protected Cryptor createCryptor() {
        return createCodec();
    }

    public byte[] getRawData() {
        return getBusiData();
    }

    public byte[] buildPacket(long sessionHash, boolean sendHash) {
        try {
            packet.setSequence(sequence);
            packet.setKey(command);
            packet.setTimestamp(uin);
            packet.markFlag();
            byte[] busi = getBusiData();
            WupAttributes extra = new WupAttributes();
            fillExtra(extra);
            B2Ticket ticket = TicketStore.getTicket(uin);
            byte[] b2 = ticket == null || ticket.getB2() == null ? new byte[0] : ticket.getB2();
            QmfTokenInfo token = new QmfTokenInfo(TokenType.EMPTY.value(), b2, new HashMap(0));
            byte[] up = packet.encode(busi == null ? new byte[0] : busi, false, extra, uid == null ? "" : uid, sessionHash, sendHash, token, command, !async);
            if (up == null) return null;
            Cryptor cryptor = createCryptor();
            byte[] body = cryptor.encrypt(up);
            if (body == null) return null;
            packet.setVersion(cryptor.getType());
            packet.setExtraSize(flags);
            packet.setBody(cryptor.getType() == 1 ? b2 : new byte[0]);
            packet.setExtra(body);
            return packet.pack();
        } catch (Exception e) {
            WnsLogger.error("Request", "buildPacket " + command, e);
            return null;
        }
    }

    /** The packet bytes of a request that is sent outside a session (log upload by HTTP). */
    public final byte[] toBytes(long sessionHash, boolean sendHash) {
        return buildPacket(sessionHash, sendHash);
    }

    // ---- state kept while the request is in flight ----

    public final void setResult(Object result) {
        this.result = result;
    }

    public final boolean hasResult() {
        return result != null;
    }

    public final QmfDownstream getDownstream() {
        return downstream;
    }

    public final void storeDownstream(QmfDownstream downstream) {
        this.downstream = downstream;
    }

    public final void setSent(boolean sent) {
        this.sent = sent;
    }

    public final boolean isTimeout() {
        return timeout > 0 && System.currentTimeMillis() - startTime > timeout;
    }

    public final void extendTimeout(long ms) {
        timeout += (int) ms;
    }

    public final void setResponseSize(int size) {
        responseSize = size;
    }

    public final void setResultCode(Integer code) {
        resultCode = code;
    }

    public final void onResponseReceived() {
        recvTime = System.currentTimeMillis();
    }

    public String describe() {
        return "cmd=" + command + ", seq=" + sequence + ", uin=" + uin + ", timeout=" + timeout;
    }

    public String getDescription() {
        return describe();
    }

    protected final void reportResult(String cmd, QmfDownstream downstream, String detail) {
        report(cmd, downstream == null ? 601 : downstream.WnsCode, detail);
    }

    protected final void reportResult(String cmd, int code, String detail) {
        report(cmd, code, detail);
    }

    protected final void reportInternal(String cmd, QmfDownstream downstream, String detail) {
        reportResult(cmd, downstream, detail);
    }

    protected final void reportInternal(String cmd, int code, String detail) {
        report(cmd, code, detail);
    }

    private void report(String cmd, int code, String detail) {
        ReportData data = ReportManager.getInstance().createReportData();
        data.put(9, uin);
        data.put(10, cmd);
        data.put(11, code);
        data.put(12, System.currentTimeMillis() - startTime);
        data.put(15, serverIp);
        data.put(16, serverPort);
        data.put(17, detail);
        ReportManager.getInstance().report(data);
    }
}
