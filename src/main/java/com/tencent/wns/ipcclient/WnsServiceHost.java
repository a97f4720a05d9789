/*
 * Keeps the client side of a connection to the app's own "com.tencent.wns.service.WnsMain"
 * service: it starts the service, binds it, and sets up each new binder with client info, a
 * notifier, the debug address and the background flag. Callers reach the service through
 * waitForService, which blocks, retries and escalates until a binder arrives, then files a bind
 * report. Requests become PendingCall objects: the remote work runs in order on postThread, while
 * timeouts and post-disconnect cleanup run on workerThread. The shared state is the volatile
 * service field, the pendingCalls set and the bindLock monitor. Foreground and background changes
 * from visibility counting are sent to the service as an extra parameter.
 */
package com.tencent.wns.ipcclient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;

import com.tencent.base.AppContext;
import com.tencent.base.log.LogBootstrap;
import com.tencent.base.os.WorkerThread;
import com.tencent.wns.args.BundleArgs;
import com.tencent.wns.args.Callbacks.ResultCallback2;
import com.tencent.wns.args.IWnsService;
import com.tencent.wns.args.RemoteCallback;
import com.tencent.wns.client.config.ClientConfig;
import com.tencent.wns.client.logging.WnsClientLogger;
import com.tencent.wns.config.ConfigStore;
import com.tencent.wns.data.Client;
import com.tencent.wns.http.HttpCache;
import com.tencent.wns.report.ReportData;
import com.tencent.wns.report.ReportManager;
import com.tencent.wns.util.CrashProtectUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * As the ServiceConnection handed to bindService it receives the connect and disconnect callbacks;
 * as an Observable it lets messageCallback pass service messages on to observers.
 */
public class WnsServiceHost extends Observable implements ServiceConnection {

	public static enum ServiceStartResult {
		Success, //
		SystemError, //
		NativeDownloadFailed, //
		NativeUnzipFailed, //
		NativeLoadFailed, //
	}

	/**
	 * A null value means not connected; isConnected and waitForService test it, onServiceConnected
	 * sets it and stopAndUnbindService clears it.
	 */
	private volatile IWnsService service;
	/**
	 * Integer.MIN_VALUE is the sentinel that setClientInfo uses to report a failed registration.
	 */
	private volatile int clientId = Integer.MIN_VALUE;
	/**
	 * True from a successful bindService until onServiceConnected or a teardown; while it is set,
	 * startServiceWithReason returns at once instead of binding again.
	 */
	private volatile boolean connecting = false;
	/**
	 * waitForService waits on this monitor and onServiceConnected notifies it.
	 */
	private volatile Object bindLock = new Object();
	private volatile boolean restartOnDisconnect = true;

	/**
	 * Returning false lets the Handler also run its own handleMessage; stats messages are consumed
	 * by isStatsMessage and never reach observers.
	 */
	Handler.Callback messageCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (!isStatsMessage(msg)) {
				setChanged();
				notifyObservers(msg);
			}
			return false;
		}
	};

	Handler.Callback ignoreCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			return false;
		}
	};

	Handler.Callback silentCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			return false;
		}
	};


	// 调试参数和应用状态
	private volatile int disconnectCount = 0;
	/**
	 * Sent as "wns.debug.ip" on every connect, even when it is null.
	 */
	String debugIp = null;
	/**
	 * A null value means not yet known; it is resent on connect only when non-null, and
	 * waitForService counts null as background when choosing its error code.
	 */
	protected Boolean background = null;
	protected boolean paused = false;
	protected boolean stopped = false;
	/**
	 * Number of visible screens counted by onAppVisibilityChanged; only the changes to 1 and to 0
	 * switch state.
	 */
	private int foregroundCount = 0;

	// Client Side
	Client clientInfo;
	/**
	 * workerThread holds the timeouts and disconnect cleanup, postThread runs remote tasks one at
	 * a time, and notifierThread's notifier is given to the service.
	 */
	WorkerThread workerThread;
	WorkerThread postThread;
	WorkerThread notifierThread;
	/**
	 * Calls that have a callback and are still waiting; every access synchronizes on the set
	 * itself.
	 */
	HashSet<PendingCall> pendingCalls;
	ConcurrentHashMap<Integer, PendingCall> pendingById = new ConcurrentHashMap<Integer, PendingCall>();

	private Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Static, so requestIds are unique across all instances and start at 1.
	 */
	private final static AtomicInteger seqCounter = new AtomicInteger();

	volatile boolean closed = false;
	private ConfigStore configStore = new ConfigStore();
	/**
	 * Defaults of 20 000 and 120 000 ms; waitForService reloads both from ClientConfig at the
	 * start of each wait.
	 */
	private long minBindWaitMs = 20 * 1000L;
	private long maxBindWaitMs = 1200 * 100L;

	WnsServiceHost() {
	}

	/**
	 * Also runs with a null binder (see startServiceWithReason); then the ping throws, the catch
	 * tears down the binding, and the waiters are still woken at the end.
	 */
	@Override
	public void onServiceConnected(final ComponentName name, final IBinder serviceBinder) {
		synchronized (this) {
			try {
				WnsClientLogger.error("WnsClient", "onServiceConnected, service=" + serviceBinder);

				// Clearing this lets later start calls proceed.
				if(connecting)
					connecting = false;

				service = IWnsService.Stub.asInterface(serviceBinder);

				if (!service.ping()) {
					WnsClientLogger.warn("WnsClient", "ping failed");
					stopService(Reason.ClientError);
				}
				Bundle bundle = new Bundle();
				bundle.putParcelable("ipc.client.info", clientInfo);
				// The thread is started before its notifier is read and passed across.
				notifierThread.start();
				bundle.putParcelable("ipc.client.notifier", notifierThread.notifier);
				clientId = service.setClientInfo(bundle);
				if (clientId == Integer.MIN_VALUE) {
					WnsClientLogger.warn("WnsClient", "setClientInfo failed");
					stopService(Reason.ClientError);
				} else {
					/*
					 * 设置调试服务器地址
					 */
					WnsClientLogger.info("WnsClient", "Set Debug Server => " + debugIp);
					// Sent on every connect, so a restarted service gets the address again.
					service.setExtraParam("wns.debug.ip", debugIp);

					/*
					 * 设置应用前后台状态
					 */
					if (background != null) {
						WnsClientLogger.info("WnsClient", "Set background => " + background);
						setExtraParam("idle.timespan", String.valueOf(background));
					}
				}
			} catch (Exception e) {
				WnsClientLogger.warn("WnsClient", "", e);
				stopService(Reason.ClientError);
			}

			if (null != service) {
				WnsClientLogger.error("WnsClient", "onServiceConnected got a binder");
			}

			// Wakes waitForService early instead of letting it wait out its 20 s; this runs on
			// both the success and the failure path.
			synchronized (bindLock) {
				bindLock.notifyAll();
			}
		}
	}

	/**
	 * Returns 0 when not connected or when the remote call fails.
	 */
	public long getSessionId() {
		try {
			if (null != service)
				return service.getSessionId();
		} catch (RemoteException e) {
		}
		return 0L;
	}

	/**
	 * Sent to the service in the start intent under "onStartCommandReturn".
	 */
	private int startCommandFlags;

	/**
	 * Labels logged by the start and stop paths; toString gives the label text.
	 */
	static private enum Reason {
		UserCall("用户调用"), //
		Restart("断开后重连"), //
		Disconnect("服务主动断开"), //
		ClientError("发生错误断开"), //
		RemoteDead("服务挂了"), //
		SystemFatal("服务启动失败"), //
		;

		private String reason;

		private Reason(String reason) {
			this.reason = reason;
		}

		@Override
		public final String toString() {
			return reason;
		}
	}

	/**
	 * Serialized on this and never throws.
	 */
	private void stopService(Reason reason) {
		synchronized (this) {
			try {
				WnsClientLogger.warn("WnsClient", "Service STOP for " + reason);
				stopAndUnbindService();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * 停掉并且解绑wns，用于wns长时间循环重连
	 */
	private void stopAndUnbindService() {
		WnsClientLogger.warn("WnsClient", "stopAndUnbindService now");
		// connecting is cleared first so that the next start is not skipped; unbind and stop are
		// tried separately, and service is nulled last so isConnected turns false even if both
		// fail.
		connecting = false;
		try {
			AppContext.unbindService(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			final Intent intent = new Intent();
			intent.setComponent(new ComponentName(AppContext.getPackageName(), "com.tencent.wns.service.WnsMain"));
			AppContext.stopService(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		service = null;
	}

	/**
	 * Counts the disconnect, tears the binding down, and when restarts are enabled queues cleanup
	 * and a restart on workerThread.
	 */
	@Override
	public void onServiceDisconnected(ComponentName name) {
		synchronized (this) {
			// PendingCall.execute resets this counter, so automatic restarts stop after three
			// disconnects in a row with no new request, and the next request starts again.
			disconnectCount++;
			stopService(Reason.Disconnect);
			if (restartOnDisconnect) {
				// Placed at the front of the queue so that it runs before any timeouts already
				// queued.
				workerThread.getHandler().postAtFrontOfQueue(new Runnable() {
					public void run() {
						Set<PendingCall> canceled = new HashSet<PendingCall>();
						synchronized (pendingCalls) {
							for (Iterator<PendingCall> iterator = pendingCalls.iterator(); iterator.hasNext();) {
								PendingCall call = iterator.next();
								// canceled becomes true once sendBundle has returned, so these are
								// the calls already handed to the lost service; calls not yet sent
								// stay pending for the reconnect.
								if (call.isCanceled()) {
									canceled.add(call);
									iterator.remove();
								}
							}
						}
						for (PendingCall pc : canceled) {
							// Removes the call's timeout (posted with the call as token), then
							// run() fails it with 528 exactly once.
							workerThread.getHandler().removeCallbacks(pc, pc);
							pc.resultCode = 528;
							pc.run();
						}

						try {
							// Waits 500 ms before rebinding, which also holds up other
							// workerThread tasks.
							Thread.sleep(500);
						}
						catch (InterruptedException e) {
						}
						if (disconnectCount < 3) {
							try {
								startServiceWithReason(Reason.Restart);
							} catch (Exception e) {
								WnsClientLogger.error("WnsClient", "startService(Reason.Restart) exception  :" + e.getMessage());
							}
						}
					}

				});
			}
		}
	}

	/**
	 * Tests only for a non-null binder; it does not ping.
	 */
	public final boolean isConnected() {
		return service != null;
	}

	/**
	 * Stores the start time in HttpCache.requestTime and returns the start result, or false if
	 * starting threw.
	 */
	final boolean startService2() {
		long startTime = System.currentTimeMillis();
		HttpCache.getInstance().requestTime = startTime;

		boolean success = false;
		try {
			success = startServiceWithReason(Reason.UserCall);
		} catch (Exception e) {
			WnsClientLogger.error("WnsClient", "startService(Reason.Restart) exception  :" + e.getMessage());
		}

		long endTime = System.currentTimeMillis();
		new StringBuilder("startService  cost=").append(endTime - startTime);
		LogBootstrap.init();
		return success;
	}


	/**
	 * 启动并绑定服务
	 * @return 两次bindService都失败时返回false
	 */
	private boolean startServiceWithReason(Reason starter) {
		synchronized (this) {
			WnsClientLogger.warn("WnsClient", "Service START for " + starter);

			// Returns true so that waitForService waits on bindLock for the bind already in
			// progress.
			if (connecting) {
				WnsClientLogger.warn("WnsClient", "I'm Connecting now, Take it Easy, Man?");
				return true;
			}

			restartOnDisconnect = true;
			boolean success = true;

			// startService comes first so the service runs on its own apart from the binding; a
			// failure here is only printed and the bind is still tried.
			try {
				final Intent intent = new Intent();
				WnsClientLogger.verbose("WnsClient", "Service Prepared Flag = " + intent.getFlags());
				intent.putExtra("onStartCommandReturn", startCommandFlags);
				intent.setComponent(new ComponentName(AppContext.getPackageName(), "com.tencent.wns.service.WnsMain"));
				ComponentName cn = AppContext.startService(intent);
				WnsClientLogger.verbose("WnsClient", "Service Prepared as <" + cn + "> with flag = " + intent.getFlags());
				WnsClientLogger.info("WnsClient", "Service prepared by startService(), and componentName is " + cn);
			} catch (Exception e) {
				e.printStackTrace();
			}

			final Intent intent = new Intent();
			intent.setComponent(new ComponentName(AppContext.getPackageName(), "com.tencent.wns.service.WnsMain"));
			success = AppContext.bindService(intent, this);
			if (!success) {
				WnsClientLogger.info("WnsClient", "bindService() first time failed!!");
				// 稍微等待一下，然后再重试一次
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				success = AppContext.bindService(intent, this);
				if (!success) {
					WnsClientLogger.info("WnsClient", "bindService() second time failed too!!");
					// After two failures the binding is torn down, and 200 ms later
					// onServiceConnected is called with a null binder on AppContext's looper, so
					// waiters are woken through the usual path.
					stopService(Reason.SystemFatal);
					new Handler(AppContext.getLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							WnsClientLogger
									.info(
											"WnsClient",
											"bindService() twice failed , then inform the client by called onServiceConnected()");
							WnsServiceHost.this.onServiceConnected(new ComponentName(AppContext.getPackageName(),
									"com.tencent.wns.service.WnsMain"), null);
						}
					}, 200l);
					return false;
				}
			}
			WnsClientLogger.info("WnsClient", "bindService() success!!");

			if (success) {
				// connecting is set only after a successful bind.
				connecting = true;
			}
			return success;
		}
	}

	/**
	 * Blocks the caller, for minutes at worst; in this class it runs on postThread. Each of at
	 * most 100 rounds starts the service, then waits up to 20 s on bindLock, or sleeps 1 s if the
	 * start failed. waitTimeMs is read before the fields reload, so a new configured minimum
	 * counts from the next call.
	 */
	public final IWnsService waitForService() {

		if (service == null) {
			int loop = 0;

			long waitTimeMs = minBindWaitMs;
			long timeMs = waitTimeMs;
			boolean hasWaitedforService = false;
			long start = System.currentTimeMillis();
			minBindWaitMs = ClientConfig.getLong("BindWaitTimeMin", 20 * 1000L);
			maxBindWaitMs = ClientConfig.getLong("BindWaitTimeMax", 1200 * 100L);

			while ((service == null) && (loop++ < 100)) {
				try {
					// Each round that follows a successful start spends 20 s of the budget; when
					// the budget reaches zero the binding is torn down and the budget grows by 20
					// s. With 20 000/120 000, teardowns come after 1, 2, 3, 4 and 5 more rounds,
					// and once the budget at 120 000 is used up the loop gives up.
					if (hasWaitedforService) {
						timeMs -= 20 * 1000L;
						/*
						 * 通过onServiceConnected回调获取到的binder依然为空时,
						 * 先stopService、unbindService, 之后再次startservice、bindservice
						 */
						if (timeMs <= 0) {
							// If the configured maximum is below the minimum, this branch never
							// runs and only the 100-round limit ends the loop.
							if (waitTimeMs >= maxBindWaitMs && maxBindWaitMs >= minBindWaitMs) {
								WnsClientLogger.warn("WnsClient", "post delay to clean app user data");
								mainHandler.postDelayed(new Runnable() {
									@SuppressLint("NewApi")
									@Override
									public void run() {
										// clearApplicationUserData exists from API 19 and also
										// kills the app's process; older devices only get a log
										// line.
										if (Build.VERSION.SDK_INT >= 19) {
											WnsClientLogger.warn("WnsClient", "clean app user data to force stop app");
											((ActivityManager) AppContext.getContext().getSystemService(
													Context.ACTIVITY_SERVICE)).clearApplicationUserData();
										} else {
											WnsClientLogger.warn("WnsClient", "warn user to restart device");
										}
									}
								}, 10 * 1000);
								// Ends the loop, so the caller receives null.
								break;
							}
							WnsClientLogger.warn("WnsClient", "stop and unbind service ,wait time = " + waitTimeMs);
							stopAndUnbindService();
							waitTimeMs += 20 * 1000L;
							timeMs = waitTimeMs;
						}
					}
					/*
					 * 是否启动service
					 */
					hasWaitedforService = startServiceWithReason(Reason.Restart);

					if (hasWaitedforService) {
						// 等待onServiceConnected通知
						synchronized (bindLock) {
							try {
								bindLock.wait(20 * 1000);
							} catch (InterruptedException e) {
							}
						}
					} else {
						SystemClock.sleep(1000);
					}
				} catch (Exception ex) {
					WnsClientLogger.error("WnsClient", "startService(Reason.Restart) exception  :" + ex.getMessage());
					// An exception costs a 5 s pause before the next round.
					SystemClock.sleep(5 * 1000);
				}
			}
			long end = System.currentTimeMillis();

			// The default is 10 000; each map entry overwrites it with its key, so the last entry
			// iterated wins.
			long delay = 10 * 1000L;

			Map<Long, String> serviceMap = getServiceMap();
			if (serviceMap != null) {
				for (Map.Entry<Long, String> entry : serviceMap.entrySet()) {
					delay = entry.getKey();
				}
			}
			// Filed after every wait, whether or not it connected.
			ReportData report = ReportManager.getInstance().newReportData();
			report.put(9, delay);
			report.put(10, "wns.bind.fail");
			report.put(12, end - start);

			int errCode = 0;
			// errCode stays 0 on success; on failure it is 602 when the app is in the background
			// or its state is unknown, and 603 when it is in the foreground.
			if (service == null) {
				if (background == null || background) {
					errCode = 602;
				} else {
					errCode = 603;
				}
			}
			report.put(11, errCode);

			ReportManager.getInstance().report(report);
			WnsClientLogger.info("WnsClient", "wns.bind.fail report to mm , errCode = " + errCode);
		}
		return service;
	}

	/**
	 * postThread runs these one at a time, so remote tasks keep the order in which they were
	 * posted.
	 */
	protected final void postRunnable(Runnable runnable) {
		postThread.getHandler().post(runnable);
	}


	/**
	 * On DeadObjectException it tears the binding down and calls run again, so doRemoteCall goes
	 * back through waitForService and rebinds; other RemoteExceptions are only logged.
	 */
	protected abstract class RemoteTask implements Runnable {
		public abstract void doRemoteCall() throws RemoteException;

		@Override
		public void run() {
			try {
				doRemoteCall();
			} catch (DeadObjectException doe) {
				stopService(Reason.RemoteDead);
				run();
			} catch (RemoteException e) {
				WnsClientLogger.error("WnsClient", "Remote Code Exception : ", e);
			}
		}
	}

	/**
	 * Returns at once; the outcome reaches callback through deliver or onError.
	 */
	public final void sendRequest(BundleArgs args, ResultCallback2 callback) {
		new PendingCall(args, callback).execute();
	}

	/**
	 * 获取服务端的Map，远端异常或类型转换失败时返回null
	 */
	private Map<Long, String> getServiceMap() {
		// Returns null when not connected.
		if (isConnected()) {
			try {
				return service.getServiceMap();
			} catch (RemoteException e) {
			} catch (ClassCastException e) {
				WnsClientLogger.error("WnsClient", "Cannot use the Map", e);
			}
		}
		return null;
	}

	/**
	 * Asynchronous: it runs on postThread after waitForService, and the value is dropped if no
	 * service is obtained.
	 */
	public final void setExtraParam(final String key, final String value) {
		long start = System.currentTimeMillis();
		postRunnable(new RemoteTask() {
			@Override
			public void doRemoteCall() throws RemoteException {
				IWnsService s = waitForService();
				if (s != null) {
					s.setExtraParam(key, value);
				}
			}
		});
		long end = System.currentTimeMillis();
		new StringBuilder("setExtraParams cost=").append(end - start);
		LogBootstrap.init();
	}

	protected static boolean isStatsMessage(Message msg) {
		// Message code 12 stores arg1 as the report code and is consumed.
		if (msg.what == 12) {
			ReportManager.getInstance().reportCode = msg.arg1;
			return true;
		}
		return false;
	}

	/**
	 * A single request that is also the binder callback given to sendBundle and, on workerThread,
	 * its own timeout Runnable; it finishes once, either when deliver gets true from onResult or
	 * when run reports an error.
	 */
	protected final class PendingCall extends RemoteCallback.RemoteCallbackStub implements Runnable {
		private int type;
		BundleArgs request;
		/**
		 * 150 000 ms, or 150 s.
		 */
		long timeoutMs = 150000;
		private ResultCallback2 callback;
		protected volatile boolean finished = false;
		protected volatile boolean canceled = false;
		/**
		 * The error code passed to onError for timeouts and for failures to connect.
		 */
		public int resultCode = 528;
		/**
		 * Written into the request as its sequence number.
		 */
		int requestId = seqCounter.incrementAndGet();

		public PendingCall(int type, BundleArgs request, ResultCallback2 callback, long timeoutMs) {
			this.type = type;
			this.request = request;
			this.callback = callback;
			this.timeoutMs = timeoutMs;
			setFinished(false);

			if (null != this.request) {
				this.request.setSeqNo(requestId);
			}
		}

		public PendingCall(BundleArgs request, ResultCallback2 callback) {
			// Uses type 12 and the 150 s timeout.
			this(12, request, callback, 150000);
		}

		public final void execute() {
			// Resetting the counter lets a new request turn automatic restarts back on.
			disconnectCount = 0;

			if (callback != null) {
				// A timeout of 0 or 1 schedules none; using this as both Runnable and token lets
				// removeCallbacks(this, this) cancel exactly this timeout.
				if (timeoutMs > 1) {
					workerThread.getHandler().postAtTime(this, this, SystemClock.uptimeMillis() + timeoutMs);
				}
				synchronized (pendingCalls) {
					pendingCalls.add(this);
				}
			}
			postRunnable(new RemoteTask() {
				@Override
				public void doRemoteCall() throws RemoteException {
					// Skips the call if it already timed out before reaching postThread.
					if (!isFinished()) {
						final IWnsService s = waitForService();
						if (s != null) {
							// canceled is false during the send and true once it has been handed
							// over; onServiceDisconnected relies on this.
							setCanceled(false);
							s.sendBundle(type, request.getBundle(), PendingCall.this);
							setCanceled(true);
						} else {
							workerThread.getHandler().removeCallbacks(this, this);
							// No service after waiting: fail now with resultCode through run().
							PendingCall.this.run();
						}
					}
				}
			});
		}

		@Override
		public final void deliver(Bundle arg0) throws RemoteException {
			try {
				synchronized (this) {
					if (callback != null && !isFinished()) {
						setFinished(callback.onResult(arg0));
					}
				}
			} catch (Exception e) {
				WnsClientLogger.error("Binder", "Remote Exception Protection : ", e);
			}
		}

		@Override
		public final void run() {
			synchronized (this) {
				// setFinished(true) clears the callback, so keep a local reference
				ResultCallback2 cb = callback;
				if (cb != null && !isFinished()) {
					setFinished(true);
					cb.onError(resultCode);
				}
			}
		}

		public final boolean isFinished() {
			synchronized (this) {
				return finished;
			}
		}

		/**
		 * Finishing removes the timeout and the pendingCalls and pendingById entries, then drops
		 * the callback, so calling it with false after true only resets the flag and nothing more
		 * is ever delivered.
		 */
		public final void setFinished(boolean finish) {
			if (finished != finish) {
				synchronized (this) {
					finished = finish;
				}

				if (finish) {
					synchronized (pendingCalls) {
						workerThread.getHandler().removeCallbacks(this, this);
						pendingCalls.remove(this);
					}
					pendingById.remove(requestId);
				}

				if (finish) {
					callback = null;
				}
			}
		}

		public final boolean isCanceled() {
			return canceled;
		}

		public final void setCanceled(boolean cancel) {
			this.canceled = cancel;
		}
	}

	/**
	 * Only onConfigUpdated acts: it copies BindWaitTimeMin and BindWaitTimeMax from the pushed
	 * config into ClientConfig, where the next waitForService reads them.
	 */
	WnsObserver serviceListener2 = new WnsObserver() {

		@Override
		public void onSingleEvent(int which) {
		}

		@Override
		public void onOtherEvent(Message msg) {
		}

		@Override
		public void onStatusChanged(int service, int status) {
		}

		@Override
		public void onConfigUpdated(Map<String, Map<String, Object>> config) {
			configStore.update(config);
			ClientConfig.setLong("BindWaitTimeMin", configStore.getLong(
					"BindWaitTimeMin", 20 * 1000L));
			ClientConfig.setLong("BindWaitTimeMax", configStore.getLong(
					"BindWaitTimeMax", 1200 * 100L));
			ClientConfig.commit();
		}
	};

	/**
	 * The counter changes even during configuration changes, so a rotation (1→0 then 0→1, both
	 * skipped) leaves the state alone; with two screens visible, hiding one (2→1) changes nothing.
	 */
	protected final void onAppVisibilityChanged(boolean isVisible, boolean changingConfigurations) {
		if (isVisible) {
			foregroundCount++;
			if (foregroundCount == 1 & !changingConfigurations) {
				WnsClientLogger.warn("WnsClient", "dispatchApplicationEnterForeground");
				setBackground(false);
				CrashProtectUtil.turnToFront();
			}
		} else {
			foregroundCount--;
			if (foregroundCount == 0 & !changingConfigurations) {
				WnsClientLogger.warn("WnsClient", "dispatchApplicationEnterBackground");
				setBackground(true);
				CrashProtectUtil.turnToBackground();
			}
		}
	}

	/**
	 * Stores the flag and sends it asynchronously through setExtraParam.
	 */
	protected final void setBackground(boolean b) {
		this.background = b;
		setExtraParam("idle.timespan", String.valueOf(b));
	}

	/**
	 * isChangingConfigurations exists from HONEYCOMB; older versions fall back to a non-zero
	 * getChangingConfigurations.
	 */
	protected static boolean isChangingConfigs(Activity activity) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? activity.isChangingConfigurations()
				: (activity.getChangingConfigurations() != 0);
	}

}
