/*
 * Tracks activity lifecycle state and runs the app's startup initialisation of SDKs and modules.
 * One registered lifecycle callback keeps a start/stop counter, which drives the foreground flag,
 * the background listeners and the WNS background mode. The same callback keeps a creation-ordered
 * activity list that the query and finish helpers walk. The init* methods are independent entry
 * points; several of them do their work on the RxJava io scheduler and then mark a named component
 * ready on StartupGate. A component is marked ready only if its init step returns without
 * throwing; otherwise the matching error consumer logs the failure.
 */
package com.here.chat.logic.manager

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.support.annotation.RequiresApi
import android.text.TextUtils
import com.here.chat.MainModule
import com.here.chat.common.callback.ChatDialogView
import com.here.chat.common.support.ModuleRegistry
import com.here.chat.common.support.StartupGate
import com.here.chat.common.text.ProcessUtils
import com.here.chat.service.DaemonService
import com.here.chat.stat.StatSdk
import com.here.chat.ui.BaseActivity
import com.here.chat.util.ImageLoader
import com.here.daemon.DaemonManager
import com.daltavia.ad.AdManager
import com.daltavia.utils.DeviceInfo
import com.daltavia.utils.DaltaviaLog
import com.daltavia.utils.Stopwatch
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.wns.client.inte.WnsService
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import xyz.nordador.push.PushFacade
import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException
import java.util.HashMap
import java.util.LinkedList
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Manager for doing all kinds of initial work.
 */


object InitManager {

    val TAG: String = InitManager::class.java.simpleName

    const val SDK_NAME = "zheli"

    const val LOG_FILE_NAME = "example-xyz.nordador.log"

    /**
     * Set from outside this object; isJustStarted measures elapsed time from it, so while it stays
     * 0 that check is false.
     */
    var startTime: Long = 0

    /**
     * Counts activities that are started but not yet stopped; it changes only on the main thread,
     * through the lifecycle callbacks.
     */
    var activityCount: Int = 0

    /**
     * Only markBackground writes this, and it only ever sets it to true, so once set it stays set
     * for the life of the process.
     */
    var isBackgroundMarked = false
        private set

    var isStartedOnce = false
        private set

    // true while an activity is started (the app is in front)
    private var isForeground = false

    fun isForeground() = isForeground

    /**
     * Same list as the background listeners, so each listener receives true when the app comes to
     * the front and false when it leaves.
     */
    fun addForegroundListener(listener: (Boolean) -> Unit) = addBackgroundListener(listener)

    fun getLogFileName() = LOG_FILE_NAME

    /**
     * A copy-on-write list lets notifyBackgroundChanged iterate while listeners add or remove
     * themselves during a callback.
     */
    private val backgroundListeners = CopyOnWriteArrayList<(Boolean) -> Unit>()

    /**
     * Activities in creation order: the last element is the most recently created activity still
     * not destroyed.
     */
    private val activityStack = LinkedList<Activity>()

    /**
     * True within 5000 ms of startTime; for example, 3000 ms after startTime the difference is
     * 3000 < 5000, so this returns true.
     */
    fun isJustStarted(): Boolean {
        run {
            val justStart = System.currentTimeMillis() - startTime < 5 * 1000
            DaltaviaLog.verbose(TAG, "justStart = $justStart")
            return justStart
        }
    }

    fun markBackground() {
        isBackgroundMarked = true
    }

    fun markStartedOnce() {
        isStartedOnce = true
    }

    fun getAppId(): Int {
        return 0
    }

    @RequiresApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    fun registerActivityLifecycle(application: Application) {

        // Must be registered before the first activity starts, or activityCount will not match the
        // real number of started activities.
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStopped(activity: Activity) {

                // Example: A starts (0→1, foreground), B starts (1→2), A stops (2→1), B stops
                // (1→0). Only that last stop reports background.
                activityCount--

                if (activityCount == 0) {
                    isForeground = false
                    notifyBackgroundChanged(false)
                    switchWnsBackgroundMode(!isForeground)
                }

            }

            override fun onActivityStarted(activity: Activity) {

                // The check comes before the increment so that only the 0→1 transition, the first
                // visible activity, triggers the foreground notification.
                if (activityCount == 0) {
                    isForeground = true
                    notifyBackgroundChanged(true)
                    switchWnsBackgroundMode(!isForeground)
                }

                activityCount++
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {
            }

            override fun onActivityResumed(activity: Activity) {
            }

            override fun onActivityPaused(activity: Activity) {
            }

            override fun onActivityDestroyed(activity: Activity) {
                // A no-op when finishAllButRoot or finishAllActivities has already polled this
                // activity out of the list.
                activityStack.remove(activity)
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                activityStack.addLast(activity)
            }

        })

    }

    /**
     * Lambdas compare by identity, so the same listener object is added once; a new lambda with
     * the same body counts as a different listener.
     */
    fun addBackgroundListener(listener: (Boolean) -> Unit) {
        if (!backgroundListeners.contains(listener))
            backgroundListeners.add(listener)
    }

    fun removeBackgroundListener(listener: (Boolean) -> Unit) {
        if (backgroundListeners.contains(listener))
            backgroundListeners.remove(listener)
    }

    /**
     * Called synchronously on the caller's thread, in registration order.
     */
    fun notifyBackgroundChanged(isForeground: Boolean) {
        for (listener in backgroundListeners) {
            listener.invoke(isForeground)
        }
    }

    /**
     * 获取栈顶Activity
     */
    fun getTopActivity(): Activity? {
        // Finishing entries at the top are dropped from the list as they are met, so later calls
        // do not check them again.
        while (!activityStack.isEmpty()) {
            val activity = activityStack.peekLast()
            if (activity == null || activity.isFinishing) {
                activityStack.remove(activity)
            } else {
                return activity
            }
        }
        return null
    }

    /**
     * 判断是否还有除ac以外未结束的Activity
     */
    fun hasOtherActivity(ac: Activity): Boolean {
        // Finishing activities and ac itself are skipped; any other live activity makes this true.
        for (activity in activityStack) {
            if (activity != null && !activity.isFinishing && activity != ac) {
                return true
            }
        }
        return false
    }

    /**
     * 判断是否有Activity打开
     */
    fun isActivityOpen(ac: Class<*>): Boolean {
        for (activity in activityStack) {
            // Matches the exact runtime class name, so subclasses of ac do not count.
            if (activity != null && !activity.isFinishing && ac.name == activity.javaClass.name) {
                return true
            }
        }
        return false
    }

    /**
     * Only calls finish(); the entries stay in the list until onActivityDestroyed removes them.
     */
    fun finishActivitiesOf(ac: Class<*>) {
        for (activity in activityStack) {
            if (activity != null && !activity.isFinishing && ac.name == activity.javaClass.name) {
                activity.finish()
            }
        }
    }

    /**
     * 判断是否有EntranceMarker类型的Activity
     */
    fun hasChatActivity(): Boolean {
        // Unlike the other queries, this one also counts activities that are already finishing.
        for (activity in activityStack) {
            if (activity is BaseActivity.EntranceMarker) {
                return true
            }
        }
        return false
    }

    /**
     * 从最早打开的开始依次结束Activity, 只保留最后一个
     */
    fun finishAllButRoot() {
        // Example: with [A, B, C] this finishes A and then B and leaves only C, the most recently
        // created activity.
        while (activityStack.size > 1) {
            activityStack.pollFirst().finish()
        }
    }

    /**
     * 依次结束所有Activity
     */
    fun finishAllActivities() {
        // pollFirst removes each entry before finish() runs, so the loop ends even before the
        // destroy callbacks fire.
        while (activityStack.size > 0) {
            activityStack.pollFirst().finish()
        }
    }

    /**
     * Initialises the WNS service with the cached version name and install channel, then registers
     * the status listener that logs state changes.
     */
    fun initWns(application: Application) {

        val verName = DeviceInfo.getCachedVersionName(application)
        val channelId = DeviceInfo.getInstallChannel(application)
        val initConfig = com.tencent.wns.client.inte.AppInfo()
        initConfig.appId = 0
        initConfig.version = verName
        initConfig.channelId = channelId
        com.tencent.wns.client.inte.WnsServiceHolder.getService().init(application, initConfig)
        com.tencent.wns.client.inte.WnsServiceHolder.getService().addStatusListener(wnsStatusListener)


    }

    fun initMsdkDns(application: Application) {
        val manager = com.tencent.msdk.dns.b_2.a()
        val context = application as? Context
        if (context != null) {
            manager.b = context.applicationContext
            if (!manager.c) {
                val context1 = manager.b
                com.tencent.msdk.dns.a_2()
                com.tencent.msdk.dns.b_2.d = ConcurrentHashMap()
                val timeout = com.tencent.msdk.dns.c_2.a(context1, com.tencent.msdk.dns.c_2.a, "TIME_OUT")
                val isDebug = com.tencent.msdk.dns.c_2.a(context1, com.tencent.msdk.dns.c_2.a, "IS_DEBUG")
                // A missing or empty TIME_OUT value gives 1000; any other value is parsed with
                // Integer.valueOf and throws NumberFormatException if it is not numeric.
                if (timeout == null || timeout.length == 0) {
                    manager.a = 1000
                } else {
                    manager.a = Integer.valueOf(timeout).toInt()
                }
                // The flag becomes true only when IS_DEBUG equals "true" after trimming; any other
                // value, or none, gives false.
                if (isDebug == null || "true" != isDebug.trim { it <= ' ' }) {
                    com.tencent.msdk.dns.f.a = false
                } else {
                    com.tencent.msdk.dns.f.a = true
                }
                manager.c = true
            }
        } else {
            com.tencent.msdk.dns.f.b("init error")
        }
    }

    private val wnsStatusListener = WnsStatusListener()

    fun initPelmeLix(application: Application) {
        // The callable runs on the io scheduler; if PermissionHelper.init throws, markReady is
        // skipped and TmErrorConsumer logs the error.
        io.reactivex.Observable.fromCallable(Callable<Unit> {
            unnamed.PermissionHelper.init(application)
            StartupGate.getInstance().markReady("component_tm_sdk")
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(TmDoneConsumer, TmErrorConsumer)
    }

    fun initDaemon(application: Application) {
        DaemonManager.initialize(application, DaemonService::class.java, 900000)
        DaemonManager.addAccountIfNeed(application)
    }

    /**
     * Registers the observer before MainModule.init, then registers PushFacade with ModuleRegistry
     * and gives it the application context.
     */
    fun registerMainProcessModules(application: Application) {
        DaltaviaLog.debug(TAG, "registerMainProcessModules")
        MainModule.registerObserver()
        MainModule.init(application)
        ModuleRegistry.register(PushFacade)
        PushFacade.context = application
    }

    fun initXiaomiPush(application: Application) {
        IMSDKManager.init(application)

        DaltaviaLog.debug(TAG, "setXiaoMiPushTokenIfNeeded")

        io.reactivex.Observable.fromCallable(Callable<Unit> {
            // The !! throws a NullPointerException inside the callable when no ChatDialogView
            // module is registered; PushErrorConsumer logs it and the push component is never
            // marked ready.
            ModuleRegistry.findModule(ChatDialogView::class.java)!!.run {
                if (isReady()) {
                    this.init()
                } else if (isVisible()) {
                    this.attachContext(application)
                }
            }
            StartupGate.getInstance().markReady("component_push_sdk")
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(PushDoneConsumer, PushErrorConsumer)

    }

    fun initPushIfEnabled(application: Application) {
        // Unlike initXiaomiPush, this lookup runs on the caller's thread, so a missing module
        // throws straight to the caller.
        val chatDialogView = ModuleRegistry.findModule(ChatDialogView::class.java)!!
        if (chatDialogView.isVisible()) {
            ModuleRegistry.findModule(ChatDialogView::class.java)?.attachContext(application)
        }
    }

    fun registerMainProcessModulesOnStartup(application: Application) {
        DaltaviaLog.debug(TAG, "registerMainProcessModules")
        MainModule.registerObserver()
        MainModule.init(application)
        ModuleRegistry.register(PushFacade)
        PushFacade.context = application
    }

    fun initStatSdk(application: Application) {
        // Resets the gate before the stat SDK is initialised; nothing is initialised in between.
        StartupGate.getInstance().reset()
        StatSdk.init(application, ProcessUtils.getAppKey())
    }

    fun initFresco(context: Context) {
        // ImageLoader.initialize runs off the main thread; the image component is marked ready
        // only after it returns.
        io.reactivex.Observable.fromCallable(Callable<Unit> {
            ImageLoader.initialize(context)
            StartupGate.getInstance().markReady("component_fresco_sdk")
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(FrescoDoneConsumer, FrescoErrorConsumer)
    }

    fun initOtherComponents(context: Context) {
        // Each face emission starts async sound-pool preparation and is then replaced by
        // InstanceManager.getAll() through ValueMapper before it reaches InitSuccessConsumer.
        FaceManager.loadFaces()
                .doOnNext {
                    SoundPlayManager.prepareSoundPoolAsync(context)
                }
                .map(ValueMapper)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(InitSuccessConsumer, InitFailureConsumer)
    }

    /**
     * Calls stop() before init() with an empty map, then logs the time the two calls took.
     */
    fun initAdSdk(context: Context) {
        val stopwatch = Stopwatch()
        val dests = HashMap<String, String>()
        AdManager.getInstance().stop()
        AdManager.getInstance().init(context, dests)
        stopwatch.logElapsed(TAG, "init ad sdk", true)
    }



    /**
     * Reads the crash-report app id from the manifest meta-data key BUGLY_APPID; a missing package
     * or key leaves it null, and only an error is logged.
     */
    fun initBugly(context: Context) {

        var appId: String?
        try {
            val packageName = context.getPackageName()
            val pm = context.getApplicationContext().getPackageManager()
            val appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            appId = appInfo.metaData?.getString("BUGLY_APPID")
        } catch (e: PackageManager.NameNotFoundException) {
            appId = null
        }
        if (TextUtils.isEmpty(appId)) {
            DaltaviaLog.error(TAG, "init bugly fail. bugly id can't get.")
        } else {
            val packageName = context.getPackageName()
            val processName = readProcessName(Process.myPid())
            val userStrategy = CrashReport.UserStrategy(context)
            // Uploads only from the main process. For example, cmdline "pkg:push" differs from
            // "pkg", so upload is off; an unreadable name (null) keeps upload on.
            userStrategy.setUploadProcess(processName == null || processName == packageName)
            userStrategy.appChannel = DeviceInfo.getInstallChannel(context)
            CrashReport.initCrashReport(context.getApplicationContext(), appId, false, userStrategy)
        }
    }

    /**
     * A NullPointerException from the service call is logged rather than thrown, so the lifecycle
     * callbacks that call this keep running.
     */
    fun switchWnsBackgroundMode(isBackground: Boolean) {

        DaltaviaLog.debug(TAG, "switch Wns Background Mode , isBackground = " + isBackground)
        try {
            com.tencent.wns.client.inte.WnsServiceHolder.getService().setBackgroundMode(isBackground)
        } catch (ex: NullPointerException) {
            DaltaviaLog.logException(TAG, ex)
        }

    }

    /**
     * /proc/<pid>/cmdline holds NUL-separated arguments; readLine takes the whole content, and
     * trimming chars <= ' ' strips the trailing NULs.
     */
    private fun readProcessName(pid: Int): String? {
        var reader: BufferedReader? = null
        try {
            reader = BufferedReader(FileReader("/proc/$pid/cmdline"))
            var processName = reader.readLine()
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim { it <= ' ' }
            }

            // The finally block still closes the reader after this return; any Throwable leads to
            // a printed stack trace and null.
            return processName
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        } finally {
            if (reader != null) {
                try {
                    reader.close()
                } catch (exception: IOException) {
                    exception.printStackTrace()
                }

            }
        }
        return null
    }

    /**
     * A Callable for async scheduling: the crash-report component is marked ready only after
     * initBugly returns normally.
     */
    class BuglyInitTask constructor(private val application: Application) : Callable<Unit> {
        override fun call() {
            InitManager.initBugly(application)
            StartupGate.getInstance().markReady("component_bugly_sdk")
        }
    }

    /**
     * Ignores each emitted value; ErrorLogConsumer below handles the error side by logging it.
     */
    object UnitConsumer : Consumer<Unit> {
        override fun accept(it: Unit) {
        }
    }

    object ErrorLogConsumer : Consumer<Throwable> {
        override fun accept(e: Throwable) {
            DaltaviaLog.logException(TAG, e)
        }
    }

    class WnsStatusListener : WnsService.StatusListener {
        override fun onStatusChanged(oldState: WnsService.WnsSDKStatus?, newState: WnsService.WnsSDKStatus?) {
            DaltaviaLog.debug(TAG, "wns status change -------------> oldState = " + oldState
                    + " ， newState = " + newState)
        }
    }

    object TmDoneConsumer : Consumer<Unit> {
        override fun accept(it: Unit) {}
    }

    object TmErrorConsumer : Consumer<Throwable> {

        override fun accept(e: Throwable) {
            DaltaviaLog.logException(TAG, e)
        }
    }

    object PushDoneConsumer : Consumer<Unit> {
        override fun accept(it: Unit) {}
    }

    object PushErrorConsumer : Consumer<Throwable> {

        override fun accept(e: Throwable) {
            DaltaviaLog.logException(TAG, e)
        }
    }

    object FrescoDoneConsumer : Consumer<Unit> {
        override fun accept(it: Unit) {}
    }

    object FrescoErrorConsumer : Consumer<Throwable> {

        override fun accept(e: Throwable) {
            DaltaviaLog.logException(TAG, e)
        }
    }

    /**
     * Discards its input and always returns InstanceManager.getAll(), so subscribers see that
     * result instead of the loaded faces.
     */
    object ValueMapper : Function<Any, Any> {
        override fun apply(it: Any): Any {
            return InstanceManager.getAll()
        }
    }

    object InitSuccessConsumer : Consumer<Any> {
        override fun accept(it: Any) {
            DaltaviaLog.debug(TAG, "initOtherComponents init success")
        }
    }

    object InitFailureConsumer : Consumer<Throwable> {
        override fun accept(e: Throwable) {
            DaltaviaLog.logException(TAG, e)
            // The error is rethrown rather than only logged, so a failure to load faces or sounds
            // surfaces as an IllegalStateException on the subscribing thread.
            throw IllegalStateException("load face and sound failed. can not startup ，result = " + e.stackTrace)
        }
    }

}
