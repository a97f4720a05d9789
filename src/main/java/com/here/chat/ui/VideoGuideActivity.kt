/*
 * Plays a guide video with the music stream muted, then opens the login screen when the video ends
 * or the start button is tapped. The music volume read at startup is put back in onDestroy.
 * onPause stops playback and sets wasPaused, so onResume calls playVideo again to restart it. The
 * back key is swallowed, so back does not leave the guide.
 */
package com.here.chat.ui

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.widget.TextView
import com.here.chat.R
import com.here.chat.common.text.PrefUtils
import com.here.chat.stat.StatConstants
import com.here.chat.stat.StatSdk
import com.here.chat.view.CustomVideoView
import com.daltavia.utils.DaltaviaLog

class VideoGuideActivity : BaseActivity() {
    /**
     * onPause以后是否需要重新开始播放
     */
    private var wasPaused = false

    /**
     * Music stream volume from before muting, restored in onDestroy.
     */
    private var originalVolume: Int = 0
    private val TAG = "VideoGuideActivity"
    /**
     * Cleared by goToLogin so a completion event after navigation does not open login a second
     * time.
     */
    var shouldNavigateOnComplete = true

    override fun initContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_video_guide)
        val audio = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        originalVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);

        playVideo()
    }

    /**
     * Sets the source, starts playback and registers both listeners; it runs again on each resume
     * after a pause, so the listeners are set again too.
     */
    private fun playVideo() {
        val uri = Uri.parse("android.resource://" + packageName + "/2131492919")
        findViewById<CustomVideoView>(R.id.custom_video_view).setVideoURI(uri)
        findViewById<CustomVideoView>(R.id.custom_video_view).start()
        //设置播放结束监听
        findViewById<CustomVideoView>(R.id.custom_video_view).setOnCompletionListener {
            if (shouldNavigateOnComplete) {
                goToLogin()
            }
        }

        findViewById<TextView>(R.id.start).setOnClickListener {
            goToLogin()
        }
    }

    private fun goToLogin() {
        // Marks the guide as shown and passes LoginActivity an extra saying the video has already
        // played.
        PrefUtils.putBoolean("app_guide_is_showed", true)
        val intent = Intent(this@VideoGuideActivity, LoginActivity::class.java)
        intent.putExtra("has_played_video", true)
        startActivity(intent)
        finish()
        StatSdk.trackPageEventWithContent(StatConstants.Pages.NEW_USER_GUIDE, StatConstants.NewUserGuide.GUIDE_FINISH, "点击 立即体验")
        shouldNavigateOnComplete = false
    }

    override fun onResume() {
        DaltaviaLog.debug(TAG, "onResume")
        super.onResume()

        if (wasPaused) {
            playVideo()
            wasPaused = false
        }
    }

    override fun onPause() {
        DaltaviaLog.debug(TAG, "onPause")
        super.onPause()
        findViewById<CustomVideoView>(R.id.custom_video_view)?.stopPlayback()
        wasPaused = true
    }

    override fun onDestroy() {
        super.onDestroy()
        DaltaviaLog.verbose(TAG, "onDestroy")
        findViewById<CustomVideoView>(R.id.custom_video_view)?.stopPlayback()
        //恢复音量
        val audio = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the back key, so pressing it does nothing on this screen.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
