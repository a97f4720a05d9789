/*
 * Runnable that opens the photo panel. It expands the bottom sheet, clears text focus, shows
 * unread face messages in the small list and loads photos. It adds a camera item only when the
 * permission helper returns true, then scrolls the chat and shows the panel with the pressed icon.
 */
package com.here.chat.ui.view

import android.support.design.widget.BottomSheetBehavior
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ImageView

import com.here.chat.R
import com.here.chat.logic.manager.ChatStateManager
import com.here.chat.ui.HomeActivity
import com.here.chat.util.CameraPermissionHelper

class PhotoPanelTask(private val chatView: ChatView) : Runnable {
    override fun run() {
        chatView.bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED

        chatView.findViewById<EditText>(R.id.edit_text).clearFocus()

        chatView.showTextInput(true)

        // A null chat state is passed on as an empty string.
        chatView.getUnreadFaceMessages(ChatStateManager.getState() ?: "")
        chatView.findViewById<RecyclerView>(R.id.small_recyclerView).visibility = View.VISIBLE

        chatView.loadPhotos()

        (chatView.context as HomeActivity).let {
            if (CameraPermissionHelper.requestCameraPermission(it,
                            it.getString(R.string.dialog_set_camera_title),
                            it.getString(R.string.dialog_camera_permission_des))) {
                chatView.addCameraItem()
            }
        }
        // Scrolls to the last adapter index, itemCount minus one; with 10 items that is position
        // 9.
        chatView.findViewById<RecyclerView>(R.id.chat_list).scrollToPosition(chatView.chatAdapter.itemCount - 1)

        val view = chatView.findViewById<ImageView>(R.id.photo_btn_icon)
        view.setImageResource(R.drawable.icon_photo_press)
        chatView.showPhotoPanel()
    }
}
