/*
 * This object wires the app to the permission guide SDK and decides how each permission is
 * requested. init must run first, because it stores the Application and PowerManager that other
 * members dereference with !!, sets up the SDK context and starts fetching adapter solutions.
 * requestPermission installs the callbacks and maps the SDK's solution code to automatic or manual
 * guidance. On the automatic path it either requests at once or opens accessibility settings and
 * starts AccessibilityWatcher's polling thread, whose ready callback then issues the request. The
 * battery members check for, and ask for, exemption for this package.
 */
package unnamed

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.HandlerThread
import android.os.PowerManager
import com.here.chat.stat.StatConstants
import com.here.chat.stat.StatSdk
import com.meri.service.monitor.AccessibilityDispatcher
import com.daltavia.utils.DaltaviaLog
import com.tencent.base.AppContext
import me.corer.permission.callback.PermissionPageCallback
import me.corer.permission.callback.PermissionWindowCallback
import me.corer.permission.model.GuideConfig
import me.corer.permission.model.Style
import me.corer.permission.ui.GuideWindowManager
import me.corer.permission.util.AccessibilityCheckHandler
import me.corer.permission.util.AccessibilityWatcher
import pelmelix.common.module.pgsdk.PermissionGuide
import pelmelix.common.module.pgsdk.RequestCallback
import pelmelix.commonWifi.PELMELIXContext

/**
 * The object keeps an Application for the process lifetime, which the StaticFieldLeak lint flags.
 */
@SuppressLint("StaticFieldLeak")
internal object PermissionHelper {

    private var application: Application? = null
    private var powerManager: PowerManager? = null

    fun init(application: Application) {
        PermissionHelper.application = application
        // Taken from AppContext rather than the passed application. It must be non-null before the
        // battery optimisation members run.
        powerManager = AppContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        PELMELIXContext.init(application, PelmelixConfigProvider,  object:  PELMELIXContext.SystemInterfaceDelegate {
            // Notification requests from the SDK are dropped.
            override fun notify(p0: Int, p1: Notification?) {
            }

            override fun getInstalledPackages(flag: Int): MutableList<PackageInfo> {
                return application.packageManager.getInstalledPackages(flag)
            }

        })

        PermissionGuide.init(application)
        // The listener is registered before the pull so that it receives the pull's completion.
        PermissionGuide.registerUpdateListener(AdapterSolutionListener)
        PermissionGuide.pullAdapterSolution()
    }

    fun getApplication(): Application {
        // Throws NullPointerException if init has not run.
        return application!!
    }

    fun requestPermission(activity: Activity, adapterType: Int, requestCallback: RequestCallback?) {
        // New callbacks are installed on every request, replacing any set earlier.
        PermissionGuide.setWindowCallback(PermissionWindowCallback())
        PermissionGuide.setPageCallback(PermissionPageCallback())
        // -1: 无适配方案，1: 辅助点击自动开启，0: 手动引导
        var type = -1
        // Code 1 gives 1 only when the helper can be enabled, and otherwise stays -1. Code 2 is
        // manual. Code 3 prefers the helper and falls back to 0. Any other code stays -1. For
        // example, code 1 with canEnableHelper false ends at "no adapter!".
        when (PermissionGuide.hasAdapterSolution(adapterType)) {
            1 -> if (PermissionGuide.canEnableHelper()) {
                type = 1
            }
            2 -> type = 0
            3 -> type = if (PermissionGuide.canEnableHelper()) 1 else 0
        }
        if (type == -1) {
            DaltaviaLog.warn("AutoStartManager", "no adapter!")
        } else {
            if (type == 1){
                DaltaviaLog.debug("AutoStartManager", "adapter: HELPER_TYPE ")
                val watcher = AccessibilityWatcher
                // The request is deferred into this callback so it runs only once accessibility is
                // on. When reached through the handler, it runs on the CheckAccessibility thread.
                val callback = object : AccessibilityWatcher.AccessibilityCallback {
                    override fun onAccessibilityReady() {
                        PermissionGuide
                                .build(adapterType)
                                .type(type)
                                .request(requestCallback)
                    }
                }
                // If a watch thread already exists, the helper path neither requests nor starts a
                // thread, though the stat event below still fires.
                if (watcher.handlerThread == null){
                    val isAccessibilityServiceStart = AccessibilityDispatcher.isServiceStart()
                    if (isAccessibilityServiceStart){
                        callback.onAccessibilityReady()
                    }else{
                        // Opens system accessibility settings and overlays a text guide window,
                        // which stopAndDismiss removes on readiness or timeout.
                        activity.startActivity(Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS))
                        val config = GuideConfig.Builder(Style.TEXT).setGuideText("找到“活点地图”，开启辅助点击功能").build()
                        GuideWindowManager.getInstance().show(getApplication(), config, true)
                        watcher.handlerThread = HandlerThread("CheckAccessibility")
                        // The thread must be started before its looper is read. The first message
                        // starts the 100 ms loop, with time measured from now.
                        watcher.handlerThread!!.start()
                        val handler = AccessibilityCheckHandler(watcher, System.currentTimeMillis(), callback, watcher.handlerThread!!.looper)
                        handler.sendEmptyMessage(0)
                    }
                }
            }
            if (type == 0) {
                DaltaviaLog.debug("AutoStartManager", "adapter: MANUAL_TYPE")
                PermissionGuide
                        .build(adapterType)
                        .type(type)
                        .request(requestCallback)
            }
            // 3: 存活白名单，4: 自启动
            when (adapterType) {
                // Type 0 falls into the manual branch. Any adapterType other than 3 or 4 records
                // nothing.
                3 -> if (type == 1) {
                    StatSdk.trackPageEventWithContent(StatConstants.Pages.AUTO_START_GUIDE,
                            StatConstants.AutoStartGuide.ADAPTER_APP_WHITE_LIST_HELPER,
                            "存活-自动")
                } else {
                    StatSdk.trackPageEventWithContent(StatConstants.Pages.AUTO_START_GUIDE,
                            StatConstants.AutoStartGuide.ADAPTER_APP_WHITE_LIST_MANUAL,
                            "存活-手动")
                }
                4 -> if (type == 1) {
                    StatSdk.trackPageEventWithContent(StatConstants.Pages.AUTO_START_GUIDE,
                            StatConstants.AutoStartGuide.ADAPTER_AUTO_START_HELPER,
                            "自启动-自动")
                } else {
                    StatSdk.trackPageEventWithContent(StatConstants.Pages.AUTO_START_GUIDE,
                            StatConstants.AutoStartGuide.ADAPTER_AUTO_START_MANUAL,
                            "自启动-手动")
                }
            }
        }
    }

    fun stopAccessibilityWatch(){
        AccessibilityWatcher.stopAndDismiss()
    }

    /**
     * Code 1 becomes 1 or 0 depending on canEnableHelper, 2 and 3 pass through unchanged, and
     * anything else gives 0. So code 1 without the helper reports 0 here, where requestPermission
     * finds no adapter.
     */
    fun getAdapterType(adapterType: Int): Int {
        return when (PermissionGuide.hasAdapterSolution(adapterType)) {
            1 -> {
                if (PermissionGuide.canEnableHelper()) {
                    1
                }else{
                    0
                }
            }
            2 -> 2
            3 -> 3
            else -> 0
        }
    }

    fun hasPermissions(adapterType: Int): Boolean {
        // Only the first element of the SDK's result array is checked.
        return PermissionGuide.checkPermissions(adapterType)[0] == PackageManager.PERMISSION_GRANTED
    }

    val isIgnoringBatteryOptimizations: Boolean
        get() {
            // Below API 23 the app is treated as already exempt.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                powerManager!!.isIgnoringBatteryOptimizations(application!!.packageName)
            } else {
                true
            }
        }

    @TargetApi(Build.VERSION_CODES.M)
    fun requestIgnoreBatteryOptimizations(activity: Activity) {
        // Opens the exemption request only when the app is not yet exempt. This method calls an
        // API 23 method, so callers must check the SDK level first.
        if (!powerManager!!.isIgnoringBatteryOptimizations(application!!.packageName)) {
            val intent = Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            // The package URI names the app to exempt.
            intent.data = Uri.parse("package:" + application!!.packageName)
            activity.startActivity(intent)
        }
    }
}
