package com.tencent.wns.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.tencent.base.AppContext;
import com.tencent.wns.args.BundleArgs;
import com.tencent.wns.args.IWnsService;
import com.tencent.wns.args.RemoteCallback;
import com.tencent.wns.client.error.ErrorMessageTable;
import com.tencent.wns.data.Client;
import com.tencent.wns.data.push.BusinessPushHandler;
import com.tencent.wns.data.push.PushBatchListener;
import com.tencent.wns.heartbeat.HeartbeatManager;
import com.tencent.wns.heartbeat.HeartbeatStrategies;
import com.tencent.wns.log.WnsLogger;
import com.tencent.wns.service.biz.AbstractBizServant;
import com.tencent.wns.session.SessionManager;

import com.tencent.wns.config.ConfigManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import PUSHAPI.STMsg;

/**
 * The remote service's binder: takes the client's info and notifier, runs the account servant
 * (login, transfer, bind, push register) and tells the client of state changes (message 6),
 * events (9) and the wid (10).
 */
public final class WnsService extends IWnsService.Stub implements SessionManager.StateListener {
    private static final String TAG = "WnsService";
    private final long createCost;
    private volatile Messenger notifier;
    private volatile AbstractBizServant servant;

    public WnsService(long startCost) {
        this.createCost = startCost;
        // config sections from heartbeats go on to the client (message 1)
        ConfigManager.getInstance().addObserver(new Observer() {
            @Override
            public void update(Observable o, Object config) {
                if (!(config instanceof Serializable)) return;
                Bundle b = new Bundle();
                b.putSerializable("event.extra", (Serializable) config);
                notifyClient(1, 0, 0, b);
            }
        });
    }

    /** Sends a result to the client, if it gave a callback. */
    public static void reply(BundleArgs.WnsResult result, int code, String msg, RemoteCallback callback) {
        if (callback == null) return;
        result.setWnsCode(code);
        result.setErrMsg(msg);
        try {
            callback.deliver(result.getBundle());
        } catch (RemoteException e) {
            WnsLogger.error(TAG, "reply failed", e);
        }
    }

    private static SharedPreferences prefs() {
        return AppContext.getContext().getSharedPreferences("wns_service", Context.MODE_PRIVATE);
    }

    @Override
    public boolean ping() {
        return true;
    }

    @Override
    public int setClientInfo(Bundle info) {
        if (info == null) return Integer.MIN_VALUE;
        info.setClassLoader(getClass().getClassLoader());
        Client client = info.getParcelable("ipc.client.info");
        Messenger m = info.getParcelable("ipc.client.notifier");
        if (client == null) return Integer.MIN_VALUE;
        WnsGlobal.setClient(client);
        notifier = m;
        SessionManager.getInstance().stateListener = this;
        synchronized (this) {
            if (servant == null) {
                HeartbeatManager.getInstance().strategy = HeartbeatStrategies.getSimpleStrategy();
                String saved = prefs().getString("biz", null);
                AbstractBizServant s = saved == null ? null : AbstractBizServant.recover(this, saved);
                servant = s != null ? s : AbstractBizServant.create(this);
                BusinessPushHandler.getInstance().pushListener = new PushBatchListener() {
                    @Override
                    public boolean onPushMessages(long uin, ArrayList<STMsg> msgs) {
                        return servant.dispatchPushMessages(msgs);
                    }
                };
            }
        }
        int st = SessionManager.getInstance().getState();
        notifyClient(6, 0, st, null);
        return android.os.Process.myPid();
    }

    @Override
    public void setExtraParam(String key, String value) {
        if ("wns.debug.ip".equals(key)) {
            SessionManager.getInstance().setDebugServer(value);
        } else if ("idle.timespan".equals(key)) {
            boolean background = Boolean.parseBoolean(value);
            WnsGlobal.setRuntimeState(background ? WnsGlobal.RuntimeState.Background : WnsGlobal.RuntimeState.Foreground);
            SessionManager.getInstance().runtimeState = WnsGlobal.getRuntimeState();
            AbstractBizServant s = servant;
            if (s != null) {
                if (background) s.sendBackgroundHeartbeat();
                else s.sendForegroundHeartbeat();
            }
        }
    }

    /** The wid, once getwid has given one. */
    @Override
    public long getSessionId() {
        AbstractBizServant s = servant;
        return s == null ? 0L : s.getUin();
    }

    /** How long the service took to start, by name. */
    @Override
    public Map<Long, String> getServiceMap() {
        HashMap<Long, String> m = new HashMap<Long, String>();
        m.put(createCost, "WnsMain");
        return m;
    }

    @Override
    public void sendBundle(int type, Bundle args, RemoteCallback callback) {
        AbstractBizServant s = servant;
        if (args != null) args.setClassLoader(getClass().getClassLoader());
        if (s == null || args == null) {
            reply(new BundleArgs.TransferResult(), 528, ErrorMessageTable.getMessage(528), callback);
        } else if (type == 5) {
            s.sendTransfer(new BundleArgs.TransferArgs(args), callback);
        } else if (type == 12) {
            BundleArgs.BindArgs bind = new BundleArgs.BindArgs(args);
            s.sendCloudBind(bind.getUid(), bind.isBind(), callback);
        } else {
            reply(new BundleArgs.ResponseResult(), 536, ErrorMessageTable.getMessage(536), callback);
        }
    }

    /** Saves the servant's state, so that a restarted service recovers the account. */
    public void syncState() {
        AbstractBizServant s = servant;
        if (s != null) prefs().edit().putString("biz", s.toString()).commit();
    }

    /** Logged in: the client hears the wid, and the first heartbeat goes out (push time, config). */
    public void onWidReady() {
        Bundle b = new Bundle();
        AbstractBizServant s = servant;
        b.putLong("event.extra", s == null ? 0L : s.getUin());
        notifyClient(10, 0, 0, b);
        if (s != null) s.startHeartbeat();
    }

    @Override
    public void onStateChanged(int oldState, int newState) {
        notifyClient(6, oldState, newState, null);
    }

    public void notifyClient(int what, int arg1, int arg2, Object extra) {
        Messenger m = notifier;
        if (m == null) return;
        Message msg = Message.obtain(null, what, arg1, arg2);
        if (extra instanceof Bundle) {
            msg.setData((Bundle) extra);
        } else if (extra instanceof String) {
            msg.getData().putString("event.extra", (String) extra);
        }
        try {
            m.send(msg);
        } catch (RemoteException e) {
            WnsLogger.warn(TAG, "client gone", e);
            notifier = null;
        }
    }

}
