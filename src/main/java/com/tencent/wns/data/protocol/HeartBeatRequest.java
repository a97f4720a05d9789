/*
 * Builds the periodic heartbeat request and handles what the server sends back with it.
 * getBusiData encodes the last push time, the connection details and the scene, and fillExtra
 * attaches a config request whose cookies depend on per-scene flags. onSuccess forwards pushed
 * business data, decodes any config response (compressed or plain) and gives it to the listener.
 * It also starts a reconnect when the server asks, at most once per 600000 ms across all requests.
 * Both outcomes are reported and passed to the listener.
 */
package com.tencent.wns.data.protocol;

import android.content.Context;

import QMF_PROTOCAL.QmfDownstream;
import QMF_PROTOCAL.mobile_get_config_req;
import QMF_PROTOCAL.mobile_get_config_rsp;

import LANRITIX.SdkConnMgrInfo;
import LANRITIX.WnsCmdHeartBeatReq;

import com.qq.jce.wup.WupAttributes;
import com.tencent.base.AppContext;
import com.tencent.base.bytes.ByteUtil;
import com.tencent.base.util.LogUtil;
import com.tencent.wns.config.ConfigManager;
import com.tencent.wns.config.Operator;
import com.tencent.wns.data.push.BusinessPushHandler;
import com.tencent.wns.log.WnsLogger;
import com.tencent.wns.report.ReportManager;
import com.tencent.wns.session.SessionManager;
import com.tencent.wns.util.WupCodec;
import com.tencent.wns.util.compress.Compression;
import com.tencent.wns.util.compress.CompressionFactory;

public final class HeartBeatRequest extends Request {
    /**
     * In this file uid is read only by the getBusiData log line.
     */
    byte[] uid = null;
    /**
     * These defaults are overwritten by every constructor call.
     */
    private byte networkType = 4, operatorCode = Operator.Unknown.operatorCode(), accessType = 0;
    private boolean isShamHeartBeat = false;
    private byte scene;

    public HeartBeatRequest(long requestId, byte networkType, byte operatorCode,
                            byte accessType, byte scene) {
        super(requestId);
        // Request id 999 selects the anonymous heartbeat command; any other id uses the normal
        // one.
        setCommand((requestId == 999) ? "wnscloud.anony.heartbeat" : "wnscloud.heartbeat");
        this.networkType = networkType;
        this.operatorCode = operatorCode;
        this.accessType = accessType;
        this.isShamHeartBeat = false;
        this.scene = scene;
    }

    @Override
    final void onSuccess(QmfDownstream downstream) {
        // A null downstream returns before logging, reporting or any listener callback, so the
        // listener hears nothing for this request.
        if (downstream == null) {
            return;
        }
        WnsLogger.info("HeartBeatReqeust", String.format("[Session No:%d] ", sessionNo) +
                String.format("[S:%d] ", sequence) + "HeartBeatReqeust success");

        // 获取业务下发的推送数据
        if (downstream.BusiBuff != null && downstream.BusiBuff.length > 0 && listener != null) {
            BusinessPushHandler.getInstance().handleDownstream(downstream);
        }

        // Extra is a WUP-encoded attribute map; it is decoded only when non-empty, so config and
        // reconnect handling are skipped otherwise.
        if (downstream.Extra != null && downstream.Extra.length > 0) {
            WupAttributes jceExtra = new WupAttributes();
            jceExtra.decode(downstream.Extra);
            // 发心跳的时候下发给逻辑层的配置信息
            mobile_get_config_rsp rsp = null;
            // The config response comes in three forms: with a non-zero conf_info_rsp_len the
            // bytes are ZIP-compressed; with length 0 they are plain WUP bytes; without the length
            // key the attribute already holds a decoded object.
            if (jceExtra.containsKey("conf_info_rsp_len")) {
                int len = ((Integer) jceExtra.get("conf_info_rsp_len")).intValue();
                byte[] conf_info_rsp = (byte[]) jceExtra.get("conf_info_rsp");
                if (0 != len) {
                    // 使用公用的ZIP压缩类
                    Compression worker = CompressionFactory.createCompression(CompressionFactory.METHOD.ZIP);
                    // If no ZIP worker is created, rsp stays null and the 548 callback below is
                    // skipped.
                    if (worker != null) {
                        byte[] data = worker.decompress(conf_info_rsp);
                        rsp = WupCodec.decode(mobile_get_config_rsp.class, data);
                    }
                } else {
                    rsp = WupCodec.decode(mobile_get_config_rsp.class, conf_info_rsp);
                }
            } else {
                rsp = (mobile_get_config_rsp) jceExtra.get("conf_info_rsp");
            }
            if (rsp != null && listener != null) {
                // Config is delivered under code 548 before the final code 0 result for the same
                // request id.
                listener.onRequestResult(getRequestId(), 548, rsp, false);
            }
            // parse reconnect flag
            int reconnectFlags = 0;
            // A missing reconnect key leaves the flag at 0; only the exact value 1 triggers a
            // reconnect.
            if (jceExtra.containsKey("reconnect")) {
                reconnectFlags = ((Integer) jceExtra.get("reconnect")).intValue();
            }
            WnsLogger.warn("HeartBeatReqeust", "get extra reconnect_flag = " + reconnectFlags);
            if (1 == reconnectFlags) {
                SessionManager instance = SessionManager.getInstance();
                // 手动重连有最小间隔
                final long uin = getUin();
                final Long current = System.currentTimeMillis();
                // The last reconnect time lives on the SessionManager singleton, so the 600000 ms
                // gap is shared by all heartbeats; e.g. last at 1000, flag at 300000 is ignored,
                // flag at 601000 reconnects. The time is stored before handleReconnect runs.
                if (current - instance.lastReconnectTime >= 600000L) {
                    instance.lastReconnectTime = current;
                    instance.handleReconnect(uin);
                }
            }
        }

        reportInternal("wnscloud.internal.heartbeat", downstream, "protocol = " + protocol);

        // Code 0 is sent on every non-null success, whether or not extra data was present.
        if (listener != null) {
            listener.onRequestResult(getRequestId(), 0, null, false);
        }
    }

    @Override
    final void onFailure(int errCode, String errMsg) {
        WnsLogger.error("HeartBeatReqeust", String.format("[Session No:%d] ", sessionNo) +
                String.format("[S:%d] ", sequence) + "HeartBeatReqeust Failed errCode = " + errCode);
        // For error code 526 the report carries WupCodec's last error text instead of the
        // protocol, and reporting is enabled and flushed at once.
        if (errCode == 526) {
            reportInternal("wnscloud.internal.heartbeat", errCode, WupCodec.takeLastError());

            // flush
            ReportManager.getInstance().enabled = true;
            ReportManager.getInstance().flush();
        } else {
            reportInternal("wnscloud.internal.heartbeat", errCode, "protocol = " + protocol);
        }

        if (listener != null) {
            listener.onRequestFailed(getRequestId(), errCode, errMsg);
        }
    }

    @Override
    final byte[] getBusiData() {
        byte[] busiBuffer = null;
        BusinessPushHandler handler = BusinessPushHandler.getInstance();
        WnsLogger.info("BusinessPush", "getPushTime pushTime = " + handler.lastPushTime);
        // A push time of 0 means not yet loaded, so it is read from the wns_data preferences and
        // cached on the singleton; a stored 0 makes every heartbeat read again.
        if (0L == handler.lastPushTime) {
            handler.lastPushTime = AppContext.getInstance().getSharedPreferences("wns_data", Context.MODE_PRIVATE)
                    .getLong("pushTime", 0L);
        }
        long pushTime = handler.lastPushTime;
        SdkConnMgrInfo conn_info = new SdkConnMgrInfo(networkType, operatorCode, accessType);
        // The cast keeps only the low 32 bits of the long push time, e.g. 4294967297 becomes 1.
        WnsCmdHeartBeatReq req = new WnsCmdHeartBeatReq((int) pushTime, conn_info, scene);
        busiBuffer = WupCodec.encode(req);

        WnsLogger.info("HeartBeatReqeust", String.format("[Session No:%d] ", sessionNo) +
                String.format("[S:%d] ", sequence) + "getBusiData UID = " + ByteUtil.bytesToString(uid) + ",mScene=" + scene +
                ",busi data len=" + busiBuffer.length);
        return busiBuffer;
    }

    @Override
    protected final void fillExtra(WupAttributes jceExtra) {
        String cookies = null;

        // 按场景标志位决定是否带上配置cookies
        final int FLAGS = ConfigManager.getInstance().getSceneFlag();
        ConfigManager.getInstance().getCookies();
        switch (scene) {
            case 1:
                cookies = (LogUtil.LevelChecker.isEnabled(FLAGS, 1) == true) ? null : ConfigManager.getInstance().getCookies();
                break;
            case 2:
                cookies = (LogUtil.LevelChecker.isEnabled(FLAGS, 2) == true) ? null : ConfigManager.getInstance().getCookies();
                break;
            case 3:
                cookies = (LogUtil.LevelChecker.isEnabled(FLAGS, 4) == true) ? null : ConfigManager.getInstance().getCookies();
                break;
            case 4:
                cookies = (LogUtil.LevelChecker.isEnabled(FLAGS, 8) == true) ? null : ConfigManager.getInstance().getCookies();
                break;
            case 5:
                cookies = (LogUtil.LevelChecker.isEnabled(FLAGS, 16) == true) ? null : ConfigManager.getInstance().getCookies();
                break;
            // Any other scene always sends cookies.
            default:
                cookies = ConfigManager.getInstance().getCookies();
                break;
        }

        // Every heartbeat carries this config request, with a null cookie string when the scene's
        // flag suppressed it.
        jceExtra.put("conf_info_req",
                new mobile_get_config_req(
                        PacketBase.getAppId(),
                        scene,
                        cookies)
        );
    }

    @Override
    public final String toString() {
        StringBuffer info = new StringBuffer(50);
        info.append(" seqNO = " + sequence);
        info.append(" command = " + getCommand());
        info.append(" isShamHeartBeat = " + isShamHeartBeat);
        return info.toString();
    }

}
