/*
 * Keeps a stack of SkipTrack entries and replays them as activity launches. push disables replay
 * until resume is called. pop always removes the top entry but returns it only while replay is
 * enabled, so a pop during the disabled window discards that entry. navigateToSkipTrack maps each
 * entry's class to its launch call, and clear empties the stack and disables replay.
 */
package com.here.chat.logic.manager

import android.content.Context
import android.content.Intent
import com.here.chat.ui.FriendProfileActivity
import com.here.chat.ui.FriendsActivity
import com.here.chat.ui.HomeActivity
import com.here.chat.ui.UserCenterActivity
import java.util.ArrayDeque

object SkipTrackManager {
    private val skipStack: ArrayDeque<SkipTrack> = ArrayDeque()
    private var skipEnabled = false

    fun resume() {
        skipEnabled = true
    }

    fun push(skipTrack: SkipTrack) {
        skipEnabled = false
        skipStack.push(skipTrack)
    }

    fun pop(): SkipTrack? {
        val track = when {
            // Removal happens whether or not replay is enabled; an empty stack yields null.
            skipStack.isNotEmpty() -> skipStack.pop()
            else -> null
        }
        return when (skipEnabled) {
            true -> track
            else -> null

        }
    }

    fun navigateToSkipTrack(context: Context, skipTrack: SkipTrack) {
        val skipClass = skipTrack.skipClass
        // Matches the exact class, and a null or unlisted class does nothing. HomeActivity
        // receives the uid and acStatus as key_skip_status, while UserCenterActivity and
        // FriendsActivity get only the skip flag.
        when (skipClass) {
            HomeActivity::class.java -> {
                HomeActivity.LAUNCHER.createIntent(context, 4, skipTrack.friendUid)
                    .apply {
                        putExtra("key_skip_status", skipTrack.acStatus)
                    }
                    .let {
                        context.startActivity(it)
                    }
            }
            UserCenterActivity::class.java ->
                context.startActivity(withSkipFlag(Intent(context, skipTrack.skipClass)))
            FriendsActivity::class.java ->
                context.startActivity(withSkipFlag(Intent(context, skipTrack.skipClass)))
            FriendProfileActivity::class.java ->
                FriendProfileActivity.start(skipTrack.friendUid, context, true, false)
            else -> {
            }
        }
    }

    private fun withSkipFlag(intent: Intent): Intent {
        intent.putExtra("key_is_from_skip_track_manager", true)
        return intent
    }

    fun clear() {
        skipEnabled = false
        skipStack.clear()
    }
}
