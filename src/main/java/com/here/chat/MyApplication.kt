/*
 * Initializes the app separately in each of its processes, because Android runs
 * Application.onCreate once in every process. The main process runs a fixed chain of logging,
 * login, network, IM SDK, image, request, preference, notification, location, map, stats, config,
 * lifecycle, wns, push, daemon, alarm, ad and DNS setup. Two stopwatches time this chain:
 * stopwatch times the larger phases and stopwatch2 times the single steps within the component
 * phase. Before each step the watch is reset and startTime is set, and after it logElapsed writes
 * the time. Processes named wns, watch, pushservice and QALSERVICE install CrashHandler and run
 * only their own subset. Every process then starts the Bugly task.
 */
package com.here.chat

import android.support.multidex.MultiDexApplication
import com.here.chat.common.stat.StatCommonDataManager
import com.here.chat.common.support.ApiClient2
import com.here.chat.common.support.BatteryMonitor
import com.here.chat.common.support.NetworkMonitor
import com.here.chat.common.support.StartupGate
import com.here.chat.common.text.PrefUtils
import com.here.chat.common.text.ProcessUtils
import com.here.chat.logic.login.LoginManager
import com.here.chat.logic.manager.AlarmTaskManager
import com.here.chat.logic.manager.ConfigManager
import com.here.chat.logic.manager.ContactsManager
import com.here.chat.logic.manager.CrashHandler
import com.here.chat.logic.manager.InitManager
import com.here.chat.logic.manager.LocationManager2
import com.here.chat.logic.manager.NotificationHelper
import com.here.chat.logic.manager.OfflineMapManager
import com.here.chat.service.DaemonService
import com.here.daemon.DaemonManager
import com.daltavia.mobile.qqdownload.QQDownloadManager
import com.daltavia.utils.DaltaviaLog
import com.daltavia.utils.Stopwatch
import com.tencent.imsdk.TIMLogLevel
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMSdkConfig
import com.melrelor.checkupdate.UpdateChecker
import java.io.File

/**
 * 应用初始化管理类
 * @see InitManager
 */

class MyApplication : MultiDexApplication() {
	override fun onCreate() {
		super.onCreate()

		// The tag is set before the first log call below.
		DaltaviaLog.setTag(InitManager.SDK_NAME)
		val stopwatch = Stopwatch()
		// startTime is set by hand; each later reset is followed by the same assignment.
		stopwatch.startTime = System.currentTimeMillis()

		// The whole block runs only in the main process; other processes skip it.
		if (ProcessUtils.isMainProcess()) {
			InitManager.startTime = System.currentTimeMillis()

			//在应用层启动阶段,用来注册初始化模块
			InitManager.registerMainProcessModules(this)
			stopwatch.logElapsed(InitManager.TAG, "registerMainProcessModules --", false)
			// reset() returns the stopwatch, so startTime can be set in the same statement. The
			// phase logged at 216 covers everything from here to 216.
			stopwatch.reset().startTime = System.currentTimeMillis()
			//写Log文件的初始化操作
			DaltaviaLog.writeLog(this, File(applicationContext.filesDir, InitManager.LOG_FILE_NAME).path)

			DaltaviaLog.debug(InitManager.TAG, "now use qcloud formal server im app id YOUR_IM_APP_ID")

			StartupGate.getInstance().context = this
			com.zhy.autolayout.config.AutoLayoutConifg.getInstance().useDeviceSize()//auto layout config
			LoginManager.init(this)

			NetworkMonitor.getInstance().register(this)

			// stopwatch2 times single steps while stopwatch keeps running. For example, the time
			// of the IM SDK init counts both in "init imsdk" and in the
			// "initMainProcessComponents" total.
			var stopwatch2 = Stopwatch()
			DaltaviaLog.verbose(InitManager.TAG, "init im sdk manager")
			val config = TIMSdkConfig(1400038057)
			config.enableCrashReport(false)
			config.setLogLevel(TIMLogLevel.INFO)
			// The IM SDK's own crash reporting and log printing are off, with the log level set to
			// INFO.
			config.enableLogPrint(false)
			// If IM SDK init fails, this throws and aborts onCreate, so none of the later
			// main-process steps run.
			if (!TIMManager.getInstance().init(this, config)) {
				throw IllegalStateException("init im sdk fail")
			}

			stopwatch2.logElapsed(InitManager.TAG, "init imsdk", false)
			stopwatch2.reset().startTime = System.currentTimeMillis()
			InitManager.initFresco(this)

			stopwatch2.logElapsed(InitManager.TAG, "init fresco", false)
			stopwatch2.reset().startTime = System.currentTimeMillis()

			ApiClient2.init(this)
			stopwatch2.logElapsed(InitManager.TAG, "init server request manager", false)
			// This assignment comes after the log at 185 and before the reset at 188, so
			// stopwatch2 does not time it.
			ContactsManager.appContext = this

			stopwatch2.reset().startTime = System.currentTimeMillis()
			PrefUtils.init(this)
			stopwatch2.logElapsed(InitManager.TAG, "shared preference", false)

			stopwatch2.reset().startTime = System.currentTimeMillis()
			NotificationHelper.init(this)
			stopwatch2.logElapsed(InitManager.TAG, "init notification manager", false)

			stopwatch2.reset().startTime = System.currentTimeMillis()
			InitManager.initOtherComponents(this)
			stopwatch2.logElapsed(InitManager.TAG, "init face and sound", false)

			stopwatch2.reset().startTime = System.currentTimeMillis()
			LocationManager2.setContext(this)
			stopwatch2.logElapsed(InitManager.TAG, "init LocationManager ", false)

			stopwatch2.reset().startTime = System.currentTimeMillis()
			OfflineMapManager.init(this)
			stopwatch2.logElapsed(InitManager.TAG, "init OfflineMapManager ", false)

			stopwatch2.reset().startTime = System.currentTimeMillis()
			StatCommonDataManager.getInstance().refreshSession()
			stopwatch2.logElapsed(InitManager.TAG, "init StatCommonDataManager ", false)

			// These three calls get no timing of their own; their time shows only in the phase
			// total at 216.
			ConfigManager.applyTolerateTimes()
			ConfigManager.init()
			BatteryMonitor.register(this)

			stopwatch.logElapsed(InitManager.TAG, "initMainProcessComponents --", false)
			stopwatch.reset().startTime = System.currentTimeMillis()

			//Activity 生命周期管理，切换在前台和后台
			InitManager.registerActivityLifecycle(this)
			stopwatch.logElapsed(InitManager.TAG, "setAppStatusListener --", false)
			stopwatch.reset().startTime = System.currentTimeMillis()

			// The wns process calls initWns as well, at 267.
			InitManager.initWns(this)
			stopwatch.logElapsed(InitManager.TAG, "initWns --", false)
			stopwatch.reset().startTime = System.currentTimeMillis()

			InitManager.initStatSdk(this)
			stopwatch.logElapsed(InitManager.TAG, "initStatSdkAsync --", false)
			stopwatch.reset().startTime = System.currentTimeMillis()

			//在主进程初始化推送
			InitManager.initXiaomiPush(this)
			stopwatch.logElapsed(InitManager.TAG, "initPushInMainProcess --", false)
			stopwatch.reset().startTime = System.currentTimeMillis()

			InitManager.initDaemon(this)
			// After the daemon is initialized, DaemonService is registered with DaemonManager, and
			// both count in the "initDaemon" time.
			DaemonManager.register(DaemonService::class.java!!)
			stopwatch.logElapsed(InitManager.TAG, "initDaemon --", false)
			stopwatch.reset().startTime = System.currentTimeMillis()

			AlarmTaskManager.scheduleResetTopTask(this)
			stopwatch.logElapsed(InitManager.TAG, "AlarmTaskManager --", false)
			stopwatch.reset().startTime = System.currentTimeMillis()

			InitManager.initPelmeLix(this)
			stopwatch.logElapsed(InitManager.TAG, "initPELMELIX --", false)
			stopwatch.reset().startTime = System.currentTimeMillis()

			InitManager.initAdSdk(this)
			stopwatch.logElapsed(InitManager.TAG, "initAdSdk --", false)
			stopwatch.reset().startTime = System.currentTimeMillis()

			// No logElapsed follows from here to the end of the block, so the DNS, update checker
			// and download manager setup is not logged.
			InitManager.initMsdkDns(this)

			val checkInstance = UpdateChecker.getInstance()
			checkInstance.setContext(this)
			// false selects the non-test server for update checks.
			checkInstance.setUseTestServer(false)
			QQDownloadManager.getInstance().init(this)

		}

		// These checks are separate ifs that compare exact process names. A process that matches
		// none of them and is not the main process runs only the Bugly task at 286.
		if (ProcessUtils.getProcessName().equals("wns")) {
			DaltaviaLog.verbose(InitManager.TAG, "init wns in wns process")
			//初始化CrashHandler
			Thread.setDefaultUncaughtExceptionHandler(CrashHandler)
			// Here CrashHandler is installed first, so it also catches exceptions thrown during
			// wns init.
			InitManager.initWns(this)
		}

		if (ProcessUtils.getProcessName().equals("watch")) {
			Thread.setDefaultUncaughtExceptionHandler(CrashHandler)
			// The watch process gets only the crash handler and the daemon setup.
			InitManager.initDaemon(this)
		}

		if (ProcessUtils.getProcessName().equals("pushservice")) {
			Thread.setDefaultUncaughtExceptionHandler(CrashHandler)
			// Modules are registered before push init, and push starts only if initPushIfEnabled
			// finds it enabled.
			InitManager.registerMainProcessModulesOnStartup(this)
			InitManager.initPushIfEnabled(this)
		}

		// The QALSERVICE process only installs CrashHandler.
		if (ProcessUtils.getProcessName().equals("QALSERVICE")) {
			//初始化CrashHandler
			Thread.setDefaultUncaughtExceptionHandler(CrashHandler)
		}

		// This runs in every process, after any per-process setup. The Bugly task runs on the io
		// scheduler, off the main thread. Its result goes to UnitConsumer and any error goes to
		// ErrorLogConsumer, so RxJava does not treat a failure as an unhandled error.
		io.reactivex.Observable.fromCallable(InitManager.BuglyInitTask(this))
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.subscribe(InitManager.UnitConsumer, InitManager.ErrorLogConsumer)
	}

}
