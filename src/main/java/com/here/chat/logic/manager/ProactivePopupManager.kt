/*
 * Queues incoming popup messages and shows them one at a time as a popup activity while the app is
 * in the foreground, and posts a system notification in other cases. Producers append to
 * pendingQueue and call popupIfNeeded, which takes the head, fetches the sender's user info, folds
 * queued duplicates into one message, records the request and starts ProactivePopupActivity.
 * isPopulating stays true from the start of the fetch until resetPopulating is called, so only one
 * popup is handled at a time. Add-friend popups are limited per sender per calendar day using
 * timestamps persisted as JSON under "add_friend_request", which loadAddRecords reads back.
 */
package com.here.chat.logic.manager

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.graphics.BitmapFactory
import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.here.chat.R
import com.here.chat.common.hereapi.bean.CustomMessageData
import com.here.chat.common.hereapi.bean.FriendRequestMsgRecordBean
import com.here.chat.common.hereapi.bean.UserInfo3
import com.here.chat.common.support.StartupGate
import com.here.chat.common.text.PrefsManager
import com.here.chat.ui.HomeActivity
import com.here.chat.ui.ProactivePopupActivity
import com.here.chat.util.ErrorHandler
import com.here.chat.util.ToastUtil
import com.daltavia.utils.DaltaviaLog
import com.tencent.imsdk.TIMMessage
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.ArrayDeque
import java.util.Calendar
import java.util.Locale

object ProactivePopupManager {
    val TAG = ProactivePopupManager.javaClass.simpleName

    /**
     * FIFO of messages waiting to pop up: producers add at the tail, popupIfNeeded takes from the
     * head, and filterRepetitionMsg removes duplicates from anywhere in it.
     */
    val pendingQueue = ArrayDeque<PopupMessage>()

    /**
     * type is 1 for add friend, 2 for become friends and 3 for recommend friends, per the comments
     * in popupIfNeeded; headImgUrl, name, phoneHash and remark stay empty until the user info
     * fetch succeeds.
     */
    class PopupMessage {
        var type: Int = 0
        var friendUid = ""
        var headImgUrl = ""
        var name = ""
            set(value) {
                field = value
            }
        var phoneHash = ""
        var remark = ""
        var friendInfo: CustomMessageData? = null
        var timMessage: TIMMessage? = null
    }

    /**
     * Set before a fetch starts and cleared only by resetPopulating, so while it is true
     * popupIfNeeded shows nothing.
     */
    var isPopulating = false

    /**
     * The message being processed, read by startPopupActivity; filterRepetitionMsg can replace it
     * with a later duplicate.
     */
    var currentPopup: PopupMessage? = null

    private val gson = Gson()

    /**
     * Single callback, replaced by each setOnFriendSaved call, run after saveFriendRequestMsg
     * persists the request list.
     */
    private var onFriendSaved: (() -> Unit)? = null

    /**
     * Maps a sender uid to the millisecond times its add-friend popups were shown.
     */
    private val addRecords = HashMap<String, ArrayList<Long>>()

    /**
     * Replaces the in-memory map with the persisted one; if the value is empty or fails to parse,
     * the map stays empty and the exception is only logged.
     */
    fun loadAddRecords() {
        DaltaviaLog.debug(TAG, "initAddRecord")
        addRecords.clear()
        val map = PrefsManager.getString("add_friend_request")
        if (!TextUtils.isEmpty(map)) {
            try {
                gson.fromJson<HashMap<String, ArrayList<Long>>>(
                    map,
                    object : TypeToken<HashMap<String, ArrayList<Long>>>() {
                    }.type
                )?.let {
                    addRecords.putAll(it)
                }
            } catch (e: Exception) {
                DaltaviaLog.logException(TAG, e)
            }
        }
    }

    /**
     * Drops the uid's history and rewrites the preference; nothing is written when the uid has no
     * entry.
     */
    fun removeAddRecord(uid: String) {
        if (addRecords.containsKey(uid)) {
            addRecords.remove(uid)
            val tmp = gson.toJson(addRecords)
            DaltaviaLog.verbose(TAG, "save = $tmp")
            PrefsManager.putString("add_friend_request", tmp)
        }
    }

    /**
     * Keeps only the uid's timestamps that fall on today's year, month and day in the default
     * calendar, and returns false once two or more remain. Example: shown at 09:00 and 14:00 today
     * and once yesterday leaves two, so false; an unknown uid gives true. The pruned list is
     * changed in memory but not persisted here.
     */
    private fun isShowAddFriend(id: String): Boolean {
        return if (addRecords.containsKey(id)) {
            val today = Calendar.getInstance(Locale.getDefault())
            today.timeInMillis = System.currentTimeMillis()
            val data = addRecords[id]!!.filter {
                val record = Calendar.getInstance(Locale.getDefault())
                record.timeInMillis = it
                DaltaviaLog.verbose(TAG, "today = $today , record = $record")
                today[Calendar.YEAR] == record[Calendar.YEAR] && today[Calendar.MONTH] == record[Calendar.MONTH] && today[Calendar.DAY_OF_MONTH] == record[Calendar.DAY_OF_MONTH]
            }
            // filter returned a new list, so clearing the stored list in place does not empty data
            // before addAll.
            addRecords[id]!!.clear()
            addRecords[id]!!.addAll(data)
            if (data.size >= 2) {
                DaltaviaLog.debug(TAG, "isShowAddFriend has too more add request , id = $id , data = $data")
                false
            } else
                true
        } else
            true
    }

    fun setOnFriendSaved(f: () -> Unit) {
        onFriendSaved = f
    }

    fun resetPopulating() {
        isPopulating = false
    }

    /**
     * Subscription of the in-flight fetch; while it exists and is not disposed, popupIfNeeded
     * shows nothing.
     */
    private var popupDisposable: Disposable? = null

    fun popupIfNeeded() {
        DaltaviaLog.verbose(TAG, "popup if needed")
        // Passes only when no popup is active and no fetch subscription is still live; the nested
        // checks then require that no popup activity is open and that isForeground() is true.
        if (!isPopulating && popupDisposable?.isDisposed != false)
            if (!InitManager.isActivityOpen(ProactivePopupActivity::class.java))
                if (InitManager.isForeground()) {
                    // Returning here leaves isPopulating false, so the next offered message can
                    // start a popup.
                    if (pendingQueue.isEmpty()) {
                        DaltaviaLog.debug(TAG, "popup deque is empty not popup")
                        return
                    }
                    // The head is removed before the checks below, so a rate-limited or
                    // already-friend message is marked read and lost, and this call does not go on
                    // to the next message.
                    val popup = pendingQueue.pollFirst()
                    currentPopup = popup

                    // Any other type has already been polled, so it is dropped with only a log and
                    // isPopulating stays false.
                    when (popup.type) {
                        // add friend, become friends, recommend friends
                        1, 2, 3 -> {
                            //if request too more, don't notifi
                            if (currentPopup!!.type == 1 && !isShowAddFriend(currentPopup!!.friendUid)) {
                                IMSDKManager.markRead(currentPopup!!.timMessage!!)
                                return
                            }
                            if (FriendManager.isFriend(currentPopup!!.friendUid)) {
                                DaltaviaLog.verbose(TAG, "already become friend. not to popup")
                                IMSDKManager.markRead(currentPopup!!.timMessage!!)
                                return
                            }

                            val type = currentPopup!!.type
                            DaltaviaLog.verbose(TAG, "popupAfterGotFriendInfo")
                            // Set before subscribing, so a popupIfNeeded call made while the fetch
                            // runs returns at the first check.
                            isPopulating = true
                            var ob = FriendManager.fetchFriendWithCache(currentPopup!!.friendUid)
                            // For become-friends the fetched user is added as a friend and its
                            // location is fetched; the location value is discarded and the user
                            // passed on, with defaultIfEmpty keeping the user when no location is
                            // emitted.
                            if (type == 2) {
                                ob = ob.flatMap {
                                    FriendManager.addFriend(it!!)
                                    LocationManager2.fetchFriendLocation(currentPopup!!.friendUid).map { _ ->
                                        it
                                    }.defaultIfEmpty(it)
                                }
                            }
                            // Fetch runs on the io scheduler; the result is handled on the main
                            // thread, where activities may be started.
                            popupDisposable = ob.subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({
                                    currentPopup = filterRepetitionMsg(currentPopup!!)//去掉重复的并且把这个消息设置为已读
                                    currentPopup!!.headImgUrl = it!!.headImgUrl
                                    currentPopup!!.name = it!!.displayName
                                    currentPopup!!.phoneHash = it.phoneHash
                                    currentPopup!!.remark = it.remark ?: ""
                                    saveFriendRequestMsg(type, it)
                                    // If no usable top activity exists, the flag is reset but the
                                    // message, already polled, is not shown.
                                    val topActivity = InitManager.getTopActivity()
                                    if (topActivity != null && !topActivity.isFinishing) {
                                        DaltaviaLog.debug(TAG, "start ProactivePopupActivity")
                                        startPopupActivity(topActivity, type)
                                    } else {
                                        DaltaviaLog.debug(TAG, "top activity is null or is finishing not popup")
                                        resetPopulating()
                                    }
                                }, {

                                    // The failed message is not requeued; the flag is reset and
                                    // the next queued message is tried at once.
                                    DaltaviaLog.logException(TAG, it)
                                    ErrorHandler.reportException(it)
                                    resetPopulating()
                                    popupIfNeeded()
                                })
                        }
                        else -> {
                            DaltaviaLog.error(TAG, "notification msg failed type")
                        }
                    }

                } else
                    DaltaviaLog.debug(TAG, "is populating: $isPopulating," + " isAppForground:${InitManager.isForeground()} popupOb disposed = ${popupDisposable == null || popupDisposable?.isDisposed == true}, not popup")
            else
                DaltaviaLog.debug(TAG, "is populating: $isPopulating," + " isAppForground:${InitManager.isForeground()} popupOb disposed = ${popupDisposable == null || popupDisposable?.isDisposed == true}, not popup")
        else
            DaltaviaLog.debug(TAG, "is populating: $isPopulating," + " isAppForground:${InitManager.isForeground()} popupOb disposed = ${popupDisposable == null || popupDisposable?.isDisposed == true}, not popup")
    }

    /**
     * Handles only types 1 and 3. A new uid gets a fresh record; type 1 always overwrites; type 3
     * on an existing type-1 record only refreshes msgTime, so it stays an add-friend record, and
     * otherwise overwrites. The list is then saved and the callback runs.
     */
    fun saveFriendRequestMsg(type: Int, friend: UserInfo3) {
        when (type) {
            // add friend, recommend friends
            1, 3 -> {
                DaltaviaLog.debug(FriendManager.TAG, "saveFriendRequestMsg type" + type)
                if (!FriendManager.cachedUsers.containsKey(friend.uid)) {
                    val friendMsgBean: FriendRequestMsgRecordBean =
                        FriendRequestMsgRecordBean.fromFriend(friend, type)
                    FriendManager.cachedUsers[friend.uid] = friendMsgBean
                } else {

                    if (type == 1) {
                        FriendManager.cachedUsers[friend.uid] = FriendRequestMsgRecordBean.fromFriend(friend, type)
                    } else if (type == 3) {
                        if (FriendManager.cachedUsers[friend.uid]!!.msgType == 1) {
                            FriendManager.cachedUsers[friend.uid]!!.msgTime = System.currentTimeMillis()
                        } else {
                            FriendManager.cachedUsers[friend.uid] = FriendRequestMsgRecordBean.fromFriend(friend, type)
                        }
                    }
                }
                FriendManager.saveFriendRequests()
                onFriendSaved?.invoke()
            }
            else -> {
            }
        }
    }

    /**
     * Compares friendInfo.type, a string, not PopupMessage.type, over a snapshot of the queue;
     * queued items without friendInfo never match.
     */
    fun isRepetitionMsg(uid: String, type: String): Boolean {
        pendingQueue.toList().forEach {
            if (it.friendInfo != null && it.friendInfo!!.type == type && it.friendUid == uid) {
                DaltaviaLog.debug(TAG, "isRepetitionMsg id = $uid type = $type")
                return true
            }
        }
        return false
    }

    /**
     * Iterates a copy so that removing entries from pendingQueue does not disturb the loop.
     * Example: current A with queue [A2, B, A3] of the same uid and type, all with friendInfo: A
     * and A2 are marked read, A3 is returned and the queue becomes [B].
     */
    fun filterRepetitionMsg(current: PopupMessage): PopupMessage {
        var topMessage: PopupMessage = current
        pendingQueue.toList().forEach {
            if (it.friendInfo != null && it.type == current.type && it.friendUid == current.friendUid) {
                DaltaviaLog.debug(TAG, "filteRepetitionMsg id = ${it.friendUid}")
                if (topMessage.timMessage != null)
                //将当前正在被通知的消息设为已读
                    IMSDKManager.markRead(topMessage.timMessage!!)
                topMessage = it
                pendingQueue.remove(it)//将其他重复的消息移除
            }
        }
        return topMessage
    }

    /**
     * For add-friend popups, the current time is appended to the sender's history and the whole
     * map is persisted, so isShowAddFriend counts this popup next time.
     */
    fun startPopupActivity(activity: Activity, type: Int) {
        //记录添加好友请求什么时间受到了请求，判断时要比较当天发送少过3条
        if (type == 1) {
            val id = currentPopup!!.friendUid
            if (addRecords.containsKey(id))
                addRecords[id]!!.add(System.currentTimeMillis())
            else {
                addRecords[id] = arrayListOf(System.currentTimeMillis())
            }
            val tmp = gson.toJson(addRecords)
            DaltaviaLog.verbose(TAG, "save = $tmp")
            PrefsManager.putString("add_friend_request", tmp)
        }
        val intent = Intent(activity, ProactivePopupActivity::class.java)
        intent.putExtra(ProactivePopupActivity.TYPE_KEY, type)
        activity.startActivity(intent)
        activity.overridePendingTransition(R.anim.ac_scale_min_to_big, R.anim.ac_null)
    }

    /**
     * Posts a notification that opens HomeActivity, using the fetched display name; if
     * getNotificationText returns empty, nothing is posted, and a fetch error shows a toast
     * instead.
     */
    fun fetchFriendAndNotify(msg: PopupMessage) {
        FriendManager.fetchFriendWithCache(msg.friendUid).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                msg.name = it!!.displayName
                val text = getNotificationText(msg.name, msg)
                if (!TextUtils.isEmpty(text)) {
                    val intent = Intent(NotificationHelper.appContext, HomeActivity::class.java)
                    intent.putExtra("key_notification_home_ac", NotificationHelper.SOURCE_TYPE)
                    intent.putExtra("key_intent_from", 2)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    val flag = PendingIntent.FLAG_CANCEL_CURRENT
                    // Pre-incrementing requestCode gives each PendingIntent its own request code,
                    // and FLAG_CANCEL_CURRENT cancels any matching earlier one.
                    val pendingIntent = PendingIntent.getActivity(NotificationHelper.appContext, ++NotificationHelper.requestCode,
                            intent, flag)!!

                    val id = NotificationHelper.getNotificationId("")
                    val bitmap = BitmapFactory.decodeResource(NotificationHelper.appContext!!.resources,
                            R.drawable.icon_logo)
                    val notification = NotificationHelper.buildNofication(text, bitmap, pendingIntent)
                    NotificationHelper.notificationManager!!.notify(id, notification)
                }
            },
                    {
                        DaltaviaLog.error(TAG, "no friend info for friend: ${msg.friendUid}")
                        DaltaviaLog.logException(TAG, it)
                        val context = StartupGate.getInstance().context
                        // Fallback text used when the error carries no message of its own.
                        val errorText = context.getString(R.string.error_get_friend_info) ?: ""
                        val errorMessage = ErrorHandler.getErrorMessageOrDefault(it, context, errorText)
                        ErrorHandler.reportException(it)
                        ToastUtil.showShort(errorMessage)
                    })
    }

    /**
     * Builds the text from format strings with the user name inserted, plus the app name for
     * recommendations; any other type returns an empty string after logging.
     */
    fun getNotificationText(userName: String, source: ProactivePopupManager.PopupMessage): String {
        val context = StartupGate.getInstance().context
        var text = ""
        when (source.type) {
            // add friend
            1 -> {
                text = String.format(context.getString(R.string.add_friend_notifiction), userName)
            }
            // recommend friends
            3 -> {
                val appName = context.getString(R.string.app_name)
                text = String.format(context.getString(R.string.notif_recommend_friend_main_desc), userName, appName)
            }
            // become friends
            2 -> {
                text = String.format(context.getString(R.string.notif_become_friend_desc), userName)
            }
            else -> {
                DaltaviaLog.error(TAG, "showNotificationBar msg failed type:${source.type}")
            }
        }
        return text
    }
}
