/*
 * Runs one account's work on a single worker thread: getting a B2 ticket, forwarding transfer
 * requests, binding a cloud uid, registering for push, sending heartbeats and handing incoming
 * push messages to PushDispatcher. Public calls from other threads become messages or runnables on
 * bizInvoker, and messageCallback handles the login, cloud-bind and push-register messages there.
 * ensureLogin blocks that thread until the ticket callback signals loginLock or the wait times
 * out, so each step that needs a ticket calls it first. The uin, the registered flag and the
 * shared BizIdentity uids are written by toString and rebuilt by recover.
 */
package com.tencent.wns.service.biz;

import PUSHAPI.STMsg;

import QMF_PROTOCAL.QmfDownstream;

import LANRITIX.WnsCmdPushRegisterRsp;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.tencent.base.AppContext;
import com.tencent.base.os.WorkerThread;
import com.tencent.wns.args.BundleArgs;
import com.tencent.wns.args.RemoteCallback;
import com.tencent.wns.client.error.ErrorMessageTable;
import com.tencent.wns.client.data.PushMessage;
import com.tencent.wns.config.ConfigManager;
import com.tencent.wns.data.B2Ticket;
import com.tencent.wns.data.Const;
import com.tencent.wns.data.protocol.BindUidRequest;
import com.tencent.wns.data.protocol.GetWidRequest;
import com.tencent.wns.data.protocol.PushRegisterRequest;
import com.tencent.wns.data.protocol.ResponseCallback;
import com.tencent.wns.data.protocol.TransferRequest;
import com.tencent.wns.heartbeat.HeartbeatManager;
import com.tencent.wns.log.WnsLogger;
import com.tencent.wns.service.PushDispatcher;
import com.tencent.wns.service.WakeLockManager;
import com.tencent.wns.service.WnsGlobal;
import com.tencent.wns.service.WnsService;
import com.tencent.wns.session.SessionManager;
import com.tencent.wns.ticket.TicketStore;
import com.tencent.wns.util.WupCodec;

import java.util.List;

public class AbstractBizServant {

    /**
     * Static, so all servants share it; startHeartbeat reads it to tell the first heartbeat start
     * (scene 1) from later ones (scene 2).
     */
    public static volatile boolean started = false;
    /**
     * Log tag; setUin replaces it with "Biz." plus the uin, e.g. uin 10001 gives "Biz.10001".
     */
    protected String tag = "Biz.X";

    /**
     * Gates dispatchPushMessages; set from the push-register reply, from a recovered record, or to
     * true for a freshly created servant.
     */
    protected volatile boolean registered = false;

    protected long uin = 0;
    protected volatile boolean destroyed = false;
    protected WnsService service;
    /**
     * True only when restoreState parsed a saved record with a positive uin.
     */
    protected volatile boolean recovered = false;

    /**
     * Set by onB2LoginResult; ensureLogin checks it under loginLock so a reply that came before
     * the wait starts is noticed.
     */
    protected volatile boolean b2LoginDone = false;
    enum PushRegState {NotDone, Doing, Success, Failed}

    /**
     * Moved to Success once a push-register reply with a non-null body arrives.
     */
    protected volatile PushRegState pushRegState = PushRegState.NotDone;
    /**
     * Thread that runs login, cloud bind, push register and transfer setup; ensureLogin refuses to
     * run on any other thread.
     */
    protected  WorkerThread bizInvoker;
    /**
     * Monitor that ensureLogin waits on and onB2LoginResult notifies.
     */
    protected final Object loginLock = new Object();

    /**
     * Busy flags reject a second cloud-bind or push-register request with 605 until the first
     * one's reply, a send failure or a login failure clears them.
     */
    volatile boolean cloudBindBusy;
    volatile boolean transferBusy;

    /**
     * Time of the last B2 login that failed with 2103; starting at minus one minute means the
     * first ensureLogin never waits.
     */
    volatile long lastB2LoginTime = -60000;

    /**
     * Recovery path: messageCallback is already assigned here because instance field initializers
     * run before the constructor body, so the worker thread gets a non-null callback. The queued
     * login runs after the saved state is applied.
     */
    private AbstractBizServant(WnsService service, String[] segs) {
        this.bizInvoker = new WorkerThread("Wns.Account.Invoker", false, 0, messageCallback);
        this.service = service;
        this.recovered = restoreState(segs);
        triggerLogin();
    }

    private AbstractBizServant(WnsService service) {
        this(service, (byte) 0);
    }

    /**
     * Fresh account: the uin is still 0, registered starts true and recovered false before the
     * first login is queued.
     */
    private AbstractBizServant(WnsService service, byte b) {
        this.bizInvoker = new WorkerThread("Wns.Account.Invoker", false, 0, messageCallback);
        this.service = service;
        this.registered = true;
        this.recovered = false;
        triggerLogin();
    }

    /**
     * Synchronized write; the push-register reply calls it with the requested enable flag.
     */
    public final void setRegistered(boolean newValue) {
        synchronized (this) {
            this.registered = newValue;
        }
    }

    public final long getUin() {
        return this.uin;
    }

    /**
     * Called from the ticket reply and from restoreState, which keeps the log tag in step with the
     * account.
     */
    public final void setUin(long uin2) {
        this.uin = uin2;
        this.tag = "Biz." + this.uin;
    }

    public final void release() {
        if (this.destroyed) {
        }
    }

    /**
     * Runs on the caller's thread and only queues MSG_CLOUD_BIND, with the command and uid in the
     * bundle and the callback in obj; the work and the reply happen in messageCallback.
     */
    public final void sendCloudBind(String uid, boolean bind, RemoteCallback callback) {
        Bundle bundle = new Bundle();
        bundle.putString("cmd", bind ? "wnscloud.bind" : "wnscloud.unbind");
        bundle.putString("uid", uid);
        Message message = bizInvoker.getHandler().obtainMessage(MSG_CLOUD_BIND, callback);
        message.setData(bundle);
        message.sendToTarget();
    }

    /**
     * Queues MSG_PUSH carrying the push arguments' bundle; messageCallback rebuilds PushArgs from
     * it.
     */
    public final void queueTransfer(final BundleArgs.PushArgs args, RemoteCallback callback) {
        new Bundle();
        Message message = bizInvoker.getHandler().obtainMessage(MSG_PUSH, callback);
        message.setData(args.getBundle());
        message.sendToTarget();
    }

    /**
     * Posted to the worker thread because ensureLogin must run there and may block for the whole
     * login.
     */
    public final void sendTransfer(final BundleArgs.TransferArgs param, final RemoteCallback callback) {
        this.bizInvoker.getHandler().post(new Runnable() {
            @Override
            public final void run() {
                if (!AbstractBizServant.this.destroyed) {
                    AbstractBizServant.this.ensureLogin();
                    // Ticket still missing after the login attempt: the caller gets wnsCode 520 at
                    // once and no request is sent.
                    if (!TicketStore.hasValid(String.valueOf(getUin()), AbstractBizServant.this
                            .getUin())) {
                        if (callback != null) {
                            try {
                                BundleArgs.TransferResult value = new BundleArgs.TransferResult()
                                        .setWnsCode(520).setErrMsg("尚未建立安全通道");
                                WnsLogger.info(AbstractBizServant.this.tag, "END Transfer(V) => " + value);
                                callback.deliver(value.getBundle());
                            } catch (RemoteException e) {
                                WnsLogger.error(AbstractBizServant.this.tag, "透传回调远端异常", e);
                            }
                        }
                    } else {
                        param.isNeedCompress();
                        // The callback turns each outcome into a TransferResult bundle delivered
                        // to the remote caller; a RemoteException from delivery is only logged.
                        TransferRequest request = new TransferRequest(AbstractBizServant.this.getUin(),
                                        param.getBusiData(), param.getCommand(), param.isTlvFlag(),
                                        param.getTimeout(), param.getHttpType(), new ResponseCallback() {

                    @Override
                    public final void onRequestFailed(long uin, int wnsCode, String text) {
                        if (callback != null) {
                            try {
                                BundleArgs.TransferResult result = new BundleArgs.TransferResult()
                                        .setWnsCode(wnsCode).setBizBuffer((byte[]) null).setBizCode(0)
                                        .setErrMsg(text).setHasNext(false).setTlv(false);
                                WnsLogger.warn(AbstractBizServant.this.tag, "END Transfer(F) => " + result);
                                callback.deliver(result.getBundle());
                            } catch (RemoteException e) {
                                WnsLogger.error(AbstractBizServant.this.tag, "透传回调远端异常", e);
                            }
                        }
                    }

                    @Override
                    public final void onRequestResult(long uin, int wnsCode, Object ret, boolean hasNext) {
                        RemoteCallback remoteCallback = callback;
                        try {
                            if (remoteCallback != null) {
                                QmfDownstream downstream = (QmfDownstream) ret;
                                // A success with no downstream payload is reported through the
                                // failure path with code 539.
                                if (downstream == null) {
                                    onRequestFailed(uin, 539, "Success But No Data !?");
                                } else {
                                    BundleArgs.TransferResult result= new BundleArgs.TransferResult()
                                            .setWnsCode(downstream.WnsCode)
                                            .setBizBuffer(downstream.BusiBuff)
                                            .setBizCode(downstream.BizCode)
                                            .setErrMsg(downstream.BizErrorMsg)
                                            .setHasNext(hasNext)
                                            .setTlv(hasNext);
                                    WnsLogger.info(AbstractBizServant.this.tag, "END Transfer(S) => " + result + "wid:" + downstream.Uin + "seq:" + downstream.Seq + "uid:" + downstream.Uid);
                                    callback.deliver(result.getBundle());
                                }
                            }
                        } catch (RemoteException e) {
                            WnsLogger.error(AbstractBizServant.this.tag, "透传回调远端异常", e);
                        }
                    }

                    // Pushed chunks are delivered with code 0 and the tlv flag set, while hasNext
                    // tells the caller whether more follow.
                    @Override
                    public final void onPushData(boolean hasNext, byte[] data) {
                        if (callback != null) {
                            try {
                                BundleArgs.TransferResult result = new BundleArgs.TransferResult()
                                        .setWnsCode(0)
                                        .setBizBuffer(data)
                                        .setBizCode(0)
                                        .setErrMsg((String) null)
                                        .setHasNext(hasNext).
                                        setTlv(true);
                                WnsLogger.info(AbstractBizServant.this.tag, "END Transfer(V) => " + result);
                                callback.deliver(result.getBundle());
                            } catch (RemoteException e) {
                                WnsLogger.error(AbstractBizServant.this.tag, "透传回调远端异常", e);
                            }
                        }
                    }
                }, param.getToken());
                        // Timeout and priority come from the caller's arguments before the request
                        // is handed to the session layer.
                        request.setTimeout(param.getTimeout());
                        request.priority = param.getPriority();
                        SessionManager.getInstance().send(request);
                    }
                }
            }
        });
    }

    /**
     * Marks heartbeats as started for all servants and sends one right away; init holds the value
     * read before the flag was set, e.g. false on the first call gives scene 1, true afterwards
     * gives scene 2.
     */
    public final boolean startHeartbeat() {
        Boolean init = started;
        byte scene = 0;
        synchronized (AbstractBizServant.class) {
            started = true;
        }
        if (init) {
            scene = 2;
        }else{
            scene = 1;
        }
        return sendHeartbeat(scene); // 主动发一个HB
    }


    /**
     * Returns true only when the strategy allows keep-alive for scene b and a HeartbeatTask was
     * posted at the front of the worker queue; a destroyed servant returns false and a missing
     * strategy throws.
     */
    public final boolean sendHeartbeat(byte b) {
        boolean z = false;
        if (this.destroyed) {
            return false;
        }
        HeartbeatManager hbm = HeartbeatManager.getInstance();
        Handler handler = this.bizInvoker.getHandler();
        if (hbm.strategy == null) {
            throw new IllegalStateException("must set strategy  first");
        }else if (hbm.strategy.shouldKeepAlive(b)) {
            // The task gets -1 while the service is suspended, otherwise the result of a wake lock
            // acquired for 1000 ms.
            handler.postAtFrontOfQueue(hbm.new HeartbeatTask(b, this,
                    WnsGlobal.isSuspended() ?
                            -1 :
                    WakeLockManager.getInstance().acquire(AppContext.getContext(), 1000L)));
            z = true;
            return z;
        } else {
            WnsLogger.info("HeartbeatManager", "cant't send heartbeat scene=" + b + ", strategy=" + hbm.strategy);
            return z;
        }

    }

    /**
     * SIMPLE and IM both end in SessionManager.logout for this uin; a null business type throws
     * and any other type is only logged.
     */
    public final void logout(boolean tellServer) {
        Const.BusinessType bizType = WnsGlobal.getInstance().getBusiness();
        WnsLogger.info(tag, "Logout of " + this.uin + ", tellServer = " + tellServer + ", businessType=" + bizType);
        if (bizType == null) {
            throw new RuntimeException("must set businessType");
        }else{
            switch (bizType){
                case SIMPLE:
                    SessionManager.getInstance().logout(this.uin, tellServer);
                    break;
                case IM:
                    SessionManager.getInstance().logout(this.uin, tellServer);
                    break;
                default:
                    WnsLogger.error(this.tag, "unknown business type");
            }
        }
    }

    /**
     * Queues MSG_LOGIN; both constructors call it so login starts on the worker thread.
     */
    public final void triggerLogin() {
        bizInvoker.getHandler().sendEmptyMessage(MSG_LOGIN);
    }

    /**
     * Returns at once with true when a valid ticket exists; otherwise sends a GetWidRequest, waits
     * on loginLock for up to 90 s, and returns whether a ticket is valid afterwards. A destroyed
     * servant returns false.
     */
    public final boolean ensureLogin() {
        if (this.destroyed) {
            return false;
        }

        assertBizThread();
        final String uidStr = String.valueOf(this.uin);
        if (!TicketStore.hasValid(uidStr, this.uin)) {
            WnsLogger.warn(this.tag, "BEGIN B2Login for <" + this.uin + "> ...");
            b2LoginDone = false;
            final long w = uin;
            assertBizThread();
            long now = System.currentTimeMillis();
            // 上次 B2Login 返回 2103 后不足一分钟则先等待
            if ((now - lastB2LoginTime) < (60 * 1000)) {
                try {
                    // Worked case: a 2103 failure at t=100000 and a retry at t=130000 give a gap
                    // of 30000 < 60000, so the thread sleeps 60000 - 130000 + 100000 = 30000 ms;
                    // an interrupt ends the sleep early.
                    Thread.sleep(60 * 1000 - System.currentTimeMillis() + lastB2LoginTime);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }

            ConfigManager m = ConfigManager.getInstance();
            // Request timeout comes from config with a 60 s default and is narrowed to int for the
            // request.
            long timeout = m.listener.getLong("RequestTimeout", 60 * 1000L);

            GetWidRequest getWidReq = new GetWidRequest(w);
            getWidReq.setTimeout((int) timeout);
            getWidReq.setCallback(new ResponseCallback() {

                @Override
                public final void onPushData(boolean hasNext, byte[] data) {

                }

                // A successful reply may carry a different uin, which replaces this servant's uin
                // and tag before the ticket is saved and the waiting thread is woken; syncState is
                // called on the service afterwards.
                @Override
                public final void onRequestResult(long uin, int wnsCode, Object ret, boolean hasNext) {
                    AbstractBizServant.this.setUin(uin);
                    TicketStore.save(uin, (B2Ticket) ret);
                    onB2LoginResult(wnsCode);
                    AbstractBizServant.this.service.syncState();
                }

                @Override
                public final void onRequestFailed(long uin, int wnsCode, String text) {
                    // Only 2103 records the time, which makes the next ensureLogin wait out the
                    // rest of the minute.
                    if (wnsCode == 2103) {
                        lastB2LoginTime = System.currentTimeMillis();
                        WnsLogger.error(tag, "set " + lastB2LoginTime);
                    }
                    onB2LoginResult(wnsCode);
                }
            });
            SessionManager.getInstance().send(getWidReq);
            // Checked under the lock: if the reply already came, its notify has passed and waiting
            // would last the full 90 s, so the wait is skipped.
            synchronized (this.loginLock) {
                if (!this.b2LoginDone) {
                    try {
                        this.loginLock.wait(90000);
                    } catch (InterruptedException e) {
                    }
                } else {
                    WnsLogger.warn(AbstractBizServant.this.tag, "B2Login Lock Detected, Callback got before Call");
                }
            }
        }
       // The answer comes from the ticket store, so a timed-out or interrupted wait still returns
       // true if a ticket arrived.
       return TicketStore.hasValid(String.valueOf(this.uin), this.uin);

    }

    /**
     * Wakes every thread waiting in ensureLogin whatever wnsCode is; a destroyed servant skips
     * this, and the return value is always true.
     */
    public final boolean onB2LoginResult(int wnsCode) {
        if (!this.destroyed) {
            WnsLogger.info(this.tag, "END B2Login of " + this.uin + ", ret = " + wnsCode);
            this.b2LoginDone = true;
            synchronized (this.loginLock) {
                this.loginLock.notifyAll();
            }
        }
        return true;
    }



    /**
     * These three helpers differ only in the scene passed to sendHeartbeat: 7 for login state, 5
     * for foreground, 6 for background.
     */
    public final void sendLoginStateHeartbeat() {
        WnsLogger.info(this.tag, "heartbeat to update login state");
        sendHeartbeat((byte) 7);
    }

    public final void sendForegroundHeartbeat() {
        WnsLogger.info(this.tag, "heartbeat to notify entering foreground");
        sendHeartbeat((byte) 5);
    }

    public final void sendBackgroundHeartbeat() {
        WnsLogger.info(this.tag, "heartbeat to notify entering background");
        sendHeartbeat((byte) 6);
    }

    /**
     * Logs and throws IllegalStateException when called off the worker thread, guarding the
     * blocking login and the busy flags.
     */
    private void assertBizThread() {
        if (Thread.currentThread() != this.bizInvoker.thread) {
            IllegalStateException e = new IllegalStateException("must run on bizInvoker thread");
            WnsLogger.error(this.tag, "", e);
            throw e;
        }
    }


    /**
     * Runs each queued message on the worker thread; returning false lets the Handler's own
     * handleMessage see the message too.
     */
    protected Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public final boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0: // MSG_LOGIN
                    AbstractBizServant.this.ensureLogin();
                    break;
                case 2: { //MSG_CLOUD_BIND
                    AbstractBizServant.this.assertBizThread();

                    final String cmd  = msg.getData().getString("cmd");
                    final String uid  = msg.getData().getString("uid");
                    final RemoteCallback callback = (RemoteCallback) msg.obj;

                    // Only one cloud bind may be in flight; a second request gets 605 right away.
                    if (AbstractBizServant.this.cloudBindBusy) {
                        WnsService.reply(new BundleArgs.ResponseResult(), 605, ErrorMessageTable.getMessage(605), callback);
                    } else {
                        AbstractBizServant.this.cloudBindBusy = true;
                        if (AbstractBizServant.this.ensureLogin()) {
                            ConfigManager m = ConfigManager.getInstance();
                            long timeout = m.listener.getLong("RequestTimeout", 60 * 1000L);
                            BindUidRequest req = new BindUidRequest(AbstractBizServant.this.uin, uid, cmd, (int) timeout);
                            req.priority = 5;
                            // BizIdentity.cloudUid and syncState are updated before the request is
                            // sent; unbind sets the uid to the empty string, which toString writes
                            // as an empty segment.
                            if ("wnscloud.bind".equals(cmd)) {
                                BizIdentity.cloudUid = uid;
                            } else if ("wnscloud.unbind".equals(cmd)) {
                                BizIdentity.cloudUid = "";
                            }
                            AbstractBizServant.this.service.syncState();
                            req.setCallback(new ResponseCallback() {

                                @Override
                                public final void onPushData(boolean hasNext, byte[] data) {

                                }
                                
                                @Override
                                public final void onRequestFailed(long uin, int wnsCode, String text) {
                                    try {
                                        WnsService.reply(new BundleArgs.ResponseResult(), wnsCode, text, callback);
                                    } finally {
                                        // finally clears the busy flag even if replying throws.
                                        AbstractBizServant.this.cloudBindBusy = false;
                                    }
                                }

                                @Override
                                public final void onRequestResult(long uin, int wnsCode, Object ret, boolean hasNext) {
                                    try {
                                        WnsService.reply(new BundleArgs.ResponseResult(), wnsCode, "", callback);
                                    } finally {
                                        AbstractBizServant.this.cloudBindBusy = false;
                                    }
                                }
                            });
                            // A rejected send clears the flag and replies 605 here, since no
                            // response callback will follow.
                            if (!SessionManager.getInstance().send(req)) {
                                AbstractBizServant.this.cloudBindBusy = false;
                                WnsService.reply(new BundleArgs.ResponseResult(), 605, ErrorMessageTable.getMessage(605), callback);
                            }
                        } else {
                            // No valid ticket after login: reply 520 and free the flag.
                            AbstractBizServant.this.cloudBindBusy = false;
                            WnsService.reply(new BundleArgs.ResponseResult(), 520, ErrorMessageTable.getMessage(520), callback);
                        }

                    }
                }
                break;
                case 1: //MSG_PUSH
                    AbstractBizServant.this.assertBizThread();
                    BundleArgs.PushArgs args = new BundleArgs.PushArgs(msg.getData());
                    final boolean enable = args.isPushEnable();
                    final RemoteCallback callback = (RemoteCallback) msg.obj;

                    // Push registration shares transferBusy; while one is pending, another gets
                    // 605.
                    if (AbstractBizServant.this.transferBusy) {
                        WnsService.reply(new BundleArgs.WidResult(), 605, ErrorMessageTable.getMessage(605), callback);
                    } else {
                        AbstractBizServant.this.transferBusy = true;
                        if (AbstractBizServant.this.ensureLogin()) {
                            ConfigManager manager = ConfigManager.getInstance();
                            long timeout = 60 * 1000;
                            timeout = manager.listener.getLong("RequestTimeout", timeout);

                            // The request carries the current cloud uid and the vendor push ids
                            // taken from the arguments.
                            final PushRegisterRequest req = new PushRegisterRequest(AbstractBizServant.this.uin, enable, BizIdentity.cloudUid, args.getXiaomiId(), args.getHuaweiToken());
                            req.setTimeout((int) timeout);
                            req.priority = 5;
                            req.setCallback(new ResponseCallback() {

                                @Override
                                public final void onPushData(boolean hasNext, byte[] data) {

                                }

                                @Override
                                public final void onRequestFailed(long uin, int wnsCode, String text) {
                                    AbstractBizServant.this.transferBusy = false;
                                WnsService.reply(new BundleArgs.WidResult(), wnsCode, text, callback);
                                }

                                @Override
                                public final void onRequestResult(long wid, int wnsCode, Object ret, boolean hasNext) {
                                    AbstractBizServant.this.transferBusy = false;
                                    if (ret != null) {
                                        QmfDownstream sd = (QmfDownstream) ret;
                                        // The push uid is decoded only when enabling and the reply
                                        // holds a non-empty business buffer with BizCode 0; a
                                        // failed decode or empty sUID is logged and the old
                                        // pushUid kept.
                                        if (enable && sd.BusiBuff != null && sd.BusiBuff.length != 0 && sd.BizCode == 0) {
                                            WnsCmdPushRegisterRsp rsp = WupCodec.decode(WnsCmdPushRegisterRsp.class, sd.BusiBuff);
                                            if (rsp == null || TextUtils.isEmpty(rsp.sUID)) {
                                                WnsLogger.error(tag, "decode push register rsp error.");
                                            } else {
                                                BizIdentity.pushUid = rsp.sUID;
                                            }
                                        }

                                        // A non-null reply marks registration done and sets
                                        // registered to the requested flag, which later gates
                                        // dispatchPushMessages.
                                        AbstractBizServant.this.pushRegState = PushRegState.Success;
                                        AbstractBizServant.this.setRegistered(enable);
                                        AbstractBizServant.this.service.syncState();

                                        WnsService.reply(new BundleArgs.WidResult(), wnsCode, "", callback);
                                    }
                                }
                            });
                            if (!SessionManager.getInstance().send(req)) {
                                AbstractBizServant.this.transferBusy = false;

                                WnsService.reply(new BundleArgs.WidResult(),605, ErrorMessageTable.getMessage(605), callback);
                            }
                        } else {
                            AbstractBizServant.this.transferBusy = false;
                            WnsService.reply(new BundleArgs.WidResult(),520, ErrorMessageTable.getMessage(520), callback);
                        }
                    }
                    break;
            }
            return false;
        }
    };

    /**
     * Returns false without dispatching when destroyed, not registered, or the list is null or
     * empty; otherwise copies each STMsg's data and tag into a PushMessage from obtain, dispatches
     * them as one array and returns true.
     */
    public final boolean dispatchPushMessages(List<STMsg> incoming) {
        if (this.destroyed || !this.registered) {
            return false;
        }
        int messageCount = incoming == null ? 0 : incoming.size();
        if (messageCount <= 0) {
            return false;
        }
        PushMessage[] messages = new PushMessage[messageCount];
        for (int i = 0; i < messageCount; i++) {
            messages[i] = PushMessage.obtain();
            messages[i].data = incoming.get(i).Data;
            messages[i].msgTag = incoming.get(i).MsgTag;
        }
        PushDispatcher.dispatch(messages);
        return true;
    }

    /**
     * Writes the record that recover parses, as uin;cloudUid;registered;pushUid; e.g.
     * 10001;abc;true;p1; with a null cloudUid written as an empty segment.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.uin).append(";");
        sb.append(BizIdentity.cloudUid == null ? "" : BizIdentity.cloudUid).append(";");
        sb.append(this.registered).append(";");
        sb.append(BizIdentity.pushUid).append(";");
        return sb.toString();
    }

    /**
     * Rebuilds a servant from a toString record; any exception, including one from a null str, is
     * logged and yields null.
     */
    public static AbstractBizServant recover(WnsService service, String str) {
        try {
            // String.split drops trailing empty strings, so "10001;abc;true;;" yields three
            // segments and restoreState leaves pushUid unchanged.
            String[] segs = str.split(";");
            return new AbstractBizServant(service, segs);
        } catch (Exception e) {
            WnsLogger.error("AbstractBizServant", "BizServant Recovery Failed", e);
            return null;
        }
    }

    /**
     * Builds a servant with no saved state and queues its first login.
     */
    public static AbstractBizServant create(WnsService service) {
        return new AbstractBizServant(service);
    }

    /**
     * true - 恢复成功
     * false - 无法恢复
     */
    private boolean restoreState(String[] segs) {
        // Fewer than three segments or a non-numeric uin throw and are caught, returning false;
        // fields set before the failure stay set, e.g. the uin is already applied when segs[1] is
        // missing.
        try {
            long realUin = Long.valueOf(segs[0]);

            setUin(realUin);

            BizIdentity.cloudUid = segs[1];
            // Boolean.valueOf gives true only for "true" in any letter case; any other text gives
            // false.
            this.registered = Boolean.valueOf(segs[2]);
            if (segs.length > 3) {
                BizIdentity.pushUid = segs[3];
            }
        } catch (Exception ex) {
            WnsLogger.error(this.tag, "BizServant Recovery Failed", ex);
            return false;
        }
        // A parsed uin of zero or less also counts as not recovered.
        if (this.uin <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Message codes that messageCallback switches on; its case labels use the same values 0, 1 and
     * 2.
     */
    protected static final int MSG_LOGIN = 0;
    protected static final int MSG_PUSH = 1;
    protected static final int MSG_CLOUD_BIND = 2;
}
