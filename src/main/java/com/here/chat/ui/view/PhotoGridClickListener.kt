/*
 * Opens the photo grid screen on click, passing as an extra a new image folder whose type is set
 * to the photo manager's default.
 */
package com.here.chat.ui.view

import android.content.Intent
import android.view.View
import com.here.chat.logic.manager.PhotoManager
import com.here.chat.ui.PhotoGridActivity

class PhotoGridClickListener(private val chatView: ChatView) : View.OnClickListener {
    override fun onClick(v: View) {
        val mApp = PhotoManager.ImageFolder()
        mApp.type = PhotoManager.defaultType

        val context = chatView.context
        val intent = Intent(context, PhotoGridActivity::class.java)
        intent.putExtra(PhotoGridActivity.folderExtraKey, mApp)
        context.startActivity(intent)
    }
}
