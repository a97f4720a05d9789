package com.here.chat.logic.manager

import com.here.chat.common.text.PrefsManager

/**
 * The app's sound player and the user's sound and vibration switches (system settings). The
 * "instances" are the sound streams that are playing.
 */
object InstanceManager {

    val soundPlayer = SoundPlayManager

    fun isSoundEnabled() = PrefsManager.getBoolean("sound_switch", true)

    fun isVibrateEnabled() = PrefsManager.getBoolean("vibration_switch", true)

    fun getAll(): Any = soundPlayer.getStreams()

    fun hasActiveInstance() = soundPlayer.getStreams().isNotEmpty()

    fun clearInstances() = soundPlayer.stopAll()
}
