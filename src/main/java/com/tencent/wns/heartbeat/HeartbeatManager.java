package com.tencent.wns.heartbeat;

import com.tencent.wns.log.WnsLogger;
import com.tencent.wns.service.WakeLockManager;
import com.tencent.wns.service.biz.AbstractBizServant;
import com.tencent.wns.session.SessionManager;

public final class HeartbeatManager {
	private static HeartbeatManager instance = new HeartbeatManager();
	/**
	 * Starts as the no-heartbeat strategy until some caller assigns another one; HeartbeatTask
	 * reads this field at run time.
	 */
	public HeartbeatStrategy strategy = HeartbeatStrategies
			.getNoHeartbeatStrategy();

	public static HeartbeatManager getInstance() {
		return instance;
	}

	/**
	 * Runs one heartbeat: login check, send, optional period reset, then wake lock release.
	 */
	public final class HeartbeatTask implements Runnable {
		byte heartbeatType = 3;
		AbstractBizServant servant;
		int serialNo;

		public HeartbeatTask(byte t, AbstractBizServant s, int serial) {
			heartbeatType = t;
			servant = s;
			serialNo = serial;
		}

		@Override
		public final void run() {
			// Login is ensured before sending so the heartbeat goes out under the servant's
			// current uin.
			try {
				servant.ensureLogin();

				SessionManager.getInstance().sendHeartBeat(servant.getUin(), heartbeatType);

				if (strategy.shouldResetPeriod(heartbeatType)) {
					WnsLogger.warn("HeartbeatManager", "reset heartbeat period");
				}
			} finally {
				// Releases the wake lock keyed by serialNo last, so the device stays awake for the
				// whole send; an exception earlier in run still reaches this release.
				WakeLockManager.getInstance().releaseWakeLock(serialNo);
			}
		}
	}
}
