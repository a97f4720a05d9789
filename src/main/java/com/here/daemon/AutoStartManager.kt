package com.here.daemon

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * A system settings screen where the user lets the app start by itself (autoStart) or run in the
 * background (backgroundStart); null where the device has none.
 */
class AutoStartManager(private val intent: Intent, val message: String) {

    /**
     * Opens the settings screen; false when the device cannot open it.
     */
    fun isSupported(activity: Activity): Boolean = try {
        activity.startActivity(intent)
        true
    } catch (e: Exception) {
        false
    }

    object AutoStartProvider {
        private val AUTO_START_SCREENS = arrayOf(
                ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
                ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
                ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
                ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
                ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
                ComponentName("com.meizu.safe", "com.meizu.safe.permission.SmartBGActivity"))

        @JvmStatic
        fun findAutoStartIntent(): Intent? =
                AUTO_START_SCREENS.map { Intent().setComponent(it) }.firstOrNull { resolves(it) }

        @JvmStatic
        fun findSettingsIntent(): Intent? {
            val context = DaemonManager.context ?: return null
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.packageName))
            return if (resolves(intent)) intent else null
        }

        internal fun findBackgroundIntent(): Intent? {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return null
            val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            return if (resolves(intent)) intent else null
        }

        private fun resolves(intent: Intent): Boolean {
            val context = DaemonManager.context ?: return false
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            return intent.resolveActivity(context.packageManager) != null
        }
    }

    companion object {
        @JvmStatic
        val autoStart: AutoStartManager?
            get() = AutoStartProvider.findAutoStartIntent()?.let { AutoStartManager(it, "请在设置页中允许本应用自启动") }

        @JvmStatic
        val backgroundStart: AutoStartManager?
            get() = AutoStartProvider.findBackgroundIntent()?.let { AutoStartManager(it, "请在设置页中允许本应用在后台运行") }
    }
}
