/*
 * Plays raw sound resources through one shared SoundPool on the notification stream.
 * prepareSoundPoolAsync must be subscribed first, as it creates the pool, stores the context and
 * preloads msg_note; until then playSound returns at once. soundIds caches sample ids per resource
 * and streamIds the last stream started for each, which stopAll stops.
 */
package com.here.chat.logic.manager

import android.content.Context
import android.media.AudioManager
import android.media.SoundPool

import com.here.chat.R
import com.daltavia.utils.DaltaviaLog

import io.reactivex.Observable

import java.util.HashMap

/**
 * 声音播放
 */
object SoundPlayManager {

    val tag = "SoundPlayManager"
    private val soundIds = HashMap<Int, Int>()
    private val streamIds = HashMap<Int, Int>()
    var context: Context? = null
    var soundPool: SoundPool? = null
    /**
     * 开始加载声音的时间
     */
    var lastPlayTime: Long = 0


    /**
     * Lazy: the pool is created only when the Observable is subscribed, on whatever scheduler the
     * caller picks.
     */
    fun prepareSoundPoolAsync(context: Context): Observable<Any> {
        return Observable.fromCallable<Any> { createSoundPoolInternal(context) }
    }

    private fun createSoundPoolInternal(context: Context) {
        // At most 10 simultaneous streams; lastPlayTime is set just before loading so the listener
        // logs each sample's load time.
        soundPool = SoundPool(10, AudioManager.STREAM_NOTIFICATION, 5)
        soundPool!!.setOnLoadCompleteListener { _, sampleId, _ -> DaltaviaLog.verbose(tag, "load " + sampleId + " cost time = " + (System.currentTimeMillis() - lastPlayTime)) }
        this@SoundPlayManager.context = context
        lastPlayTime = System.currentTimeMillis()
        loadMsgNoteSound()
    }

    fun loadMsgNoteSound() {
        soundIds.put(R.raw.msg_note, soundPool!!.load(context, R.raw.msg_note, 1))
    }

    /** Plays a raw sound when the sound switch is on; a sound not loaded yet is loaded first. */
    @Synchronized
    fun playSound(resId: Int) {
        val pool = soundPool ?: return
        if (!InstanceManager.isSoundEnabled()) return
        // An uncached resource is loaded now and its sample id stored; each play overwrites the
        // resource's stream id, so stopAll stops only its latest stream.
        val soundId = soundIds[resId] ?: pool.load(context, resId, 1).also { soundIds[resId] = it }
        streamIds[resId] = pool.play(soundId, 1f, 1f, 1, 0, 1f)
    }

    @Synchronized
    fun getStreams(): Map<Int, Int> = HashMap(streamIds)

    @Synchronized
    fun stopAll() {
        streamIds.values.forEach { soundPool?.stop(it) }
        streamIds.clear()
    }

}
