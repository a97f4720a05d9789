package com.tencent.wns.session;

import QMF_PROTOCAL.mobile_get_config_rsp;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.tencent.base.os.info.NetworkInfo2;
import com.tencent.wns.config.ConfigManager;
import com.tencent.wns.config.ConfigUpdateTask;
import com.tencent.wns.config.Operator;
import com.tencent.wns.data.protocol.HeartBeatRequest;
import com.tencent.wns.data.protocol.Request;
import com.tencent.wns.data.protocol.ResponseCallback;
import com.tencent.wns.data.protocol.ResponseManager;
import com.tencent.wns.log.WnsLogger;
import com.tencent.wns.service.WnsGlobal;
import com.tencent.wns.ticket.TicketStore;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Keeps one session to an access server: opens it when a request needs it, tries the servers that
 * MultiServerManager gives (or only the debug server when one is set), queues requests until the
 * session is up, hands replies to their requests, and reopens after errors. State: 0 disconnected,
 * 1 connecting, 2 connected.
 */
public final class SessionManager {
	private static final String TAG = "SessionManager";
	public static Handler handler;

	static {
		HandlerThread t = new HandlerThread("Wns.Session");
		t.start();
		handler = new Handler(t.getLooper());
	}

	private static final SessionManager instance = new SessionManager();

	public interface StateListener {
		void onStateChanged(int oldState, int newState);
	}

	public volatile long lastReconnectTime = 0L;
	public volatile WnsGlobal.RuntimeState runtimeState = WnsGlobal.RuntimeState.Foreground;
	public volatile StateListener stateListener;

	private final ResponseManager responseManager = new ResponseManager();
	private final LinkedList<Request> queue = new LinkedList<Request>();
	private WnsSession session;
	private ServerProfile[] candidates;
	private int candidateIndex;
	private volatile int state = 0;
	private volatile String debugServer;
	private long uin;
	private int failedRounds;

	private final Runnable tick = new Runnable() {
		public void run() {
			if (session != null) session.checkRequestTimeout();
			long now = System.currentTimeMillis();
			for (Iterator<Request> it = queue.iterator(); it.hasNext(); ) {
				Request r = it.next();
				if (r.getTimeout() > 0 && now - r.startTime > r.getTimeout()) {
					it.remove();
					r.onTimeout(519, "no connection to the access server");
				}
			}
			handler.postDelayed(this, 5000);
		}
	};

	private SessionManager() {
		handler.postDelayed(tick, 5000);
	}

	public static SessionManager getInstance() {
		return instance;
	}

	public int getState() {
		return state;
	}

	/** "host:port" of a debug access server, or null for the configured servers. */
	public void setDebugServer(final String hostPort) {
		handler.post(new Runnable() {
			public void run() {
				if (TextUtils.equals(debugServer, hostPort)) return;
				debugServer = TextUtils.isEmpty(hostPort) ? null : hostPort;
				if (state != 0) reopen();
			}
		});
	}

	private void setState(int newState) {
		int old = state;
		if (old == newState) return;
		state = newState;
		WnsLogger.info(TAG, "state " + old + " -> " + newState);
		StateListener l = stateListener;
		if (l != null) l.onStateChanged(old, newState);
	}

	/** Opens a session unless one is open or opening (on the handler thread). */
	private void open() {
		if (state != 0) return;
		setState(1);
		failedRounds++;
		String debug = debugServer;
		if (debug != null) {
			int colon = debug.lastIndexOf(':');
			candidates = new ServerProfile[] {new ServerProfile(debug.substring(0, colon), Integer.parseInt(debug.substring(colon + 1)), 1, 4)};
		} else {
			candidates = MultiServerManager.getInstance().getServerProfiles(!WnsGlobal.isForeground());
		}
		candidateIndex = 0;
		connectNext(null, 0);
	}

	private void connectNext(ServerProfile failed, int reason) {
		ServerProfile next = null;
		if (failed != null && debugServer == null) {
			ServerProfile[] more = MultiServerManager.getInstance().getNextServer(failed, reason);
			if (more != null && more.length > 0) next = more[0];
		}
		while (next == null && candidates != null && candidateIndex < candidates.length) {
			next = candidates[candidateIndex++];
		}
		if (next == null) {
			WnsLogger.warn(TAG, "no access server could be reached");
			session = null;
			setState(0);
			// Queued requests wait for their own timeouts; try again later.
			handler.postDelayed(new Runnable() {
				public void run() {
					if (!queue.isEmpty()) open();
				}
			}, Math.min(60000, 2000L * failedRounds));
			return;
		}
		WnsLogger.info(TAG, "connect " + next);
		session = new WnsSession();
		session.connect(uin, next, true);
	}

	private void reopen() {
		if (session != null) session.close();
		session = null;
		setState(0);
		open();
	}

	public static void onSessionOpened(final WnsSession s, final int type) {
		handler.post(new Runnable() {
			public void run() {
				instance.opened(s);
			}
		});
	}

	private void opened(WnsSession s) {
		if (s != session) return;
		failedRounds = 0;
		setState(2);
		if (debugServer == null) MultiServerManager.getInstance().saveRecentServer(s.serverProfile);
		while (!queue.isEmpty()) s.handleRequest(queue.poll());
	}

	public static void onSessionFailed(final WnsSession s, final int errType) {
		handler.post(new Runnable() {
			public void run() {
				if (s != instance.session) return;
				s.close();
				instance.connectNext(s.serverProfile, errType);
			}
		});
	}

	public static void onSessionError(final WnsSession s, final int errCode) {
		handler.post(new Runnable() {
			public void run() {
				if (s != instance.session) return;
				WnsLogger.warn(TAG, "session error " + errCode);
				s.close();
				instance.session = null;
				instance.setState(0);
				handler.postDelayed(new Runnable() {
					public void run() {
						instance.open();
					}
				}, 1000);
			}
		});
	}

	public boolean send(final Request request) {
		if (request == null) return false;
		handler.post(new Runnable() {
			public void run() {
				if (request.getUin() != 0) uin = request.getUin();
				request.startTime = System.currentTimeMillis();
				if (state == 2 && session != null) {
					session.handleRequest(request);
				} else {
					queue.add(request);
					open();
				}
			}
		});
		return true;
	}

	public boolean sendRequest(Request request) {
		return send(request);
	}

	/** A request that its session did not send: it goes out on the next one. */
	public void cancelRequest(final Request request) {
		handler.post(new Runnable() {
			public void run() {
				queue.add(request);
			}
		});
	}

	/** A reply for the request has arrived and is stored in it. */
	public void handleRequest(final Request request, int what) {
		handler.post(new Runnable() {
			public void run() {
				responseManager.completeRequest(request);
			}
		});
	}

	/** A TLV chunk of a reply. */
	public static void dispatchTask(final PacketTask task, int what) {
		handler.post(new Runnable() {
			public void run() {
				instance.responseManager.dispatchResult(task.request, !task.last, task.data);
			}
		});
	}

	public void handleReconnect(long uin) {
		handler.post(new Runnable() {
			public void run() {
				reopen();
			}
		});
	}

	/** The server refused the client (e.g. 1915): the client is told through its status listener. */
	public void handleBizError(int code, String msg, String downloadUrl) {
		WnsLogger.error(TAG, "biz error " + code + " " + msg + " url=" + downloadUrl);
		com.tencent.wns.service.WnsService s = com.tencent.wns.service.ServiceHolder.service;
		if (s != null) s.notifyClient(9, code, 0, msg);
	}

	public void onCmdSuccess(String cmd) {
		WnsLogger.debug(TAG, "command ok: " + cmd);
	}

	public void sendHeartBeat(long uin, byte scene) {
		byte op = NetworkInfo2.isWifi() ? Operator.WIFI.operatorCode()
				: NetworkInfo2.isMobile() ? Operator.getProviderCode(NetworkInfo2.getProviderName()) : Operator.Unknown.operatorCode();
		HeartBeatRequest req = new HeartBeatRequest(uin, (byte) 4, op, (byte) 0, scene);
		req.setTimeout((int) ConfigManager.getInstance().listener.getLong("RequestTimeout", 60000L));
		req.setCallback(new ResponseCallback() {
			public void onRequestResult(long id, int code, Object obj, boolean more) {
				if (code == 548 && obj instanceof mobile_get_config_rsp) {
					mobile_get_config_rsp rsp = (mobile_get_config_rsp) obj;
					new ConfigUpdateTask(ConfigManager.getInstance(), rsp.config, rsp.sceneFlag, rsp.cookies).run();
				}
			}

			public void onRequestFailed(long id, int code, String msg) {
				WnsLogger.warn(TAG, "heartbeat failed " + code);
			}

			public void onPushData(boolean more, byte[] data) {
			}
		});
		send(req);
	}

	public void logout(long uin, boolean tellServer) {
		TicketStore.removeTicket(uin);
	}
}
