package com.here.chat.logic.manager

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import com.here.chat.R
import com.here.chat.logic.share.ShareCallback
import com.here.chat.logic.share.SharePlatform
import com.here.chat.util.ToastUtil
import com.daltavia.utils.DaltaviaLog
import java.io.File

/**
 * Shares a web page (title, text and link) or an image to the platform's app with a send intent.
 * The scene is logged.
 */
class ShareManager private constructor() {

    enum class StatShareScene { NONE, SHARE_DEFEND_COUNT, LOCATION_SHARE, DEFEND_LOCATION_SHARE }

    class ShareException(val platform: SharePlatform, message: String) : Exception(message)

    companion object {
        private const val TAG = "ShareManager"
        private val instance = ShareManager()

        @JvmStatic
        fun getInstance() = instance

        private fun packageOf(platform: SharePlatform) = when (platform) {
            SharePlatform.QQ, SharePlatform.QZONE -> "com.tencent.mobileqq"
            SharePlatform.WX, SharePlatform.WX_TIMELINE -> "com.tencent.mm"
            SharePlatform.WEI_BO -> "com.sina.weibo"
        }
    }

    fun isInstalled(platform: SharePlatform, context: Context): Boolean = try {
        context.packageManager.getPackageInfo(packageOf(platform), 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    fun isPlatformInstalled(platform: SharePlatform, activity: Activity) = isInstalled(platform, activity)

    fun notInstalledError(platform: SharePlatform): Throwable = ShareException(platform, "$platform not installed")

    fun getShareError(platform: SharePlatform): Throwable = notInstalledError(platform)

    fun shareErrStringForList(e: Throwable) = handleShareError(e)

    fun handleShareError(e: Throwable) {
        DaltaviaLog.logException(TAG, e)
        ToastUtil.showStringRes(if (e is ShareException) R.string.share_app_not_installed else R.string.share_failed)
    }

    /** The location share's call: the share's title, the text, then its link. */
    fun share(context: Context, platform: SharePlatform, title: String, content: String, url: String,
              logo: Bitmap?, callback: ShareCallback?, scene: StatShareScene) =
            shareWebPage(context, platform, title, content, url, logo, callback, scene)

    fun shareWebPage(context: Context, platform: SharePlatform, title: String, message: String, url: String,
                     bitmap: Bitmap?, callback: ShareCallback?, scene: StatShareScene) {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, "$title\n$message\n$url")
        send(context, platform, intent, callback, scene)
    }

    fun shareImage(context: Context, platform: SharePlatform, imagePath: String, callback: ShareCallback?, scene: StatShareScene) {
        val intent = Intent(Intent.ACTION_SEND).setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(imagePath)))
        send(context, platform, intent, callback, scene)
    }

    private fun send(context: Context, platform: SharePlatform, intent: Intent, callback: ShareCallback?, scene: StatShareScene) {
        if (!isInstalled(platform, context)) {
            callback?.onShareFailure(notInstalledError(platform))
            return
        }
        intent.setPackage(packageOf(platform))
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
            DaltaviaLog.debug(TAG, "shared to $platform, scene $scene")
            callback?.onShareSuccess()
        } catch (e: ActivityNotFoundException) {
            callback?.onShareFailure(ShareException(platform, e.toString()))
        }
    }
}
