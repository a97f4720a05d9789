/*
 * Holds the one current location share in memory and keeps it in step with the server and
 * ShareLocationService. The fetch, create and delay calls each pass the server's bean through
 * setShareInfo, which turns its timeout into an absolute expTime; isShareActive and
 * getActiveShareInfo compare that time with the clock, and cancelShare and stopShare clear the
 * bean. Notification and callback work is posted to the main thread as runnables. The service gets
 * command 1 from showNotification and command 2 from stopShare. A separate persisted id records
 * which share already had a non-zero status reported, so notifyShareStatus sends that status once
 * per share.
 */
package com.here.chat.logic.manager

import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.here.chat.common.hereapi.ApiService
import com.here.chat.common.hereapi.bean.ApiResponse
import com.here.chat.common.hereapi.bean.DelayShareLocationReq
import com.here.chat.common.hereapi.bean.GenShareLocationReq
import com.here.chat.common.hereapi.bean.ShareLocationBean
import com.here.chat.common.hereapi.bean.ShareLocationStatusReq
import com.here.chat.common.support.ApiClient2
import com.here.chat.common.support.StartupGate
import com.here.chat.common.text.PrefsManager
import com.here.chat.logic.share.SharePlatform
import com.here.chat.service.ShareLocationService
import com.here.chat.stat.StatConstants
import com.here.chat.stat.StatSdk
import com.here.chat.ui.adapter.ShareItem
import com.daltavia.utils.DaltaviaLog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

object ShareLocationManager {

    private const val TAG = "ShareLocationManager"

    /**
     * Main-looper handler, so every runnable posted below runs on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Id of the share whose non-zero status was already reported, kept in prefs; it is not the
     * current share's id.
     */
    private var shareId: String = ""
    private var shareInfo: ShareLocationBean? = null
    private var shareDataCallback: ((Int) -> Unit)? = null

    /**
     * Set while a status request is in flight and cleared by both status consumers, so at most one
     * request runs at a time.
     */
    private var statusRequestPending = false
    /**
     * Set when a share is resumed. Only then does an expired share found by
     * updateNotificationIfNeed lead to stopShare. stopShare resets it.
     */
    private var notifyTimedOut = false

    /**
     * Returns the reminded id, which can differ from shareInfo's shareId.
     */
    fun getShareId(): String {
        return shareId
    }

    fun getShareInfo(): ShareLocationBean? {
        return shareInfo
    }

    /**
     * Takes the same lock as setShareInfo, so the expiry check and the read see one bean; an
     * expired or absent share yields null.
     */
    @Synchronized
    fun getActiveShareInfo(): ShareLocationBean? {
        return if (isShareActive()) {
            shareInfo
        } else {
            null
        }
    }

    fun setShareDataCallback(callback: ((Int) -> Unit)?) {
        shareDataCallback = callback
    }

    fun getShareDataCallback(): ((Int) -> Unit)? {
        return shareDataCallback
    }

    /**
     * A missing share counts as expTime 0, which is always in the past, so it reports inactive.
     */
    fun isShareActive(): Boolean {
        return (shareInfo?.expTime ?: 0) - System.currentTimeMillis() > 0
    }

    /**
     * Restores the reminded id saved by setOverdueRemindedId.
     */
    fun loadOverdueRemindedId() {
        shareId = PrefsManager.getString("share_location_overdue_reminded")
    }

    fun setOverdueRemindedId(shareId: String) {
        // Memory is updated under the object lock; the prefs write happens outside it.
        synchronized(this) {
            this.shareId = shareId
        }
        PrefsManager.putString("share_location_overdue_reminded", shareId)
    }

    @Synchronized
    private fun postRefresh() {
        // Only a live share is resumed, and ResumeNotificationRunnable both arms the timeout and
        // shows the notification.
        if (isShareActive()) {
            mainHandler.post(ResumeNotificationRunnable)
        }
    }

    fun getRemainingTime(): Long {
        val info = shareInfo
        return if (info == null) {
            0L
        } else {
            val currentTime = System.currentTimeMillis()
            // Adds 1800 to the seconds left until expTime. Only when that sum exceeds 359999 is
            // the excess subtracted from 1800; otherwise 1800 is returned. With no share the
            // result is 0.
            val passedTime = (info.expTime - currentTime) / 1000 + 30 * 60
            if (passedTime > 359999) {
                30 * 60 - (passedTime - 359999)
            } else {
                30 * 60
            }
        }
    }

    @Synchronized
    private fun setShareInfo(info: ShareLocationBean?) {
        // Turns the relative timeout into an absolute deadline: timeoutSeconds 600 gives expTime
        // now + 600000 ms.
        info?.expTime = System.currentTimeMillis() + info!!.timeoutSeconds * 1000L
        shareInfo = info
    }

    /**
     * Builds a new list of six fixed labels, in a fixed order, on every call.
     */
    fun getSharePlatforms(): List<ShareItem> {
        return arrayListOf(
            ShareItem("QQ"),
            ShareItem("QQ空间"), //也叫QZone
            ShareItem("微信"),
            ShareItem("朋友圈"),
            ShareItem("微博"),
            ShareItem("链接")
        )
    }

    fun statShare(platform: SharePlatform, friendRecord: Boolean) {
        // friendRecord true picks SharingLocation events and the SHARING_LOCATION page; false
        // picks ShareLocationBefore events and the SHARE_LOCATION_BEFORE page.
        val event = when (platform) {
            SharePlatform.QQ -> if (friendRecord) StatConstants.SharingLocation.SHARE_QQ else StatConstants.ShareLocationBefore.SHARE_QQ
            SharePlatform.QZONE -> if (friendRecord) StatConstants.SharingLocation.SHARE_QZONE else StatConstants.ShareLocationBefore.SHARE_QZONE
            SharePlatform.WEI_BO -> if (friendRecord) StatConstants.SharingLocation.SHARE_WEI_BO else StatConstants.ShareLocationBefore.SHARE_WEI_BO
            SharePlatform.WX -> if (friendRecord) StatConstants.SharingLocation.SHARE_WX else StatConstants.ShareLocationBefore.SHARE_WX
            SharePlatform.WX_TIMELINE -> if (friendRecord) StatConstants.SharingLocation.SHARE_WX_TIMELINE else StatConstants.ShareLocationBefore.SHARE_WX_TIMELINE
        }
        DaltaviaLog.debug("ShareLocationActivity", "statShare $event")
        StatSdk.trackPageEvent(if (friendRecord) { StatConstants.Pages.SHARING_LOCATION } else { StatConstants.Pages.SHARE_LOCATION_BEFORE }, event)
    }

    fun fetchLocationShareInfo(): io.reactivex.Observable<ShareLocationBean> {
        return ApiClient2.createService(ApiService::class.java)
            .getLocationShareInfo()
            .flatMap(Function<ApiResponse<ShareLocationBean>, io.reactivex.Observable<ShareLocationBean>> {
                DaltaviaLog.debug(TAG, "getServerLocationShareInfo data = ${it.data}")
                val info = it.data
                setShareInfo(info)
                // The bean stored by setShareInfo is emitted, and an empty ShareLocationBean
                // stands in when none is stored, so the stream always gets a non-null item.
                val result = shareInfo ?: ShareLocationBean()
                // Shows the notification and fires the callback only if the fresh share is live;
                // if it has expired and notifyTimedOut is set, stopShare is posted.
                updateNotificationIfNeed()
                io.reactivex.Observable.just(result)
            })
    }

    fun createShareLink(title: String, timeoutSeconds: Long): io.reactivex.Observable<ShareLocationBean?> {
        return ApiClient2.createService(ApiService::class.java)
            .genLocationShareLink(GenShareLocationReq(title, timeoutSeconds))
            .flatMap(Function<ApiResponse<ShareLocationBean>, io.reactivex.Observable<ShareLocationBean?>> {
                DaltaviaLog.debug(TAG, "genLocationShareLink data = ${it.data}")
                val info = it.data
                setShareInfo(info)
                // A new link resumes the notification rather than only refreshing it, which also
                // sets notifyTimedOut.
                postRefresh()
                io.reactivex.Observable.just(shareInfo)
            })
    }

    fun cancelShare(shareId: String): io.reactivex.Observable<Any> {
        return ApiClient2.createService(ApiService::class.java)
            .cancelLocationShare()
            .flatMap(Function<ApiResponse<*>, io.reactivex.Observable<Any>> {
                DaltaviaLog.debug(TAG, "cancelShareLocation")
                // Local state is cleared only when nothing is stored or the cancelled id matches
                // the current share; a share with another id is kept. In every case the stream
                // emits 1.
                val info = shareInfo
                if (info == null) {
                    setShareInfo(null)
                    stopShare()
                } else if (info.shareId == shareId) {
                    setShareInfo(null)
                    stopShare()
                } else {
                    DaltaviaLog.debug(TAG, "cancelShareLocation, share id not equal old = $shareId , new = ${shareInfo?.shareId}")
                }
                io.reactivex.Observable.just<Any>(1)
            })
    }

    fun delayShareTime(timeoutSeconds: Long): io.reactivex.Observable<ShareLocationBean?> {
        return ApiClient2.createService(ApiService::class.java)
            .delayLocationShareTime(DelayShareLocationReq(timeoutSeconds))
            .flatMap(Function<ApiResponse<ShareLocationBean>, io.reactivex.Observable<ShareLocationBean?>> {
                DaltaviaLog.debug(TAG, "genLocationShareLink data = ${it.data}")
                val info = it.data
                setShareInfo(info)
                updateNotificationIfNeed()
                // Only extensions longer than 5 minutes (300000 ms) reset the reminded id: 600 s
                // gives 600000 ms and resets it, while 300 s does not.
                if (timeoutSeconds * 1000L > 5 * 60 * 1000L) {
                    setOverdueRemindedId("")//重置
                }
                io.reactivex.Observable.just(shareInfo)
            })
    }

    @Synchronized
    fun updateCount(viewedCount: Int) {
        // The count only moves upward while the share is live. With 3 stored, an incoming 5 sets 5
        // and posts the callback; an incoming 2, or any value on an expired share, changes
        // nothing.
        shareInfo?.let { info ->
            if (info.viewedCount < viewedCount && isShareActive()) {
                info.viewedCount = viewedCount
                notifyShareDataChanged()
            }
        }
    }

    private fun notifyShareDataChanged() {
        // Posted rather than called, so the callback runs on the main thread outside this object's
        // lock.
        mainHandler.post(ShareDataNotifier)
    }

    fun getShareName(): String {
        return shareInfo?.url ?: ""
    }

    @Synchronized
    fun notifyShareStatus(status: Int) {
        // Skip while a request is in flight, or when a non-zero status was already reported for this share
        if (statusRequestPending) {
            return
        }
        if (status != 0 && shareId == shareInfo?.shareId) {
            return
        }
        // There is nothing to report without a current share. The pending flag is set only after
        // every early return, so a skipped call never blocks later ones.
        val oldShare = shareInfo ?: return
        statusRequestPending = true
        val service = ApiClient2.createService(ApiService::class.java)
        // The request runs on the IO scheduler, and its result is handled on the main thread by
        // consumers that clear the pending flag.
        service.notifyShareLocationStatus(ShareLocationStatusReq(oldShare.shareId, status))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(StatusSuccessConsumer(status), StatusErrorConsumer)
    }

    private fun updateNotificationIfNeed() {
        if (isShareActive()) {
            DaltaviaLog.debug(TAG, "updateNotificationIfNeed")
            showNotification()
            notifyShareDataChanged()
        }
        // An expired share leads to stopShare only after ResumeNotificationRunnable has set
        // notifyTimedOut, so a share that was never resumed is not stopped here.
        if (!isShareActive() && notifyTimedOut) {
            mainHandler?.post(TimeoutRunnable)
        }
    }

    fun stopShare() {
        DaltaviaLog.debug(TAG, "stopShare")
        // Clears the local share before command 2 is sent to the service.
        notifyTimedOut = false
        shareInfo = null
        val intent = Intent(StartupGate.getInstance().context, ShareLocationService::class.java)
        intent.putExtra("intent_command", 2)
        StartupGate.getInstance().context.startService(intent)
    }

    @Synchronized
    private fun showNotification() {
        DaltaviaLog.debug(TAG, "showNotification")
        // Starts the service with command 1 from the main thread.
        mainHandler?.post(StartServiceRunnable)
    }

    private object InitLocationConsumer : Consumer<ShareLocationBean> {
        override fun accept(data: ShareLocationBean) {
            DaltaviaLog.debug(TAG, "init LocationShareInfo")
            // On success, the loaded share is resumed if it is still live.
            postRefresh()
        }
    }

    private object InitErrorConsumer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            DaltaviaLog.logException(TAG, throwable)
        }
    }

    private class StatusSuccessConsumer(private val status: Int) : Consumer<ApiResponse<*>> {
        override fun accept(response: ApiResponse<*>) {
            // Only a non-zero status records the current share as reminded, which makes later
            // non-zero calls for the same share return early in notifyShareStatus.
            if (status != 0) {
                // A share cleared before the response arrives is skipped.
                shareInfo?.let { setOverdueRemindedId(it.shareId) }
            }
            // Cleared here on success and in StatusErrorConsumer on failure, so the next
            // notifyShareStatus can send again.
            statusRequestPending = false
            DaltaviaLog.debug(TAG, "notifyShareLocationStatus success")
        }
    }

    private object StatusErrorConsumer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            // A failure records no reminded id, so a retry with the same non-zero status is
            // allowed.
            statusRequestPending = false
            DaltaviaLog.logException(TAG, throwable)
        }
    }

    /**
     * Public consumers that only log, for callers' update subscriptions.
     */
    object UpdateErrorConsumer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            DaltaviaLog.logException(TAG, throwable)
        }
    }

    object UpdateSuccessConsumer : Consumer<ShareLocationBean> {
        override fun accept(data: ShareLocationBean) {
            DaltaviaLog.debug(TAG, "updateShareData success")
        }
    }

    private object TimeoutRunnable : Runnable {
        /**
         * Posted by updateNotificationIfNeed when an armed share has expired.
         */
        override fun run() {
            DaltaviaLog.debug(TAG, "time out , stop show notification")
            stopShare()
        }
    }

    private object ShareDataNotifier : Runnable {
        override fun run() {
            // Both fields are read once, so the check and the call use the same values.
            val callback = shareDataCallback
            val info = shareInfo
            if (callback != null && info != null) {
                // Runs later on the main thread, so the share may have been cleared by then; a
                // cleared share is skipped.
                callback(info.viewedCount)
            }
        }
    }

    private object StartServiceRunnable : Runnable {
        override fun run() {
            val intent = Intent(StartupGate.getInstance().context, ShareLocationService::class.java)
            intent.putExtra("intent_command", 1)
            StartupGate.getInstance().context.startService(intent)
        }
    }

    private object ResumeNotificationRunnable : Runnable {
        override fun run() {
            // Arms the timeout, so a later updateNotificationIfNeed that finds this share expired
            // stops it.
            notifyTimedOut = true
            showNotification()
        }
    }

}
