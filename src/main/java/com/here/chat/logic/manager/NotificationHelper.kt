/*
 * Builds and posts the app's system notifications: chat-message alerts with a sender icon, and two
 * ongoing notifications for location sharing and guarding that use custom RemoteViews layouts.
 * init must run before building or posting, since the builders read appContext and posting uses
 * notificationManager with !!. Message alerts fetch the sender icon through Fresco's image
 * pipeline and post only once a decoded bitmap arrives on the UI thread, under a per-uid id kept
 * in notificationIds so cancelNotification can remove it later. The custom layouts take text
 * colors that are read once from a throwaway default notification and cached in colorScheme.
 * requestCode is shared and increased for every PendingIntent built here.
 */
package com.here.chat.logic.manager

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.support.v4.app.NotificationCompat
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView

import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.common.executors.UiThreadImmediateExecutorService
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.image.CloseableImage
import com.here.chat.R
import com.here.chat.common.support.StartupGate
import com.here.chat.ui.DefendMapActivity
import com.here.chat.ui.HomeActivity
import com.here.chat.ui.OneKeyHelpActivity
import com.here.chat.ui.ShareLocationActivity
import com.here.chat.util.ImageLoader
import com.daltavia.utils.DaltaviaLog

/**
 * 通知提醒
 */
@SuppressLint("StaticFieldLeak")
object NotificationHelper {
    /**
     * Sent as the key_intent_from extra on message-notification intents to HomeActivity.
     */
    val SOURCE_TYPE = 2

    internal var appContext: Context? = null
    /**
     * Shared counter, pre-incremented for every PendingIntent so each gets a distinct request
     * code; Android matches PendingIntents without comparing extras, so a repeated code could be
     * matched to an earlier intent.
     */
    internal var requestCode = 100
    var notificationManager: NotificationManager? = null
        private set
    val homeTab = 1
    /**
     * Maps sender uid to the notification id posted for it; the empty key holds the id used for
     * messages without a uid.
     */
    private val notificationIds = HashMap<String, Int>()
    var currentSender: String? = null
    val maxCountText = "9+"
    /**
     * Cached text colors of the system's default notification layout, filled once by
     * loadSystemColors and never reset.
     */
    private var colorScheme: SystemNotificationBean? = null

    fun init(context: Context) {
        appContext = context
        notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    fun getContext(): Context? {
        return appContext
    }

    fun showMessageNotification(notificationModel: NotificationModel) {
        // Returns early while an activity is started (isForeground() is true then), so only
        // messages that come while the app is in the background are notified here.
        if (InitManager.isForeground()) {
            return
        }
        // The tap intent opens HomeActivity on the tab given by homeTab and carries the sender uid
        // as an extra.
        val i = Intent(appContext, HomeActivity::class.java)
        i.putExtra("key_notification_home_ac", homeTab)
        i.putExtra("key_intent_from", SOURCE_TYPE)
        i.putExtra("key_notification_friend_uid", notificationModel.uid)
        i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        val pendingIntent = PendingIntent.getActivity(appContext, ++requestCode, i, Intent.FLAG_ACTIVITY_NEW_TASK)
        // The id is recorded before the image fetch starts, so cancelNotification can find it
        // while the icon is still loading.
        val notificationId = getNotificationId(notificationModel.uid?:"")
        notificationIds[notificationModel.uid?:""] = notificationId
        // notify is reached only when a decoded, non-null bitmap arrives; a failed fetch posts
        // nothing. The callback runs on the UI thread through the immediate executor.
        Fresco.getImagePipeline().fetchDecodedImage(ImageRequest.fromUri(notificationModel.iconUrl), appContext).subscribe(object : BaseBitmapDataSubscriber() {

            override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {

            }

            override fun onNewResultImpl(bitmap: Bitmap?) {
                if (bitmap != null) {
                    // More than one unread message uses the multiple-message string with the count
                    // as text, capped: 5 becomes "5", 12 becomes "9+". A count of 1 or less uses
                    // the single-message string.
                    val notification: android.app.Notification = if (notificationModel.conversationUnreadMsgNum > 1) {
                        val unReadCountStr = if (notificationModel.conversationUnreadMsgNum > 9) maxCountText else notificationModel.conversationUnreadMsgNum.toString()
                        val content = appContext!!.getString(R.string.notification_chat_msg_multiple, unReadCountStr, notificationModel.senderName, notificationModel.content)
                        createNotification(content, bitmap, pendingIntent)
                    } else {
                        // Prefers the friend's display name from FriendManager over the name in
                        // the model; uid must be non-null here, as !! throws otherwise.
                        val name = FriendManager.getFriendItem(notificationModel.uid!!)?.displayName ?: notificationModel.senderName
                        val content = appContext!!.getString(R.string.notification_chat_msg_single, name, notificationModel.content)
                        createNotification(content, bitmap, pendingIntent)
                    }
                    // Posting again with the same id replaces the sender's earlier alert instead
                    // of adding another one.
                    notificationManager!!.notify(notificationId, notification)
                }
            }
        }, UiThreadImmediateExecutorService.getInstance())
    }


    /**
     * Cancels only ids recorded by showMessageNotification; an unknown sender is ignored.
     */
    fun cancelNotification(sender: String) {
        if (notificationIds.containsKey(sender)) {
            notificationManager!!.cancel(notificationIds[sender] ?: 0)
        }
    }

    /**
     * Content intents of the two ongoing notifications are built on first use and then reused by
     * every later build.
     */
    private var shareLocationPendingIntent: PendingIntent? = null
    private var guardPendingIntent: PendingIntent? = null


    /**
     * Builds, but does not post, the ongoing location-sharing notification, formatting time into
     * the content and num into the title. Cached system text colors are applied only when they are
     * not white.
     */
    fun buildShareLocationNotification(time: String, num: Int): android.app.Notification {
        val mBuilder = NotificationCompat.Builder(appContext)
        loadSystemColors(appContext)
        val mRemoteViews = RemoteViews(appContext!!.packageName, R.layout.notification_share_my_location)
        if (colorScheme!!.contentColor != Color.WHITE) {
            mRemoteViews.setTextColor(R.id.content_tv, colorScheme!!.contentColor)
            mRemoteViews.setTextColor(R.id.be_look_content_tv, colorScheme!!.contentColor)
        }
        if (colorScheme!!.titleColor != Color.WHITE) {
            mRemoteViews.setTextColor(xyz.nordador.R.id.title_tv, colorScheme!!.titleColor)
            mRemoteViews.setTextColor(R.id.be_look_title_tv, colorScheme!!.titleColor)
        }
        mBuilder.setWhen(1234567890)
        mRemoteViews.setTextViewText(R.id.content_tv, appContext!!.getString(R.string.notification_share_my_location_content, time))
        mRemoteViews.setTextViewText(R.id.be_look_title_tv, appContext!!.getString(R.string.notification_share_location_be_look_title, num))
        mBuilder.setContent(mRemoteViews)
        applySmallIcon(mBuilder)
        mBuilder.setOngoing(true)
        if (shareLocationPendingIntent == null) {
            val settingIntent = Intent(appContext, ShareLocationActivity::class.java)
            settingIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            shareLocationPendingIntent = PendingIntent.getActivity(appContext, ++requestCode, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
        mBuilder.setContentIntent(shareLocationPendingIntent!!)
        return mBuilder.build()
    }


    /**
     * Builds, but does not post, the ongoing guard notification. The sos_status view gets its own
     * click target opening OneKeyHelpActivity, while a tap elsewhere opens DefendMapActivity; both
     * intents are marked as coming from a notification.
     */
    fun buildGuardNotification(title: String, content: String, buttonText: String): android.app.Notification {
        val mBuilder = NotificationCompat.Builder(appContext)
        loadSystemColors(appContext)
        val mRemoteViews = RemoteViews(appContext!!.packageName, R.layout.notification_guard)
        if (colorScheme!!.contentColor != Color.WHITE) {
            mRemoteViews.setTextColor(R.id.content_tv, colorScheme!!.contentColor)
        }
        if (colorScheme!!.titleColor != Color.WHITE) {
            mRemoteViews.setTextColor(xyz.nordador.R.id.title_tv, colorScheme!!.titleColor)
        }
        mBuilder.setWhen(1234567890)
        mRemoteViews.setTextViewText(R.id.content_tv, content)
        mRemoteViews.setTextViewText(xyz.nordador.R.id.title_tv, title)
        mRemoteViews.setTextViewText(R.id.sos_status, buttonText)
        val clickSosIntent = Intent(appContext, OneKeyHelpActivity::class.java)
        clickSosIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        markFromNotification(clickSosIntent)

        // Recreated on every build with a fresh request code, unlike the cached content intent, so
        // the button always carries the latest intent.
        val greenBtPendingIntent = PendingIntent.getActivity(appContext, ++requestCode, clickSosIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        mRemoteViews.setOnClickPendingIntent(R.id.sos_status, greenBtPendingIntent)
        mBuilder.setContent(mRemoteViews)
        applySmallIcon(mBuilder)
        mBuilder.setOngoing(true)
        if (guardPendingIntent == null) {
            val settingIntent = Intent(appContext, DefendMapActivity::class.java)
            settingIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            markFromNotification(settingIntent)
            guardPendingIntent = PendingIntent.getActivity(appContext, ++requestCode, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
        mBuilder.setContentIntent(guardPendingIntent!!)
        return mBuilder.build()
    }

    /**
     * A failure to set the icon is logged and swallowed, so the caller goes on building the
     * notification.
     */
    private fun applySmallIcon(mBuilder: NotificationCompat.Builder) {
        try {
            mBuilder.setSmallIcon(R.drawable.umeng_push_notification_default_small_icon)
        } catch (e: Exception) {
            DaltaviaLog.logException("NotificationManager", e)
        }

    }

    /**
     * 从系统通知启动的时候为true
     */
    private fun markFromNotification(intent: Intent) {
        intent.putExtra("key_is_from_notification", true)
    }

    /**
     * Delegates to buildNofication with the same arguments.
     */
    fun createNotification(title: String, bitmap: Bitmap, pendingIntent: PendingIntent): android.app.Notification {
        return buildNofication(title, bitmap, pendingIntent)
    }

    /**
     * title becomes the content text and ticker while the app name is the title. The alert cancels
     * itself on tap, blinks green 2000 ms on and 2000 ms off, and vibrates (wait 0, buzz 100,
     * pause 150, buzz 300 ms) or plays the msg_note raw sound only when the matching
     * InstanceManager switch is on.
     */
    fun buildNofication(title: String, bitmap: Bitmap, pendingIntent: PendingIntent): android.app.Notification {
        val builder = NotificationCompat.Builder(appContext)
        builder.setContentText(title)
        builder.setContentTitle(appContext!!.getString(R.string.app_name))
        builder.setTicker(title)
        builder.setAutoCancel(true)
        builder.setWhen(System.currentTimeMillis())
        applySmallIcon(builder)
        builder.setLargeIcon(scaleLargeIcon(bitmap))
        builder.setContentIntent(pendingIntent)
        builder.setLights(Color.GREEN, 2000, 2000)
        if (InstanceManager.isVibrateEnabled()) {
            builder.setVibrate(longArrayOf(0, 100, 150, 300))
        }
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE)

        // 自定义消息提示音
        if (InstanceManager.isSoundEnabled()) builder.setSound(Uri.parse("android.resource://" + appContext!!.packageName + "/" + R.raw.msg_note))

        val notification = builder.build()
        // On API 21 and later the collapsed view is reused as the heads-up view and maximum
        // priority is set so the alert can show as a heads-up popup.
        if (Build.VERSION.SDK_INT >= 21) {
            notification.headsUpContentView = notification.contentView
            notification.priority = Notification.PRIORITY_MAX
        }
        return notification
    }


    /**
     * Scales width and height independently to the square notification_large_icon_size, so aspect
     * ratio is not kept: a 200x100 bitmap with a 64 px size gets factors 0.32 and 0.64 and becomes
     * 64x64. Any exception returns the unscaled bitmap.
     */
    private fun scaleLargeIcon(bitmap: Bitmap): Bitmap {
        var bm = bitmap
        try {
            val nW = StartupGate.getInstance().context.resources.getDimension(R.dimen.notification_large_icon_size).toInt()
            val wS = nW.toFloat() / bitmap.width
            val hS = nW.toFloat() / bitmap.height
            val matrix = Matrix()
            matrix.postScale(wS, hS)
            bm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        } catch (e: Exception) {
            DaltaviaLog.logException("NotificationManager", e)
        }

        return bm
    }

    /**
     * A uid already in the map, or an empty uid, returns its stored id; an empty uid seen for the
     * first time gets the uptime in milliseconds cut to Int. Any other uid returns its String
     * hash, e.g. "a" gives 97, so one sender keeps the same id every time.
     */
    fun getNotificationId(uid: String): Int {
        return if (notificationIds.containsKey(uid) || TextUtils.isEmpty(uid)) {
            notificationIds[uid] ?: SystemClock.elapsedRealtime().toInt()
        } else {
            DaltaviaLog.debug("NotificationManager", "uid hash = " + uid.hashCode())
            uid.hashCode()
        }
    }


    /**
     * 读取系统默认通知的标题和内容文字颜色
     */
    private fun loadSystemColors(context: Context?): SystemNotificationBean {
        // Runs once: builds a default notification with marker title and content, inflates its
        // content view into a FrameLayout and reads the colors of the text views showing those
        // markers. If context is null before the cache is filled, the final !! throws.
        if (context != null && colorScheme == null) {
            val mBuilder = NotificationCompat.Builder(context)
            mBuilder.setContentTitle("SYSTEM_NOTIFICATION_TITLE")
            mBuilder.setContentText("SYSTEM_NOTIFICATION_CONTENT")
            val mRemoteViews = mBuilder.build().contentView
            var mNotifyView: View? = null
            if (mRemoteViews != null) {
                mNotifyView = mRemoteViews.apply(context, FrameLayout(context))
            }
            colorScheme = SystemNotificationBean()
            val rootVG = mNotifyView
            // Without a ViewGroup, colorScheme keeps the bean's own defaults and is still cached,
            // so no later call retries.
            if (rootVG is ViewGroup) {
                collectSystemColors(rootVG, colorScheme!!)
            } else {
                DaltaviaLog.debug("NotificationManager", "initSystemNotificationColorData rootVG == null ")
            }
        }
        return colorScheme!!
    }

    /**
     * Depth-first walk over every descendant; a later match for the same marker overwrites an
     * earlier color.
     */
    private fun collectSystemColors(vg: ViewGroup, bean: SystemNotificationBean) {
        for (index in 0 until vg.childCount) {
            val child = vg.getChildAt(index)
            if (child is TextView) {
                if ("SYSTEM_NOTIFICATION_CONTENT" == child.text) {
                    bean.contentColor = child.currentTextColor
                    DaltaviaLog.debug("NotificationManager", "getSystemNotificationColor contentColor = " + child.currentTextColor)
                }
                if ("SYSTEM_NOTIFICATION_TITLE" == child.text) {
                    bean.titleColor = child.currentTextColor
                    DaltaviaLog.debug("NotificationManager", "getSystemNotificationColor titleColor = " + child.currentTextColor)
                }
            }
            if (child is ViewGroup) {
                collectSystemColors(child, bean)
            }
        }
    }

}
