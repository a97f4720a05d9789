/*
 * Cleans up after a friend is removed, and only when a non-null user is passed. It reloads
 * conversations and closes an open chat with that friend. It takes the friend's marker out of both
 * friendMarkerViews and the map view, and drops the cached face.
 */
package com.here.chat.ui

import android.support.design.widget.BottomSheetBehavior
import com.here.chat.R
import com.here.chat.common.hereapi.bean.UserInfo3
import com.here.chat.logic.manager.ChatStateManager
import com.here.chat.logic.manager.FaceManager
import com.here.chat.util.ToastUtil
import com.tencent.tencentmap.mapsdk.maps.MapView

class FriendRemovedCallback(private val activity: HomeActivity) : (UserInfo3?, Boolean) -> Unit {
    override fun invoke(friendUserInfo3: UserInfo3?, isDel: Boolean) {
        if (friendUserInfo3 != null) {
            activity.loadConversations()
            val uid = friendUserInfo3.uid
            if (ChatStateManager.isChattingWith(uid)) {
                activity.closeChat()
            }
            val marker = activity.friendMarkerViews.firstOrNull { it.uid == uid }
            activity.friendMarkerViews.remove(marker)
            activity.findViewById<MapView>(R.id.map_view).removeView(marker)
            FaceManager.removeFaceTop(uid)
            // When the chat sheet is hidden the callback stops here, so the "no longer your
            // friend" toast appears only with the sheet showing.
            if (activity.getBottomSheetBehavior().state == BottomSheetBehavior.STATE_HIDDEN) {
                return
            }
            if (ChatStateManager.isChattingWith(uid)) {
                ToastUtil.showShort(activity.getString(R.string.no_longer_your_friend, friendUserInfo3.nickName))
            }
        }
    }
}
