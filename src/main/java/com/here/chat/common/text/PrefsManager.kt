/*
 * Wraps one SharedPreferences file per id, named "SP_" plus the id, behind a singleton with a
 * single shared editor. init opens the file and moves a fixed set of legacy values out of
 * PrefUtils; every getter and putter first calls ensureInit, which opens the file with an empty id
 * if init never ran. Writes on the main thread commit at once; writes from other threads post
 * msgCommit to a main-looper CommitHandler, which calls postCommit, and postCommit runs
 * CommitRunnable on the thread pool to commit the same editor.
 */
package com.here.chat.common.text

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import com.here.chat.common.support.StartupGate
import com.here.chat.common.support.ThreadPoolManager
import com.daltavia.utils.DaltaviaLog

object PrefsManager {

    private val TAG = PrefsManager::class.java.simpleName

    private var sp: SharedPreferences?= null

    /**
     * Every put goes through this one editor, so a single commit flushes all puts made since the
     * previous one.
     */
    internal var editor: SharedPreferences.Editor?= null

    /**
     * The message code that commitIfNeeded sends and CommitHandler checks for.
     */
    val msgCommit = 1

    /**
     * Bound to the main looper, so commit messages sent from any thread are handled on the main
     * thread.
     */
    private val handler = CommitHandler(Looper.getMainLooper())

    /**
     * Calling init again replaces sp and editor, so later puts and any queued commit go to the new
     * id's file. It holds the same object lock as ensureInit.
     */
    @Synchronized
    fun init(id: String, context: Context) {
        DaltaviaLog.debug(TAG, "init  $id")
        val filename = "SP_$id"
        sp = context.getSharedPreferences(filename, Context.MODE_PRIVATE)
        editor = sp!!.edit()

        //兼容旧版本
        val oldSoundSwitch = PrefUtils.getBoolean("sound_switch", id, true)
        if (!oldSoundSwitch){
            DaltaviaLog.debug(TAG, "sync old oldSoundSwitch ")
            putBoolean("sound_switch", false)
            PrefUtils.putBoolean("sound_switch", id, true)
        }
        val oldVibrationSwitch = PrefUtils.getBoolean("vibration_switch", id, true)
        if (!oldVibrationSwitch){
            DaltaviaLog.debug(TAG, "sync old oldVibrationSwitch ")
            putBoolean("vibration_switch", false)
            PrefUtils.putBoolean("vibration_switch", id, true)
        }
        val oldRequestData = PrefUtils.getString("request_and_recommend_friend", id)
        // An empty legacy string means there is nothing to move. After copying, the legacy value
        // is blanked so the move happens once.
        if (!TextUtils.isEmpty(oldRequestData)){
            DaltaviaLog.debug(TAG, "sync old oldRequestData $oldRequestData")
            putString("request_and_recommend_friend", oldRequestData)
            PrefUtils.putString("request_and_recommend_friend", id, "")
        }
        val oldLastChatType = PrefUtils.getString("last_chat_type", id)
        if (!TextUtils.isEmpty(oldLastChatType)){
            DaltaviaLog.debug(TAG, "sync old oldLastChatType $oldLastChatType")
            putString("last_chat_type", oldLastChatType)
            PrefUtils.putString("last_chat_type", id, "")
        }
        val oldConversionRedPoint = PrefUtils.getBoolean("show_conversion_red_point", id, false)
        if (oldConversionRedPoint){
            DaltaviaLog.debug(TAG, "sync oldConversionRedPoint ")
            putBoolean("show_conversion_red_point", true)
            PrefUtils.putBoolean("show_conversion_red_point", id, false)
        }
    }

    @Synchronized
    private fun ensureInit() {
        if (null == sp) {
            val context = StartupGate.getInstance().context
            init("", context)
        }
    }

    fun getBoolean(key: String): Boolean {
        ensureInit()
        return getBoolean(key, false)
    }

    fun getBoolean(key: String, defValue: Boolean): Boolean {
        ensureInit()
        return sp!!.getBoolean(key, defValue)
    }

    fun putBoolean(key: String, value: Boolean) {
        ensureInit()
        editor!!.putBoolean(key, value)
        commitIfNeeded()
    }

    fun getInt(key: String, defValue: Int): Int {
        ensureInit()
        return sp!!.getInt(key, defValue)
    }

    fun putInt(key: String, value: Int) {
        ensureInit()
        editor!!.putInt(key, value)
        commitIfNeeded()
    }

    fun getString(key: String): String {
        ensureInit()
        return getString(key, "")
    }

    fun getString(key: String, defValue: String): String {
        ensureInit()
        return sp!!.getString(key, defValue)
    }

    fun putString(key: String, value: String) {
        ensureInit()
        editor!!.putString(key, value)
        commitIfNeeded()
    }

    private fun commitIfNeeded() {
        // This compares thread ids to find the main thread, where commit blocks until the disk
        // write ends. On any other thread, removing the pending message first keeps at most one
        // msgCommit queued. For example, three quick puts from a worker leave one message, and one
        // commit flushes all three.
        if (Thread.currentThread().id == Looper.getMainLooper().thread.id) {
            DaltaviaLog.verbose(TAG, "commitIfNeeded now")
            editor!!.commit()
        } else {
            DaltaviaLog.verbose(TAG, "commitIfNeeded by msg")
            handler.removeMessages(msgCommit)
            handler.sendMessage(Message.obtain(handler, msgCommit))
        }
    }

    /**
     * CommitHandler calls this on the main thread. It moves the blocking commit onto a pool
     * thread.
     */
    fun postCommit() {
        ThreadPoolManager.getInstance().execute(CommitRunnable)
    }
}
