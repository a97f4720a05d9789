package com.here.chat.logic.manager

/**
 * Plays a face's sound through the app's sound player.
 */
object FaceSoundManager {
    fun play(soundResId: Int) {
        if (soundResId > 0) {
            InstanceManager.soundPlayer.playSound(soundResId)
        }
    }
}
