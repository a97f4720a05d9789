/*
 * Sends peek requests for users to the API with two throttles. peekOnHome sends one request for
 * all friends at most once every 3 minutes, and peekFriend allows each uid once per minute.
 * peekFriend's per-uid times are saved to prefs as JSON under "peek_data", and loadPeekMap
 * restores them. If loadPeekMap has not run, peekFriend starts from an empty map, and its save
 * replaces what was stored. Requests run on an io thread, and results and errors are logged on the
 * main thread.
 */
package com.here.chat.logic.manager

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.here.chat.common.hereapi.ApiService
import com.here.chat.common.hereapi.bean.ApiResponse
import com.here.chat.common.hereapi.bean.PeekRequestItem
import com.here.chat.common.support.ApiClient2
import com.here.chat.common.text.PrefsManager
import com.daltavia.utils.DaltaviaLog.logException
import com.daltavia.utils.DaltaviaLog.verbose
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/**
 * peek请求管理
 */
object PeekManager {

    private val tag: String = "PeekManager"
    /**
     * Maps uid to the millisecond time of its last peekFriend request; null until loaded or until
     * the first peekFriend.
     */
    private var peekMap: HashMap<String, Long>? = null
    /**
     * Kept only in memory, so the home throttle resets when the process starts; the initial 0 lets
     * the first call through.
     */
    private var lastPeekTime: Long = 0
    private val gson = Gson()

    /**
     * 加载peek数据
     */
    fun loadPeekMap() {
        val peekDataJson = PrefsManager.getString("peek_data", "")
        if (!TextUtils.isEmpty(peekDataJson)) {
            // An empty or missing pref value leaves peekMap as it was.
            peekMap = gson.fromJson<HashMap<String, Long>>(peekDataJson, object : TypeToken<HashMap<String, Long>>() {
            }.type)
        }
    }

    /**
     * 单次peek请求
     *
     * @param peekList peeK列表
     */
    private fun sendPeekRequest(peekList: ArrayList<PeekRequestItem>) {
        // An empty list sends nothing. Because of subscribeOn, the service is created and called
        // inside flatMap on the io thread.
        if (peekList.size > 0) {
            Observable.just(1)
                    .flatMap { ApiClient2.createService(ApiService::class.java).peek(peekList) }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(PeekResultConsumer, PeekErrorConsumer)
        }
    }

    /**
     * 打开首页peek
     */
    fun peekOnHome() {
        // 3 * 60 * 1000 = 180,000 ms. The time is recorded before sending, so a failed request
        // still blocks retries for 3 minutes.
        if (System.currentTimeMillis() - lastPeekTime > 3 * 60 * 1000) {
            lastPeekTime = System.currentTimeMillis()
            verbose(tag, "peekOnHome")
            val peekList = ArrayList<PeekRequestItem>()
            for (friend in FriendManager.friendsCopy()) {
                addPeekItem(friend.uid, peekList)
            }
            sendPeekRequest(peekList)
        } else {
            verbose(tag, "peekOnHome not for within 3 min")
        }
    }


    /**
     * 每次点进好友列表，peek
     */
    fun peekFriend(uid: String) {
        verbose(tag, "peekOnFriendChose")
        // Example: calls at 0 and 30,000 ms for one uid make the second return early; a call at
        // 61,000 ms passes, and its time is saved before the request goes out.
        if (peekMap != null && peekMap!!.containsKey(uid)) {
            if (System.currentTimeMillis() - peekMap!![uid]!! < 60 * 1000) {
                return
            }
        } else if (peekMap == null) {
            peekMap = HashMap()
        }
        peekMap!![uid] = System.currentTimeMillis()
        PrefsManager.putString("peek_data", gson.toJson(peekMap))
        peekUser(uid)
    }

    /**
     * 获取用户peek
     */
    fun peekUser(uid: String) {
        // No throttle here; callers that need one go through peekFriend or peekOnHome.
        val peekList = ArrayList<PeekRequestItem>()
        addPeekItem(uid, peekList)
        sendPeekRequest(peekList)
    }

    /**
     * 添加peek请求项
     */
    private fun addPeekItem(uid: String, peekList: ArrayList<PeekRequestItem>) {
        val item = PeekRequestItem()
        item.uid = uid
        // Every peek request item carries "1" in its score field.
        item.score = "1"
        peekList.add(item)
    }

    private object PeekResultConsumer : Consumer<ApiResponse<*>> {
        override fun accept(res: ApiResponse<*>) {
            // Logs the whole response serialized back to JSON.
            verbose(tag, "" + Gson().toJson(res))
        }
    }

    private object PeekErrorConsumer : Consumer<Throwable> {
        override fun accept(e: Throwable) {
            logException(tag, e)
        }
    }

}
